/*
 * Gives injected code access to Context-backed strings, assets and the size of the database file
 * named "database".
 */
package com.torvinix.data.system

import android.content.Context
import java.io.IOException
import java.io.InputStream
import javax.inject.Inject

class ResourceManager @Inject constructor(private val context: Context) {
    fun getString(resId: Int): String {
        return context.getString(resId)
    }

    fun getString(resId: Int, vararg formatArgs: Any): String {
        return context.getString(resId, *formatArgs)
    }

    @Throws(IOException::class)
    fun getAsset(name: String): InputStream {
        return context.assets.open(name)
    }

    /**
     * File.length() returns 0 when the database file does not exist yet.
     */
    fun getDbSize(): Long = context.getDatabasePath("database").length()
}
