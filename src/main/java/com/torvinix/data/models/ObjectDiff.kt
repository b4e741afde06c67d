/*
 * Records how an object changed under a pattern; oldObject may be null, and each pair holds an
 * optional previous attribute and its new value.
 */
package com.torvinix.data.models

import com.torvinix.data.models.searchModels.AttributeInfo
import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.storage.database.relations.ModelWithAttribute

class ObjectDiff(
    val pattern: ModelWithAttribute,
    val oldObject: ObjectInfo?,
    val newObject: ObjectInfo,
    val changedAttributes: List<Pair<AttributeInfo?, AttributeInfo>>
)
