/*
 * Creates a TaskListService for Toothpick from nine scope lookups and passes them to the
 * constructor in its declared order. The lookups cover the schedulers provider, three DAOs, a
 * constraint repository, a resource manager, app preferences, a task progress counter and an issue
 * provider. The scope is used as given and all annotation flags return false, so Toothpick treats
 * the service as unscoped rather than tying one instance to a scope.
 */
package com.torvinix.data.service.tasks;

import com.torvinix.data.service.ConstraintRepository;
import com.torvinix.data.service.room.issues.IssueProvider;
import com.torvinix.data.storage.database.dao.CollectionDao;
import com.torvinix.data.storage.database.dao.ObjectDao;
import com.torvinix.data.storage.database.dao.PatternDao;
import com.torvinix.data.storage.prefs.AppPrefsProvider;
import com.torvinix.data.system.ResourceManager;
import com.torvinix.domain.system.SchedulersProvider;

import toothpick.Factory;
import toothpick.Scope;

public final class TaskListService__Factory implements Factory<TaskListService> {
  @Override
  @SuppressWarnings("unchecked")
  public TaskListService createInstance(Scope scope) {
    scope = getTargetScope(scope);
    // Each lookup may itself construct its dependency, so if resolving any one of these throws,
    // the whole construction stops before the TaskListService constructor runs.
    SchedulersProvider schedulersProvider = (SchedulersProvider)scope.getInstance(SchedulersProvider.class);
    ObjectDao objectDao = (ObjectDao)scope.getInstance(ObjectDao.class);
    CollectionDao collectionDao = (CollectionDao)scope.getInstance(CollectionDao.class);
    ConstraintRepository constraintRepository = (ConstraintRepository)scope.getInstance(ConstraintRepository.class);
    PatternDao patternDao = (PatternDao)scope.getInstance(PatternDao.class);
    ResourceManager resourceManager = (ResourceManager)scope.getInstance(ResourceManager.class);
    AppPrefsProvider appPrefsProvider = (AppPrefsProvider)scope.getInstance(AppPrefsProvider.class);
    TaskProgressCounter taskProgressCounter = (TaskProgressCounter)scope.getInstance(TaskProgressCounter.class);
    IssueProvider issueProvider = (IssueProvider)scope.getInstance(IssueProvider.class);
    return new TaskListService(schedulersProvider, objectDao, collectionDao, constraintRepository, patternDao, resourceManager, appPrefsProvider, taskProgressCounter, issueProvider);
  }

  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
  }

  /**
   * This returns false, so there is no scope annotation that getTargetScope would need to move to,
   * and it keeps the scope passed in.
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
