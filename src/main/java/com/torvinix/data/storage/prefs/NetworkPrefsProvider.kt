/*
 * Declares mutable properties for the user id, token, login, password, and the last sync's start,
 * end, success and status.
 */
package com.torvinix.data.storage.prefs

interface NetworkPrefsProvider {
    var userId: Int

    var token: String

    var savedLogin: String

    var userPassword: String

    var lastSyncStart: String

    var lastSyncEnd: String

    var lastSyncSuccess: Boolean

    var lastSyncStatus: Int
}
