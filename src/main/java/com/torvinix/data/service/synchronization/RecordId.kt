package com.torvinix.data.service.synchronization

/**
 * Id of a journal record object, used as a map key apart from plain strings.
 */
data class RecordId(val id: String)
