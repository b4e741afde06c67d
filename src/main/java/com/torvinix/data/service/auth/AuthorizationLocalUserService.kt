/*
 * Serves the local authorization repository from the on-device database and preferences: user
 * lookups read objects through ObjectDao and hand them to UserConverter, while a password change
 * writes an attribute through AttributeDao and then reads the user again. Reactive methods do
 * database work on the io scheduler and deliver results on the ui scheduler. The sign-in list is
 * sorted by name and tagged with each user's position in the saved signed-in ids from
 * AppPrefsProvider. saveSingInUser writes the chosen user back into those preferences
 * synchronously.
 */
package com.torvinix.data.service.auth

import com.torvinix.data.service.auth.converter.UserConverter
import com.torvinix.data.service.uuids.EXECUTOR_ENTITY_UUID
import com.torvinix.data.service.uuids.IO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PREO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.RO_TASK_ENTITY_UUID
import com.torvinix.data.storage.database.dao.AttributeDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.storage.prefs.NetworkPrefsProvider
import com.torvinix.domain.entity.auth.UserAuthInfo
import com.torvinix.domain.entity.auth.pref.saved.user.CurrentSavedUser
import com.torvinix.domain.repository.auth.AuthorizationRepository
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Completable
import io.reactivex.Single
import javax.inject.Inject

class AuthorizationLocalUserService @Inject constructor(
    private val objectDao: ObjectDao,
    private val schedulers: SchedulersProvider,
    private val converter: UserConverter,
    private val networkProvider: NetworkPrefsProvider,
    private val appPrefsProvider: AppPrefsProvider,
    private val attributeDao: AttributeDao,
) : AuthorizationRepository {

    override fun isSynchronized(): Single<Boolean> {
        // Single.just reads lastSyncSuccess when isSynchronized is called, not on subscription, so
        // a later subscriber still gets the value from call time.
        return Single.just(networkProvider.lastSyncSuccess)
            .observeOn(schedulers.ui())
    }

    override fun getUser(userId: String): Single<UserAuthInfo> {
        return objectDao.getObjectWithAttributesWithCollectionsById(userId)
            .map { converter.mapDatabaseEntityToUserAuthInfo(it) }
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
    }

    override fun setNewPassword(userId: String, newPassword: String): Single<UserAuthInfo> {
        return newUserPasswordSaveAndReturnUserInfo(userId, newPassword)
    }

    /**
     * Sorting happens before tagging, so the order depends only on fullName; with saved ids [b,
     * a], user a gets userUseToApp 1 and a user not in the list gets -1.
     */
    override fun getListUserEntity(): Single<List<UserAuthInfo>> {
        return findUserList()
            .map { listUser -> listUser.sortedBy { it.fullName } }
            .map { listUser ->
                listUser.map {
                    // position among saved signed-in users, -1 if not saved
                    it.copy(
                        userUseToApp = appPrefsProvider.saveSignInUserId.indexOfFirst { id ->
                            id == it.id
                        }
                    )
                }
            }
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
    }

    private fun newUserPasswordSaveAndReturnUserInfo(
        userId: String,
        newUserPassword: String
    ): Single<UserAuthInfo> {
        // fromCallable runs the insert only on subscription, on the io scheduler, and Single.defer
        // builds the read only after the insert completes, so the returned user already includes
        // the new password row.
        return Completable.fromCallable {
            attributeDao.insert(getUserPasswordAttribute(userId, newUserPassword))
        }
            .andThen(Single.defer { objectDao.getObjectWithAttributesById(userId) })
            .map { converter.mapDatabaseEntityToUserAuthInfo(it) }
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
    }

    /**
     * Each true access flag is stored as its matching task-entity UUID, so CurrentSavedUser
     * carries UUID strings rather than booleans; the preference is written directly on the calling
     * thread.
     */
    override fun saveSingInUser(currentUserOwn: UserAuthInfo) {
        val nameUser = currentUserOwn.fullName
        val userID = currentUserOwn.id
        val admissionES = if(currentUserOwn.accessES) IO_TASK_ENTITY_UUID else ""
        val admissionRS = if(currentUserOwn.accessRS) RO_TASK_ENTITY_UUID else ""
        val admissionPI = if(currentUserOwn.accessPI) PREO_TASK_ENTITY_UUID else ""
        appPrefsProvider.currentUser =  CurrentSavedUser(
            id = userID,
            fullName = nameUser,
            accessRS = admissionRS,
            accessES = admissionES,
            accessPI = admissionPI
        )
    }

    private fun findUserList(): Single<List<UserAuthInfo>> {
        // No schedulers are applied here; getListUserEntity adds subscribeOn and observeOn.
        return objectDao.getObjectsWithAttributesByEntityId(EXECUTOR_ENTITY_UUID)
            .map { converter.mapDatabaseToUserAuthInfoList(it) }
    }

    /**
     * Every call builds a row with the same password attribute id, type and updated = true; only
     * the object id and the value change.
     */
    private fun getUserPasswordAttribute(userId: String, password: String): AttributeInfoEntity {
        return AttributeInfoEntity(
            attributeId = PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID,
            objectId = userId,
            name = "",
            type = 2,
            valueString = password,
            updated = true,
        )
    }
}
