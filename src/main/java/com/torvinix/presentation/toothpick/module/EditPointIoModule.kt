/*
 * Builds the bindings for editing one point's IO data and cards, keyed by the given point id. One
 * BehaviorRelay cache is shared by IoPointDataSourceImpl and by the ConsumerWrapper bound under
 * PointIoCacheQualifier, so items pushed through the wrapper reach the data source's cache.
 * Instances created here take their other dependencies from the passed scope at construction time.
 * The remaining bindings are singletons that Toothpick resolves later.
 */
package com.torvinix.presentation.toothpick.module

import com.jakewharton.rxrelay2.BehaviorRelay
import com.torvinix.data.service.preview.AddPointCardDataRepositoryImpl
import com.torvinix.data.service.preview.EditPointIoRepositoryImpl
import com.torvinix.data.service.preview.IoPointDataSourceImpl
import com.torvinix.data.service.room.cards.CardDataProvider
import com.torvinix.data.service.room.cards.CardWithDateDataSource
import com.torvinix.data.service.room.cards.PointLastCardRepository
import com.torvinix.data.service.room.cards.RoomCardRepositoryImpl
import com.torvinix.data.toothpick.qualifier.EditCardNewsQualifier
import com.torvinix.data.toothpick.qualifier.EditIoPointNewsQualifier
import com.torvinix.data.toothpick.qualifier.PointId
import com.torvinix.data.toothpick.qualifier.PointIoCacheQualifier
import com.torvinix.domain.entity.rooms.detail.drawing.ConsumerWrapper
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditCardNews
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditIoPointNews
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointIoCreation
import com.torvinix.domain.repository.AddPointCardDataRepository
import com.torvinix.domain.repository.IoPointDataSource
import com.torvinix.domain.repository.RoomCardRepository
import com.torvinix.domain.repository.points.EditPointIoRepository
import com.torvinix.domain.repository.points.LastCardRepository
import com.torvinix.presentation.extension.bindNewsWithName
import com.torvinix.presentation.presention.roomReview.point.io.PointCardPresenter

import toothpick.Scope
import toothpick.config.Module

class EditPointIoModule(
    private val scope: Scope,
    pointId: String
): Module() {

    init {
        // A BehaviorRelay keeps the latest PointIoCreation and replays it to each new subscriber.
        val cache = BehaviorRelay.create<PointIoCreation>()

        // Built eagerly: the three ref() calls resolve at construction, with their types inferred
        // from the constructor parameters.
        bind(IoPointDataSource::class.java)
            .toInstance(
                IoPointDataSourceImpl(
                    pointId,
                    cache,
                    ref(),
                    ref(),
                    ref()
                )
            )

        bind(String::class.java)
            .withName(PointId::class.java).toInstance(pointId)

        bind(EditPointIoRepository::class.java)
            .to(EditPointIoRepositoryImpl::class.java)
            .singleton()

        // Named by the qualifier's class-name string, unlike PointId, which uses the annotation
        // class itself.
        bind(ConsumerWrapper::class.java)
            .withName(PointIoCacheQualifier::class.java.name)
            .toInstance(
                ConsumerWrapper(cache)
            )

        bindNewsWithName<EditIoPointNews>(EditIoPointNewsQualifier::class.java.name)
        bindNewsWithName<EditCardNews>(EditCardNewsQualifier::class.java.name)

        bind(AddPointCardDataRepository::class.java)
            .to(AddPointCardDataRepositoryImpl::class.java)
            .singleton()

        bind(RoomCardRepository::class.java)
            .to(RoomCardRepositoryImpl::class.java)
            .singleton()

        bind(PointCardPresenter::class.java).singleton()

        bind(CardWithDateDataSource::class.java).singleton()

        // Like the data source, this is created eagerly, and pointId is passed in directly rather
        // than injected under PointId.
        bind(LastCardRepository::class.java).toInstance(
            PointLastCardRepository(pointId, ref(), ref(), ref())
        )

        bind(CardDataProvider::class.java).singleton()

    }

    /**
     * Looks up T in the passed scope at call time; during init that scope does not yet hold this
     * module's own bindings, which reach a scope only when the module is installed.
     */
    private inline fun <reified T : Any> ref(): T {
        return scope.getInstance(T::class.java)
    }
}
