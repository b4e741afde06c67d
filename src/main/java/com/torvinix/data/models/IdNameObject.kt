/*
 * Gson-mapped pair of an integer id and a name, used as an attribute's group.
 */
package com.torvinix.data.models

import com.google.gson.annotations.SerializedName

data class IdNameObject (

  @SerializedName("Id"   ) val id   : Int,
  @SerializedName("Name" ) val name : String

)
