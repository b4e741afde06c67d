/*
 * Builds a new OkHttpClient on each get() call with 90-second connect and read timeouts. Debug
 * builds also get a network logging interceptor.
 */
package com.torvinix.data.toothpick.provider

import com.torvinix.data.BuildConfig

import java.util.concurrent.TimeUnit

import javax.inject.Inject
import javax.inject.Provider

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Класс, отвечающий за предоставление экземпляра класса [OkHttpClient]
 */
class AuthHttpClientProvider @Inject constructor() : Provider<OkHttpClient> {

    companion object {
        /**
         * Both timeouts are passed as milliseconds, so 90_000 means 90 seconds.
         */
        private const val CONNECT_TIMEOUT = 90_000L
        private const val READ_TIMEOUT = 90_000L
    }

    override fun get(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
        builder.readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)

        if (BuildConfig.DEBUG) {
            val loggingInterceptor = HttpLoggingInterceptor()
            // At Level.NONE the interceptor logs nothing, even though it is attached in debug
            // builds.
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            builder.addNetworkInterceptor(loggingInterceptor)
        }
        return builder.build()
    }
}
