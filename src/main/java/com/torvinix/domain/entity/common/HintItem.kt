/*
 * Spinner item holding only a name, with a fixed uuid.
 */
package com.torvinix.domain.entity.common

class HintItem(
    override val name: String
) : SpinnerItem {
    override val uuid: String = "-1"
}
