/*
 * Saves and deletes room cards on the io scheduler and delivers results on the ui scheduler.
 * Saving passes the card's fields to CardSaver, with the card's current id as the old object id.
 */
package com.torvinix.data.service.room.cards

import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.domain.entity.rooms.CardData
import com.torvinix.domain.repository.EditCardRepository
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Completable
import javax.inject.Inject

class EditRoomCardRepositoryImpl @Inject constructor(
    private val cardSaver: CardSaver,
    private val objectDao: ObjectDao,
    private val schedulersProvider: SchedulersProvider
) : EditCardRepository {

    override fun saveCardData(cardData: CardData): Completable {
        return cardSaver.saveCard(
            card = cardData.cardShort,
            pattern = cardData.cardData.patternEntity,
            attributes = cardData.cardData.attributes,
            resultOwnerId = cardData.resultOwnerId,
            oldObjectId = cardData.cardData.id
        ).subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())
    }

    override fun deleteCardData(cardDatId: String): Completable {
        // Unlike the point variant, deleting sends no change notification, and an exception from
        // the DAO surfaces as onError.
        return Completable.fromAction {
            objectDao.deleteById(cardDatId)
        }.subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())
    }
}
