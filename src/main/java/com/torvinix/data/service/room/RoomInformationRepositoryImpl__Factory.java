/*
 * Assembles RoomInformationRepositoryImpl for Toothpick from nine dependencies taken from the
 * requesting scope. The factory keeps no state, so each call stands alone.
 */
package com.torvinix.data.service.room;

import toothpick.Factory;
import toothpick.Scope;

@SuppressWarnings("ALL")
public final class RoomInformationRepositoryImpl__Factory implements
    Factory<RoomInformationRepositoryImpl> {
  @Override
  public RoomInformationRepositoryImpl createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    // Resolving PreoTaskRepository here nests a second lookup of nine dependencies in the same
    // scope. Both classes ask for NotSavedChangesHolder and the qualified RoomInfo, and whether
    // they receive the same objects depends on how the scope binds those types, not on this code.
    @SuppressWarnings("unchecked")
    RoomInformationRepositoryImpl roomInformationRepository = new RoomInformationRepositoryImpl(targetScope.getInstance(com.torvinix.domain.system.SchedulersProvider.class), targetScope.getInstance(com.torvinix.data.storage.database.dao.ObjectDao.class), targetScope.getInstance(com.torvinix.data.service.preview.provider.IssueExecutionProvider.class), targetScope.getInstance(com.torvinix.data.storage.database.dao.PatternDao.class), targetScope.getInstance(com.torvinix.domain.entity.rooms.list.RoomInfo.class, "com.torvinix.data.toothpick.qualifier.RoomInfoQualifier"), targetScope.getInstance(com.torvinix.data.service.room.NotSavedChangesHolder.class), targetScope.getInstance(com.torvinix.data.service.room.PreoTaskRepository.class), targetScope.getInstance(com.torvinix.data.service.room.issues.IssueProvider.class), targetScope.getInstance(com.torvinix.domain.repository.SurveyTypeFilterProvider.class));
    return roomInformationRepository;
  }
  @Override
  public Scope getTargetScope(Scope scope) {
    // Returning the given scope keeps every lookup above, including the nested one, within the
    // caller's scope chain.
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
