package com.torvinix.data.service.synchronization

/**
 * Id of an item in a server collection (not the id of the object the item holds).
 */
data class CollectionItemId(val id: String)
