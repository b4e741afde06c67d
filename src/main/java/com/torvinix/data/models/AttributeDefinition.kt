/*
 * Gson-mapped attribute of a class definition, read from JSON keys "Id", "Name", "Type", "Group"
 * and "Inherited"; every field is non-nullable.
 */
package com.torvinix.data.models

import com.google.gson.annotations.SerializedName

data class AttributeDefinition (

  @SerializedName("Id"        ) val id        : String,
  @SerializedName("Name"      ) val name      : String,
  @SerializedName("Type"      ) val type      : Int,
  @SerializedName("Group"     ) val group     : IdNameObject,
  @SerializedName("Inherited" ) val inherited : Boolean

)
