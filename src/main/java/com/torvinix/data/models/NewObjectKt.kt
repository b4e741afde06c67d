package com.torvinix.data.models

import com.torvinix.data.models.searchModels.ObjectInfo

/**
 * Builds an object with the all-zero id; note the attribute names are changed in place on the
 * source map.
 */
fun ObjectInfo.newObject() : NewObject = NewObject(
    id = "00000000-0000-0000-0000-000000000000",
    name = this.name,
    entity = this.entity.copy(name = "forvalidation"),
    attributes = this.attributes.also {
        // This mutates the AttributeInfo entries shared with the receiver ObjectInfo, not copies.
        it.forEach { attrInfo ->
            attrInfo.value.name = "forvalidation"
        }
    }
)
