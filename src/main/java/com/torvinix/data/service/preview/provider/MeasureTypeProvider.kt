/*
 * Holds one mutable MeasureType, NotSelected until a caller assigns one.
 */
package com.torvinix.data.service.preview.provider

import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType

import javax.inject.Inject

class MeasureTypeProvider @Inject constructor() {

    var measureType: MeasureType = MeasureType.NotSelected

}
