/*
 * Creates a RemarkRepositoryImpl from nine dependencies resolved in the requesting scope,
 * including both a CollectionDao and a CollectionRepository plus an AttributeDao that no other
 * repository here requests. The lookups run in sequence and their results go to the constructor in
 * parameter order. If any binding is missing, Toothpick throws before the constructor runs. All
 * flag methods return false, so Toothpick caches nothing and each request gets a newly constructed
 * repository.
 */
package com.torvinix.data.service.room.issues;

import toothpick.Factory;
import toothpick.Scope;

public final class RemarkRepositoryImpl__Factory implements Factory<RemarkRepositoryImpl> {

  @SuppressWarnings("unchecked")
  @Override
  public RemarkRepositoryImpl createInstance(Scope scope) {
    // getTargetScope passes the incoming scope straight through, so bindings in that scope
    // override any of the same type in its parents.
    Scope ts = getTargetScope(scope);
    com.torvinix.data.storage.database.dao.ObjectDao objectDaoparam1 = (com.torvinix.data.storage.database.dao.ObjectDao) ts.getInstance(com.torvinix.data.storage.database.dao.ObjectDao.class);
    com.torvinix.domain.system.SchedulersProvider schedulersProviderparam2 = (com.torvinix.domain.system.SchedulersProvider) ts.getInstance(com.torvinix.domain.system.SchedulersProvider.class);
    // The room-info qualifier selects a named RoomInfo binding, which must exist in the scope
    // chain for this lookup to succeed.
    com.torvinix.domain.entity.rooms.list.RoomInfo roomInfoparam3 = (com.torvinix.domain.entity.rooms.list.RoomInfo) ts.getInstance(com.torvinix.domain.entity.rooms.list.RoomInfo.class, "com.torvinix.data.toothpick.qualifier.RoomInfoQualifier");
    com.torvinix.data.service.room.SurveyDataProvider surveyDataProviderparam4 = (com.torvinix.data.service.room.SurveyDataProvider) ts.getInstance(com.torvinix.data.service.room.SurveyDataProvider.class);
    com.torvinix.data.storage.database.dao.CollectionDao collectionDaoparam5 = (com.torvinix.data.storage.database.dao.CollectionDao) ts.getInstance(com.torvinix.data.storage.database.dao.CollectionDao.class);
    com.torvinix.data.storage.prefs.AppPrefsProvider prefsProviderparam6 = (com.torvinix.data.storage.prefs.AppPrefsProvider) ts.getInstance(com.torvinix.data.storage.prefs.AppPrefsProvider.class);
    com.torvinix.data.storage.database.repository.synchronization.CollectionRepository collectionRepositoryparam7 = (com.torvinix.data.storage.database.repository.synchronization.CollectionRepository) ts.getInstance(com.torvinix.data.storage.database.repository.synchronization.CollectionRepository.class);
    com.torvinix.data.service.tasks.TaskContext taskContextparam8 = (com.torvinix.data.service.tasks.TaskContext) ts.getInstance(com.torvinix.data.service.tasks.TaskContext.class);
    com.torvinix.data.storage.database.dao.AttributeDao attributeDaoparam9 = (com.torvinix.data.storage.database.dao.AttributeDao) ts.getInstance(com.torvinix.data.storage.database.dao.AttributeDao.class);
    // This runs only after all nine lookups have resolved, and the argument order follows the
    // constructor's parameter list.
    return new RemarkRepositoryImpl(objectDaoparam1, schedulersProviderparam2, roomInfoparam3, surveyDataProviderparam4, collectionDaoparam5, prefsProviderparam6, collectionRepositoryparam7, taskContextparam8, attributeDaoparam9);
  }

  /**
   * With every annotation flag false, Toothpick treats the class as unscoped, keeps no instance to
   * reuse and has nothing to release.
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
