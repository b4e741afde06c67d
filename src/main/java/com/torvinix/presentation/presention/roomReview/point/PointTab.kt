/*
 * The two tabs of the point editor, each opening its own screen.
 */
package com.torvinix.presentation.presention.roomReview.point

sealed class PointTab {
    object EditCommonDataPointTab : PointTab()
    object EditRoDataTab : PointTab()
}
