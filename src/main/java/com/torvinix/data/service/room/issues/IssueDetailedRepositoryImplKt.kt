/*
 * Declares a file-private default description constant, visible only within this file.
 */
@file:JvmName("IssueDetailedRepositoryImplKt")

package com.torvinix.data.service.room.issues

private const val DEFAULT_DESCRIPTION = "-"
