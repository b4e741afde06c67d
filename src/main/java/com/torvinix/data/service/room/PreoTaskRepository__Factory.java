/*
 * Creates PreoTaskRepository for Toothpick, resolving nine collaborators from the scope the
 * request arrives on and passing them straight into the constructor. Only RoomInfo is a named
 * lookup, using the RoomInfoQualifier string; every other argument is resolved by its class.
 */
package com.torvinix.data.service.room;

import toothpick.Factory;
import toothpick.Scope;

@SuppressWarnings("ALL")
public final class PreoTaskRepository__Factory implements Factory<PreoTaskRepository> {
  @Override
  public PreoTaskRepository createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    // RoomInformationRepositoryImpl also asks its scope for PreoTaskRepository, so that lookup can
    // reach this method when no other binding supplies one.
    @SuppressWarnings("unchecked")
    PreoTaskRepository preoTaskRepository = new PreoTaskRepository(targetScope.getInstance(com.torvinix.data.service.room.PreoExecutionProvider.class), targetScope.getInstance(com.torvinix.data.service.room.SurveyDataProvider.class), targetScope.getInstance(com.torvinix.data.storage.database.dao.CollectionDao.class), targetScope.getInstance(com.torvinix.data.storage.database.repository.synchronization.CollectionRepository.class), targetScope.getInstance(com.torvinix.data.service.room.NotSavedChangesHolder.class), targetScope.getInstance(com.torvinix.data.storage.database.dao.ObjectDao.class), targetScope.getInstance(com.torvinix.data.system.ResourceManager.class), targetScope.getInstance(com.torvinix.data.storage.prefs.AppPrefsProvider.class), targetScope.getInstance(com.torvinix.domain.entity.rooms.list.RoomInfo.class, "com.torvinix.data.toothpick.qualifier.RoomInfoQualifier"));
    return preoTaskRepository;
  }
  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
  }
  @Override
  public boolean hasScopeAnnotation() {
    return false;
  }
  /**
   * Without a singleton flag, two injections of PreoTaskRepository receive distinct objects unless
   * a binding in the scope says otherwise.
   */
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
