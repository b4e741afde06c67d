/*
 * Wires an IssueListRepositoryImpl, the largest of these repositories at fourteen constructor
 * dependencies, by resolving each from the requesting scope and passing them to the constructor in
 * parameter order. Its set overlaps the other issue repositories: it also takes an
 * IssueTypeProvider, a ResourceManager, a NotSavedChangesHolder and a SurveyTypeFilterProvider,
 * and adds a PatternDao, a ConstraintRepository and an IssueExistsAction. Whether those
 * overlapping dependencies are the same objects as in other repositories depends on how the scope
 * binds them, not on this factory. Every flag method returns false, so Toothpick builds a fresh
 * repository on each request.
 */
package com.torvinix.data.service.room.issues;

import toothpick.Factory;
import toothpick.Scope;

public final class IssueListRepositoryImpl__Factory implements Factory<IssueListRepositoryImpl> {

  @SuppressWarnings("unchecked")
  @Override
  public IssueListRepositoryImpl createInstance(Scope scope) {
    // The target scope is the requesting scope itself, so all fourteen lookups start there and
    // fall back to parent scopes for missing bindings.
    Scope ts = getTargetScope(scope);
    com.torvinix.domain.system.SchedulersProvider schedulersProviderparam1 = (com.torvinix.domain.system.SchedulersProvider) ts.getInstance(com.torvinix.domain.system.SchedulersProvider.class);
    com.torvinix.data.storage.database.dao.ObjectDao objectDaoparam2 = (com.torvinix.data.storage.database.dao.ObjectDao) ts.getInstance(com.torvinix.data.storage.database.dao.ObjectDao.class);
    com.torvinix.data.storage.database.dao.PatternDao patternDaoparam3 = (com.torvinix.data.storage.database.dao.PatternDao) ts.getInstance(com.torvinix.data.storage.database.dao.PatternDao.class);
    com.torvinix.data.service.preview.provider.IssueExecutionProvider executionProviderparam4 = (com.torvinix.data.service.preview.provider.IssueExecutionProvider) ts.getInstance(com.torvinix.data.service.preview.provider.IssueExecutionProvider.class);
    // The qualifier string picks a named RoomInfo binding. Without that name in the scope chain,
    // Toothpick throws here and the later lookups never run.
    com.torvinix.domain.entity.rooms.list.RoomInfo roomInfoparam5 = (com.torvinix.domain.entity.rooms.list.RoomInfo) ts.getInstance(com.torvinix.domain.entity.rooms.list.RoomInfo.class, "com.torvinix.data.toothpick.qualifier.RoomInfoQualifier");
    com.torvinix.data.service.tasks.TaskContext taskContextparam6 = (com.torvinix.data.service.tasks.TaskContext) ts.getInstance(com.torvinix.data.service.tasks.TaskContext.class);
    com.torvinix.data.storage.database.dao.IssueExecutionDao issueExecutionDaoparam7 = (com.torvinix.data.storage.database.dao.IssueExecutionDao) ts.getInstance(com.torvinix.data.storage.database.dao.IssueExecutionDao.class);
    com.torvinix.data.service.ConstraintRepository constraintRepositoryparam8 = (com.torvinix.data.service.ConstraintRepository) ts.getInstance(com.torvinix.data.service.ConstraintRepository.class);
    com.torvinix.data.system.ResourceManager resourceManagerparam9 = (com.torvinix.data.system.ResourceManager) ts.getInstance(com.torvinix.data.system.ResourceManager.class);
    com.torvinix.data.storage.prefs.AppPrefsProvider prefsProviderparam10 = (com.torvinix.data.storage.prefs.AppPrefsProvider) ts.getInstance(com.torvinix.data.storage.prefs.AppPrefsProvider.class);
    com.torvinix.data.service.room.issues.IssueTypeProvider issueTypeProviderparam11 = (com.torvinix.data.service.room.issues.IssueTypeProvider) ts.getInstance(com.torvinix.data.service.room.issues.IssueTypeProvider.class);
    // Resolving IssueExistsAction may in turn build further objects through their own factories. A
    // failure inside that chain also stops this repository from being created.
    com.torvinix.data.service.room.IssueExistsAction issueExistsActionparam12 = (com.torvinix.data.service.room.IssueExistsAction) ts.getInstance(com.torvinix.data.service.room.IssueExistsAction.class);
    com.torvinix.data.service.room.NotSavedChangesHolder notSavedChangesHolderparam13 = (com.torvinix.data.service.room.NotSavedChangesHolder) ts.getInstance(com.torvinix.data.service.room.NotSavedChangesHolder.class);
    com.torvinix.domain.repository.SurveyTypeFilterProvider surveyTypeFilterProviderparam14 = (com.torvinix.domain.repository.SurveyTypeFilterProvider) ts.getInstance(com.torvinix.domain.repository.SurveyTypeFilterProvider.class);
    // The fourteen arguments follow the constructor's parameter order. Each has a distinct type,
    // so reordering the constructor parameters without changing this call would not compile.
    return new IssueListRepositoryImpl(schedulersProviderparam1, objectDaoparam2, patternDaoparam3, executionProviderparam4, roomInfoparam5, taskContextparam6, issueExecutionDaoparam7, constraintRepositoryparam8, resourceManagerparam9, prefsProviderparam10, issueTypeProviderparam11, issueExistsActionparam12, notSavedChangesHolderparam13, surveyTypeFilterProviderparam14);
  }

  /**
   * Because every flag is false, the repository is unscoped and unshared, and nothing is kept for
   * release when the scope closes.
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
