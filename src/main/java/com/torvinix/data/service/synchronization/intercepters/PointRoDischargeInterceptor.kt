/*
 * Builds a code and a display name for an RO point and writes both to the local database.
 * interceptPoint runs two steps in order. First it forms the code "<number> - <type code>" and
 * stores it as the point's code attribute. Then it reads that code back with the room number and
 * saves "<code> - <room number>" as the object's name. numberMap holds state across calls, so
 * later points under the same parent keep counting up without asking the server again.
 */
package com.torvinix.data.service.synchronization.intercepters

import com.torvinix.data.R
import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.uuids.ALPHA_OBJECT_UUID
import com.torvinix.data.service.uuids.BETA_OBJECT_UUID
import com.torvinix.data.service.uuids.CODE_OF_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.GAMMA_OBJECT_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_NUMBER_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.SAMPLE_OBJECT_UUID
import com.torvinix.data.service.uuids.SWAB_OBJECT_UUID
import com.torvinix.data.service.uuids.TYPE_OF_MEASURE_IN_PLAN_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.stringValue
import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.maxOrZero
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import javax.inject.Inject

class PointRoDischargeInterceptor @Inject constructor(
    private val objectDao: ObjectDao,
    private val api: ProtectedNetworkApi,
    private val resourceManager: ResourceManager
) {
    /**
     * Filled after the first server lookup for a parent, then only incremented locally; numbers
     * handed out later are never checked against the server again.
     */
    private val numberMap = mutableMapOf<String, Int>() // parent id : last assigned point number

    /**
     * calculateName reads the code attribute that calculateCode inserts, so the code step must
     * finish first; the result is a copy of obj with the new name.
     */
    fun interceptPoint(obj: ObjectInfo): Single<ObjectInfo> {
        return Single.just(obj)
            .flatMap { calculateCode(it) }
            .flatMap { calculateName(it) }
    }

    private fun calculateCode(obj: ObjectInfo): Single<ObjectInfo> {
        // A null or empty parentId both give number 1; getNumberForPoint depends on this check for
        // its !! on parentId.
        return if (obj.parentId.isNullOrEmpty()) {
            pointWithoutParentCode(obj)
        } else {
            pointWithParentCode(obj)
        }
    }

    private fun pointWithoutParentCode(obj: ObjectInfo): Single<ObjectInfo> {
        return getMeasureInPlanName(obj.id)
            .map { "1 - $it" }
            .doOnSuccess { insertPointCode(obj.id, it) }
            .map { obj }
    }

    private fun pointWithParentCode(obj: ObjectInfo): Single<ObjectInfo> {
        // Both sources must succeed; for example number 3 and type code X give "3 - X".
        return Single.zip(
            getNumberForPoint(obj),
            getMeasureInPlanName(obj.id),
            BiFunction<Int, String, String> { code, measureName -> "$code - $measureName" }
        )
            .doOnSuccess { insertPointCode(obj.id, it) }
            .map { obj }
    }


    private fun insertPointCode(pointId: String, code: String) {
        // The code is stored in valueString with updated = true.
        val attr = AttributeInfoEntity(
            CODE_OF_POINT_ATTRIBUTE_UUID,
            pointId,
            "",
            2,
            updated = true
        ).apply {
            valueString = code
        }

        objectDao.insertAttribute(attr)
    }

    private fun getNumberForPoint(obj: ObjectInfo): Single<Int> {
        val parentId = obj.parentId!!
        val code = numberMap[parentId]

        return if (code != null) {
            // Cache hit: a stored 4 returns 5 and stores 5 for the next sibling.
            numberMap[parentId] = code + 1
            Single.just(code + 1)
        } else {
            // next number after the highest one found in the names of sibling points
            api.getChildren(parentId)
                .map { children -> children.filter { it.entity.id == RO_POINT_ENTITY_UUID } }
                .map { children -> children.map { it.name } }
                .map { children -> children.map { it.substringBefore("-") } }
                .map { children -> children.map { name -> name.filter { it in '0'..'9' } } }
                .map { children -> children.filter { it != "" }}
                .map { children -> children.map { it.toInt() } }
                .map { children -> children.maxOrZero() + 1 }
                .doAfterSuccess { numberMap[parentId] = it }
        }
    }

    private fun getMeasureInPlanName(pointId: String): Single<String> {
        return objectDao.getObjectWithAttributesById(pointId)
            .map {
                // A missing measure-type attribute gives "", which measureNameShort turns into an
                // empty type code, so the code ends up as, for example, "1 - ".
                it.attrById(TYPE_OF_MEASURE_IN_PLAN_ATTRIBUTE_UUID)?.referencedObjectId ?: ""
            }
            .map { measureNameShort(it) }
    }

    private fun measureNameShort(typeId: String): String {
        return when (typeId) {
            ALPHA_OBJECT_UUID -> resourceManager.getString(R.string.alphaPointTypeCode)
            BETA_OBJECT_UUID -> resourceManager.getString(R.string.betaPointTypeCode)
            GAMMA_OBJECT_UUID -> resourceManager.getString(R.string.gammaPointTypeCode)
            SWAB_OBJECT_UUID -> resourceManager.getString(R.string.swabPointTypeCode)
            SAMPLE_OBJECT_UUID -> resourceManager.getString(R.string.samplePointTypeCode)
            else -> ""
        }
    }

    // Names
    private fun calculateName(obj: ObjectInfo): Single<ObjectInfo> {
        // The name is written to the database before the copy with the new name is returned.
        return Single.zip(
            getCode(obj.id),
            getRoomNumber(obj.id),
            BiFunction<String, String, String> { code, roomNumber -> "$code - $roomNumber" }
        )
            .doOnSuccess { objectDao.updateName(obj.id, it) }
            .map { obj.copy(name = it) }
    }

    private fun getCode(pointId: String): Single<String> {
        return objectDao.getObjectWithAttributesById(pointId)
            .map { it.attrById(CODE_OF_POINT_ATTRIBUTE_UUID).stringValue() }
    }

    private fun getRoomNumber(pointId: String): Single<String> {
        return objectDao.getObjectWithAttributesById(pointId)
            .map { it.attrById(ROOM_ATTRIBUTE_UUID) ?.referencedObjectId }
            .flatMap { objectDao.getObjectWithAttributesById(it!!) }
            .map {it.attrById(ROOM_NUMBER_ATTRIBUTE_UUID).stringValue() }
    }
}
