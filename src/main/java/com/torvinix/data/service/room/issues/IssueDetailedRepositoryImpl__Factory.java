/*
 * Constructs an IssueDetailedRepositoryImpl by looking up its eight dependencies in the scope it
 * is injected from and passing them to the constructor in the same order. Lookups run one after
 * another, and the first binding that cannot be resolved makes Toothpick throw before the
 * constructor runs. All flag methods return false, so no instance is kept, and each injection
 * point that asks for this repository gets a newly built one.
 */
package com.torvinix.data.service.room.issues;

import toothpick.Factory;
import toothpick.Scope;

public final class IssueDetailedRepositoryImpl__Factory implements Factory<IssueDetailedRepositoryImpl> {

  @SuppressWarnings("unchecked")
  @Override
  public IssueDetailedRepositoryImpl createInstance(Scope scope) {
    // Resolution starts in the scope passed in and climbs to parent scopes only for types it does
    // not bind itself.
    Scope ts = getTargetScope(scope);
    com.torvinix.data.storage.database.dao.ObjectDao objectDaoparam1 = (com.torvinix.data.storage.database.dao.ObjectDao) ts.getInstance(com.torvinix.data.storage.database.dao.ObjectDao.class);
    // The qualifier string names the binding, so this returns the RoomInfo registered under that
    // name for the current room scope, not any plain RoomInfo binding.
    com.torvinix.domain.entity.rooms.list.RoomInfo roomInfoparam2 = (com.torvinix.domain.entity.rooms.list.RoomInfo) ts.getInstance(com.torvinix.domain.entity.rooms.list.RoomInfo.class, "com.torvinix.data.toothpick.qualifier.RoomInfoQualifier");
    com.torvinix.domain.system.SchedulersProvider schedulersProviderparam3 = (com.torvinix.domain.system.SchedulersProvider) ts.getInstance(com.torvinix.domain.system.SchedulersProvider.class);
    com.torvinix.data.service.preview.provider.IssueExecutionProvider issueExecutionProviderparam4 = (com.torvinix.data.service.preview.provider.IssueExecutionProvider) ts.getInstance(com.torvinix.data.service.preview.provider.IssueExecutionProvider.class);
    com.torvinix.data.storage.database.dao.IssueExecutionDao issueExecutionDaoparam5 = (com.torvinix.data.storage.database.dao.IssueExecutionDao) ts.getInstance(com.torvinix.data.storage.database.dao.IssueExecutionDao.class);
    com.torvinix.data.service.tasks.TaskContext taskContextparam6 = (com.torvinix.data.service.tasks.TaskContext) ts.getInstance(com.torvinix.data.service.tasks.TaskContext.class);
    com.torvinix.domain.repository.SurveyTypeFilterProvider surveyTypeFilterProviderparam7 = (com.torvinix.domain.repository.SurveyTypeFilterProvider) ts.getInstance(com.torvinix.domain.repository.SurveyTypeFilterProvider.class);
    com.torvinix.data.storage.prefs.AppPrefsProvider prefsProviderparam8 = (com.torvinix.data.storage.prefs.AppPrefsProvider) ts.getInstance(com.torvinix.data.storage.prefs.AppPrefsProvider.class);
    // Argument order must match the constructor's parameter list; each argument here has a
    // distinct type, so a mismatch would be reported when the code is built.
    return new IssueDetailedRepositoryImpl(objectDaoparam1, roomInfoparam2, schedulersProviderparam3, issueExecutionProviderparam4, issueExecutionDaoparam5, taskContextparam6, surveyTypeFilterProviderparam7, prefsProviderparam8);
  }

  /**
   * With no scope, singleton or releasable flag set, Toothpick treats the class as unscoped and
   * keeps no per-scope instance to reuse or release.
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
