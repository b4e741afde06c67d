/*
 * Partial updates for card editing: save started, save finished, or one attribute changed as a key
 * and value.
 */
package com.torvinix.domain.entity.rooms

import com.torvinix.domain.entity.common.BuilderValue

sealed class EditCardPartialState {
    object CardDataSaveStarted : EditCardPartialState()
    object CardDataSaved : EditCardPartialState()
    data class AttributeChanged(val attribute: Pair<String, BuilderValue>) : EditCardPartialState()
}
