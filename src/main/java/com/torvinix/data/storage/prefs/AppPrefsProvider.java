/*
 * Declares the stored app settings as getter and setter pairs with no logic: sign-in and
 * permission flags, an enabled flag and a default for each of three fault kinds, saved sign-in
 * ids, a room timer, min, max and current point sizes for the plan and the 3D view, the last sync
 * journal names and the current user. Each pair reads and writes one value, and nothing links one
 * setting to another.
 */
package com.torvinix.data.storage.prefs;

import com.torvinix.domain.entity.auth.pref.saved.user.CurrentSavedUser;

import java.util.List;

// A Java interface: the code reads these settings both as properties (prefs.currentUser) and through their
// accessors (prefs.getCurrentUser()), and a Kotlin interface serves only one of the two.
public interface AppPrefsProvider {
    /**
     * The two authorisation flags are set apart from each other, so both can be true or both
     * false.
     */
    boolean getAuthorisation();
    void setAuthorisation(boolean value);
    boolean getLocalAuthorisation();
    void setLocalAuthorisation(boolean value);
    /**
     * Each asked-before flag belongs to one permission only.
     */
    boolean getPermissionWifiAskedBefore();
    void setPermissionWifiAskedBefore(boolean value);
    boolean getPermissionPhotoAskedBefore();
    void setPermissionPhotoAskedBefore(boolean value);
    /**
     * The enabled flag and the default of a fault are separate, so a disabled fault can still keep
     * a default.
     */
    boolean getBettaFaultEnabled();
    void setBettaFaultEnabled(boolean value);
    boolean getAlphaFaultEnabled();
    void setAlphaFaultEnabled(boolean value);
    boolean getMedFaultEnabled();
    void setMedFaultEnabled(boolean value);
    /**
     * Nullable, so readers must handle a missing default fault.
     */
    String getDefaultAlphaFault();
    void setDefaultAlphaFault(String value);
    String getDefaultBettaFault();
    void setDefaultBettaFault(String value);
    String getDefaultMedFault();
    void setDefaultMedFault(String value);
    /**
     * The whole list is read and replaced as one value.
     */
    List<String> getSaveSignInUserId();
    void setSaveSignInUserId(List<String> value);
    long getRoomDetailTimer();
    void setRoomDetailTimer(long value);
    float getRoomPlanPointsCurrentSize();
    void setRoomPlanPointsCurrentSize(float value);
    /**
     * Min and max are separate settable properties, so nothing here keeps min below max or the
     * current size inside the range.
     */
    float getRoomPlanPointsRangeMinSize();
    void setRoomPlanPointsRangeMinSize(float value);
    float getRoomPlanPointsRangeMaxSize();
    void setRoomPlanPointsRangeMaxSize(float value);


    /**
     * The same independent min, max and current trio as the plan points.
     */
    float getRoom3dPointsCurrentSize();
    void setRoom3dPointsCurrentSize(float value);
    float getRoom3dPointsRangeMinSize();
    void setRoom3dPointsRangeMinSize(float value);
    float getRoom3dPointsRangeMaxSize();
    void setRoom3dPointsRangeMaxSize(float value);

    /**
     * The two journal names are kept apart and can be set one at a time.
     */
    String getLastSyncJournalName();
    void setLastSyncJournalName(String value);
    String getLastSyncAttributeJournalName();
    void setLastSyncAttributeJournalName(String value);

    /**
     * Reads and replaces the whole saved user object.
     */
    CurrentSavedUser getCurrentUser();
    void setCurrentUser(CurrentSavedUser value);
}
