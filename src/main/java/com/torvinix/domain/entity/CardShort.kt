/*
 * Implements SpinnerItem by overriding uuid and name, and also carries collectionId and
 * resultOwnerId strings.
 */
package com.torvinix.domain.entity

import com.torvinix.domain.entity.common.SpinnerItem

data class CardShort(
        override val uuid: String,
        override val name: String,
        val collectionId: String,
        val resultOwnerId: String) : SpinnerItem
