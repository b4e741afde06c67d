/*
 * Builds a Retrofit client for ProtectedNetworkApi on each get() call. It uses Gson and RxJava2
 * adapters with the SuccessOkHttpClient-qualified client, and the setup otherwise matches
 * AuthApiProvider except for the created interface.
 */
package com.torvinix.data.toothpick.provider

import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.data.toothpick.qualifier.SuccessOkHttpClient

import java.util.concurrent.Executors

import javax.inject.Inject
import javax.inject.Provider

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Класс, отвечающий за предоставление интерфейса [ProtectedNetworkApi].
 *
 * @param okHttpClient  http-клиент
 * @param prefs [SettingConnectionPrefsProvider]
 */
class ProtectedNetworkApiProvider @Inject constructor(
    @SuccessOkHttpClient private val okHttpClient: OkHttpClient,
    private val prefs: SettingConnectionPrefsProvider
) : Provider<ProtectedNetworkApi> {

    override fun get(): ProtectedNetworkApi {
        val builder = Retrofit.Builder()
        builder.addConverterFactory(GsonConverterFactory.create())
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        // Each get() call creates its own fixed pool of four threads for Retrofit callbacks.
        builder.callbackExecutor(Executors.newFixedThreadPool(4))
        // The server path is read at call time, so an API built before a settings change keeps the
        // old base URL. Retrofit throws if the path is not a valid HTTP URL.
        builder.baseUrl(prefs.currentServerPath)
        builder.client(okHttpClient)

        return builder.build().create(ProtectedNetworkApi::class.java)
    }
}
