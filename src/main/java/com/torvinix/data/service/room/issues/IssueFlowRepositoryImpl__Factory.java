/*
 * Produces an IssueFlowRepositoryImpl by resolving eight dependencies from the requesting scope,
 * starting with a TaskContext, and passing them to the constructor in parameter order. Among these
 * are a NotSavedChangesHolder, a CollectionDao and a PreoTaskRepository, which none of the other
 * issue repositories' factories request together. No flag method returns true, so each request
 * produces a separate repository rather than a shared one.
 */
package com.torvinix.data.service.room.issues;

import toothpick.Factory;
import toothpick.Scope;

public final class IssueFlowRepositoryImpl__Factory implements Factory<IssueFlowRepositoryImpl> {

  @SuppressWarnings("unchecked")
  @Override
  public IssueFlowRepositoryImpl createInstance(Scope scope) {
    // The passed scope is used as is, so dependencies resolve from the requesting scope first and
    // then from its ancestors.
    Scope ts = getTargetScope(scope);
    com.torvinix.data.service.tasks.TaskContext taskContextparam1 = (com.torvinix.data.service.tasks.TaskContext) ts.getInstance(com.torvinix.data.service.tasks.TaskContext.class);
    com.torvinix.data.storage.database.dao.ObjectDao objectDaoparam2 = (com.torvinix.data.storage.database.dao.ObjectDao) ts.getInstance(com.torvinix.data.storage.database.dao.ObjectDao.class);
    com.torvinix.domain.system.SchedulersProvider schedulersProviderparam3 = (com.torvinix.domain.system.SchedulersProvider) ts.getInstance(com.torvinix.domain.system.SchedulersProvider.class);
    com.torvinix.data.storage.database.dao.CollectionDao collectionDaoparam4 = (com.torvinix.data.storage.database.dao.CollectionDao) ts.getInstance(com.torvinix.data.storage.database.dao.CollectionDao.class);
    com.torvinix.data.service.room.NotSavedChangesHolder notSavedChangesHolderparam5 = (com.torvinix.data.service.room.NotSavedChangesHolder) ts.getInstance(com.torvinix.data.service.room.NotSavedChangesHolder.class);
    // The room-info qualifier selects a named binding, so the scope chain must provide a RoomInfo
    // registered under exactly this name.
    com.torvinix.domain.entity.rooms.list.RoomInfo roomInfoparam6 = (com.torvinix.domain.entity.rooms.list.RoomInfo) ts.getInstance(com.torvinix.domain.entity.rooms.list.RoomInfo.class, "com.torvinix.data.toothpick.qualifier.RoomInfoQualifier");
    com.torvinix.domain.repository.SurveyTypeFilterProvider surveyTypeFilterProviderparam7 = (com.torvinix.domain.repository.SurveyTypeFilterProvider) ts.getInstance(com.torvinix.domain.repository.SurveyTypeFilterProvider.class);
    com.torvinix.data.service.room.PreoTaskRepository preTaskRepositoryparam8 = (com.torvinix.data.service.room.PreoTaskRepository) ts.getInstance(com.torvinix.data.service.room.PreoTaskRepository.class);
    // Each argument was resolved above, and a failed lookup throws first, so the constructor never
    // runs with a missing argument.
    return new IssueFlowRepositoryImpl(taskContextparam1, objectDaoparam2, schedulersProviderparam3, collectionDaoparam4, notSavedChangesHolderparam5, roomInfoparam6, surveyTypeFilterProviderparam7, preTaskRepositoryparam8);
  }

  /**
   * All annotation flags are false, so Toothpick neither caches nor releases the instance this
   * factory returns.
   */
  @Override
  public boolean hasScopeAnnotation() {
    return false;
  }

  @Override
  public boolean hasSingletonAnnotation() {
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

  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
  }

  @Override
  public boolean hasReleasableAnnotation() {
    return false;
  }
}
