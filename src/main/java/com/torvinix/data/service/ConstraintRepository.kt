/*
 * Turns a list of constraints into the local objects that satisfy them, reading from the object
 * and pattern DAOs. Each constraint other than a root constraint loads its own list, and those
 * lists are concatenated. The last root constraint, if there is one, narrows that union to its
 * root's children.
 */
package com.torvinix.data.service

import com.torvinix.data.models.Constraint
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.dao.PatternDao
import com.torvinix.data.storage.database.entity.ObjectEntity

import io.reactivex.Flowable
import io.reactivex.Single

import javax.inject.Inject

class ConstraintRepository @Inject constructor(
    private val objectDao: ObjectDao,
    private val patternDao: PatternDao
) {

    // Constraint type 3 restricts to children of a root object, type 1 to objects of an entity
    fun getObjectsFromConstraints(constraints: List<Constraint>): Single<List<ObjectEntity>> {
        // Only the last type 3 constraint counts, and any earlier ones are ignored. If it is the
        // only constraint, the union is empty, so the result is empty too.
        val constraintToIntersect = constraints.lastOrNull { it.type == 3 }
        return if (constraintToIntersect != null)
            return Single.zip(
                getObjectsFromConstraint(constraintToIntersect),
                getAllEntityIdConstraintsObjects(constraints)) {
                    // intersect builds a set, so duplicates drop out and matching relies on
                    // ObjectEntity equality.
                    objectRootObjects, allObjects ->
                return@zip allObjects.intersect(objectRootObjects).toList()
            }
        else getAllEntityIdConstraintsObjects(constraints)
    }

    fun getConstraintObjectsForAttribute(attributeId: String, entityId: String
    ): Single<List<ObjectEntity>> =
        patternDao.findAttributeByEntityIdAndAttributeId(attributeId, entityId)
            .flatMap { it -> getObjectsFromConstraints(it.constraints ?: emptyList()) }

    private fun getAllEntityIdConstraintsObjects(constraints: List<Constraint>
    ): Single<List<ObjectEntity>> {
        val constraintsToAdd = constraints.filterNot { it.type == 3 }
        // flatMapSingle runs all the queries at once, so the parts are joined in the order they
        // complete. If there are no constraints, reduce emits its empty seed.
        return Flowable.fromIterable(constraintsToAdd)
            .flatMapSingle { getObjectsFromConstraint(it) }
            .reduce<List<ObjectEntity>>(mutableListOf()) { acc, part -> acc + part }
    }

    private fun getObjectsFromConstraint(constraint: Constraint
    ): Single<List<ObjectEntity>> = when (constraint.type) {
                1 -> objectDao.getObjectsByEntityId(constraint.entityId ?: "0")
                3 -> objectDao.getChildObjects(constraint.objectRootId ?: "0")
                else -> Single.just(arrayListOf())
            }
}
