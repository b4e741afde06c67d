/*
 * Stores app settings in one private SharedPreferences file: the current user, the authorisation
 * flags, the ids of recently signed-in users, flags for permissions already asked, sync journal
 * names, a room timer, point size settings, and default fault values with their enable flags. Each
 * getter reads one key and falls back to a fixed default when the key is missing. Each setter
 * opens an editor, writes one key (or one group of keys), and calls apply(). The change is visible
 * in memory at once and reaches disk in the background. All key names are private constants in the
 * companion object.
 */
package com.torvinix.data.storage.prefs

import android.content.Context
import android.content.SharedPreferences
import com.torvinix.domain.entity.auth.pref.saved.user.CurrentSavedUser
import javax.inject.Inject

/**
 * The Context is injected and used only to open the preferences file. Callers reach this class
 * through AppPrefsProvider.
 */
class AppPrefsStorage @Inject constructor(private val context: Context) : AppPrefsProvider {
    /**
     * The file is opened on first use, not at construction. By default, Kotlin's lazy initialises
     * under a lock, so concurrent first calls open it only once.
     */
    private val sharedPrefs: SharedPreferences by lazy {
        context.getSharedPreferences(
            "appPrefs",
            Context.MODE_PRIVATE
        )
    }

    /**
     * When nothing has been saved, every field comes back as an empty string. The ?: "" only
     * narrows getString's nullable return type. The arguments follow the constructor's positional
     * order: id, name, RS, ES, then PI.
     */
    override fun getCurrentUser(): CurrentSavedUser {
        return CurrentSavedUser(
            sharedPrefs.getString(USER_ID_PREFS, "") ?: "",
            sharedPrefs.getString(USER_NAME_PREFS, "") ?: "",
            sharedPrefs.getString(USER_ACCESS_RS_PREFS, "") ?: "",
            sharedPrefs.getString(USER_ACCESS_ES_PREFS, "") ?: "",
            sharedPrefs.getString(USER_ACCESS_PI_PREFS, "") ?: ""
        )
    }

    /**
     * All five fields go through one editor and one apply(), so they are stored together. The put
     * order inside the editor does not matter.
     */
    override fun setCurrentUser(value: CurrentSavedUser) {
        val editor = sharedPrefs.edit()
        editor.putString(USER_ID_PREFS, value.id)
        editor.putString(USER_NAME_PREFS, value.fullName)
        editor.putString(USER_ACCESS_RS_PREFS, value.accessRS)
        editor.putString(USER_ACCESS_PI_PREFS, value.accessPI)
        editor.putString(USER_ACCESS_ES_PREFS, value.accessES)
        editor.apply()
    }

    /**
     * Defaults to false until a value is written, and the same holds for the network flag.
     */
    override fun getLocalAuthorisation(): Boolean {
        return sharedPrefs.getBoolean(AUTHORISATION_LOCAL, false)
    }

    override fun setLocalAuthorisation(value: Boolean) {
        val editor = sharedPrefs.edit()
        editor.putBoolean(AUTHORISATION_LOCAL, value)
        editor.apply()
    }

    // Ids are stored as one '|'-separated string; only the first two are kept.
    override fun getSaveSignInUserId(): List<String> {
        // For example, a stored "a|b|" splits into ["a", "b", ""]. The filter drops the empty
        // tail, and take(2) returns ["a", "b"]. A missing key reads as "", which splits into [""]
        // and filters down to an empty list.
        return sharedPrefs.getString(LAST_USERS_SIGN_IN_LOCAL, "")
            ?.split('|')
            ?.filter { it.isNotEmpty() }
            ?.take(2) ?: listOf()
    }

    /**
     * Every kept id gets a trailing '|'. For example, ["a", "b", "c"] becomes "a|b|", and an empty
     * list becomes "". An id must not contain '|', or it comes back as separate entries.
     */
    override fun setSaveSignInUserId(value: List<String>) {
        val editor = sharedPrefs.edit()
        editor.putString(
            LAST_USERS_SIGN_IN_LOCAL,
            value.take(2).fold("") { acc, s -> acc + s + "|" }
        )
        editor.apply()
    }

    /**
     * Defaults to false, so a fresh install reads as "not asked yet". The Wi-Fi flag below works
     * the same way.
     */
    override fun getPermissionPhotoAskedBefore(): Boolean {
        return sharedPrefs.getBoolean(PERMISSION_CAMERA_ASKED_BEFORE_KEY, false)
    }

    override fun setPermissionPhotoAskedBefore(value: Boolean) {
        val editor = sharedPrefs.edit()
        editor.putBoolean(PERMISSION_CAMERA_ASKED_BEFORE_KEY, value)
        editor.apply()
    }

    override fun getPermissionWifiAskedBefore(): Boolean {
        return sharedPrefs.getBoolean(PERMISSION_WIFI_ASKED_BEFORE_KEY, false)
    }

    override fun setPermissionWifiAskedBefore(value: Boolean) {
        val editor = sharedPrefs.edit()
        editor.putBoolean(PERMISSION_WIFI_ASKED_BEFORE_KEY, value)
        editor.apply()
    }

    override fun getAuthorisation(): Boolean {
        return sharedPrefs.getBoolean(AUTHORISATION_NETWORK, false)
    }

    override fun setAuthorisation(value: Boolean) {
        val editor = sharedPrefs.edit()
        editor.putBoolean(AUTHORISATION_NETWORK, value)
        editor.apply()
    }

    /**
     * A missing key yields the "" default, so the first read before any sync returns an empty
     * name.
     */
    override fun getLastSyncJournalName(): String {
        return sharedPrefs.getString(LAST_SYNC_JOURNAL_NAME, "")!!
    }

    override fun setLastSyncJournalName(value: String) {
        val editor = sharedPrefs.edit()
        editor.putString(LAST_SYNC_JOURNAL_NAME, value)
        editor.apply()
    }

    /**
     * Same pattern as the journal name, under its own key.
     */
    override fun getLastSyncAttributeJournalName(): String {
        return sharedPrefs.getString(LAST_SYNC_ATTRIBUTE_JOURNAL_NAME, "")!!
    }

    override fun setLastSyncAttributeJournalName(value: String) {
        val editor = sharedPrefs.edit()
        editor.putString(LAST_SYNC_ATTRIBUTE_JOURNAL_NAME, value)
        editor.apply()
    }

    /**
     * Returns 0 until a timer value is stored.
     */
    override fun getRoomDetailTimer(): Long {
        return sharedPrefs.getLong(ROOM_TIMER_PREFS, 0)
    }

    override fun setRoomDetailTimer(value: Long) {
        val editor = sharedPrefs.edit()
        editor.putLong(ROOM_TIMER_PREFS, value)
        editor.apply()
    }

    /**
     * The 3D current size defaults to 0.4, and its range bounds default to 10 and 40.
     */
    override fun getRoom3dPointsCurrentSize(): Float {
        return sharedPrefs.getFloat(ROOM_3D_POINTS_CURRENT_SIZE_PREFS, 0.4f)
    }

    /**
     * Values are stored exactly as given. Nothing here checks them against the range bounds or
     * checks that min ≤ max.
     */
    override fun setRoom3dPointsCurrentSize(value: Float) {
        val editor = sharedPrefs.edit()
        editor.putFloat(ROOM_3D_POINTS_CURRENT_SIZE_PREFS, value)
        editor.apply()
    }

    override fun getRoom3dPointsRangeMinSize(): Float {
        return sharedPrefs.getFloat(ROOM_3D_POINTS_RANGE_MIN_SIZE_PREFS, 10.0f)
    }

    override fun setRoom3dPointsRangeMinSize(value: Float) {
        val editor = sharedPrefs.edit()
        editor.putFloat(ROOM_3D_POINTS_RANGE_MIN_SIZE_PREFS, value)
        editor.apply()
    }

    override fun getRoom3dPointsRangeMaxSize(): Float {
        return sharedPrefs.getFloat(ROOM_3D_POINTS_RANGE_MAX_SIZE_PREFS, 40.0f)
    }

    override fun setRoom3dPointsRangeMaxSize(value: Float) {
        val editor = sharedPrefs.edit()
        editor.putFloat(ROOM_3D_POINTS_RANGE_MAX_SIZE_PREFS, value)
        editor.apply()
    }

    /**
     * The plan view uses its own keys, with a 0.6 current-size default and the same 10 and 40
     * range defaults as the 3D view.
     */
    override fun getRoomPlanPointsCurrentSize(): Float {
        return sharedPrefs.getFloat(ROOM_PLAN_POINTS_CURRENT_SIZE_PREFS, 0.6f)
    }

    override fun setRoomPlanPointsCurrentSize(value: Float) {
        val editor = sharedPrefs.edit()
        editor.putFloat(ROOM_PLAN_POINTS_CURRENT_SIZE_PREFS, value)
        editor.apply()
    }

    override fun getRoomPlanPointsRangeMinSize(): Float {
        return sharedPrefs.getFloat(ROOM_PLAN_POINTS_RANGE_MIN_SIZE_PREFS, 10.0f)
    }

    override fun setRoomPlanPointsRangeMinSize(value: Float) {
        val editor = sharedPrefs.edit()
        editor.putFloat(ROOM_PLAN_POINTS_RANGE_MIN_SIZE_PREFS, value)
        editor.apply()
    }

    override fun getRoomPlanPointsRangeMaxSize(): Float {
        return sharedPrefs.getFloat(ROOM_PLAN_POINTS_RANGE_MAX_SIZE_PREFS, 40.0f)
    }

    override fun setRoomPlanPointsRangeMaxSize(value: Float) {
        val editor = sharedPrefs.edit()
        editor.putFloat(ROOM_PLAN_POINTS_RANGE_MAX_SIZE_PREFS, value)
        editor.apply()
    }

    /**
     * Each enable flag defaults to false and is stored separately from its fault string.
     */
    override fun getAlphaFaultEnabled(): Boolean {
        return sharedPrefs.getBoolean(POINT_DEFAULT_ALPHA_FAULT_ENABLED, false)
    }

    override fun setAlphaFaultEnabled(value: Boolean) {
        val editor = sharedPrefs.edit()
        editor.putBoolean(POINT_DEFAULT_ALPHA_FAULT_ENABLED, value)
        editor.apply()
    }

    override fun getBettaFaultEnabled(): Boolean {
        return sharedPrefs.getBoolean(POINT_DEFAULT_BETTA_FAULT_ENABLED, false)
    }

    override fun setBettaFaultEnabled(value: Boolean) {
        val editor = sharedPrefs.edit()
        editor.putBoolean(POINT_DEFAULT_BETTA_FAULT_ENABLED, value)
        editor.apply()
    }

    override fun getMedFaultEnabled(): Boolean {
        return sharedPrefs.getBoolean(POINT_DEFAULT_MED_FAULT_ENABLED, false)
    }

    override fun setMedFaultEnabled(value: Boolean) {
        val editor = sharedPrefs.edit()
        editor.putBoolean(POINT_DEFAULT_MED_FAULT_ENABLED, value)
        editor.apply()
    }

    /**
     * Returns "" when no default fault has been set.
     */
    override fun getDefaultAlphaFault(): String {
        return sharedPrefs.getString(POINT_DEFAULT_ALPHA_FAULT, "") ?: ""
    }

    /**
     * Writing a fault string does not touch its enable flag, so a caller that changes both does
     * two separate apply() calls.
     */
    override fun setDefaultAlphaFault(value: String) {
        val editor = sharedPrefs.edit()
        editor.putString(POINT_DEFAULT_ALPHA_FAULT, value)
        editor.apply()
    }

    override fun getDefaultBettaFault(): String {
        return sharedPrefs.getString(POINT_DEFAULT_BETTA_FAULT, "") ?: ""
    }

    override fun setDefaultBettaFault(value: String) {
        val editor = sharedPrefs.edit()
        editor.putString(POINT_DEFAULT_BETTA_FAULT, value)
        editor.apply()
    }

    override fun getDefaultMedFault(): String {
        return sharedPrefs.getString(POINT_DEFAULT_MED_FAULT, "") ?: ""
    }

    override fun setDefaultMedFault(value: String) {
        val editor = sharedPrefs.edit()
        editor.putString(POINT_DEFAULT_MED_FAULT, value)
        editor.apply()
    }

    /**
     * These strings are the on-disk key names. Changing one leaves values saved under the old name
     * unreachable, and reads fall back to their defaults.
     */
    companion object {
        private const val USER_ID_PREFS = "save user id prefs"
        private const val USER_NAME_PREFS = "save user name prefs"
        private const val USER_ACCESS_RS_PREFS = "accessRS prefs"
        private const val USER_ACCESS_ES_PREFS = "accessES prefs"
        private const val USER_ACCESS_PI_PREFS = "accessPI prefs"
        private const val ROOM_TIMER_PREFS = "room timer prefs"
        private const val ROOM_3D_POINTS_CURRENT_SIZE_PREFS = "room 3d points size prefs"
        private const val ROOM_3D_POINTS_RANGE_MIN_SIZE_PREFS = "room 3d points range min size prefs"
        private const val ROOM_3D_POINTS_RANGE_MAX_SIZE_PREFS = "room 3d points range max size prefs"
        private const val ROOM_PLAN_POINTS_CURRENT_SIZE_PREFS = "room plan points size prefs"
        private const val ROOM_PLAN_POINTS_RANGE_MIN_SIZE_PREFS = "room plan points range min size prefs"
        private const val ROOM_PLAN_POINTS_RANGE_MAX_SIZE_PREFS = "room plan points range max size prefs"


        private const val AUTHORISATION_LOCAL = "authorisation local"
        private const val AUTHORISATION_NETWORK = "authorisation network"
        /**
         * The leading space is part of the key. It must stay for values already written under it
         * to be read back.
         */
        private const val LAST_SYNC_JOURNAL_NAME = " last sync journal name"
        private const val LAST_SYNC_ATTRIBUTE_JOURNAL_NAME = " last sync attribute journal name"
        private const val PERMISSION_CAMERA_ASKED_BEFORE_KEY = "PERMISSION_CAMERA_ASKED_BEFORE_KEY"
        private const val PERMISSION_WIFI_ASKED_BEFORE_KEY = "PERMISSION_WIFI_ASKED_BEFORE_KEY"
        /**
         * Holds the '|'-joined id string written by setSaveSignInUserId.
         */
        private const val LAST_USERS_SIGN_IN_LOCAL = "sign in last users"

        /**
         * The three enable flags pair with the three fault-string keys below.
         */
        private const val POINT_DEFAULT_ALPHA_FAULT_ENABLED = "point default alpha fault enabled"
        private const val POINT_DEFAULT_BETTA_FAULT_ENABLED = "point default betta fault enabled"
        private const val POINT_DEFAULT_MED_FAULT_ENABLED = "point default med fault enabled"
        private const val POINT_DEFAULT_ALPHA_FAULT =  "point default alpha fault"
        private const val POINT_DEFAULT_BETTA_FAULT = "point default betta fault"
        private const val POINT_DEFAULT_MED_FAULT = "point default med fault"
    }
}
