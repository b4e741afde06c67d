/*
 * Toothpick module assembling the data layer: server address, Basic authorization header, the
 * protected HTTP stack and helper services. All bindings are made in the constructor, so
 * installing the module registers them at once. String and OkHttpClient are bound more than once,
 * so those bindings are told apart only by qualifier annotations.
 */
package com.torvinix.data.toothpick.module

import android.util.Base64
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.server.http.AuthSuccessInterceptor
import com.torvinix.data.service.TabletUniqNameCheckerImpl
import com.torvinix.data.service.room.issues.IssueProvider
import com.torvinix.data.system.ServiceSyncMessage
import com.torvinix.data.system.utils.DateTimeHelper
import com.torvinix.data.toothpick.provider.ProtectedHttpClientProvider
import com.torvinix.data.toothpick.provider.ProtectedNetworkApiProvider
import com.torvinix.data.toothpick.qualifier.BasicSecretString
import com.torvinix.data.toothpick.qualifier.DefaultServerPath
import com.torvinix.data.toothpick.qualifier.SuccessInterceptor
import com.torvinix.data.toothpick.qualifier.SuccessOkHttpClient
import com.torvinix.domain.interactor.registration.TabletNameChecker
import com.torvinix.domain.interactor.registration.TabletNameCheckerImpl
import com.torvinix.domain.interactor.registration.TabletUniqNameChecker
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import timber.log.Timber
import toothpick.config.Module

class DataModule(serverPath: String) : Module() {
    init {
        Timber.d("initAuth data layer")

        // serverPath is injected wherever a String qualified with DefaultServerPath is requested.
        bind(String::class.java)
            .withName(DefaultServerPath::class.java)
            .toInstance(serverPath)

        val user = "BASIC_AUTH_USER"
        val password = "BASIC_AUTH_PASSWORD"
        // Base64.DEFAULT ends its output with a newline, which the trim below strips before the
        // value goes into a header.
        val base64EncodedCredentials =
            Base64.encodeToString("$user:$password".toByteArray(), Base64.DEFAULT)
        // The result has the header form "Basic " followed by the encoded user:password pair.
        val basicString = "Basic ${base64EncodedCredentials.trim()}"
        bind(String::class.java)
            .withName(BasicSecretString::class.java)
            .toInstance(basicString)

        // Binding a class to itself makes Toothpick build it through its injectable constructor,
        // once per scope.
        bind(IssueProvider::class.java)
            .to(IssueProvider::class.java)
            .singleton()


        Timber.e("initAuth protected token api")
        // Callers asking for an Interceptor with this name receive the one shared
        // AuthSuccessInterceptor.
        bind(Interceptor::class.java)
            .withName(SuccessInterceptor::class.java)
            .to(AuthSuccessInterceptor::class.java)
            .singleton()

        bind(OkHttpClient::class.java)
                .withName(SuccessOkHttpClient::class.java)
                .toProvider(ProtectedHttpClientProvider::class.java)
                .singleton()

        bind(ProtectedNetworkApi::class.java)
                .toProvider(ProtectedNetworkApiProvider::class.java)
                .singleton()

        // toInstance hands out this exact object to every injection, created when the module is
        // built rather than on first use.
        bind(ServiceSyncMessage::class.java)
            .toInstance(ServiceSyncMessage())

        bind(DateTimeHelper::class.java).toInstance(DateTimeHelper())

        // TabletUniqNameChecker resolves to the data-layer implementation, while TabletNameChecker
        // below uses the domain one.
        bind(TabletUniqNameChecker::class.java)
            .to(TabletUniqNameCheckerImpl::class.java)
            .singleton()

        bind(TabletNameChecker::class.java)
            .to(TabletNameCheckerImpl::class.java)
            .singleton()
    }
}
