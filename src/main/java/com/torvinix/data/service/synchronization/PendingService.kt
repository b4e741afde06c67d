package com.torvinix.data.service.synchronization

const val ATTRIBUTE_TYPE_CONDITION = 1
const val EQUALS = 1
const val LESS = 4
const val ENTITY_FILTER = 5
const val CONTAINS_OBJECT = 12
const val NOT_CONTAINS_OBJECT = 13
const val ID_CONDITION = 15

/**
 * Unit not shown by this code.
 */
const val TEST_TIMEOUT = 60
/**
 * In milliseconds.
 */
const val DELAY = 5000L
