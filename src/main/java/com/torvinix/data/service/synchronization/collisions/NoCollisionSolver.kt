/*
 * Settles an attribute without any conflict check. It loads the object with its collections, reads
 * the value field that matches the attribute's type code, and always returns shouldDischarge true
 * with that value.
 */
package com.torvinix.data.service.synchronization.collisions

import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.exception.AttributeTypeCastException

import io.reactivex.Single

import javax.inject.Inject

class NoCollisionSolver @Inject constructor(
    private val objectDao: ObjectDao
) {

    fun solveWithoutCollision(objectId: String, attId: String): Single<CollisionResult> {
        return objectDao.getObjectWithAttributesWithCollectionsById(objectId)
            .map {
                val attr = it.attrById(attId)
                // If the object has no such attribute, solvedValue is null but shouldDischarge is
                // still true.
                val solvedValue = attr?.let {
                    try {
                        // Codes 9 and 10 both yield the collection, and any unlisted code yields
                        // an empty string.
                        when (it.type) {
                            2 -> it.valueString
                            6 -> it.valueText
                            1 -> it.valueNumber
                            3 -> it.valueDate
                            4 -> it.valueTime
                            5 -> it.valueDateTime
                            8 -> it.valueModelRef
                            7 -> it.valueFile
                            9 -> it.collection
                            10 -> it.collection
                            else -> ""
                        }
                    } catch (ex: ClassCastException) {
                        // A ClassCastException raised while reading a value is rethrown as
                        // AttributeTypeCastException, which fails the Single.
                        throw AttributeTypeCastException()
                    }
                }
                CollisionResult(
                    shouldDischarge = true,
                    solvedValue = solvedValue
                )
            }
    }
}
