/*
 * Shared no-op lambdas used as default callbacks. Only the error stub does anything: it logs
 * through Timber.
 */
package com.torvinix.presentation.extension

import timber.log.Timber

val onNextStub: (Any) -> Unit = {}
val onErrorStub: (Throwable) -> Unit = { e -> Timber.e(e, "On error not implemented") }
val onCompleteStub: () -> Unit = {}

fun doNothing() {}
