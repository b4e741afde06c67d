/*
 * Decides whether a room radiation folder's gamma isotope composition may be discharged, and with
 * which composition reference. The chain runs as follows: the folder's room reference leads to the
 * latest created RO data room for that room. That record leads to the created swab, sampling and
 * measure points of the survey, and from them to their compositions. All those compositions must
 * match, and the device date of the chosen point must be later than every server date for the
 * room. Any failed step ends in CollisionResult(false, null), and attributes other than the
 * composition go straight to NoCollisionSolver.
 */
package com.torvinix.data.service.synchronization.collisions

import com.torvinix.data.models.apiRequestModels.ApiSearchFilter
import com.torvinix.data.models.apiRequestModels.Condition
import com.torvinix.data.models.apiRequestModels.Filter
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.uuids.COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DATE_TIME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ELEMENTS_OF_COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PERCENTAGE_OF_CONTRIBUTION_TO_ACTIVITY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.POINT_MEASURE_ENTITY_UUID
import com.torvinix.data.service.uuids.POINT_SAMPLING_ENTITY_UUID
import com.torvinix.data.service.uuids.POINT_SWAB_ENTITY_UUID
import com.torvinix.data.service.uuids.RADIATION_IN_ROOM_FOLDER_ENTITY_UUID
import com.torvinix.data.service.uuids.RADIATION_SITUATION_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.RADIO_NUCLUID_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_DATA_ROOM_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.DatabaseObjectMapper
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.toModelRef
import com.torvinix.data.storage.database.entity.valueNumberFloat
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.storage.database.relations.id

import io.reactivex.Single

import javax.inject.Inject

import kotlin.math.abs

import org.joda.time.DateTime

const val PARENT_FOLDER_SEARCH_FILTER = 4

const val CONDITION_OPERATOR_EXISTS = 7

class RoomRoFolderCollisionSolver @Inject constructor(
    private val api: ProtectedNetworkApi,
    private val mapper: DatabaseObjectMapper,
    private val noCollisionSolver: NoCollisionSolver,
    private val objectDao: ObjectDao,
) {

    companion object {
        /**
         * CollisionSolver compares an object's entity id with this value to route the object here.
         */
        val entityId = RADIATION_IN_ROOM_FOLDER_ENTITY_UUID
    }

    /**
     * One composition element: the referenced nuclide id and its activity percentage, used to
     * compare two compositions.
     */
    internal data class Element(
        val id: String,
        val percent: Float,
    )

    fun solve(objId: String, attrId: String): Single<CollisionResult> {
        return when {
            // Only the composition attribute goes through the collision checks below.
            attrId != COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID -> noCollisionSolver.solveWithoutCollision(objId, attrId)
            else -> solveCollision(objId)
        }
    }

    private fun solveCollision(id: String): Single<CollisionResult> {
        return objectDao.getObjectWithAttributesById(id).flatMap {
            val roomId = it.attrById(ROOM_ATTRIBUTE_UUID)?.referencedObjectId

            when {
                // A null or empty room reference means nothing can be matched, so the attribute is
                // not discharged.
                roomId.isNullOrEmpty() -> Single.just(CollisionResult(false, null))
                else -> solveRoomRefExist(roomId)
            }
        }
    }

    // Can we create room record in this data?
    private fun solveRoomRefExist(roomId: String): Single<CollisionResult> {
        return objectDao.getCreatedObjectsByEntityId(listOf(RO_DATA_ROOM_ENTITY_UUID))
            .map {
                // Keeps RO data room objects that reference the same room and whose created flag
                // is set.
                it.filter { obj ->
                    obj.attrById(ROOM_ATTRIBUTE_UUID)?.referencedObjectId == roomId && obj.objectEntity.created
                }
            }
            .flatMap {
                when {
                    // When several match, the last one in the DAO's list order is used as the
                    // survey.
                    it.isEmpty() -> Single.just(CollisionResult(false, null))
                    else -> solveRoDataExist(it.last().id, roomId)
                }
            }
    }

    // Can we put room survey measurement into this room survey data?
    private fun solveRoDataExist(roDataId: String, roomId: String): Single<CollisionResult> {
        // Collects created swab, sampling and measure points that belong to this survey. Each
        // point's composition reference is paired with the point's own id, points with no
        // composition are dropped, and each composition object is then loaded with its
        // collections.
        return objectDao.getCreatedObjectsByEntityId(
            listOf(
                POINT_SWAB_ENTITY_UUID,
                POINT_SAMPLING_ENTITY_UUID,
                POINT_MEASURE_ENTITY_UUID
            )
        )
            .map {
                it.filter { obj -> obj.attrById(ROOM_SURVEY_ATTRIBUTE_UUID)?.referencedObjectId == roDataId }
            }
            .map { it.map {
                Pair(it.attrById(COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID)?.referencedObjectId, it.objectEntity.id)
            } }
            .map { it.filter { isotopes -> isotopes.first != null } }
            .flattenAsObservable { it }
            .flatMap {
                // The non-null assertion relies on the filter just above, which removed pairs with
                // a null composition id.
                objectDao.getObjectWithAttributesWithCollectionsById(it.first!!).map { obj -> Pair(obj, it.second) }.toObservable()
            }
            .toList()
            .flatMap {
                // Each pair is the loaded composition object and the id of the point it came from;
                // the point id is later used to read the device date.
                collisionResultFromGammaIsotopesList(it, roomId)
            }
    }

    // Can we put gamma isotopes set (from measurement) into this room survey data?
    private fun collisionResultFromGammaIsotopesList(isotopes: List<Pair<ObjectWithAttributeInfo, String>>, roomId: String): Single<CollisionResult> {
        return when {
            // No compositions means no discharge.
            isotopes.isEmpty() -> Single.just(CollisionResult(false, null))
            // A single composition skips the equality checks and only needs the date check.
            isotopes.size == 1 -> checkDate(isotopes.first(), roomId)
            else -> collisionResultFromList(isotopes, roomId)
        }
    }

    // Can we put current measurement into this room survey data?
    private fun collisionResultFromList(isotopes: List<Pair<ObjectWithAttributeInfo, String>>, roomId: String): Single<CollisionResult> {
        // The first pair is the reference. minus removes only the first pair equal to it, and
        // every other composition is then compared with the reference.
        val base = isotopes.first()
        val others = isotopes.minus(base)

        return Single.just(others)
            .map { it.map { obj -> obj.first } }
            .flattenAsObservable { it }
            .flatMap {
                // The comparison results are gathered into a list. One false anywhere blocks the
                // discharge; otherwise the date check runs for the reference pair.
                isotopeEquals(it, base.first).toObservable()
            }
            .toList()
            .map { !it.contains(false) }
            .flatMap {
                when (it) {
                    false -> Single.just(CollisionResult(false, null))
                    else -> checkDate(base, roomId)
                }
            }
    }

    /**
     * Different element counts return false without loading anything. Equal counts load both
     * element lists in parallel and compare them through zip.
     */
    private fun isotopeEquals(entity: ObjectWithAttributeInfo, other: ObjectWithAttributeInfo): Single<Boolean> {
        val elementsIdsList = entity.attrById(ELEMENTS_OF_COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID)?.collection?.map { it.refId } ?: listOf()
        val otherElementsIdsList = other.attrById(ELEMENTS_OF_COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID)?.collection?.map { it.refId } ?: listOf()

        return if (elementsIdsList.size != otherElementsIdsList.size) Single.just(false)
        else Single.zip(getElementsById(elementsIdsList), getElementsById(otherElementsIdsList)) { elements: List<Element>, otherElements: List<Element> ->
            isotopeEquals(elements, otherElements)
        }
    }

    /**
     * The id comparison is order-sensitive and relies on getElementsById sorting by id.
     * Percentages may differ by at most 0.01: 45.004 against 45.0 counts as equal, while 45.02
     * against 45.0 does not.
     */
    private fun isotopeEquals(elements: List<Element>, otherElements: List<Element>): Boolean {
        elements.map { it.id }.let { ids ->
            if (ids != otherElements.map { it.id }) return false
        }

        val percentEps = 1e-2
        for (i in elements.indices) {
            if (abs(elements[i].percent - otherElements[i].percent) > percentEps) {
                return false
            }
        }

        return true
    }

    /**
     * Loads each element object and builds an Element from its nuclide reference, using an empty
     * string when there is none, and its percentage. Sorting by id lets two compositions with the
     * same elements in a different order compare as equal.
     */
    private fun getElementsById(idsList: List<String>): Single<List<Element>> {
        return Single.just(idsList)
            .flattenAsObservable { it }
            .flatMap {
                objectDao.getObjectWithAttributesWithCollectionsById(it).toObservable()
            }
            .toList()
            .map {
                it.map { objectWithAttributes ->
                    Element(
                        objectWithAttributes.attrById(RADIO_NUCLUID_ATTRIBUTE_UUID)?.referencedObjectId ?: "",
                        objectWithAttributes.attrById(PERCENTAGE_OF_CONTRIBUTION_TO_ACTIVITY_ATTRIBUTE_UUID).valueNumberFloat()
                    )
                }
            }
            .map { it.sortedBy { element -> element.id } }
    }

    private fun checkDate(isotope: Pair<ObjectWithAttributeInfo, String>, roomId: String): Single<CollisionResult> {
        // Combines the server dates for the room with the device date of the chosen point. A
        // discharge happens only when the device date parses and is strictly later than the latest
        // server date, or when the server has no dates at all. The discharged value is the
        // composition object's model reference, so equal dates give no discharge.
        return Single.zip(getServerDates(roomId), getDeviceDate(isotope.second)) { serverDates: List<DateTime>, localDate: String ->
            val localDateFormatted = kotlin.runCatching {
                // A missing device date comes back from getDeviceDate as an empty string. Joda's
                // parse rejects it, so it ends up as null here and the result is no discharge.
                DateTime.parse(localDate)
            }.getOrNull()

            val maxServerDate = serverDates.maxOrNull()

            when {
                localDateFormatted == null -> CollisionResult(false, null) // Local date is invalid
                maxServerDate == null -> CollisionResult(true, isotope.first.objectEntity.toModelRef()) // No dates on server for this survey
                maxServerDate.isBefore(localDateFormatted) -> CollisionResult(true, isotope.first.objectEntity.toModelRef()) // Max server date is before local date
                else -> CollisionResult(false, null) // In other cases this measurement cannot be put into this survey
            }
        }
    }

    /**
     * Searches the server with getFilter and maps each result with its parent. It then reads the
     * date-time attribute and drops missing or unparseable values, so the list may be empty.
     */
    private fun getServerDates(roomId: String): Single<List<DateTime>> {
        return api.searchObjects(getFilter(roomId))
            .map { it.result }
            .map { it.map { serverResult -> mapper.toObjectWithAttributes(serverResult.objectInfo, serverResult.parent) } }
            .map { it.map { obj -> obj.attrById(DATE_TIME_ATTRIBUTE_UUID)?.valueDateTime } }
            .map { it.filterNotNull() }
            .map { it.map { strDate -> kotlin.runCatching { DateTime.parse(strDate) }.getOrNull() } }
            .map { it.filterNotNull() }
    }

    /**
     * Reads the date from the local copy of the point whose id was paired with the composition.
     */
    private fun getDeviceDate(measureResultId: String): Single<String> {
        return objectDao.getObjectWithAttributesById(measureResultId)
            .map { it.attrById(DATE_TIME_ATTRIBUTE_UUID)?.valueDateTime ?: "" }
    }

    /**
     * The search covers point measurements, samplings and swabs under the radiation situation
     * folder. It adds a condition on the composition attribute, plus a nested condition requiring
     * the point's room survey to reference the given room.
     */
    private fun getFilter(roomId: String): ApiSearchFilter = ApiSearchFilter(
        listOfNotNull(
            Filter(4, RADIATION_SITUATION_FOLDER_OBJECT_UUID),
            Filter(5, POINT_MEASURE_ENTITY_UUID),
            Filter(5, POINT_SAMPLING_ENTITY_UUID),
            Filter(5, POINT_SWAB_ENTITY_UUID)
        ),
        listOfNotNull(
            Condition(1, COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID, 7, 0, null, null, null, 1),
            Condition(1, ROOM_SURVEY_ATTRIBUTE_UUID, 12, 2, null, null, conditions = listOf(
                Condition(1, ROOM_ATTRIBUTE_UUID, 1, 0, null, null, null, 1, value = roomId)), 1)
        )
    )
}
