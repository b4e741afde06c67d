package com.torvinix.data.models

import com.google.gson.annotations.SerializedName

/**
 * One element of LinkEntity.Links; Id is the uuid of the object linked to the model element.
 */
data class Link (

  @SerializedName("Id" ) val id : String

)
