/*
 * String keys naming dependency-injection scopes; code opening a scope must pass the same constant
 * to reach it.
 */
package com.torvinix.data.toothpick

object DI {
    const val APP_SCOPE = "app module scope"
    const val DATA_SCOPE = "data module scope"
    const val LOADER_SCOPE = "data loading module scope"
    const val MEASURE_EDIT_SCOPE = "measure_edit_scope"
}
