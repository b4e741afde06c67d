/*
 * Finds the entry in this point's collection that has the latest date-time attribute, then streams
 * that entry's builder object together with its date. The Maybe from getLastCardDateWithId feeds
 * cardWithDateDataSource, with work on the io scheduler and results on the ui scheduler.
 */
package com.torvinix.data.service.room.cards

import com.torvinix.data.service.uuids.DATE_TIME_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.domain.entity.BuilderObjectEntity
import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.repository.points.LastCardRepository
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Maybe
import io.reactivex.Observable
import org.joda.time.DateTime
import javax.inject.Inject

/**
 * pointId is the object whose collection is searched.
 */
class PointLastCardRepository @Inject constructor(
    private val pointId: String,
    private val objectDao: ObjectDao,
    private val cardWithDateDataSource: CardWithDateDataSource,
    private val schedulersProvider: SchedulersProvider
) : LastCardRepository {

    override fun getLastCard(patternEntity: CardShort): Observable<Pair<String, BuilderObjectEntity>> {
        // If no entry has a date, the Maybe completes empty, so this Observable completes without
        // emitting.
        return getLastCardDateWithId(patternEntity)
            .flatMapObservable { (objectId, date) ->
                cardWithDateDataSource.getBuilderObject(objectId, date)
            }
            .subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())
    }

    // Finds the collection item whose date-time attribute is the latest, as (refId, date).
    private fun getLastCardDateWithId(card: CardShort): Maybe<Pair<String, String>> {
        // The card's collectionId serves as the attribute id of the collection on the point.
        return objectDao.getCollectionByObjectIdAndAttributeId(pointId, card.collectionId)
            .flattenAsObservable { it }
            .map {
                // This lookup runs synchronously on the subscribing thread. An entry with a
                // missing attribute or value becomes "" and is dropped by the filter below.
                val date = objectDao.getAttributeInfoSync(it.refId, DATE_TIME_ATTRIBUTE_UUID)?.valueDateTime ?: ""
                it.refId to date
            }
            .filter { (_, date) -> date.isNotEmpty() }
            .toList()
            .filter { it.isNotEmpty() }
            .map { list -> list.maxByOrNull { DateTime.parse(it.second) }!! }
    }
}
