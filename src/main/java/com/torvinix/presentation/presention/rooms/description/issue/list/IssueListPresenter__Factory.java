/*
 * Lets Toothpick construct IssueListPresenter. createInstance looks up the interactor, resource
 * and messaging helpers, the IssueAction and ScrollToEvent objects, two qualified wrappers and the
 * list-loading notifier in the requesting scope. It then calls the constructor with them in that
 * order. The remaining overrides report no scope, singleton or releasable annotation and keep
 * resolution in the given scope.
 */
package com.torvinix.presentation.presention.rooms.description.issue.list;

import toothpick.Factory;
import toothpick.Scope;

public final class IssueListPresenter__Factory implements Factory<com.torvinix.presentation.presention.rooms.description.issue.list.IssueListPresenter> {
  @Override public com.torvinix.presentation.presention.rooms.description.issue.list.IssueListPresenter createInstance(
      Scope scope) {
    Scope targetScope = getTargetScope(scope);
    com.torvinix.domain.interactor.rooms.issues.IssueListInteractor issueListInteractor = targetScope.getInstance(com.torvinix.domain.interactor.rooms.issues.IssueListInteractor.class);
    com.torvinix.data.system.ResourceManager resourceManager = targetScope.getInstance(com.torvinix.data.system.ResourceManager.class);
    com.torvinix.presentation.system.message.SystemMessage systemMessage = targetScope.getInstance(com.torvinix.presentation.system.message.SystemMessage.class);
    // IssueAction and ScrollToEvent are requested without a qualifier. These are the same keys the
    // detail presenter's factory uses, so both presenters receive whatever the scope binds to
    // those types.
    com.torvinix.domain.entity.rooms.detail.issue.IssueAction issueActionRelay = targetScope.getInstance(com.torvinix.domain.entity.rooms.detail.issue.IssueAction.class);
    // This is a named lookup under the preo-task-status qualifier with ObservableWrapper as the
    // type. The flow presenter's factory requests a ConsumerWrapper under that name.
    com.torvinix.domain.entity.rooms.detail.drawing.ObservableWrapper preoTaskStatusObservable = targetScope.getInstance(com.torvinix.domain.entity.rooms.detail.drawing.ObservableWrapper.class, "com.torvinix.data.toothpick.qualifier.PreoTaskStatusQualifier");
    com.torvinix.domain.entity.rooms.detail.issue.ScrollToEvent scrollToEvent = targetScope.getInstance(com.torvinix.domain.entity.rooms.detail.issue.ScrollToEvent.class);
    // The issues-existence qualifier is paired here with ConsumerWrapper as the type, the
    // counterpart of the flow presenter's ObservableWrapper lookup.
    com.torvinix.domain.entity.rooms.detail.drawing.ConsumerWrapper issuesExistenceConsumer = targetScope.getInstance(com.torvinix.domain.entity.rooms.detail.drawing.ConsumerWrapper.class, "com.torvinix.data.toothpick.qualifier.IssuesExistenceQualifier");
    com.torvinix.presentation.ui.rooms.detail.issue.LoadingNotifier listLoadingNotifier = targetScope.getInstance(com.torvinix.presentation.ui.rooms.detail.issue.LoadingNotifier.class, "com.torvinix.data.toothpick.qualifier.ListLoading");
    // The argument order here differs from the detail presenter's factory, with the interactor
    // first. Each factory must therefore track its own constructor signature.
    return new com.torvinix.presentation.presention.rooms.description.issue.list.IssueListPresenter(issueListInteractor, resourceManager, systemMessage, issueActionRelay, preoTaskStatusObservable, scrollToEvent, issuesExistenceConsumer, listLoadingNotifier);
  }

  /**
   * Every annotation flag is false, so nothing in this factory asks Toothpick to cache the
   * presenter or tie it to a particular scope.
   */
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

  @Override public Scope getTargetScope(Scope scope) {
    return scope;
  }
}
