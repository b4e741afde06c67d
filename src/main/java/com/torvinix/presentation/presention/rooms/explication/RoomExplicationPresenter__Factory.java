/*
 * Creates RoomExplicationPresenter for Toothpick by resolving its eight dependencies from the
 * requesting scope and passing them straight to its constructor. Besides the two room interactors,
 * it pulls in a Cicerone Router, a SchedulersProvider, a PointCreatingChannel and a drawing
 * RelayWrapper. It also takes the same SystemMessage and ResourceManager types the issue
 * presenters receive.
 */
package com.torvinix.presentation.presention.rooms.explication;

import toothpick.Factory;
import toothpick.Scope;

public final class RoomExplicationPresenter__Factory implements Factory<com.torvinix.presentation.presention.rooms.explication.RoomExplicationPresenter> {
  @Override public com.torvinix.presentation.presention.rooms.explication.RoomExplicationPresenter createInstance(
      Scope scope) {
    Scope targetScope = getTargetScope(scope);
    com.torvinix.domain.interactor.rooms.RoomExplicationInteractor roomExplicationInteractor = targetScope.getInstance(com.torvinix.domain.interactor.rooms.RoomExplicationInteractor.class);
    com.torvinix.domain.interactor.rooms.Room3dInteractor room3dInteractor = targetScope.getInstance(com.torvinix.domain.interactor.rooms.Room3dInteractor.class);
    // The Router comes from the Cicerone navigation library and is looked up by type alone, with
    // no qualifier.
    ru.terrakok.cicerone.Router router = targetScope.getInstance(ru.terrakok.cicerone.Router.class);
    com.torvinix.domain.system.SchedulersProvider schedulersProvider = targetScope.getInstance(com.torvinix.domain.system.SchedulersProvider.class);
    com.torvinix.domain.event.PointCreatingChannel pointCreatingDrawListener = targetScope.getInstance(com.torvinix.domain.event.PointCreatingChannel.class);
    // This RelayWrapper is resolved by the drawing qualifier name. The other seven lookups in this
    // method go by type alone.
    com.torvinix.domain.entity.rooms.detail.drawing.RelayWrapper drawingRelay = targetScope.getInstance(com.torvinix.domain.entity.rooms.detail.drawing.RelayWrapper.class, "com.torvinix.data.toothpick.qualifier.DrawingQualifier");
    com.torvinix.presentation.system.message.SystemMessage systemMessage = targetScope.getInstance(com.torvinix.presentation.system.message.SystemMessage.class);
    com.torvinix.data.system.ResourceManager resourceManager = targetScope.getInstance(com.torvinix.data.system.ResourceManager.class);
    return new com.torvinix.presentation.presention.rooms.explication.RoomExplicationPresenter(roomExplicationInteractor, room3dInteractor, router, schedulersProvider, pointCreatingDrawListener, drawingRelay, systemMessage, resourceManager);
  }

  @Override public boolean hasScopeAnnotation() {
    return false;
  }

  @Override public boolean hasSingletonAnnotation() {
    return false;
  }

  @Override public boolean hasProvidesSingletonAnnotation() {
    return false;
  }

  @Override public boolean hasProvidesReleasableAnnotation() {
    return false;
  }

  @Override public boolean hasReleasableAnnotation() {
    return false;
  }

  /**
   * Resolution stays in the scope passed to createInstance.
   */
  @Override public Scope getTargetScope(Scope scope) {
    return scope;
  }
}
