/*
 * Two fixed survey kinds, each tying an entity id constant to a rooms-folder object id constant.
 */
package com.torvinix.data.models

import com.torvinix.data.service.uuids.IO_DATA_ENTITY_UUID
import com.torvinix.data.service.uuids.IO_FOR_ROOMS_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.PREO_FOR_ROOMS_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.PRELIMINARY_SURVEY_ENTITY_UUID

/**
 * Despite its name, entityName receives an entity UUID constant rather than a readable name.
 */
sealed class SurveyType(val entityName: String, val dataFolder: String) {
    object IOSurvey : SurveyType(IO_DATA_ENTITY_UUID, IO_FOR_ROOMS_FOLDER_OBJECT_UUID)
    object PREOSurvey : SurveyType(PRELIMINARY_SURVEY_ENTITY_UUID, PREO_FOR_ROOMS_FOLDER_OBJECT_UUID)
}
