/*
 * Ruler position with its main and bottom text labels.
 */
package com.dorvono.cce.model

data class Ruler(
    val coordinates: CCEVector3,
    val label: String,
    val bottomLabel: String
)
