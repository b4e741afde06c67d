/*
 * Constructs a DataLoader for Toothpick by looking up its ten collaborators in the requesting
 * scope and handing them to the constructor in its declared order. The collaborators are loaders
 * for objects, parent relations, collections, files and map elements, plus an attribute cleaner,
 * two status updaters and a task status corrector. getTargetScope keeps the scope unchanged and
 * every annotation flag returns false, so no instance is tied to a scope or singleton marker.
 */
package com.torvinix.data.service.synchronization.loaders;

import com.torvinix.data.service.synchronization.TabletObjectSyncStatusUpdater;
import com.torvinix.data.service.synchronization.dischargers.SyncStatusUpdater;
import com.torvinix.data.service.synchronization.filters.AttributeCleaner;
import com.torvinix.domain.system.SchedulersProvider;

import toothpick.Factory;
import toothpick.Scope;

public final class DataLoader__Factory implements Factory<DataLoader> {
  @Override
  @SuppressWarnings("unchecked")
  public DataLoader createInstance(Scope scope) {
    scope = getTargetScope(scope);
    SchedulersProvider schedulersProvider = (SchedulersProvider)scope.getInstance(SchedulersProvider.class);
    ObjectsLoader objectsLoader = (ObjectsLoader)scope.getInstance(ObjectsLoader.class);
    ParentRelationsLoader parentRelationsLoader = (ParentRelationsLoader)scope.getInstance(ParentRelationsLoader.class);
    CollectionsLoader collectionsLoader = (CollectionsLoader)scope.getInstance(CollectionsLoader.class);
    FilesLoader filesLoader = (FilesLoader)scope.getInstance(FilesLoader.class);
    MapElementLoader mapElementsLoader = (MapElementLoader)scope.getInstance(MapElementLoader.class);
    AttributeCleaner attributeCleaner = (AttributeCleaner)scope.getInstance(AttributeCleaner.class);
    // Two different status updater types are resolved here and below, one from the dischargers
    // package and one from the synchronization package. Both reach the constructor as separate
    // arguments.
    SyncStatusUpdater syncStatusUpdater = (SyncStatusUpdater)scope.getInstance(SyncStatusUpdater.class);
    TaskStatusCorrector taskStatusCorrector = (TaskStatusCorrector)scope.getInstance(TaskStatusCorrector.class);
    TabletObjectSyncStatusUpdater statusUpdater = (TabletObjectSyncStatusUpdater)scope.getInstance(TabletObjectSyncStatusUpdater.class);
    return new DataLoader(schedulersProvider, objectsLoader, parentRelationsLoader, collectionsLoader, filesLoader, mapElementsLoader, attributeCleaner, syncStatusUpdater, taskStatusCorrector, statusUpdater);
  }

  /**
   * Returning the argument unchanged means dependencies are resolved from whatever scope the
   * DataLoader is requested in, which matches hasScopeAnnotation returning false.
   */
  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
  }

  @Override
  public boolean hasScopeAnnotation() {
    return false;
  }

  @Override
  public boolean hasSingletonAnnotation() {
    return false;
  }

  @Override
  public boolean hasReleasableAnnotation() {
    return false;
  }

  @Override
  public boolean hasProvidesSingletonAnnotation() {
    return false;
  }

  @Override
  public boolean hasProvidesReleasableAnnotation() {
    return false;
  }
}
