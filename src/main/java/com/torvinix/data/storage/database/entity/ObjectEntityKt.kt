/*
 * Maps a stored object row to a ModelRef holding its id, name and an empty list.
 */
@file:JvmName("ObjectEntityKt")

package com.torvinix.data.storage.database.entity

import com.torvinix.data.models.searchModels.ModelRef

internal fun ObjectEntity.toModelRef(): ModelRef {
    return ModelRef(id, name, listOf())
}
