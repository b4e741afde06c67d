/*
 * Gson-mapped response to creating a collection object: the created ObjectInfo from key "Object",
 * plus an id.
 */
package com.torvinix.data.models

import com.google.gson.annotations.SerializedName
import com.torvinix.data.models.searchModels.ObjectInfo

data class CreateCollectionObjectResponse (

  @SerializedName("Object" ) val objectInfo : ObjectInfo,
  @SerializedName("Id"     ) val id     : String

)
