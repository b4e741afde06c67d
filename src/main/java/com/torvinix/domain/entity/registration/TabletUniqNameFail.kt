/*
 * The single failure case shown, a data-free object subclassing TabletNameFail.
 */
package com.torvinix.domain.entity.registration

object TabletUniqNameFail : TabletNameFail()
