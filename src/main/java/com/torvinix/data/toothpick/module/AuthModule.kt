/*
 * Toothpick module for the authorization network stack: binds a named OkHttpClient and
 * AuthNetworkApi, each built by its provider once per scope. Unlike the data and sync modules,
 * nothing is bound until initAuth is called.
 */
package com.torvinix.data.toothpick.module

import com.torvinix.data.server.AuthNetworkApi
import com.torvinix.data.toothpick.provider.AuthApiProvider
import com.torvinix.data.toothpick.provider.AuthHttpClientProvider
import com.torvinix.data.toothpick.qualifier.AuthOkHttpClient
import okhttp3.OkHttpClient
import toothpick.config.Module

open class AuthModule : Module() {
    fun initAuth() {
        // The AuthOkHttpClient name keeps this client apart from other OkHttpClient bindings, such
        // as the SuccessOkHttpClient one.
        bind(OkHttpClient::class.java)
                .withName(AuthOkHttpClient::class.java)
                .toProvider(AuthHttpClientProvider::class.java)
                .singleton()

        bind(AuthNetworkApi::class.java)
                .toProvider(AuthApiProvider::class.java)
                .singleton()
    }
}
