/*
 * Hashes a string with SHA-512 and returns the digest as lowercase hexadecimal text. The class
 * holds no state, so one injected instance can serve every caller.
 */
package com.torvinix.domain.system.encrypt

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.inject.Inject

/**
 * Password encryptor using SHA-512 algorithm. Does not support migration to different algorithms!
 */
class PasswordEncrypt @Inject constructor() {

    /**
     * The input is encoded as UTF-8 before hashing, so the same input always gives the same
     * output. Signum 1 reads the digest as a non-negative number, so the hex never starts with a
     * minus sign, while toString(16) drops leading zero digits.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun encryptThisString(input: String): String {
        // getInstance() method is called with algorithm SHA-512
        val md = MessageDigest.getInstance("SHA-512")

        // digest() method is called
        // to calculate message digest of the input string
        // returned as array of byte
        val messageDigest = md.digest(input.toByteArray(Charsets.UTF_8))

        // Convert byte array into signum representation
        val no = BigInteger(1, messageDigest)

        // Convert message digest into hex value
        var hashtext = no.toString(16)

        // Add preceding 0s to make it at least 32 characters long
        while (hashtext.length < 32) {
            hashtext = "0$hashtext"
        }

        // return the HashText
        return hashtext
    }

}
