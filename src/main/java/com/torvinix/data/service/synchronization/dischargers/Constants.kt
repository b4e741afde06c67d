/*
 * String constants shared by the dischargers. PUT_NAME is used by JournalRecordCreator.
 */
package com.torvinix.data.service.synchronization.dischargers

const val PUT_NAME = "forvalidation"
const val NEW_UUID ="00000000-0000-0000-0000-000000000000"
