/*
 * Maps AttributePattern values to domain AttributeEntityPattern values under the same keys.
 */
package com.torvinix.data.models

import com.torvinix.domain.entity.AttributeEntityPattern

fun Map<String, AttributePattern>.getEntity(): Map<String, AttributeEntityPattern> {
  return this.map {
    // Only id, type and name are copied; constraints are dropped.
    it.key to AttributeEntityPattern(it.value.id,it.value.type, it.value.name)
  }.toMap()
}
