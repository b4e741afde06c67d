/*
 * Turns database objects with their attribute rows into UserAuthInfo, and edits the password
 * attribute of such an object. Both public mapping methods go through one private mapper, which
 * looks up the name, blocked state, password and three permissions by attribute id.
 * setNewAttrPassword replaces the password row or adds one, then returns a fresh copy whose
 * attribute list has no duplicates.
 */
package com.torvinix.data.service.auth.converter

import com.torvinix.data.service.uuids.BLOCKED_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_PERMISSION_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PREO_PERMISSION_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_PERMISSION_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.YES_OIAE_AND_MODEL_OBJECT_UUID
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.stringValue
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.domain.entity.auth.UserAuthInfo
import javax.inject.Inject

class UserConverter @Inject constructor() {
    fun mapDatabaseToUserAuthInfoList(objectList: List<ObjectWithAttributeInfo>): List<UserAuthInfo> {
        return objectList.map(::mapToUserInfo)
    }

    fun mapDatabaseEntityToUserAuthInfo(objectWithAttributeInfo: ObjectWithAttributeInfo): UserAuthInfo {
        return mapToUserInfo(objectWithAttributeInfo)
    }

    private fun mapToUserInfo(objectWithAttr: ObjectWithAttributeInfo): UserAuthInfo {
        val nameUser = objectWithAttr.objectEntity.name
        // Each flag is true only when its attribute exists and references the YES object; a
        // missing attribute gives null, which is unequal, so the flag reads as false.
        val userBlocked =
            objectWithAttr.attrById(BLOCKED_ATTRIBUTE_UUID)?.referencedObjectId == YES_OIAE_AND_MODEL_OBJECT_UUID
        val password =
            objectWithAttr.attrById(PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID).stringValue()
        val admissionPreliminaryInspection =
            objectWithAttr.attrById(PREO_PERMISSION_ATTRIBUTE_UUID)?.referencedObjectId == YES_OIAE_AND_MODEL_OBJECT_UUID
        val admissionRadiationSurvey =
            objectWithAttr.attrById(RO_PERMISSION_ATTRIBUTE_UUID)?.referencedObjectId == YES_OIAE_AND_MODEL_OBJECT_UUID
        val admissionEngineeringSurvey =
            objectWithAttr.attrById(IO_PERMISSION_ATTRIBUTE_UUID)?.referencedObjectId == YES_OIAE_AND_MODEL_OBJECT_UUID

        return UserAuthInfo(
            id = objectWithAttr.objectEntity.id,
            fullName = nameUser,
            initialSurname = nameUser.first().toString(),
            blockedUser = userBlocked,
            password = password,
            accessRS = admissionRadiationSurvey,
            accessES = admissionEngineeringSurvey,
            accessPI = admissionPreliminaryInspection,
        )
    }

    fun setNewAttrPassword(
        objectWith: ObjectWithAttributeInfo,
        newUserPassword: String,
        userId: String
    ): ObjectWithAttributeInfo {
        // Only the first password row is used; remove then drops that one row by equality, and the
        // new or updated row goes at the end of the list.
        val findAttrEntity =
            objectWith.attributes.firstOrNull { it.attributeId == PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID }
        val attributeInfoEntity =
            findOrCreateAttributeInfoEntityPassword(findAttrEntity, newUserPassword, userId)
        val toMutableList = objectWith.attributes.toMutableList()
        findAttrEntity?.let { toMutableList.remove(it) }
        toMutableList.add(attributeInfoEntity)
        return newObjectWithCopy(objectWith, toMutableList)
    }

    private fun newObjectWithCopy(
        objectWith: ObjectWithAttributeInfo,
        toMutableList: MutableList<AttributeInfoEntity>
    ): ObjectWithAttributeInfo {
        // attributes is assigned after copy, so the result carries the edited list; distinct drops
        // rows equal to an earlier one and keeps the first occurrence.
        val copy = objectWith.objectEntity.copy()
        return objectWith.copy(objectEntity = copy).also {
            it.attributes = toMutableList.distinct()
        }
    }

    private fun findOrCreateAttributeInfoEntityPassword(
        findAttrEntity: AttributeInfoEntity?,
        newUserPassword: String,
        userId: String
    ): AttributeInfoEntity {
        // An existing row keeps its other fields, such as name and type, and only gets the user
        // id, the new value and updated = true; when there is no row, a new one is built from
        // scratch.
        return findAttrEntity?.copy(
            objectId = userId,
            valueString = newUserPassword,
            updated = true,
        ) ?: AttributeInfoEntity(
            attributeId = PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID,
            objectId = userId,
            name = "forvalidation",
            type = 2,
            valueString = newUserPassword,
            updated = true,
        )
    }
}
