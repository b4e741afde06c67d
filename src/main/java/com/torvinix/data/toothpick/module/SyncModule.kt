/*
 * Toothpick module registering the synchronization machinery: repositories, loaders, dischargers,
 * record mappers, collision solving and storage cleanup. Nearly every class is bound as a
 * singleton, so within the scope each sync piece exists once and keeps whatever state it holds
 * between calls. Two interfaces are mapped to implementations, and FileDao comes from a provider.
 * All bindings run in the constructor, so the module is ready as soon as it is installed.
 */
package com.torvinix.data.toothpick.module

import com.torvinix.data.models.syncModels.AttributeRecordMap
import com.torvinix.data.service.synchronization.PendingService
import com.torvinix.data.service.synchronization.RecordMapperFactory
import com.torvinix.data.service.synchronization.RecordRollBackFactory
import com.torvinix.data.service.synchronization.RecordRollBackFactoryImpl
import com.torvinix.data.service.synchronization.StorageCleaner
import com.torvinix.data.service.synchronization.collisions.CollisionSolver
import com.torvinix.data.service.synchronization.dischargers.AttributeRecordCreator
import com.torvinix.data.service.synchronization.dischargers.AttributesDischarger
import com.torvinix.data.service.synchronization.dischargers.CollectionsDischarger
import com.torvinix.data.service.synchronization.dischargers.NewDischarger
import com.torvinix.data.service.synchronization.dischargers.ObjectDischarger
import com.torvinix.data.service.synchronization.dischargers.ObjectRecordCreator
import com.torvinix.data.service.synchronization.dischargers.SingleAttributeDischarger
import com.torvinix.data.service.synchronization.dischargers.SingleObjectDischarger
import com.torvinix.data.service.synchronization.loaders.CollectionsLoader
import com.torvinix.data.service.synchronization.loaders.FilesLoader
import com.torvinix.data.service.synchronization.loaders.MapElementLoader
import com.torvinix.data.service.synchronization.loaders.ObjectsLoader
import com.torvinix.data.service.synchronization.loaders.TaskStatusCorrector
import com.torvinix.data.service.synchronization.mappers.RecordMapperFactoryImpl
import com.torvinix.data.storage.database.dao.FileDao
import com.torvinix.data.storage.database.repository.synchronization.CollectionRepository
import com.torvinix.data.storage.database.repository.synchronization.DatabaseSyncObjectRepository
import com.torvinix.data.storage.database.repository.synchronization.FileProvider
import com.torvinix.data.storage.database.repository.synchronization.ObjectDischargeRepository
import com.torvinix.data.toothpick.provider.FileDaoProvider
import toothpick.config.Module

class SyncModule : Module() {
    init {
        // bind without to() makes Toothpick construct the class itself through its injectable
        // constructor; singleton() keeps that instance for the scope.
        bind(DatabaseSyncObjectRepository::class.java)
            .singleton()

        bind(CollectionRepository::class.java)
            .singleton()

        bind(FileProvider::class.java)
            .singleton()

        bind(StorageCleaner::class.java)
            .singleton()

        bind(FilesLoader::class.java)
            .singleton()

        bind(CollectionsLoader::class.java)
            .singleton()

        bind(ObjectsLoader::class.java)
            .singleton()

        bind(MapElementLoader::class.java)
            .singleton()

        // FileDao is obtained through FileDaoProvider rather than constructed, and the provider's
        // result is reused for the whole scope.
        bind(FileDao::class.java)
            .toProvider(FileDaoProvider::class.java)
            .singleton()

        // No singleton() here, so each injection point gets a fresh RecordRollBackFactoryImpl.
        bind(RecordRollBackFactory::class.java)
            .to(RecordRollBackFactoryImpl::class.java)

        // Dependents ask for the RecordMapperFactory interface and share one
        // RecordMapperFactoryImpl.
        bind(RecordMapperFactory::class.java)
            .to(RecordMapperFactoryImpl::class.java)
            .singleton()

        // Dischargers, their record creators and the collision solver are each one shared instance
        // per scope; binding order has no effect on creation, since instances are built when first
        // requested.
        bind(CollectionsDischarger::class.java)
            .singleton()

        bind(SingleAttributeDischarger::class.java)
            .singleton()

        bind(ObjectDischargeRepository::class.java)
            .singleton()

        bind(SingleObjectDischarger::class.java)
            .singleton()

        bind(AttributesDischarger::class.java)
            .singleton()

        bind(CollisionSolver::class.java)
            .singleton()

        // AttributeRecordMap is shared too, so every class injecting it within the scope works on
        // the same instance.
        bind(AttributeRecordMap::class.java)
            .singleton()

        bind(ObjectRecordCreator::class.java)
            .singleton()

        bind(AttributeRecordCreator::class.java)
            .singleton()

        bind(ObjectDischarger::class.java)
            .singleton()

        bind(PendingService::class.java)
            .singleton()

        bind(NewDischarger::class.java)
            .singleton()

        bind(TaskStatusCorrector::class.java)
            .singleton()
    }
}
