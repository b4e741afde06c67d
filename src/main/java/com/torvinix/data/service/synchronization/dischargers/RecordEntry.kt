package com.torvinix.data.service.synchronization.dischargers

/**
 * Journal record created for an object, with the id of the collection it belongs to.
 */
class RecordEntry(
    val id: String,
    val collectionId: String,
)
