/*
 * Equality and hashing use the uuid and the resource id rather than the resolved name, so two
 * wrappers stay equal across locale changes. A wrapper never equals any other SpinnerItem type,
 * even one with the same uuid.
 */
package com.torvinix.presentation.utils

import androidx.annotation.StringRes
import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.common.SpinnerItem

/**
 * Spinner entry that is not a real equipment type, such as the "any equipment" row; its name is
 * a string resource.
 */
class EquipmentTypeWrapper(
    override val uuid: String,
    @StringRes private val nameRes: Int,
    private val resourceManager: ResourceManager
) : SpinnerItem {

    /**
     * Resolved on every read, so it follows the current locale.
     */
    override val name: String
        get() = resourceManager.getString(nameRes)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EquipmentTypeWrapper) return false
        return uuid == other.uuid && nameRes == other.nameRes
    }

    override fun hashCode(): Int = 31 * uuid.hashCode() + nameRes
}
