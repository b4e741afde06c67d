/*
 * Implements authentication and tablet registration through an auth API and a token-protected API,
 * and stores credentials, the token and the auth flag in preferences. The tablet is identified by
 * an attribute holding systemTabletUUID, which is used to find this device's server object.
 * processError turns failures into DomainException and wipes the stored auth. Public Rx methods
 * run on the io scheduler and deliver results on the ui scheduler.
 */
package com.torvinix.data.service.auth

import com.torvinix.data.models.ModelPattern
import com.torvinix.data.models.NewObject
import com.torvinix.data.models.apiRequestModels.ApiSearchFilter
import com.torvinix.data.models.apiRequestModels.Filter
import com.torvinix.data.models.searchModels.AttributeInfo
import com.torvinix.data.models.searchModels.EntityInfo
import com.torvinix.data.server.AuthNetworkApi
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.uuids.DEVICES_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.LICENSE_INDICATOR_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.SYSTEM_TABLET_IDENTIFIER_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.TABLET_ENTITY_UUID
import com.torvinix.data.storage.database.dao.PatternDao
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.storage.prefs.NetworkPrefsProvider
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.data.system.utils.DateTimeHelper
import com.torvinix.data.toothpick.qualifier.BasicSecretString
import com.torvinix.data.toothpick.qualifier.SysId
import com.torvinix.domain.entity.exceptions.DomainException
import com.torvinix.domain.entity.exceptions.Exceptions
import com.torvinix.domain.repository.ResourceRepository
import com.torvinix.domain.repository.auth.AuthRepository
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.HttpException
import timber.log.Timber
import java.io.IOException
import java.net.UnknownHostException
import javax.inject.Inject

class AuthNetworkService @Inject constructor(
    private val authApi: AuthNetworkApi,
    private val protectedApi: ProtectedNetworkApi,
    private val patternDao: PatternDao,
    private val appPrefs: AppPrefsProvider,
    private val networkPrefs: NetworkPrefsProvider,
    private val settingPrefs: SettingConnectionPrefsProvider,
    @BasicSecretString private val secretString: String,
    private val scheduler: SchedulersProvider,
    private val dateHelper: DateTimeHelper,
    @SysId private val systemTabletUUID: String,
    private val resourceRepository: ResourceRepository
) : AuthRepository {

    override fun getServerEndPoint(): String {
        return settingPrefs.currentServerPath
    }

    /**
     * Selects only the tablet objects whose identifier attribute equals systemTabletUUID. It emits
     * one date per match, or completes empty if there is none. It is not wrapped in processError,
     * so its errors are neither mapped nor clear auth.
     */
    override fun getServerDate(): Observable<String> {
        return protectedApi.searchObjects(
            ApiSearchFilter(
                listOf(Filter(5, TABLET_ENTITY_UUID))
            )
        ).flattenAsObservable { it.result }.filter {
            it.objectInfo.attributes[SYSTEM_TABLET_IDENTIFIER_ATTRIBUTE_UUID]?.value == systemTabletUUID
        }.map { it.objectInfo.id }.flatMap { deviceId ->
            val attribute = listOf(
                AttributeInfo(
                    LICENSE_INDICATOR_ATTRIBUTE_UUID,
                    "forvalidation",
                    6,
                    "",
                    false
                )
            )

            // This differs from attribute only by a single-space value, so the second write is a
            // real change to the object.
            val updAttribute = listOf(
                AttributeInfo(
                    LICENSE_INDICATOR_ATTRIBUTE_UUID,
                    "forvalidation",
                    6,
                    " ",
                    false
                )
            )
            // Writing the attribute twice changes the device object, so its modification date reflects the server's current time
            protectedApi.putAttributes(
                deviceId, attribute
            ).andThen(protectedApi.putAttributes(deviceId, updAttribute)).andThen(getDate(deviceId))
        }.subscribeOn(scheduler.io()).observeOn(scheduler.ui())
    }

    private fun getDate(deviceId: String): Observable<String> {
        return protectedApi.getObject(deviceId).map {
            // The date is logged at error level.
            Timber.e("date from server ${it.modificationDate}")
            return@map it.modificationDate
        }.toObservable()
    }

    /**
     * Completes only if the users request succeeds, and the list itself is discarded. Any failure
     * here also clears the stored credentials.
     */
    override fun isAdminRole(): Completable {
        return processError(protectedApi.getUsers()).subscribeOn(scheduler.io())
            .observeOn(scheduler.ui()).ignoreElement()
    }

    override fun getTabletServerName(): Maybe<String> {
        val tabletFilter = Filter(5, TABLET_ENTITY_UUID)

        return processError(
            protectedApi.searchObjects(
                ApiSearchFilter(
                    listOf(tabletFilter)
                )
            )
        ).flattenAsFlowable { it.result }.filter {
            it.objectInfo.attributes[SYSTEM_TABLET_IDENTIFIER_ATTRIBUTE_UUID]?.value == systemTabletUUID
        }.map { it.objectInfo.name }.singleElement().subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())
    }

    /**
     * Creates the tablet object in the devices folder, then attaches systemTabletUUID as its
     * identifier attribute. It emits the name the server returned, so getTabletServerName can find
     * this object later.
     */
    override fun registerTablet(name: String): Single<String> {
        val tabletObject = NewObject(
            "00000000-0000-0000-0000-000000000000", name, EntityInfo(
                TABLET_ENTITY_UUID, "forvalidation"
            ), emptyMap()
        )
        return protectedApi.createObject(tabletObject, DEVICES_FOLDER_OBJECT_UUID)
            .flatMap { obj ->
                protectedApi.putAttributes(
                    obj.id,
                    listOf(AttributeInfo(SYSTEM_TABLET_IDENTIFIER_ATTRIBUTE_UUID, "forvalidation", 2, systemTabletUUID, false))
                ).andThen(Single.just(obj.name))
            }.subscribeOn(scheduler.io()).observeOn(scheduler.ui())
    }

    /**
     * Login, password and token are written only on success. On failure, processError erases any
     * credentials saved earlier.
     */
    override fun signIn(userName: String, password: String): Completable {
        return processError(
            authApi.login(userName, password, secretString)
                .doOnSuccess {
                    networkPrefs.savedLogin = userName
                    networkPrefs.userPassword = password
                    saveAuthData(it.tokenType, it.accessToken)
                }
        )
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())
            .ignoreElement()
    }

    /**
     * The DAO insert runs on the thread that delivers the entities, which is io because
     * subscribeOn applies upstream.
     */
    override fun saveEntities(): Completable {
        return processError(protectedApi.getEntities())
            .flatMapCompletable { entities -> savePattern(entities) }
            .subscribeOn(scheduler.io())
            .observeOn(scheduler.ui())
    }

    private fun savePattern(entities: List<ModelPattern>): Completable {
        return Completable.fromAction {
            patternDao.insertAllModels(entities)
        }
    }

    private fun saveAuthData(tokenType: String, token: String) {
        // For example, tokenType "Bearer" and token "abc" are stored as "Bearer abc".
        networkPrefs.token = "$tokenType $token"
        appPrefs.setAuthorisation(true)
    }

    private fun clearAuthData() {
        networkPrefs.token = ""
        appPrefs.setAuthorisation(false)
        networkPrefs.savedLogin = ""
        networkPrefs.userPassword = ""
    }

    override fun getLastDateSync(): String {
        return dateHelper.convertTimestampToPatternDateString(networkPrefs.lastSyncStart)
    }

    override fun getLastSyncSuccess(): Boolean {
        return networkPrefs.lastSyncSuccess
    }

    /**
     * Wraps a request so that every failure first logs the user out and is then re-emitted as a
     * DomainException. This includes network outages, not only rejected credentials.
     */
    private fun <T> processError(
        single: Single<T>
    ): Single<T> {
        return single.onErrorResumeNext { throwable ->
            clearAuthData()
            Timber.e(throwable)
            val domainException = when (throwable) {
                is HttpException -> {
                    // For example, 400 maps to INCORRECT_PASSWORD, 403 maps to
                    // ACCESS_DENIED_EXCEPTION, and 401 or 500 map to OTHER_EXCEPTION with an empty
                    // message.
                    when (throwable.code()) {
                        400 -> DomainException(
                            Exceptions.INCORRECT_PASSWORD, resourceRepository.getIncorrectPasswordExceptionText()
                        )
                        403 -> DomainException(
                            Exceptions.ACCESS_DENIED_EXCEPTION, resourceRepository.getAccessDeniedExceptionText()
                        )
                        else -> DomainException(Exceptions.OTHER_EXCEPTION, "")
                    }
                }
                is IOException,
                is UnknownHostException -> DomainException(
                    Exceptions.NO_INTERNET_EXCEPTION, resourceRepository.getNoInternetExceptionText()
                )
                else -> DomainException(Exceptions.OTHER_EXCEPTION, "")
            }
            // The original throwable is only logged; callers see just the mapped exception.
            return@onErrorResumeNext Single.error(domainException)
        }
    }
}
