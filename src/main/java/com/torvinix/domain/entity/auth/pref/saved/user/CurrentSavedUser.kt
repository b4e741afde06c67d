/*
 * Keeps a saved user's id, name and three access strings.
 */
package com.torvinix.domain.entity.auth.pref.saved.user

data class CurrentSavedUser(
    val id: String,
    val fullName: String,
    val accessRS: String,
    val accessES: String,
    val accessPI: String
) {
    /**
     * Lists non-blank access values in ES, PI, RS order, so only PI set gives [accessPI].
     */
    val accessList get() = listOf(accessES, accessPI, accessRS).filter { it.isNotBlank() }
}
