/*
 * Creates a PointCardPresenter for Toothpick from six values in the supplied scope, including a
 * named ConsumerWrapper and a named String. It calls the constructor with them in parameter order,
 * and the injector neither scopes nor caches the presenter.
 */
package com.torvinix.presentation.presention.roomReview.point.io;

import com.torvinix.data.service.room.cards.CardDataProvider;
import com.torvinix.data.system.ResourceManager;
import com.torvinix.domain.entity.rooms.detail.drawing.ConsumerWrapper;
import com.torvinix.domain.interactor.point.io.PointCardInteractor;
import com.torvinix.presentation.system.message.SystemMessage;

import toothpick.Factory;
import toothpick.Scope;

// This class is generated. Do not modify
// it manually!

public final class PointCardPresenter__Factory implements Factory<PointCardPresenter>  {

  @Override
  public PointCardPresenter createInstance(Scope scope) {

    Scope targetScope = getTargetScope(scope);
    
    // This uses the same qualifier name as the card channel in EditPointIoFlowPresenter__Factory,
    // but asks for ConsumerWrapper rather than ObservableWrapper, so the two are distinct
    // bindings.
    ConsumerWrapper cardChannel = targetScope.getInstance(ConsumerWrapper.class, "com.torvinix.data.toothpick.qualifier.EditCardNewsQualifier");
    // The String is resolved by qualifier name and must already be bound in the scope chain when
    // this factory runs. Otherwise the lookup throws and no card presenter is created.
    java.lang.String pointId = targetScope.getInstance(java.lang.String.class, "com.torvinix.data.toothpick.qualifier.PointId");
    ResourceManager resourceManager = targetScope.getInstance(ResourceManager.class);
    SystemMessage systemMessage = targetScope.getInstance(SystemMessage.class);
    PointCardInteractor pcInteractor = targetScope.getInstance(PointCardInteractor.class);
    CardDataProvider cardDataProvider = targetScope.getInstance(CardDataProvider.class);
    // The call is positional, so the argument order must match the PointCardPresenter constructor
    // exactly.
    PointCardPresenter pointCardPresenter = new PointCardPresenter(cardChannel, pointId, resourceManager, systemMessage, pcInteractor, cardDataProvider);
    return pointCardPresenter;
  }

  @Override
  public Scope getTargetScope(Scope scope) {
      return scope;
    }

  @Override
  public boolean hasScopeAnnotation() {
    // With hasScopeAnnotation returning false, Toothpick ties the presenter to no particular
    // scope, and the pass-through in getTargetScope is all the scoping there is.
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
