/*
 * Assembles an IssueExecutingRepositoryImpl from eight dependencies taken from the requesting
 * scope, including a ResourceManager and an IssueTypeProvider that the detailed-issue repository
 * does not use. Each dependency is fetched in turn and then passed to the constructor in parameter
 * order. Every flag method returns false, so Toothpick treats the repository as unscoped and
 * builds a new instance for every request.
 */
package com.torvinix.data.service.room.issues;

import toothpick.Factory;
import toothpick.Scope;

public final class IssueExecutingRepositoryImpl__Factory implements Factory<IssueExecutingRepositoryImpl> {

  @SuppressWarnings("unchecked")
  @Override
  public IssueExecutingRepositoryImpl createInstance(Scope scope) {
    // The target scope equals the requesting scope, so a child scope's bindings take precedence
    // over those of its parents.
    Scope ts = getTargetScope(scope);
    com.torvinix.data.storage.database.dao.ObjectDao objectDaoparam1 = (com.torvinix.data.storage.database.dao.ObjectDao) ts.getInstance(com.torvinix.data.storage.database.dao.ObjectDao.class);
    // This lookup succeeds only if a RoomInfo is bound under this qualifier name somewhere in the
    // scope chain; otherwise Toothpick throws and the repository is not built.
    com.torvinix.domain.entity.rooms.list.RoomInfo roomInfoparam2 = (com.torvinix.domain.entity.rooms.list.RoomInfo) ts.getInstance(com.torvinix.domain.entity.rooms.list.RoomInfo.class, "com.torvinix.data.toothpick.qualifier.RoomInfoQualifier");
    com.torvinix.domain.system.SchedulersProvider schedulersProviderparam3 = (com.torvinix.domain.system.SchedulersProvider) ts.getInstance(com.torvinix.domain.system.SchedulersProvider.class);
    com.torvinix.data.system.ResourceManager resourceManagerparam4 = (com.torvinix.data.system.ResourceManager) ts.getInstance(com.torvinix.data.system.ResourceManager.class);
    com.torvinix.data.service.preview.provider.IssueExecutionProvider issueExecutionProviderparam5 = (com.torvinix.data.service.preview.provider.IssueExecutionProvider) ts.getInstance(com.torvinix.data.service.preview.provider.IssueExecutionProvider.class);
    com.torvinix.data.storage.database.dao.IssueExecutionDao issueExecutionDaoparam6 = (com.torvinix.data.storage.database.dao.IssueExecutionDao) ts.getInstance(com.torvinix.data.storage.database.dao.IssueExecutionDao.class);
    com.torvinix.data.service.room.issues.IssueTypeProvider issueTypeProviderparam7 = (com.torvinix.data.service.room.issues.IssueTypeProvider) ts.getInstance(com.torvinix.data.service.room.issues.IssueTypeProvider.class);
    com.torvinix.data.storage.prefs.AppPrefsProvider prefsProviderparam8 = (com.torvinix.data.storage.prefs.AppPrefsProvider) ts.getInstance(com.torvinix.data.storage.prefs.AppPrefsProvider.class);
    // This line runs only after all eight lookups have succeeded, so the constructor receives no
    // partially resolved set of arguments.
    return new IssueExecutingRepositoryImpl(objectDaoparam1, roomInfoparam2, schedulersProviderparam3, resourceManagerparam4, issueExecutionProviderparam5, issueExecutionDaoparam6, issueTypeProviderparam7, prefsProviderparam8);
  }

  /**
   * Because every flag reports false, Toothpick does not cache the result or tie it to a scope's
   * lifetime.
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
