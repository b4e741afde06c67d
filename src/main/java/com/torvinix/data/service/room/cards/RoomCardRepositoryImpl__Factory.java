/*
 * Creates a RoomCardRepositoryImpl by resolving its eight collaborators from the requesting scope
 * and handing them to its constructor in parameter order. Its CardSaver argument is built through
 * CardSaver__Factory, which resolves SurveyDataProvider and ObjectDao from the same scope chain
 * that this factory also uses for those types. All flag methods return false, so each request
 * yields a fresh repository instead of a cached one.
 */
package com.torvinix.data.service.room.cards;

import toothpick.Factory;
import toothpick.Scope;

public final class RoomCardRepositoryImpl__Factory implements Factory<RoomCardRepositoryImpl> {

  @SuppressWarnings("unchecked")
  @Override
  public RoomCardRepositoryImpl createInstance(Scope scope) {
    // getTargetScope returns the passed scope unchanged, so resolution begins in whichever scope
    // requested the repository.
    Scope ts = getTargetScope(scope);
    com.torvinix.data.storage.database.dao.PatternDao patternDaoparam1 = (com.torvinix.data.storage.database.dao.PatternDao) ts.getInstance(com.torvinix.data.storage.database.dao.PatternDao.class);
    com.torvinix.data.service.preview.provider.IssueExecutionProvider executionProviderparam2 = (com.torvinix.data.service.preview.provider.IssueExecutionProvider) ts.getInstance(com.torvinix.data.service.preview.provider.IssueExecutionProvider.class);
    com.torvinix.data.storage.database.PatternEntityMapper patternEntityMapperparam3 = (com.torvinix.data.storage.database.PatternEntityMapper) ts.getInstance(com.torvinix.data.storage.database.PatternEntityMapper.class);
    com.torvinix.data.storage.database.dao.ObjectDao objectDaoparam4 = (com.torvinix.data.storage.database.dao.ObjectDao) ts.getInstance(com.torvinix.data.storage.database.dao.ObjectDao.class);
    com.torvinix.data.service.ConstraintRepository constraintRepositoryparam5 = (com.torvinix.data.service.ConstraintRepository) ts.getInstance(com.torvinix.data.service.ConstraintRepository.class);
    com.torvinix.domain.system.SchedulersProvider schedulersProviderparam6 = (com.torvinix.domain.system.SchedulersProvider) ts.getInstance(com.torvinix.domain.system.SchedulersProvider.class);
    com.torvinix.data.service.room.SurveyDataProvider surveyDataProviderparam7 = (com.torvinix.data.service.room.SurveyDataProvider) ts.getInstance(com.torvinix.data.service.room.SurveyDataProvider.class);
    // Resolving CardSaver runs its own factory, which also needs a RoomInfo bound under the
    // room-info qualifier. A scope without that named binding fails at this line even though this
    // repository never asks for RoomInfo directly.
    com.torvinix.data.service.room.cards.CardSaver cardSaverparam8 = (com.torvinix.data.service.room.cards.CardSaver) ts.getInstance(com.torvinix.data.service.room.cards.CardSaver.class);
    return new RoomCardRepositoryImpl(patternDaoparam1, executionProviderparam2, patternEntityMapperparam3, objectDaoparam4, constraintRepositoryparam5, schedulersProviderparam6, surveyDataProviderparam7, cardSaverparam8);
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
  public boolean hasProvidesSingletonAnnotation() {
    return false;
  }

  @Override
  public boolean hasProvidesReleasableAnnotation() {
    return false;
  }

  /**
   * Returning the incoming scope means the repository is not pinned to a particular scope, which
   * is consistent with hasScopeAnnotation returning false.
   */
  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
  }

  @Override
  public boolean hasReleasableAnnotation() {
    return false;
  }
}
