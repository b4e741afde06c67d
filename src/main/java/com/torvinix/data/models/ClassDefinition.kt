/*
 * Gson-mapped class definition holding name, description, level, icon, a parent EntityInfo and the
 * class's attributes.
 */
package com.torvinix.data.models

import com.google.gson.annotations.SerializedName
import com.torvinix.data.models.searchModels.EntityInfo

data class ClassDefinition (

  @SerializedName("Id"          ) val id          : String,
  @SerializedName("Name"        ) val name        : String,
  @SerializedName("Description" ) val description : String,
  @SerializedName("Level"       ) val level       : Int,
  @SerializedName("Icon"        ) val icon        : String,
  @SerializedName("Parent"      ) val parent      : EntityInfo,
  @SerializedName("Attributes"  ) val attributes  : Map<String,AttributeDefinition>

)
