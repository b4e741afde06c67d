/*
 * Produces an EditPointIoPresenter for Toothpick by resolving six dependencies from the given
 * scope and passing them to the constructor. Two of them share the ConsumerWrapper type and are
 * told apart only by qualifier names, so their pairing and their order in the call both matter.
 */
package com.torvinix.presentation.presention.roomReview.point;

import com.torvinix.data.system.ResourceManager;
import com.torvinix.domain.entity.rooms.detail.drawing.ConsumerWrapper;
import com.torvinix.domain.event.PointCreatingChannel;
import com.torvinix.domain.interactor.point.EditPointIoInteractor;
import com.torvinix.presentation.system.message.SystemMessage;

import toothpick.Factory;
import toothpick.Scope;

// This class is generated. Do not modify
// it manually!

public final class EditPointIoPresenter__Factory implements Factory<EditPointIoPresenter>  {

  @Override
  public EditPointIoPresenter createInstance(Scope scope) {

    Scope targetScope = getTargetScope(scope);
    
    EditPointIoInteractor editPointIoInteractor = targetScope.getInstance(EditPointIoInteractor.class);
    SystemMessage systemMessage = targetScope.getInstance(SystemMessage.class);
    // Both ConsumerWrapper lookups ask for the same type, so only the qualifier name decides which
    // binding each variable receives. Swapping the names would still compile but would hand the
    // presenter the other consumer.
    ConsumerWrapper ioPointCacheConsumer = targetScope.getInstance(ConsumerWrapper.class, "com.torvinix.data.toothpick.qualifier.PointIoCacheQualifier");
    // The same name is used for an ObservableWrapper lookup in EditPointIoFlowPresenter__Factory.
    // Because Toothpick keys bindings by type plus name, these are two separate bindings.
    ConsumerWrapper editIoPointNewsConsumer = targetScope.getInstance(ConsumerWrapper.class, "com.torvinix.data.toothpick.qualifier.EditIoPointNewsQualifier");
    PointCreatingChannel creationChannel = targetScope.getInstance(PointCreatingChannel.class);
    ResourceManager resourceManager = targetScope.getInstance(ResourceManager.class);
    // ioPointCacheConsumer must stay before editIoPointNewsConsumer here, because the constructor
    // takes two parameters of the same type and the compiler cannot catch a swap.
    EditPointIoPresenter editPointIoPresenter = new EditPointIoPresenter(editPointIoInteractor, systemMessage, ioPointCacheConsumer, editIoPointNewsConsumer, creationChannel, resourceManager);
    return editPointIoPresenter;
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
