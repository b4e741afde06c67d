/*
 * Empty marker interface; implementing it requires no members at all.
 */
package com.torvinix.domain.entity.common

interface RecyclerItem
