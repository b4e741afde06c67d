/*
 * Declares integer constants at package level for the service code.
 */
package com.torvinix.data.service

const val DISCHARGING_STATUS = 3
const val COMPLETED_STATUS = 1
const val DOWNLOADING_STATUS = 2
const val HUNDRED_PERCENTS = 100
