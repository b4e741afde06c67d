/*
 * Creates PointRoCreationRepositoryImpl from the Toothpick scope that asks for it, resolving seven
 * dependencies and returning the new object without caching it.
 */
package com.torvinix.data.service.preview.creation;

import toothpick.Factory;
import toothpick.Scope;

@SuppressWarnings("ALL")
public final class PointRoCreationRepositoryImpl__Factory implements
    Factory<PointRoCreationRepositoryImpl> {
  @Override
  public PointRoCreationRepositoryImpl createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    // Takes the same seven types as the PointIoCreationRepositoryImpl factory, but in a different
    // order that matches this constructor. RoomInfo is fetched by its qualifier name rather than
    // by type alone.
    @SuppressWarnings("unchecked")
    PointRoCreationRepositoryImpl pointRoCreationRepository = new PointRoCreationRepositoryImpl(targetScope.getInstance(com.torvinix.data.storage.database.dao.ObjectDao.class), targetScope.getInstance(com.torvinix.data.storage.database.repository.synchronization.CollectionRepository.class), targetScope.getInstance(com.torvinix.data.service.preview.provider.IssueExecutionProvider.class), targetScope.getInstance(com.torvinix.domain.entity.rooms.list.RoomInfo.class, "com.torvinix.data.toothpick.qualifier.RoomInfoQualifier"), targetScope.getInstance(com.torvinix.domain.system.SchedulersProvider.class), targetScope.getInstance(com.torvinix.data.system.ResourceManager.class), targetScope.getInstance(com.torvinix.data.service.preview.creation.PointCreationMapper.class));
    return pointRoCreationRepository;
  }
  @Override
  public Scope getTargetScope(Scope scope) {
    // Returning the incoming scope means every dependency comes from the caller's scope chain,
    // since no scope annotation ties the class to another scope.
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
