/*
 * Looks up, by point id, the model element and fragment the point sits on, as a Single.
 */
package com.torvinix.domain.repository.points

import com.torvinix.domain.entity.rooms.model3D.SelectedElementAndFragment
import io.reactivex.Single

/**
 * The 3D model element and fragment a point is placed on.
 */
interface ElementAndFragmentRepository {
    fun getElementAndFragmentForPoint(pointId: String): Single<SelectedElementAndFragment>
}
