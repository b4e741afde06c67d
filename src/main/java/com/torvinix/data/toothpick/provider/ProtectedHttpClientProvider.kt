/*
 * Builds a new OkHttpClient on each get() call with 100-second connect and read timeouts and
 * retries on connection failure. The SuccessInterceptor-qualified interceptor is added as a
 * network interceptor ahead of the debug-only logger.
 */
package com.torvinix.data.toothpick.provider

import com.torvinix.data.BuildConfig
import com.torvinix.data.toothpick.qualifier.SuccessInterceptor

import java.util.concurrent.TimeUnit

import javax.inject.Inject
import javax.inject.Provider

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Класс, отвечающий за предоставление экземпляра класса [OkHttpClient]
 * с подключенным [interceptor].
 *
 * @param interceptor перехватчик http-клиента
 */
class ProtectedHttpClientProvider @Inject constructor(
    @SuccessInterceptor private val interceptor: Interceptor
) : Provider<OkHttpClient> {

    companion object {
        /**
         * Both timeouts are in milliseconds, so 100_000 means 100 seconds, ten more than the auth
         * client allows.
         */
        private const val CONNECT_TIMEOUT = 100_000L
        private const val READ_TIMEOUT = 100_000L
    }

    override fun get(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
        builder.readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
        builder.retryOnConnectionFailure(true)
        // As a network interceptor it runs for each request actually sent, including redirects and
        // retries, rather than once per call as an application interceptor would.
        builder.addNetworkInterceptor(interceptor)

        if (BuildConfig.DEBUG) {
            val loggingInterceptor = HttpLoggingInterceptor()
            // At Level.NONE this logger stays silent in debug builds as well.
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE
            builder.addNetworkInterceptor(loggingInterceptor)
        }
        return builder.build()
    }
}
