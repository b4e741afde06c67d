/*
 * Closed set of the two tabs for editing an IO point.
 */
package com.torvinix.presentation.presention.roomReview.point

sealed class EditIoPointTab {
    object EditCommonDataPointTab : EditIoPointTab()
    object EditIoDataTab : EditIoPointTab()
}
