/*
 * Builds a Retrofit client for AuthNetworkApi on each get() call. It uses Gson for bodies, RxJava2
 * call adapters, the injected AuthOkHttpClient-qualified client, and the server path read from
 * settings at that moment.
 */
package com.torvinix.data.toothpick.provider

import com.torvinix.data.server.AuthNetworkApi
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.data.toothpick.qualifier.AuthOkHttpClient

import java.util.concurrent.Executors

import javax.inject.Inject
import javax.inject.Provider

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

class AuthApiProvider @Inject constructor(
    @AuthOkHttpClient private val httpClient: OkHttpClient,
    private val prefs: SettingConnectionPrefsProvider
) : Provider<AuthNetworkApi> {

    override fun get(): AuthNetworkApi {
        Timber.e("create auth service")
        val builder = Retrofit.Builder()
        builder.addConverterFactory(GsonConverterFactory.create())
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        // Each get() call creates its own fixed pool of four threads for Retrofit callbacks.
        builder.callbackExecutor(Executors.newFixedThreadPool(4))
        Timber.e("baseUrl ${prefs.currentServerPath}")
        // The path is read when get() runs, so an API built before a settings change keeps the old
        // base URL. Retrofit throws if the path is not a valid HTTP URL.
        builder.baseUrl(prefs.currentServerPath)
        builder.client(httpClient)

        return builder.build().create(AuthNetworkApi::class.java)
    }
}
