/*
 * Builds a CardSaver by asking the given scope for each of its eight constructor dependencies and
 * passing them to the constructor in parameter order. Every flag method returns false, so
 * Toothpick treats CardSaver as unscoped and not a singleton, and it builds a new one on each
 * request. RoomCardRepositoryImpl__Factory asks the scope for a CardSaver, so building that
 * repository also runs this factory.
 */
package com.torvinix.data.service.room.cards;

import toothpick.Factory;
import toothpick.Scope;

public final class CardSaver__Factory implements Factory<CardSaver> {

  @SuppressWarnings("unchecked")
  @Override
  public CardSaver createInstance(Scope scope) {
    // The target scope is the caller's own scope, so each lookup starts there and falls back to
    // parent scopes for bindings it lacks.
    Scope ts = getTargetScope(scope);
    com.torvinix.data.service.room.SurveyDataProvider surveyDataProviderparam1 = (com.torvinix.data.service.room.SurveyDataProvider) ts.getInstance(com.torvinix.data.service.room.SurveyDataProvider.class);
    com.torvinix.data.storage.database.repository.synchronization.CollectionRepository collectionRepositoryparam2 = (com.torvinix.data.storage.database.repository.synchronization.CollectionRepository) ts.getInstance(com.torvinix.data.storage.database.repository.synchronization.CollectionRepository.class);
    com.torvinix.data.storage.database.dao.ObjectDao objectDaoparam3 = (com.torvinix.data.storage.database.dao.ObjectDao) ts.getInstance(com.torvinix.data.storage.database.dao.ObjectDao.class);
    // RoomInfo is resolved through a named binding, so the scope chain must bind a RoomInfo under
    // exactly this qualifier name; an unnamed RoomInfo binding does not satisfy the lookup.
    com.torvinix.domain.entity.rooms.list.RoomInfo roomInfoparam4 = (com.torvinix.domain.entity.rooms.list.RoomInfo) ts.getInstance(com.torvinix.domain.entity.rooms.list.RoomInfo.class, "com.torvinix.data.toothpick.qualifier.RoomInfoQualifier");
    com.torvinix.data.service.preview.provider.IssueExecutionProvider issueExecutionProviderparam5 = (com.torvinix.data.service.preview.provider.IssueExecutionProvider) ts.getInstance(com.torvinix.data.service.preview.provider.IssueExecutionProvider.class);
    com.torvinix.data.storage.prefs.AppPrefsProvider prefsProviderparam6 = (com.torvinix.data.storage.prefs.AppPrefsProvider) ts.getInstance(com.torvinix.data.storage.prefs.AppPrefsProvider.class);
    com.torvinix.data.service.room.cards.BuilderAttributeSaver attributeSaverparam7 = (com.torvinix.data.service.room.cards.BuilderAttributeSaver) ts.getInstance(com.torvinix.data.service.room.cards.BuilderAttributeSaver.class);
    com.torvinix.data.service.tasks.TaskContext taskContextparam8 = (com.torvinix.data.service.tasks.TaskContext) ts.getInstance(com.torvinix.data.service.tasks.TaskContext.class);
    // If any lookup above cannot be resolved, Toothpick throws before reaching this line and no
    // CardSaver is created.
    return new CardSaver(surveyDataProviderparam1, collectionRepositoryparam2, objectDaoparam3, roomInfoparam4, issueExecutionProviderparam5, prefsProviderparam6, attributeSaverparam7, taskContextparam8);
  }

  /**
   * With every annotation flag false, Toothpick caches no instance here and has nothing to release
   * when a scope is closed.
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
