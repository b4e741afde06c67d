/*
 * Walks reference-type attributes in the local database page by page and deletes those whose
 * referenced object is missing from the object table. Each call fetches one page at the given
 * offset and step, deletes the broken attributes, recounts all attributes and emits one
 * ProcessingAttributes status with the next offset, new total and next step; it does not fetch the
 * next page itself. An empty page emits a final status whose offset equals the expected total. The
 * next offset is moved back by the number of rows deleted during the step.
 */
package com.torvinix.data.service.synchronization.filters

import com.torvinix.data.extension.alsoPrintDebug
import com.torvinix.data.storage.database.dao.AttributeDao
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.domain.entity.synchronization.SynchronizationStatus

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

import javax.inject.Inject

import timber.log.Timber

class AttributeCleaner @Inject constructor(
    private val objectDao: ObjectDao,
    private val attributeDao: AttributeDao
) {
    fun cleanAttributesReferencedToNonLoadedObject(
        offset: Int,
        total: Int?,
        step: Int
    ): Observable<SynchronizationStatus> {
        return getMoreAttributesAndClean(offset, total, step)
    }

    fun getTotalAttributes(): Observable<Int> {
        return attributeDao.getAttributesCount()
    }

    private fun getMoreAttributesAndClean(
        prevResultSize: Int,
        expectedTotal: Int?,
        step: Int
    ): Observable<SynchronizationStatus> {
        // The page query may return nothing; switchIfEmpty turns that into an empty list so the
        // end-of-process branch below handles it.
        return attributeDao.getAttributesOfReferenceType(
            prevResultSize,
            step.alsoPrintDebug("Checking more")
        )
            .switchIfEmpty(
                Single.just(listOf())
            )
            .toObservable()
            .doOnError { Timber.e(it) }
            .flatMap { attributesToCheck ->
                if (attributesToCheck.isEmpty()) {
                    // end of process
                    Observable.just<SynchronizationStatus>(
                        SynchronizationStatus.ProcessingAttributes(
                            expectedTotal ?: 0,
                            expectedTotal,
                            step
                        )
                    )
                } else {
                    processAttributes(attributesToCheck, prevResultSize, expectedTotal, step)
                }
            }
    }

    private fun processAttributes(
        attributesToCheck: List<AttributeInfoEntity>,
        prevResultSize: Int,
        expectedTotal: Int?,
        step: Int
    ): Observable<SynchronizationStatus> {
        // Every attribute in the page is checked before the recount; any failing delete errors the
        // whole step and no status is emitted.
        return Single.just(attributesToCheck)
            .flattenAsFlowable { it }
            .flatMapCompletable { attr -> deleteIfReferenceIsBroken(attr) }
            .andThen(
                getTotalAttributes().flatMap { newTotal ->
                    val newPrevResultSize = when {
                        // With no previous total to compare against, the offset simply advances by
                        // step.
                        expectedTotal == null -> step + prevResultSize
                        newTotal < expectedTotal -> {
                            // total shrank since the last step, so move the offset back by the difference
                            val deletedCount = expectedTotal - newTotal
                            // Example: offset 100, step 50, expected total 1000 and new total 990
                            // give 10 deleted and a next offset of 140 instead of 150.
                            prevResultSize + step - deletedCount
                        }
                        else -> step + prevResultSize
                    }

                    newTotal.alsoPrintDebug("total attributes")
                    newPrevResultSize.alsoPrintDebug("total attributes checked")
                    step.alsoPrintDebug("attributes checked in this step")
                    // Shrinks the last step to the rows left: new total 160, offset 140 and step
                    // 50 give step 20; if the offset already reaches or passes the total, diff is
                    // zero or negative and the full step is kept.
                    val reducedStep = if ((step + newPrevResultSize) > newTotal) {
                        val diff = (newTotal - newPrevResultSize)
                        if (diff > 0) diff else step
                    } else {
                        step
                    }
                    newTotal.alsoPrintDebug("total count changed to")
                    reducedStep.alsoPrintDebug("new step checking more")

                    Observable.just<SynchronizationStatus>(
                        SynchronizationStatus.ProcessingAttributes(
                            newPrevResultSize,
                            newTotal,
                            reducedStep
                        )
                    )
                }
            )
    }

    private fun deleteIfReferenceIsBroken(attr: AttributeInfoEntity): Completable {
        return Completable.fromAction {
            // Attributes with no referenced object id are left alone; only a non-null id that is
            // absent from the object table deletes that single attribute, found by its object id
            // and attribute id.
            attr.referencedObjectId?.let {
                if (!objectDao.exists(it)) {
                    // delete this attribute
                    Timber.e("deleting $it, objectId = ${attr.objectId}, attrId = ${attr.attributeId}")
                    attributeDao.deleteAttribute(attr.objectId, attr.attributeId)
                }
            }
        }
    }
}
