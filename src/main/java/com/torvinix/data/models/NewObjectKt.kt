package com.torvinix.data.models

import com.torvinix.data.models.searchModels.ObjectInfo

/**
 * Builds an object with the all-zero id; its attributes are renamed copies, so the source map
 * is left as it is.
 */
fun ObjectInfo.newObject() : NewObject = NewObject(
    id = "00000000-0000-0000-0000-000000000000",
    name = this.name,
    entity = this.entity.copy(name = "forvalidation"),
    attributes = this.attributes.mapValues { attrInfo ->
        attrInfo.value.copy(name = "forvalidation")
    }
)
