/*
 * Presents a GlobalFilterType as a SpinnerItem, taking its uuid directly and resolving its display
 * name from a string resource on every read.
 */
package com.torvinix.presentation.utils

import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.common.SpinnerItem
import com.torvinix.domain.entity.tasks.list.GlobalFilterType

class GlobalFilterTypeWrapper(val globalFilterType: GlobalFilterType, private val resourceManager: ResourceManager) : SpinnerItem {
    override val uuid: String
        get() = globalFilterType.uuid
    override val name: String
        get() = resourceManager.getString(globalFilterType.stringId)

    /**
     * Equality and hashCode use only the wrapped filter type, so two wrappers with different
     * resource managers still compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GlobalFilterTypeWrapper

        if (globalFilterType != other.globalFilterType) return false

        return true
    }

    override fun hashCode(): Int {
        return globalFilterType.hashCode()
    }

}
