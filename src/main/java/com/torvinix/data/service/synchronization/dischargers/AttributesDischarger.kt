/*
 * Flattens every changed attribute of every object diff into (object id, attribute diff) pairs.
 * Each pair is then discharged through the single-attribute discharger.
 */
package com.torvinix.data.service.synchronization.dischargers

import com.torvinix.data.models.ObjectDiff

import io.reactivex.Completable
import io.reactivex.Flowable

import javax.inject.Inject

class AttributesDischarger @Inject constructor(
    private val singleAttributeDischarger: SingleAttributeDischarger
) {

    fun dischargeAttributeChanges(objectDiffs: List<ObjectDiff>): Completable {
        // flatMapCompletable subscribes to the discharges concurrently, and the result completes
        // only after all of them do. The first error fails the result. Only attributeDiff.second
        // is passed on.
        return Completable.defer {
            Flowable.fromIterable(objectDiffs)
                .flatMapIterable { objectDiff ->
                    objectDiff.changedAttributes.map { attributeDiff ->
                        objectDiff.newObject.id to attributeDiff
                    }
                }
                .flatMapCompletable { (objectId, attributeDiff) ->
                    singleAttributeDischarger.dischargeAttribute(objectId, attributeDiff.second)
                }
        }
    }

}
