/*
 * Gson maps the JSON key "Ids" to this list of integers.
 */
package com.torvinix.data

import com.google.gson.annotations.SerializedName

data class ModelLink(
    @SerializedName("Ids") val ids: List<Int>
)
