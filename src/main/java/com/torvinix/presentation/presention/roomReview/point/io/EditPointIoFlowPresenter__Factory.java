/*
 * Assembles an EditPointIoFlowPresenter for Toothpick. createInstance looks up seven collaborators
 * in the given scope, two of them ObservableWrappers told apart by qualifier name, and passes them
 * to the constructor. The flags report no scope or singleton annotation, so the injector does not
 * cache the presenter and builds a new one for each request.
 */
package com.torvinix.presentation.presention.roomReview.point.io;

import com.torvinix.data.system.ResourceManager;
import com.torvinix.domain.entity.rooms.detail.drawing.ObservableWrapper;
import com.torvinix.domain.event.PointCreatingChannel;
import com.torvinix.domain.interactor.point.io.EditIoPointFlowInteractor;
import com.torvinix.presentation.system.message.SystemMessage;

import ru.terrakok.cicerone.Router;

import toothpick.Factory;
import toothpick.Scope;

// This class is generated. Do not modify
// it manually!

public final class EditPointIoFlowPresenter__Factory implements Factory<EditPointIoFlowPresenter>  {

  @Override
  public EditPointIoFlowPresenter createInstance(Scope scope) {

    Scope targetScope = getTargetScope(scope);
    
    Router router = targetScope.getInstance(Router.class);
    // The two ObservableWrapper lookups differ only by name. The same two names are used for
    // ConsumerWrapper lookups in EditPointIoPresenter__Factory and PointCardPresenter__Factory,
    // where they resolve separate bindings because the type differs.
    ObservableWrapper poiIOChannel = targetScope.getInstance(ObservableWrapper.class, "com.torvinix.data.toothpick.qualifier.EditIoPointNewsQualifier");
    ObservableWrapper cardIOChannel = targetScope.getInstance(ObservableWrapper.class, "com.torvinix.data.toothpick.qualifier.EditCardNewsQualifier");
    PointCreatingChannel creationChannel = targetScope.getInstance(PointCreatingChannel.class);
    EditIoPointFlowInteractor iopInteractor = targetScope.getInstance(EditIoPointFlowInteractor.class);
    SystemMessage systemMessage = targetScope.getInstance(SystemMessage.class);
    ResourceManager resourceManager = targetScope.getInstance(ResourceManager.class);
    // poiIOChannel precedes cardIOChannel in the call. Since both have the same type, only this
    // order ties each named binding to the intended constructor parameter.
    EditPointIoFlowPresenter editPointIoFlowPresenter = new EditPointIoFlowPresenter(router, poiIOChannel, cardIOChannel, creationChannel, iopInteractor, systemMessage, resourceManager);
    return editPointIoFlowPresenter;
  }

  @Override
  public Scope getTargetScope(Scope scope) {
      return scope;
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
