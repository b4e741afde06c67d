/*
 * Builds PointIoCreationRepositoryImpl for the Toothpick injector by pulling each of its seven
 * constructor dependencies from the scope the request comes in on. Toothpick calls createInstance
 * whenever it needs an instance. The flag methods below tell it the class has no scope, singleton
 * or releasable annotation, so nothing here is cached between calls.
 */
package com.torvinix.data.service.preview.creation;

import toothpick.Factory;
import toothpick.Scope;

@SuppressWarnings("ALL")
public final class PointIoCreationRepositoryImpl__Factory implements
    Factory<PointIoCreationRepositoryImpl> {
  @Override
  public PointIoCreationRepositoryImpl createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    // Arguments are resolved left to right and must match the constructor's parameter order. The
    // RoomInfo lookup is by the RoomInfoQualifier name, so it has to be bound under that exact
    // string.
    @SuppressWarnings("unchecked")
    PointIoCreationRepositoryImpl pointIoCreationRepository = new PointIoCreationRepositoryImpl(targetScope.getInstance(com.torvinix.data.storage.database.dao.ObjectDao.class), targetScope.getInstance(com.torvinix.domain.system.SchedulersProvider.class), targetScope.getInstance(com.torvinix.data.system.ResourceManager.class), targetScope.getInstance(com.torvinix.data.service.preview.creation.PointCreationMapper.class), targetScope.getInstance(com.torvinix.data.service.preview.provider.IssueExecutionProvider.class), targetScope.getInstance(com.torvinix.data.storage.database.repository.synchronization.CollectionRepository.class), targetScope.getInstance(com.torvinix.domain.entity.rooms.list.RoomInfo.class, "com.torvinix.data.toothpick.qualifier.RoomInfoQualifier"));
    return pointIoCreationRepository;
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
