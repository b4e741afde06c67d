/*
 * Saves and deletes point cards. Saving hands CardSaver the card's short form, pattern,
 * attributes, owner id and previous object id. Deleting removes the object row and then reports
 * the current point id to the measure-changes consumer. Both operations run on the io scheduler
 * and deliver their results on the ui scheduler.
 */
package com.torvinix.data.service.room.cards

import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.toothpick.qualifier.MeasureChangesQualifier
import com.torvinix.domain.entity.rooms.CardData
import com.torvinix.domain.entity.rooms.detail.drawing.ConsumerWrapper
import com.torvinix.domain.repository.EditCardRepository
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Completable
import javax.inject.Inject

class EditPointCardRepositoryImpl @Inject constructor(
    private val cardSaver: CardSaver,
    private val objectDao: ObjectDao,
    private val schedulersProvider: SchedulersProvider,
    private val pointProvider: CardDataProvider,
    @MeasureChangesQualifier private val measureChanges: ConsumerWrapper<String>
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
        return Completable.fromAction {
            objectDao.deleteById(cardDatId)
        }.doOnComplete {
            if (pointProvider.pointId.isNotEmpty()) {
                measureChanges.accept(pointProvider.pointId)
            }
        }.subscribeOn(schedulersProvider.io())
            .observeOn(schedulersProvider.ui())
    }
}
