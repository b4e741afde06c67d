/*
 * Application startup sets up logging, debug inspection and dependency injection, then builds the
 * app scope and its data child scope before resolving the logger. The order matters: the Toothpick
 * configuration is set before any scope opens, and openScope installs AppModule before initLogger
 * asks the same named scope for UserOperationLogger.
 */
package com.torvinix.presentation

import android.app.Application
import com.facebook.stetho.Stetho
import com.torvinix.data.service.uuids.SERVER_ADDRESSES
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.data.toothpick.module.DataModule
import com.torvinix.domain.system.logging.UserOperationLogger
import com.torvinix.presentation.toothpick.module.AppModule
import net.danlew.android.joda.JodaTimeAndroid
import timber.log.Timber
import toothpick.Toothpick
import toothpick.configuration.Configuration

class App : Application() {
    private lateinit var logger: UserOperationLogger

    override fun onCreate() {
        super.onCreate()

        initTimber()
        initStetho()
        initToothpick()
        openScope()
        initThreetenABP()
        initLogger()

        Timber.e("Z_UUID_TO_USE: 0")
    }

    private fun initLogger() {
        val appScope = Toothpick.openScope("app module scope")
        logger = appScope.getInstance(UserOperationLogger::class.java)
    }

    private fun initThreetenABP() {
        JodaTimeAndroid.init(this);
    }

    private fun openScope() {
        val appScope = Toothpick.openScope("app module scope")
        appScope.installModules(AppModule(this))

        val settings = appScope
            .getInstance(SettingConnectionPrefsProvider::class.java)
        // Seeding happens only when no endpoint has been saved yet, so every SERVER_ADDRESSES
        // entry is stored once and later launches keep the saved list.
        if (settings.listOldUsedConnectionEndpoint.isEmpty()) {
            SERVER_ADDRESSES.forEach { settings.setPrefsConnectionEndpoint(it) }
        }

        // The data scope is opened as a child of the app scope. DataModule gets the server path
        // read after the seeding step above.
        val dataScope = Toothpick.openScopes("app module scope", "data module scope")
        dataScope.installModules(DataModule(settings.currentServerPath))
    }

    private fun initTimber() {
        // Release builds plant no tree, so Timber calls there produce no output.
        if (BuildConfig.DEBUG) {
            Timber.plant(Timber.DebugTree())
        }
    }

    private fun initStetho() {
        if (BuildConfig.DEBUG) {
            val stetho = Stetho.newInitializerBuilder(this)
                .enableWebKitInspector(Stetho.defaultInspectorModulesProvider(this))
                .enableDumpapp(Stetho.defaultDumperPluginsProvider(this))
                .build()

            Stetho.initialize(stetho)
        }
    }

    private fun initToothpick() {
        if (BuildConfig.DEBUG) {
            // preventMultipleRootScopes makes Toothpick reject a second root scope, so other
            // scopes must hang under the one named app module scope.
            Toothpick.setConfiguration(Configuration.forDevelopment().preventMultipleRootScopes())
        } else {
            Toothpick.setConfiguration(Configuration.forProduction().preventMultipleRootScopes())
        }
    }
}
