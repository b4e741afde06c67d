/*
 * Integer codes 1 through 10 identifying value kinds, from plain numbers to collections.
 */
package com.torvinix.data.models

const val NUMBER = 1
const val STRING = 2
const val DATE = 3
const val TIME = 4
const val DATE_TIME = 5
const val TEXT = 6
const val FILE = 7
const val OBJECT = 8
const val OBJECT_COLLECTION = 9
const val REF_COLLECTION = 10
