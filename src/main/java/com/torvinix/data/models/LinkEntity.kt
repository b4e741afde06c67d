/*
 * Gson-mapped entity holding an integer id and its list of Link values.
 */
package com.torvinix.data.models

import com.google.gson.annotations.SerializedName

data class LinkEntity (

  @SerializedName("Links" ) val links : List<Link>,
  @SerializedName("Id"    ) val id    : Int

)
