package com.torvinix.data.service.room.cards

import com.torvinix.data.service.uuids.DATE_TIME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.IO_DATA_ENTITY_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.BuilderObjectEntity
import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.repository.points.LastCardRepository
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Maybe
import io.reactivex.Observable
import org.joda.time.DateTime
import javax.inject.Inject

/**
 * Implementation of service which is supplying a information about the last PTO card
 * which this context references to
 */
internal class RoomLastCardRepository @Inject constructor(
        @RoomInfoQualifier private val roomInfo: RoomInfo,
        private val objectDao: ObjectDao,
        private val cardWithDateDataSource: CardWithDateDataSource,
        private val schedulersProvider: SchedulersProvider
) : LastCardRepository {

    /**
     * Identifies the card with the latest date time of all referenced cards to this context
     */
    private fun getLastCardDateWithId(
            card: CardShort
    ): Maybe<Pair<String, String>> = getAllRoomIOData()
            .flatMap { getCardDateWithIdOfIoData(it.objectEntity.id, card.collectionId) }
            .toList()
            .filter { it.isNotEmpty() }
            .map { cards -> cards.maxByOrNull { DateTime.parse(it.second) }!! }

    /**
     * Returns references for all the IO data objects that refer to this context
     */
    private fun getAllRoomIOData() = objectDao
            .getObjectsOfTypeListReferencedTo(listOf(IO_DATA_ENTITY_UUID), listOf(ROOM_ATTRIBUTE_UUID), listOf(roomInfo.uuid))
            .flattenAsObservable { it }

    /**
     * Returns references to the PTO cards and their datetime for the specified IO data
     */
    private fun getCardDateWithIdOfIoData(ioDataId: String, collectionId: String) =
            objectDao.getCollectionByObjectIdAndAttributeId(ioDataId, collectionId)
                    .flattenAsObservable { it }
                    .map { it.refId to (objectDao.getAttributeInfoSync(it.refId, DATE_TIME_ATTRIBUTE_UUID)?.valueDateTime
                            ?: "") }
                    .filter { it.second.isNotEmpty() }

    /**
     * Load the last PTO card
     * @param patternEntity card for which last PTO card will be loaded
     */
    override fun getLastCard(patternEntity: CardShort): Observable<Pair<String, BuilderObjectEntity>> = getLastCardDateWithId(patternEntity)
            .flatMapObservable {
                // Only reached when at least one dated card exists; the filter upstream turns an
                // empty list into an empty Maybe, so the observable completes without items when
                // no card has a date.
                cardWithDateDataSource.getBuilderObject(it.first, it.second)
            }
            .subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())
}
