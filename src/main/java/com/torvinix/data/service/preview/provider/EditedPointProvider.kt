/*
 * Holds one mutable selected point for injected callers to read and replace; it starts as
 * PointNotSelected.
 */
package com.torvinix.data.service.preview.provider

import com.torvinix.domain.entity.rooms.detail.room3d.points.SelectedPoint

import javax.inject.Inject

class EditedPointProvider @Inject constructor() {
    var point: SelectedPoint = SelectedPoint.PointNotSelected
}
