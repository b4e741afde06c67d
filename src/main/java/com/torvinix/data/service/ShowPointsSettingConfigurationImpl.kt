/*
 * Keeps a per-user "show all points" flag in a private preferences file, keyed by the current
 * user's id, and mirrors it in a BehaviorRelay so subscribers always get the latest value. The
 * relay is seeded from preferences when the object is built. Each setter first writes preferences
 * and then pushes the same value. Observers receive changes on the UI scheduler.
 */
package com.torvinix.data.service

import android.content.Context
import android.content.SharedPreferences
import com.jakewharton.rxrelay2.BehaviorRelay
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.domain.repository.points.ShowPointsSettingsConfiguration
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Observable
import javax.inject.Inject

class ShowPointsSettingConfigurationImpl @Inject constructor(
    private val context: Context,
    private val schedulers: SchedulersProvider,
    private val commonPrefsProvider: AppPrefsProvider
) : ShowPointsSettingsConfiguration {

    private val sharedPrefs: SharedPreferences by lazy {
        context.getSharedPreferences("pointsShowPrefs", Context.MODE_PRIVATE)
    }
    /**
     * The seed is read once at construction, using the user id current at that moment; a missing
     * key gives false.
     */
    private val configurationRelay: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(
        sharedPrefs.getBoolean(commonPrefsProvider.currentUser.id, false)
    )
    /**
     * Built once so every caller shares one chain; hide() keeps subscribers from reaching the
     * relay itself, and serialize() keeps emissions ordered when setters run on different threads.
     */
    private val configurationObservable: Observable<Boolean> =
        configurationRelay.hide().serialize().observeOn(schedulers.ui())

    override fun showAllPoints() {
        // apply() writes to disk asynchronously, so the relay below is updated before the write is
        // guaranteed to be stored.
        sharedPrefs.edit().apply {
            putBoolean(commonPrefsProvider.currentUser.id, true)
        }.apply()
        configurationRelay.accept(true)
    }

    override fun showOnlyIssuePoints() {
        sharedPrefs.edit().apply {
            putBoolean(commonPrefsProvider.currentUser.id, false)
        }.apply()
        configurationRelay.accept(false)
    }

    override fun getConfigurationObservable(): Observable<Boolean> {
        return configurationObservable
    }

    override fun getShowAllPoints(): Boolean {
        // The relay was created with a default value and only ever receives non-null booleans, so
        // the !! cannot throw here.
        return configurationRelay.value!!
    }

}
