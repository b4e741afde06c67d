/*
 * Supplies Toothpick with IssueFlowPresenter instances. createInstance resolves eight dependencies
 * from the requesting scope, five of them through qualifier names, and passes them in order to the
 * presenter's constructor. It requests both LoadingNotifier variants: the list-loading one that
 * the list presenter's factory also asks for, and the details-loading one that the detail
 * presenter's factory also asks for. The remaining overrides report no annotations and keep
 * resolution in the given scope.
 */
package com.torvinix.presentation.presention.rooms.description.issue.flow;

import toothpick.Factory;
import toothpick.Scope;

public final class IssueFlowPresenter__Factory implements Factory<com.torvinix.presentation.presention.rooms.description.issue.flow.IssueFlowPresenter> {
  @Override public com.torvinix.presentation.presention.rooms.description.issue.flow.IssueFlowPresenter createInstance(
      Scope scope) {
    Scope targetScope = getTargetScope(scope);
    com.torvinix.presentation.system.message.SystemMessage systemMessage = targetScope.getInstance(com.torvinix.presentation.system.message.SystemMessage.class);
    com.torvinix.data.service.preview.provider.IssueExecutionProvider issueExecutionProvider = targetScope.getInstance(com.torvinix.data.service.preview.provider.IssueExecutionProvider.class);
    // RoomInfo is fetched by qualifier name, so only a RoomInfo bound under that name satisfies
    // this lookup, not an unqualified binding.
    com.torvinix.domain.entity.rooms.list.RoomInfo roomInfo = targetScope.getInstance(com.torvinix.domain.entity.rooms.list.RoomInfo.class, "com.torvinix.data.toothpick.qualifier.RoomInfoQualifier");
    // This asks for a ConsumerWrapper under the preo-task-status qualifier name. The list
    // presenter's factory asks for an ObservableWrapper under the same name.
    com.torvinix.domain.entity.rooms.detail.drawing.ConsumerWrapper preoTaskStatusConsumer = targetScope.getInstance(com.torvinix.domain.entity.rooms.detail.drawing.ConsumerWrapper.class, "com.torvinix.data.toothpick.qualifier.PreoTaskStatusQualifier");
    com.torvinix.domain.interactor.rooms.issues.IssueFlowInteractor issueFlowInteractor = targetScope.getInstance(com.torvinix.domain.interactor.rooms.issues.IssueFlowInteractor.class);
    // This is the reverse pairing: an ObservableWrapper under the issues-existence qualifier here,
    // and a ConsumerWrapper under that name in the list presenter's factory.
    com.torvinix.domain.entity.rooms.detail.drawing.ObservableWrapper issuesExistenceObservable = targetScope.getInstance(com.torvinix.domain.entity.rooms.detail.drawing.ObservableWrapper.class, "com.torvinix.data.toothpick.qualifier.IssuesExistenceQualifier");
    // These two lookups share a type and differ only in their qualifier strings. Swapping the
    // strings would hand each notifier to the other constructor slot with no compile error.
    com.torvinix.presentation.ui.rooms.detail.issue.LoadingNotifier listLoadingNotifier = targetScope.getInstance(com.torvinix.presentation.ui.rooms.detail.issue.LoadingNotifier.class, "com.torvinix.data.toothpick.qualifier.ListLoading");
    com.torvinix.presentation.ui.rooms.detail.issue.LoadingNotifier detailsLoadingNotifier = targetScope.getInstance(com.torvinix.presentation.ui.rooms.detail.issue.LoadingNotifier.class, "com.torvinix.data.toothpick.qualifier.DetailsLoading");
    return new com.torvinix.presentation.presention.rooms.description.issue.flow.IssueFlowPresenter(systemMessage, issueExecutionProvider, roomInfo, preoTaskStatusConsumer, issueFlowInteractor, issuesExistenceObservable, listLoadingNotifier, detailsLoadingNotifier);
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
   * Returning the argument keeps createInstance resolving every dependency in the scope that
   * requested the presenter.
   */
  @Override public Scope getTargetScope(Scope scope) {
    return scope;
  }
}
