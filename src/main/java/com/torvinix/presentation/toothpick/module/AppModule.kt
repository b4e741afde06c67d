/*
 * Builds the application-wide Toothpick bindings from a Context: system services and directories
 * read from it, preference and repository implementations, Room databases and their DAOs, one
 * Cicerone router pair, and Rx relays for navigation, Wi-Fi and operation events. Most bindings
 * either map an interface or class to a singleton that Toothpick creates on request, or hand over
 * an instance built right here in init that every injection then shares. Values computed locally,
 * such as the WifiManager and the license date, feed later bindings in the same init, so those
 * bindings must stay below the values they read.
 */
package com.torvinix.presentation.toothpick.module

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Environment
import android.provider.Settings
import android.text.format.DateFormat

import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.ResourceService
import com.torvinix.data.service.cleardata.ClearDataRepositoryImpl
import com.torvinix.data.service.log.LogRepositoryImpl
import com.torvinix.data.service.room.MediaInfoMaker
import com.torvinix.data.service.synchronization.StorageCleaner
import com.torvinix.data.service.tasks.SurveyTypeFilterProviderImpl
import com.torvinix.data.storage.LogDatabase
import com.torvinix.data.storage.database.AppDatabase
import com.torvinix.data.storage.database.DatabaseObjectMapper
import com.torvinix.data.storage.database.dao.AttributeDao
import com.torvinix.data.storage.database.dao.CollectionDao
import com.torvinix.data.storage.database.dao.FileDao
import com.torvinix.data.storage.database.dao.IssueExecutionDao
import com.torvinix.data.storage.database.dao.LatestRoomsDao
import com.torvinix.data.storage.database.dao.LatestTasksDao
import com.torvinix.data.storage.database.dao.LogsDao
import com.torvinix.data.storage.database.dao.MapUuidToIdDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.dao.PatternDao
import com.torvinix.data.storage.database.implementation.DatabaseObjectMapperImpl
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.storage.prefs.AppPrefsStorage
import com.torvinix.data.storage.prefs.NetworkPrefsProvider
import com.torvinix.data.storage.prefs.NetworkPrefsStorage
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsStorage
import com.torvinix.data.system.ResourceManager
import com.torvinix.data.system.shedulers.AppSchedulers
import com.torvinix.data.system.utils.HttpCheckerImpl
import com.torvinix.data.toothpick.provider.AttributeDaoProvider
import com.torvinix.data.toothpick.provider.CollectionDaoProvider
import com.torvinix.data.toothpick.provider.DatabaseProvider
import com.torvinix.data.toothpick.provider.FileDaoProvider
import com.torvinix.data.toothpick.provider.IssueExecutionProvider
import com.torvinix.data.toothpick.provider.LatestRoomProvider
import com.torvinix.data.toothpick.provider.LatestTaskProvider
import com.torvinix.data.toothpick.provider.LogDatabaseProvider
import com.torvinix.data.toothpick.provider.LoggerProvider
import com.torvinix.data.toothpick.provider.LogsDaoProvider
import com.torvinix.data.toothpick.provider.MapUuidToIdDaoProvider
import com.torvinix.data.toothpick.provider.ObjectDaoProvider
import com.torvinix.data.toothpick.provider.PatternDaoProvider
import com.torvinix.data.toothpick.qualifier.FilesDir
import com.torvinix.data.toothpick.qualifier.LicenseDate
import com.torvinix.data.toothpick.qualifier.LicenseDateStr
import com.torvinix.data.toothpick.qualifier.PicturesDir
import com.torvinix.data.toothpick.qualifier.SysId
import com.torvinix.domain.entity.rooms.detail.room3d.creation.DidShowNoLinkDialogProvider
import com.torvinix.domain.repository.ClearDataRepository
import com.torvinix.domain.repository.LogRepository
import com.torvinix.domain.repository.ResourceRepository
import com.torvinix.domain.repository.SurveyTypeFilterProvider
import com.torvinix.domain.system.SchedulersProvider
import com.torvinix.domain.system.logging.Operation
import com.torvinix.domain.system.logging.OperationRelay
import com.torvinix.domain.system.logging.UserOperationLogger
import com.torvinix.domain.system.validation.HttpChecker
import com.torvinix.domain.system.validation.ValidationToType
import com.torvinix.presentation.system.actions.relay.NavigationActionRelay
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.system.wifiactions.WifiActionRelay
import com.torvinix.presentation.ui.auth.WifiReceiver
import com.torvinix.presentation.utils.BrightnessProvider
import com.torvinix.presentation.utils.FlashlightProvider

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ru.terrakok.cicerone.Cicerone
import ru.terrakok.cicerone.NavigatorHolder
import ru.terrakok.cicerone.Router

import timber.log.Timber

import toothpick.config.Module

/**
 * The context is read during init for system services, directories and ANDROID_ID, and is also
 * bound as the instance every Context injection receives.
 */
class AppModule(context: Context): Module() {

    init {
        bind(Context::class.java).toInstance(context)
        // Bound to its own class as a singleton, whereas ResourceRepository on the next line maps
        // to ResourceService without a singleton marker.
        bind(ResourceManager::class.java).singleton()
        bind(ResourceRepository::class.java).to(ResourceService::class.java)

        bind(NetworkPrefsProvider::class.java).to(NetworkPrefsStorage::class.java).singleton()

        // SystemMessage and AppSchedulers are created once here, so every consumer shares the same
        // objects.
        bind(SystemMessage::class.java).toInstance(SystemMessage())
        bind(SchedulersProvider::class.java).toInstance(AppSchedulers())

        bind(AppPrefsProvider::class.java).to(AppPrefsStorage::class.java).singleton()
        bind(SurveyTypeFilterProvider::class.java).to(SurveyTypeFilterProviderImpl::class.java).singleton()

        bind(HttpChecker::class.java).to(HttpCheckerImpl::class.java).singleton()

        bind(SettingConnectionPrefsProvider::class.java)
            .to(SettingConnectionPrefsStorage::class.java).singleton()

        Timber.d("cicerone global router")
        // Router and NavigatorHolder come from the same Cicerone instance; router commands only
        // reach a navigator set on this holder, so the two must not be created from separate
        // Cicerone objects.
        Cicerone.create().let {
            bind(Router::class.java).toInstance(it.router)
            bind(NavigatorHolder::class.java).toInstance(it.navigatorHolder)
        }

        bind(DatabaseObjectMapper::class.java).to(DatabaseObjectMapperImpl::class.java).singleton()

        Timber.d("initAuth navigation action")
        // A PublishRelay replays nothing, so subscribers to NavigationActionRelay only see actions
        // emitted after they subscribe.
        bind(NavigationActionRelay::class.java)
            .toInstance(NavigationActionRelay(PublishRelay.create()))

        Timber.d("init wifiListeners")
        // The same WifiManager is bound and handed to the WifiReceiver, so both use one system
        // service handle.
        val wifiManager =
            context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        bind(WifiManager::class.java).toInstance(wifiManager)
        bind(WifiReceiver::class.java).toInstance(WifiReceiver(wifiManager))

        // A relay separate from the navigation one, so Wi-Fi actions and navigation actions never
        // mix.
        bind(WifiActionRelay::class.java).toInstance(WifiActionRelay(PublishRelay.create()))

        Timber.d("initAuth database and dao")
        // Each database and DAO comes from its own provider class marked singleton; the app
        // database and the log database are separate bindings with separate providers.
        bind(AppDatabase::class.java).toProvider(DatabaseProvider::class.java).singleton()
        bind(AttributeDao::class.java).toProvider(AttributeDaoProvider::class.java).singleton()
        bind(ObjectDao::class.java).toProvider(ObjectDaoProvider::class.java).singleton()
        bind(CollectionDao::class.java).toProvider(CollectionDaoProvider::class.java).singleton()
        bind(PatternDao::class.java).toProvider(PatternDaoProvider::class.java).singleton()

        bind(LogDatabase::class.java).toProvider(LogDatabaseProvider::class.java).singleton()
        bind(LogsDao::class.java).toProvider(LogsDaoProvider::class.java).singleton()

        bind(FileDao::class.java).toProvider(FileDaoProvider::class.java).singleton()
        bind(LatestTasksDao::class.java).toProvider(LatestTaskProvider::class.java).singleton()

        bind(LatestRoomsDao::class.java).toProvider(LatestRoomProvider::class.java).singleton()

        bind(MapUuidToIdDao::class.java).toProvider(MapUuidToIdDaoProvider::class.java).singleton()
        bind(IssueExecutionDao::class.java).toProvider(IssueExecutionProvider::class.java).singleton()

        bind(LogRepository::class.java).to(LogRepositoryImpl::class.java).singleton()
        bind(ClearDataRepository::class.java).to(ClearDataRepositoryImpl::class.java).singleton()

        bind(StorageCleaner::class.java).singleton()

        // The raw relay stays local, so operation events are reachable only through the single
        // OperationRelay instance bound here.
        val messageRelay = PublishRelay.create<Operation<*, *>>()
        val operationRelay = OperationRelay(messageRelay)
        bind(OperationRelay::class.java).toInstance(operationRelay)

        // Unlike the DAO bindings above, this provider binding carries no singleton marker.
        bind(UserOperationLogger::class.java).toProvider(LoggerProvider::class.java)

        Timber.e("init files dir")
        Timber.e("initAuth files dir")
        // getExternalFilesDir returns null when shared storage is unavailable, and the path string
        // is then null as well.
        val fileDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.toString()
        val picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.toString()

        // PicturesDir, FilesDir, SysId and LicenseDateStr all bind the String type and are told
        // apart only by their qualifier annotations.
        bind(String::class.java).withName(PicturesDir::class.java).toInstance(picturesDir)
        bind(String::class.java).withName(FilesDir::class.java).toInstance(fileDir)

        // Init system id
        val sysId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // The ANDROID_ID read above is captured once when the module is built and stays fixed for
        // every injection.
        bind(String::class.java).withName(SysId::class.java).toInstance(sysId)

        // Init license date
        val licenseDate = SimpleDateFormat("ddMMyyyy", Locale.getDefault()).parse("01012050")
            ?: Date()
        // The Date comes from parsing a fixed literal with the ddMMyyyy pattern and falls back to
        // the current time if parse returns null; it is bound before being formatted below.
        bind(Date::class.java).withName(LicenseDate::class.java).toInstance(licenseDate)

        // Formats that same Date as dd.MM.yyyy, so digits in ddMMyyyy order come back regrouped
        // with dots and the Date and String bindings always name the same day.
        val licenseDateStr = DateFormat.format("dd.MM.yyyy", licenseDate).toString()
        bind(String::class.java).withName(LicenseDateStr::class.java).toInstance(licenseDateStr)

        bind(MediaInfoMaker::class.java).singleton()

        // ValidationToType and DidShowNoLinkDialogProvider are single instances built here, so any
        // state they hold is shared app-wide; the latter is constructed with false.
        bind(ValidationToType::class.java).toInstance(ValidationToType())

        bind(DidShowNoLinkDialogProvider::class.java).toInstance(DidShowNoLinkDialogProvider(false))

        // FlashlightProvider and BrightnessProvider are each bound to their own class as
        // singletons.
        bind(FlashlightProvider::class.java).singleton()

        bind(BrightnessProvider::class.java).singleton()
    }
}
