/*
 * Sealed root for the ways a tablet name can fail.
 */
package com.torvinix.domain.entity.registration

sealed class TabletNameFail
