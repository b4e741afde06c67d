/*
 * Decides whether an entity may be loaded during synchronization by checking it and all of its
 * ancestors against a fixed set of allowed entity ids. canLoadEntity starts a list holding only
 * the requested id, and toListWithParentEntitiesIds extends it one parent at a time through
 * parentId, which reads each model's parent from PatternDao. The climb stops when a parent comes
 * back empty, which marks the root. The resulting child-to-root list is then matched against the
 * companion set, so an entity passes if it or any ancestor is listed. Each level costs one DAO
 * lookup, run in sequence inside a single RxJava Single.
 */
package com.torvinix.data.service.synchronization.filters

import com.torvinix.data.extension.alsoPrintDebug
import com.torvinix.data.service.uuids.POINT_ANCHOR_LINE_ENTITY_UUID
import com.torvinix.data.service.uuids.OIAE_ELEMENTS_OIAE_VISUAL_MODELS_ENTITY_UUID
import com.torvinix.data.service.uuids.OBJECT_AND_3D_MODEL_OIAE_ENTITY_UUID
import com.torvinix.data.service.uuids.MODEL_OIAE_ENTITY_UUID
import com.torvinix.data.service.uuids.HANDBOOKS_ENTITY_UUID
import com.torvinix.data.service.uuids.HANDBOOKS_OF_OIAE_AND_ITS_MODELS_ENTITY_UUID
import com.torvinix.data.service.uuids.HANDBOOK_TEXT_FORMAT_ENTITY_UUID
import com.torvinix.data.service.uuids.ELEMENT_OF_HANDBOOK_TEXT_FORMAT_ENTITY_UUID
import com.torvinix.data.service.uuids.ELEMENT_OIAE_ENTITY_UUID
import com.torvinix.data.service.uuids.BUILDING_ENTITY_UUID
import com.torvinix.data.service.uuids.FRAGMENT_OF_OIAE_ELEMENT_ENTITY_UUID
import com.torvinix.data.service.uuids.MARK_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_ENTITY_UUID
import com.torvinix.data.service.uuids.HANDBOOKS_KIRO_AND_RADIATION_SITUATION_ENTITY_UUID
import com.torvinix.data.service.uuids.HANDBOOK_TEXT_FORMAT_KIRO_ENTITY_UUID
import com.torvinix.data.service.uuids.ELEMENT_OF_HANDBOOK_TEXT_FORMAT_KIRO_ENTITY_UUID
import com.torvinix.data.service.uuids.SCHEMAS_AND_EXPLICATIONS_OIAE_ENTITY_UUID
import com.torvinix.data.service.uuids.EXPLICATION_ENTITY_UUID
import com.torvinix.data.service.uuids.KIRO_RADIATION_SITUATION_ENTITY_UUID
import com.torvinix.data.service.uuids.INSPECTION_RESULTS_ENTITY_UUID
import com.torvinix.data.service.uuids.RO_POINT_RESULTS_ENTITY_UUID
import com.torvinix.data.service.uuids.RO_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.GROUPING_SUBFOLDERS_RO_AND_RADIATION_SITUATION_ENTITY_UUID
import com.torvinix.data.service.uuids.SUBFOLDER_OF_DISTRIBUTION_OF_MED_ENTITY_UUID
import com.torvinix.data.service.uuids.POINTS_RO_FOLDER_ENTITY_UUID
import com.torvinix.data.service.uuids.PHANTOMS_SUBFOLDER_ENTITY_UUID
import com.torvinix.data.service.uuids.PROTECTION_PHANTOMS_SUBFOLDER_ENTITY_UUID
import com.torvinix.data.service.uuids.ASSISTING_CLASSES_RO_AND_RADIATION_SITUATION_ENTITY_UUID
import com.torvinix.data.service.uuids.EXCLUDED_PHANTOM_ENTITY_UUID
import com.torvinix.data.service.uuids.COLLECTED_RO_DATA_FOR_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.NUCLUID_VECTOR_ENTITY_UUID
import com.torvinix.data.service.uuids.NUCLUID_VECTOR_ELEMENT_ENTITY_UUID
import com.torvinix.data.service.uuids.RESULT_OF_IO_OR_PREO_SURVEY_ENTITY_UUID
import com.torvinix.data.service.uuids.COLLECTED_DATA_OF_IO_OR_PREO_SURVEY_ENTITY_UUID
import com.torvinix.data.service.uuids.POINT_MEASURE_ENTITY_UUID
import com.torvinix.data.service.uuids.POINT_SWAB_ENTITY_UUID
import com.torvinix.data.service.uuids.POINT_SAMPLING_ENTITY_UUID
import com.torvinix.data.service.uuids.COLLECTED_DATA_OF_IO_OR_PREO_SURVEY_FOR_ROOM_ENTITY_UUID
import com.torvinix.data.service.uuids.REMARK_ENTITY_UUID
import com.torvinix.data.service.uuids.PHOTO_ENTITY_UUID
import com.torvinix.data.service.uuids.DRAW_ENTITY_UUID
import com.torvinix.data.service.uuids.COLLECTED_DATA_OF_IO_OR_PREO_SURVEY_FOR_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.COLLECTED_DATA_OF_IO_OR_PREO_SURVEY_FOR_DEFECT_ENTITY_UUID
import com.torvinix.data.service.uuids.DEFECT_ENTITY_UUID
import com.torvinix.data.service.uuids.IO_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.SURVEY_PROCESS_ENTITY_UUID
import com.torvinix.data.service.uuids.KIRO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.PREO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.RO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.IO_TASK_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_SURVEY_ENTITY_UUID
import com.torvinix.data.service.uuids.PRELIMINARY_SURVEY_ENTITY_UUID
import com.torvinix.data.service.uuids.RO_DATA_ROOM_ENTITY_UUID
import com.torvinix.data.service.uuids.IO_DATA_ENTITY_UUID
import com.torvinix.data.service.uuids.TABLET_ENTITY_UUID
import com.torvinix.data.service.uuids.EXECUTOR_ENTITY_UUID
import com.torvinix.data.service.uuids.HANDBOOK_KIRO_EXECUTORS_ENTITY_UUID
import com.torvinix.data.service.uuids.HANDBOOK_RADIO_NUCLUID_ENTITY_UUID
import com.torvinix.data.service.uuids.NUCLUID_ENTITY_UUID
import com.torvinix.data.service.uuids.HANDBOOK_KIRO_PROCESS_ENTITY_UUID
import com.torvinix.data.service.uuids.HANDBOOK_TEXT_FORMAT_KIRO_PROCESS_ENTITY_UUID
import com.torvinix.data.service.uuids.HANDBOOK_TEXT_KIRO_PROCESS_ENTITY_UUID
import com.torvinix.data.service.uuids.SURVEY_PROGRAM_ENTITY_UUID
import com.torvinix.data.service.uuids.PRIVATE_SURVEY_PROGRAM_ENTITY_UUID
import com.torvinix.data.service.uuids.RESULT_FORMAT_ENTITY_UUID
import com.torvinix.data.service.uuids.HANDBOOK_TEXT_FORMAT_KIRO_PROCESS_WITH_NEOSINTEZ_ID_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_PARENT_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_IO_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_RO_ENTITY_UUID
import com.torvinix.data.service.uuids.ISSUE_COMPLETION_IN_ROOM_ENTITY_UUID
import com.torvinix.data.service.uuids.EXECUTION_RO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.EXECUTION_IO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_3D_FILE_ENTITY_UUID
import com.torvinix.data.service.uuids.SYSTEM_OBJECTS_ENTITY_UUID
import com.torvinix.data.service.uuids.EXECUTION_PREO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.RADIATION_IN_ROOM_FOLDER_ENTITY_UUID
import com.torvinix.data.service.uuids.RADIATION_IN_BUILDING_FOLDER_ENTITY_UUID
import com.torvinix.data.service.uuids.FOLDER_ENTITY_UUID
import com.torvinix.data.storage.database.dao.PatternDao

import io.reactivex.Single

import javax.inject.Inject

/**
 * PatternDao is used only to read parent links, one model lookup per level of the hierarchy.
 */
class EntitiesWhiteList @Inject constructor(private val patternDao: PatternDao) {

    /**
     * The set is shared by every instance and never changes at run time, so the result depends
     * only on the ids and on the parent links stored in the database.
     */
    companion object {
        /**
         * Ids are matched by exact string equality, and a listed id admits its whole subtree as
         * well as itself. For example, any descendant of FOLDER_ENTITY_UUID passes even if its own
         * id is not listed here. Removing an id therefore blocks every descendant that has no
         * other listed ancestor. The grouping comments only organise the list; the order has no
         * effect on matching.
         */
        private val entitiesWhiteList = setOf(
                //Папка ОИАЭ.
                POINT_ANCHOR_LINE_ENTITY_UUID,
                OIAE_ELEMENTS_OIAE_VISUAL_MODELS_ENTITY_UUID,
                OBJECT_AND_3D_MODEL_OIAE_ENTITY_UUID,
                MODEL_OIAE_ENTITY_UUID,
                HANDBOOKS_ENTITY_UUID,
                HANDBOOKS_OF_OIAE_AND_ITS_MODELS_ENTITY_UUID,
                HANDBOOK_TEXT_FORMAT_ENTITY_UUID,
                ELEMENT_OF_HANDBOOK_TEXT_FORMAT_ENTITY_UUID,
                ELEMENT_OIAE_ENTITY_UUID,
                BUILDING_ENTITY_UUID,
                FRAGMENT_OF_OIAE_ELEMENT_ENTITY_UUID,
                MARK_ENTITY_UUID,
                ROOM_ENTITY_UUID,

                //Папка киро и радиационной обстановки
                HANDBOOKS_KIRO_AND_RADIATION_SITUATION_ENTITY_UUID,
                HANDBOOK_TEXT_FORMAT_KIRO_ENTITY_UUID,
                ELEMENT_OF_HANDBOOK_TEXT_FORMAT_KIRO_ENTITY_UUID,
                SCHEMAS_AND_EXPLICATIONS_OIAE_ENTITY_UUID,
                EXPLICATION_ENTITY_UUID,
                KIRO_RADIATION_SITUATION_ENTITY_UUID,
                INSPECTION_RESULTS_ENTITY_UUID,

                RO_POINT_RESULTS_ENTITY_UUID,
                RO_POINT_ENTITY_UUID,
                GROUPING_SUBFOLDERS_RO_AND_RADIATION_SITUATION_ENTITY_UUID,
                SUBFOLDER_OF_DISTRIBUTION_OF_MED_ENTITY_UUID,
                POINTS_RO_FOLDER_ENTITY_UUID,
                PHANTOMS_SUBFOLDER_ENTITY_UUID,
                PROTECTION_PHANTOMS_SUBFOLDER_ENTITY_UUID,
                ASSISTING_CLASSES_RO_AND_RADIATION_SITUATION_ENTITY_UUID,
                EXCLUDED_PHANTOM_ENTITY_UUID,
                COLLECTED_RO_DATA_FOR_POINT_ENTITY_UUID,
                NUCLUID_VECTOR_ENTITY_UUID,
                NUCLUID_VECTOR_ELEMENT_ENTITY_UUID,
                RESULT_OF_IO_OR_PREO_SURVEY_ENTITY_UUID,
                COLLECTED_DATA_OF_IO_OR_PREO_SURVEY_ENTITY_UUID,
                POINT_MEASURE_ENTITY_UUID,
                POINT_SWAB_ENTITY_UUID,
                POINT_SAMPLING_ENTITY_UUID,
                COLLECTED_DATA_OF_IO_OR_PREO_SURVEY_FOR_ROOM_ENTITY_UUID,
                REMARK_ENTITY_UUID,
                PHOTO_ENTITY_UUID,
                DRAW_ENTITY_UUID,
                COLLECTED_DATA_OF_IO_OR_PREO_SURVEY_FOR_POINT_ENTITY_UUID,
                COLLECTED_DATA_OF_IO_OR_PREO_SURVEY_FOR_DEFECT_ENTITY_UUID,
                DEFECT_ENTITY_UUID,
                IO_POINT_ENTITY_UUID,
                SURVEY_PROCESS_ENTITY_UUID,
                KIRO_TASK_ENTITY_UUID,
                PREO_TASK_ENTITY_UUID,
                RO_TASK_ENTITY_UUID,
                IO_TASK_ENTITY_UUID,
                ROOM_SURVEY_ENTITY_UUID,
                PRELIMINARY_SURVEY_ENTITY_UUID,
                RO_DATA_ROOM_ENTITY_UUID,
                IO_DATA_ENTITY_UUID,
                TABLET_ENTITY_UUID,
                EXECUTOR_ENTITY_UUID,
                HANDBOOK_KIRO_EXECUTORS_ENTITY_UUID,
                HANDBOOK_RADIO_NUCLUID_ENTITY_UUID,
                NUCLUID_ENTITY_UUID,
                HANDBOOK_KIRO_PROCESS_ENTITY_UUID,
                HANDBOOK_TEXT_FORMAT_KIRO_PROCESS_ENTITY_UUID,
                HANDBOOK_TEXT_KIRO_PROCESS_ENTITY_UUID,
                SURVEY_PROGRAM_ENTITY_UUID,
                PRIVATE_SURVEY_PROGRAM_ENTITY_UUID,
                RESULT_FORMAT_ENTITY_UUID,
                HANDBOOK_TEXT_FORMAT_KIRO_PROCESS_WITH_NEOSINTEZ_ID_ENTITY_UUID,

                ISSUE_PARENT_ENTITY_UUID,
                ISSUE_IO_ENTITY_UUID,
                ISSUE_RO_ENTITY_UUID,
                ISSUE_COMPLETION_IN_ROOM_ENTITY_UUID,
                EXECUTION_RO_ISSUE_ENTITY_UUID,
                EXECUTION_IO_ISSUE_ENTITY_UUID,
                ROOM_3D_FILE_ENTITY_UUID,
                SYSTEM_OBJECTS_ENTITY_UUID,
                EXECUTION_PREO_ISSUE_ENTITY_UUID,
                RADIATION_IN_ROOM_FOLDER_ENTITY_UUID,
                RADIATION_IN_BUILDING_FOLDER_ENTITY_UUID,
                FOLDER_ENTITY_UUID
        )
    }

    /**
     * Returns true when the entity or any ancestor is in the white list. Example: A has parent B,
     * B has parent C, and C has an empty parent. The chain grows [A], [A, B], [A, B, C], [A, B, C,
     * ""] and is trimmed to [A, B, C]. The result is true if any of A, B or C is listed. If a DAO
     * lookup fails, the returned Single fails with that error instead of emitting false.
     */
    fun canLoadEntity(entityId: String): Single<Boolean> {
        // The chain starts with the entity itself so that a listed id can match directly without
        // looking at its parents.
        return toListWithParentEntitiesIds(listOf(entityId))
                .map { it.any { it in entitiesWhiteList } }
                .doOnSuccess {
                    // Only a negative result is logged. An error skips doOnSuccess entirely, so
                    // nothing is printed for a lookup failure.
                    if (!it) {
                        // The blocked id itself is printed, not the ancestor chain that was
                        // checked.
                        entityId.alsoPrintDebug("Entity blocked!")
                    }
                }
    }

    //Корень имеет parentId, равный "".
    private fun toListWithParentEntitiesIds(entities: List<String>): Single<List<String>> {
        // This holds on every call here, because the first call passes a one-element list and each
        // recursive step only appends to it.
        require(entities.isNotEmpty())

        // The last element is the most recently fetched ancestor. An empty string there means the
        // previous entity had no parent (null is mapped to "" in parentId), so the root has been
        // passed and the recursion stops.
        return if (entities.last().isEmpty()) {
            // Dropping empty strings removes the root marker so it can never match the white list.
            // If the requested id is itself empty, the list becomes empty and canLoadEntity emits
            // false without querying the DAO.
            Single.just(entities.filterNot { it.isEmpty() })
        } else {
            // The parent of the current last element is fetched, appended, and the longer list is
            // fed back in. This keeps the list in child-to-root order with one sequential DAO
            // query per level. The chain is finished only when an empty parent is reached.
            parentId(entities.last())
                    .map { entities + it }
                    .flatMap(::toListWithParentEntitiesIds)
        }
    }

    /**
     * A null parent is mapped to "" so that a model without a parent ends the chain the same way
     * as one whose parent is stored as the empty string.
     */
    private fun parentId(entityId: String) = patternDao.findModelById(entityId).map { it.parent ?: "" }
}
