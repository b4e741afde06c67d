package com.torvinix.data.service.synchronization.collisions

/**
 * Filter type used for parent-folder searches.
 */
const val PARENT_FOLDER_SEARCH_FILTER = 4

const val CONDITION_OPERATOR_EXISTS = 7
