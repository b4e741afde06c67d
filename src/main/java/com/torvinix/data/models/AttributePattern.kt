/*
 * Gson-mapped attribute pattern; it has no group, and its constraint list is declared nullable.
 */
package com.torvinix.data.models

import com.google.gson.annotations.SerializedName

data class AttributePattern (

  @SerializedName("Id"          ) val id          : String,
  @SerializedName("Type"        ) val type        : Int,
  @SerializedName("Name"        ) val name        : String,
  @SerializedName("Constraints" ) val constraints : List<Constraint>?

)
