/*
 * Finds which issue a completion object refers to.
 */
@file:JvmName("IssueMapperKt")

package com.torvinix.data.service.room.issues

import com.torvinix.data.service.uuids.IO_ISSUE_OF_ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_ISSUE_OF_ROOM_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo

/**
 * Prefers the RO issue reference and falls back to the IO one. Returns an empty string when
 * neither is present.
 */
fun ObjectWithAttributeInfo.issueIdFromCompletion() = attrById(RO_ISSUE_OF_ROOM_ATTRIBUTE_UUID)?.referencedObjectId
        ?: attrById(IO_ISSUE_OF_ROOM_ATTRIBUTE_UUID)?.referencedObjectId
        ?: ""
