/*
 * Gson-mapped constraint on an attribute pattern: an integer type plus optional entity and
 * object-root ids.
 */
package com.torvinix.data.models

import com.google.gson.annotations.SerializedName

data class Constraint (

  @SerializedName("Type"         ) val type         : Int,
  @SerializedName("EntityId"     ) val entityId     : String?,
  @SerializedName("ObjectRootId" ) val objectRootId : String?

)
