/*
 * Resolves a stored point into the element and fragment it references, emitted as one Single. The
 * point and its attributes load from objectDao, two of its attributes give optional model
 * references, and each reference is mapped to ids through the uuid-to-id lookup. The two lookups
 * are combined with zip. The work runs on the io scheduler and the result is observed on the UI
 * scheduler.
 */
package com.torvinix.data.service.preview

import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.uuids.ELEMENT_OIAE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.FRAGMENT_OF_ELEMENT_OIAE_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.MapUuidToIdDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.domain.entity.rooms.model3D.SelectedElementAndFragment
import com.torvinix.domain.repository.points.ElementAndFragmentRepository
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Single
import javax.inject.Inject

internal class ElementAndFragmentRepositoryImpl @Inject constructor(
    private val objectDao: ObjectDao,
    private val schedulers: SchedulersProvider,
    private val uuidToIdDao: MapUuidToIdDao
) : ElementAndFragmentRepository {

    /**
     * Errors from loading the point reach the subscriber, while errors from the two lookups become
     * empty values in getFragment and getElement.
     */
    override fun getElementAndFragmentForPoint(pointId: String): Single<SelectedElementAndFragment> {
        return objectDao
            .getObjectWithAttributesById(pointId)
            .flatMap { selectedElementAndFragmentFromPoint(it) }
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
    }

    private fun selectedElementAndFragmentFromPoint(point: ObjectWithAttributeInfo): Single<SelectedElementAndFragment> {
        // A missing attribute or missing model reference gives null here, which leads to the empty
        // variant rather than an error.
        val fragmentRef = point.attrById(FRAGMENT_OF_ELEMENT_OIAE_ATTRIBUTE_UUID)?.valueModelRef
        val elementRef = point.attrById(ELEMENT_OIAE_ATTRIBUTE_UUID)?.valueModelRef

        // Zip emits only after both lookups succeed; their error fallbacks mean a failed lookup
        // yields an empty part instead of failing the zip.
        return Single.zip(
            getFragment(fragmentRef),
            getElement(elementRef)
        ) { fragment, element ->
            SelectedElementAndFragment(
                element,
                fragment,
                point.objectEntity.id
            )
        }
    }

    /**
     * Fragments use the same element-id lookup as elements, keyed by the reference id. A null
     * reference and a failed lookup both give the empty fragment, so callers cannot tell them
     * apart.
     */
    private fun getFragment(modelRef: ModelRef?): Single<SelectedElementAndFragment.ElementFragment> {
        return if (modelRef == null) {
            Single.just(SelectedElementAndFragment.ElementFragment.empty)
        } else {
            uuidToIdDao.findElementIdByUuid(modelRef.id)
                .map { ids ->
                    SelectedElementAndFragment.ElementFragment(
                        modelRef.id,
                        modelRef.name,
                        ids
                    )
                }
                .onErrorReturnItem(SelectedElementAndFragment.ElementFragment.empty)
        }
    }

    /**
     * Works like getFragment: a null reference or a failed lookup gives the empty element.
     */
    private fun getElement(modelRef: ModelRef?): Single<SelectedElementAndFragment.Element> {
        return if (modelRef == null) {
            Single.just(SelectedElementAndFragment.Element.empty)
        } else {
            uuidToIdDao.findElementIdByUuid(modelRef.id)
                .map { ids ->
                    SelectedElementAndFragment.Element(
                        modelRef.id,
                        modelRef.name,
                        ids
                    )
                }
                .onErrorReturnItem(SelectedElementAndFragment.Element.empty)
        }
    }
}
