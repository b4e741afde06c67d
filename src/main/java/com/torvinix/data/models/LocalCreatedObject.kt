/*
 * Outcome of creating an object locally: either a new object, or a server object paired with its
 * local counterpart; being sealed, a when over it can be exhaustive.
 */
package com.torvinix.data.models

import com.torvinix.data.models.searchModels.ObjectInfo

sealed class LocalCreatedObject {
  data class NewObject(val objectInfo :ObjectInfo): LocalCreatedObject()
  data class AlreadyExistObject(val serverObject :ObjectInfo,val localObject :ObjectInfo): LocalCreatedObject()
}
