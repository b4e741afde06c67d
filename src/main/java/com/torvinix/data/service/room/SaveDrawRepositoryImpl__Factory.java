/*
 * Supplies SaveDrawRepositoryImpl to Toothpick; it is the widest of these factories, with fourteen
 * constructor dependencies pulled from the requesting scope. The class carries no scope, singleton
 * or releasable annotation, so each request that reaches this factory gets a fresh object built
 * from whatever the scope currently binds.
 */
package com.torvinix.data.service.room;

import toothpick.Factory;
import toothpick.Scope;

@SuppressWarnings("ALL")
public final class SaveDrawRepositoryImpl__Factory implements
    Factory<SaveDrawRepositoryImpl> {
  @Override
  public SaveDrawRepositoryImpl createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    // Two arguments are named lookups: RoomInfo under RoomInfoQualifier and a plain String under
    // TempPhotoUri. Because String is so general, that qualifier name alone selects the right
    // value, so it must match the binding exactly. The other twelve arguments are resolved by
    // type, in constructor order.
    @SuppressWarnings("unchecked")
    SaveDrawRepositoryImpl saveDrawRepository = new SaveDrawRepositoryImpl(targetScope.getInstance(com.torvinix.data.storage.database.repository.synchronization.CollectionRepository.class), targetScope.getInstance(com.torvinix.data.storage.database.dao.ObjectDao.class), targetScope.getInstance(com.torvinix.data.storage.prefs.AppPrefsProvider.class), targetScope.getInstance(com.torvinix.data.system.ResourceManager.class), targetScope.getInstance(com.torvinix.domain.entity.rooms.list.RoomInfo.class, "com.torvinix.data.toothpick.qualifier.RoomInfoQualifier"), targetScope.getInstance(java.lang.String.class, "com.torvinix.data.toothpick.qualifier.TempPhotoUri"), targetScope.getInstance(com.torvinix.data.service.room.MediaInfoMaker.class), targetScope.getInstance(com.torvinix.data.service.room.SurveyDataProvider.class), targetScope.getInstance(com.torvinix.data.service.room.PreoExecutionProvider.class), targetScope.getInstance(com.torvinix.data.service.preview.provider.IssueExecutionProvider.class), targetScope.getInstance(com.torvinix.domain.system.SchedulersProvider.class), targetScope.getInstance(com.torvinix.domain.repository.SurveyTypeFilterProvider.class), targetScope.getInstance(com.torvinix.data.service.tasks.TaskContext.class), targetScope.getInstance(com.torvinix.data.service.preview.provider.RoomRoDataProvider.class));
    return saveDrawRepository;
  }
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
