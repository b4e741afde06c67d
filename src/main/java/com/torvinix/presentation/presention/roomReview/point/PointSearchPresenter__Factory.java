/*
 * Constructs a PointSearchPresenter for Toothpick from nine scope lookups, two of them named
 * bindings, and returns it without scoping or caching. createInstance resolves everything against
 * the scope it receives and calls the constructor once, with the arguments in parameter order.
 */
package com.torvinix.presentation.presention.roomReview.point;

import com.torvinix.data.service.preview.provider.IssueExecutionProvider;
import com.torvinix.data.system.ResourceManager;
import com.torvinix.domain.entity.rooms.detail.drawing.ObservableWrapper;
import com.torvinix.domain.entity.rooms.detail.room3d.creation.DidShowNoLinkDialogProvider;
import com.torvinix.domain.entity.rooms.list.RoomInfo;
import com.torvinix.domain.event.PointCreatingChannel;
import com.torvinix.domain.interactor.point.PointSearchInteractor;
import com.torvinix.domain.system.SchedulersProvider;
import com.torvinix.presentation.system.message.SystemMessage;

import toothpick.Factory;
import toothpick.Scope;

// This class is generated. Do not modify
// it manually!

public final class PointSearchPresenter__Factory implements Factory<PointSearchPresenter>  {

  @Override
  public PointSearchPresenter createInstance(Scope scope) {

    Scope targetScope = getTargetScope(scope);
    
    PointSearchInteractor pointSearchInteractor = targetScope.getInstance(PointSearchInteractor.class);
    IssueExecutionProvider issueExecutionProvider = targetScope.getInstance(IssueExecutionProvider.class);
    ResourceManager resourceManager = targetScope.getInstance(ResourceManager.class);
    PointCreatingChannel pointCreatingChannel = targetScope.getInstance(PointCreatingChannel.class);
    // RoomInfo is fetched under a qualifier name, so only a RoomInfo bound under that name in the
    // scope chain satisfies it. An unnamed RoomInfo binding does not.
    RoomInfo roomInfo = targetScope.getInstance(RoomInfo.class, "com.torvinix.data.toothpick.qualifier.RoomInfoQualifier");
    DidShowNoLinkDialogProvider didShowNoLinkDialogProvider = targetScope.getInstance(DidShowNoLinkDialogProvider.class);
    SystemMessage systemMessage = targetScope.getInstance(SystemMessage.class);
    SchedulersProvider schedulersProvider = targetScope.getInstance(SchedulersProvider.class);
    // This ObservableWrapper is read under a name different from those used by the factories in
    // the io package, so it is a separate binding even though the type is shared.
    ObservableWrapper faultsSelectionChannel = targetScope.getInstance(ObservableWrapper.class, "com.torvinix.data.toothpick.qualifier.DefaultFaultChanged");
    // Arguments follow the constructor's parameter order. The names above must stay paired with
    // the variables that feed the matching parameters.
    PointSearchPresenter pointSearchPresenter = new PointSearchPresenter(pointSearchInteractor, issueExecutionProvider, resourceManager, pointCreatingChannel, roomInfo, didShowNoLinkDialogProvider, systemMessage, schedulersProvider, faultsSelectionChannel);
    return pointSearchPresenter;
  }

  @Override
  public Scope getTargetScope(Scope scope) {
      // The scope is not changed, so all nine lookups, the named ones included, must be resolvable
      // from the injection scope or its parents.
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
