/*
 * Adds headers to each outgoing request: the stored token as Authorization, and X-Requested-With
 * on real GET requests.
 */
package com.torvinix.data.server.http

import com.torvinix.data.storage.prefs.NetworkPrefsProvider

import javax.inject.Inject

import okhttp3.Interceptor
import okhttp3.Response

class AuthSuccessInterceptor @Inject constructor(private val prefs: NetworkPrefsProvider) :
        Interceptor {
    companion object {
        private const val AUTHORIZATION_HEADER = "Authorization"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        // An Authorization header the caller already set is kept, so the basic header that login
        // passes is not replaced by the stored token.
        if (chain.request().header(AUTHORIZATION_HEADER) == null)
            builder.addHeader(AUTHORIZATION_HEADER, prefs.token)
        if (chain.request().method == "GET")
            builder.addHeader("X-Requested-With", "XMLHttpRequest")
        return chain.proceed(builder.build())
    }
}
