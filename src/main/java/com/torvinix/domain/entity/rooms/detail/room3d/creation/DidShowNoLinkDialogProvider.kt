/*
 * Mutable boolean holder, so every reference to one instance sees the same didShow value.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.creation

data class DidShowNoLinkDialogProvider(var didShow: Boolean)
