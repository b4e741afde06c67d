/*
 * Keeps each user's choice of task-type filter among four fixed GlobalFilterType presets.
 * getAllTypes offers only the presets the user's accessList permits. setType stores the chosen
 * preset as JSON in private shared preferences, keyed by the current user's id. getType, hasROType
 * and filterIssues read that entry back. When nothing is stored, they fall back to a preset picked
 * from the user's accessRS, accessES and accessPI fields.
 */
package com.torvinix.data.service.tasks

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.torvinix.data.R
import com.torvinix.data.service.uuids.EXECUTION_IO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.EXECUTION_RO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.IO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_IO_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_RO_ENTITY_UUID
import com.torvinix.data.service.uuids.PREO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.RO_TASK_ENTITY_UUID
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.tasks.list.GlobalFilterType
import com.torvinix.domain.repository.SurveyTypeFilterProvider
import io.reactivex.Single
import javax.inject.Inject

/**
 * Implementation of class for manage type of task:  [ IO_AND_RO, IO, RO, PREO ]
 *
 * @param context    to get shared prefs
 * @param prefs      to get user and full access info
 *
 */

class SurveyTypeFilterProviderImpl @Inject
constructor(
    private val context: Context,
    private val prefs: AppPrefsProvider,
    resourceManager: ResourceManager
) : SurveyTypeFilterProvider {

    // This preset lists both task entities, so getAllTypes offers it only when the user holds both
    // RO and IO task permissions.
    private val ioAndRoType =
        GlobalFilterType(
            R.string.ioAndRoSurvey,
            listOf(RO_TASK_ENTITY_UUID, IO_TASK_ENTITY_UUID),
            listOf(ISSUE_IO_ENTITY_UUID, ISSUE_RO_ENTITY_UUID),
            listOf(EXECUTION_RO_ISSUE_ENTITY_UUID, EXECUTION_IO_ISSUE_ENTITY_UUID),
            ""
        )

    private val ioType = GlobalFilterType(
        R.string.ioSurvey,
        listOf(IO_TASK_ENTITY_UUID),
        listOf(ISSUE_IO_ENTITY_UUID),
        listOf(EXECUTION_IO_ISSUE_ENTITY_UUID),
        IO_TASK_ENTITY_UUID
    )

    private val roType = GlobalFilterType(
        R.string.roSurvey,
        listOf(RO_TASK_ENTITY_UUID),
        listOf(ISSUE_RO_ENTITY_UUID),
        listOf(EXECUTION_RO_ISSUE_ENTITY_UUID),
        RO_TASK_ENTITY_UUID
    )

    // The issue and execution lists are the same as in ioAndRoType, so filterIssues accepts the
    // same issue entities for both presets.
    private val preoType = GlobalFilterType(
        R.string.preOSurvey,
        listOf(PREO_TASK_ENTITY_UUID),
        listOf(ISSUE_IO_ENTITY_UUID, ISSUE_RO_ENTITY_UUID),
        listOf(EXECUTION_RO_ISSUE_ENTITY_UUID, EXECUTION_IO_ISSUE_ENTITY_UUID),
        PREO_TASK_ENTITY_UUID
    )

    // The order here is the order in which getAllTypes returns the permitted presets.
    private val typesArray: ArrayList<GlobalFilterType> =
        arrayListOf(preoType, roType, ioType, ioAndRoType)

    /**
     * will be not set before any surveyor select type filter
     */
    private val sharedPrefs
        by lazy { context.getSharedPreferences(FILTER_TASK_PREFS, Context.MODE_PRIVATE) }

    /**
     * For converting [GlobalFilterType] to and from JSON for [setType] & [getType]
     */
    private val gson = Gson()

    override fun getAllTypes(): Single<List<GlobalFilterType>> {
        return getUserPermissions().map { permissionList: List<String> ->
            fromUserPermissions(permissionList)
        }
    }

    // commit writes synchronously, which the lint suppression allows. Keying by user id lets each
    // user on the device keep a separate choice.
    @SuppressLint("ApplySharedPref")
    override fun setType(globalFilterType: GlobalFilterType) {

        val editor = sharedPrefs.edit()
        editor.putString(prefs.getCurrentUser().id, gson.toJson(globalFilterType))
        editor.commit()
    }

    override fun hasROType(): Boolean {
        val taskTypeStringValue = sharedPrefs.getString(prefs.getCurrentUser().id,"")
        // This uses the same fallback order as getType but yields null instead of an error. For
        // example, with nothing stored and only accessPI non-blank, preoType is used and the
        // result is false.
        val filterType: GlobalFilterType? = if (taskTypeStringValue.isNullOrEmpty()) {
            when {
                prefs.getCurrentUser().accessRS.isNotBlank() -> roType
                prefs.getCurrentUser().accessES.isNotBlank() -> ioType
                prefs.getCurrentUser().accessPI.isNotBlank() -> preoType
                else -> null
            }
        } else {
            gson.fromJson<GlobalFilterType>(
                taskTypeStringValue,
                GlobalFilterType::class.java
            )
        }
        // Only the task entity list is checked, so both roType and ioAndRoType give true.
        val hasROType = filterType?.types?.any { it == RO_TASK_ENTITY_UUID }
        return hasROType ?: false
    }

    // A stored JSON entry always wins over the access fields. With nothing stored and all three
    // fields blank, the Single fails with "User without any access".
    override fun getType(): Single<GlobalFilterType> {
        val taskTypeStringValue = sharedPrefs.getString(prefs.getCurrentUser().id,"")

        return if (taskTypeStringValue.isNullOrEmpty()) {
            when {
                prefs.getCurrentUser().accessRS.isNotBlank() -> Single.just(roType)
                prefs.getCurrentUser().accessES.isNotBlank() -> Single.just(ioType)
                prefs.getCurrentUser().accessPI.isNotBlank() -> Single.just(preoType)
                else -> Single.error(Throwable("User without any access"))
            }
        } else {
            Single.just(
                gson.fromJson<GlobalFilterType>(
                    taskTypeStringValue,
                    GlobalFilterType::class.java
                )
            )
        }
    }

    //  Get all list of user permission
    private fun getUserPermissions(): Single<List<String>> {
        // Single.just reads accessList when this method is called, not when the Single is
        // subscribed.
        return Single.just(prefs.getCurrentUser().accessList)
    }

    // keep only the types whose task types are all among the user's permissions
    private fun fromUserPermissions(permissionList: List<String>): List<GlobalFilterType> {
        return typesArray.filter {
            // containsAll requires every task entity of a preset. For example, permissions holding
            // only RO_TASK_ENTITY_UUID yield roType but not ioAndRoType.
            permissionList.containsAll(it.types)
        }
    }

    // Errors from getType propagate. Otherwise the result is true when entityId is among the
    // current preset's issueTypes.
    override fun filterIssues(entityId: String): Single<Boolean> =
        getType().flatMap {
            Single.just(entityId in it.issueTypes)
        }

    companion object {
        const val FILTER_TASK_PREFS = "filterTaskPrefs"
    }

}
