/*
 * Builds an IssueDetailedPresenter for Toothpick. It pulls each of the presenter's eight
 * constructor dependencies from the scope it is asked from and passes them positionally to the
 * constructor. createInstance is the only method that does real work. The flag methods report that
 * the presenter carries no scope, singleton or releasable annotation. getTargetScope hands back
 * the caller's scope, so every lookup happens there.
 */
package com.torvinix.presentation.presention.rooms.description.issue.detail;

import toothpick.Factory;
import toothpick.Scope;

public final class IssueDetailedPresenter__Factory implements Factory<com.torvinix.presentation.presention.rooms.description.issue.detail.IssueDetailedPresenter> {
  @Override public com.torvinix.presentation.presention.rooms.description.issue.detail.IssueDetailedPresenter createInstance(Scope scope) {
    // Every lookup below goes through whatever getTargetScope returns, and here that is the same
    // scope the caller passed in.
    Scope targetScope = getTargetScope(scope);
    com.torvinix.presentation.system.message.SystemMessage systemMessage = targetScope.getInstance(com.torvinix.presentation.system.message.SystemMessage.class);
    com.torvinix.data.system.ResourceManager resourceManager = targetScope.getInstance(com.torvinix.data.system.ResourceManager.class);
    com.torvinix.domain.interactor.rooms.issues.IssueDetailedInteractor issueDetailedInteractor = targetScope.getInstance(com.torvinix.domain.interactor.rooms.issues.IssueDetailedInteractor.class);
    com.torvinix.domain.entity.rooms.detail.issue.IssueAction issueActionRelay = targetScope.getInstance(com.torvinix.domain.entity.rooms.detail.issue.IssueAction.class);
    com.torvinix.data.service.room.IssueExistsAction issueExistsAction = targetScope.getInstance(com.torvinix.data.service.room.IssueExistsAction.class);
    com.torvinix.data.service.room.NotSavedChangesHolder notSavedChangesHolder = targetScope.getInstance(com.torvinix.data.service.room.NotSavedChangesHolder.class);
    com.torvinix.domain.entity.rooms.detail.issue.ScrollToEvent changingScrollEvent = targetScope.getInstance(com.torvinix.domain.entity.rooms.detail.issue.ScrollToEvent.class);
    // The second argument is a qualifier name, so only a LoadingNotifier bound under the
    // details-loading name is returned. This keeps it apart from the list-loading notifier that
    // the flow and list presenters' factories request.
    com.torvinix.presentation.ui.rooms.detail.issue.LoadingNotifier detailsLoadingObservable = targetScope.getInstance(com.torvinix.presentation.ui.rooms.detail.issue.LoadingNotifier.class, "com.torvinix.data.toothpick.qualifier.DetailsLoading");
    // Arguments are positional, so their order must follow the constructor's parameter order. If
    // any lookup above throws, no presenter is built.
    return new com.torvinix.presentation.presention.rooms.description.issue.detail.IssueDetailedPresenter(systemMessage, resourceManager, issueDetailedInteractor, issueActionRelay, issueExistsAction, notSavedChangesHolder, changingScrollEvent, detailsLoadingObservable);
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

  @Override public Scope getTargetScope(Scope scope) {
    return scope;
  }
}
