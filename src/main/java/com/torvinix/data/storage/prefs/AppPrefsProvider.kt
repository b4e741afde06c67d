package com.torvinix.data.storage.prefs

import com.torvinix.domain.entity.auth.pref.saved.user.CurrentSavedUser

interface AppPrefsProvider {
    var authorisation: Boolean
    var localAuthorisation: Boolean
    var permissionWifiAskedBefore: Boolean
    var permissionPhotoAskedBefore: Boolean
    var bettaFaultEnabled: Boolean
    var alphaFaultEnabled: Boolean
    var medFaultEnabled: Boolean
    /**
     * Nullable, so readers must handle a missing default fault.
     */
    var defaultAlphaFault: String?
    var defaultBettaFault: String?
    var defaultMedFault: String?
    var saveSignInUserId: List<String>
    var roomDetailTimer: Long
    var roomPlanPointsCurrentSize: Float
    /**
     * Min and max are separate settable properties, so nothing here keeps min below max or the
     * current size inside the range.
     */
    var roomPlanPointsRangeMinSize: Float
    var roomPlanPointsRangeMaxSize: Float


    /**
     * The same independent min, max and current trio as the plan points.
     */
    var room3dPointsCurrentSize: Float
    var room3dPointsRangeMinSize: Float
    var room3dPointsRangeMaxSize: Float

    var lastSyncJournalName:String
    var lastSyncAttributeJournalName:String

    var currentUser: CurrentSavedUser
}
