/*
 * Sets a TaskRoomsListFragment's surveyTypeFilterProvider from the Toothpick scope, the same
 * lookup the rooms list injector does.
 */
package com.torvinix.presentation.ui.tasks.detail;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class TaskRoomsListFragment__MemberInjector implements MemberInjector<TaskRoomsListFragment> {
  @Override public void inject(TaskRoomsListFragment target, Scope scope) {
    target.surveyTypeFilterProvider = scope.getInstance(com.torvinix.domain.repository.SurveyTypeFilterProvider.class);
  }
}
