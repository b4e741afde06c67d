/*
 * Sets a RoomsListFragment's survey type filter provider from the Toothpick scope, the one
 * dependency this injector supplies.
 */
package com.torvinix.presentation.ui.rooms.list;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class RoomsListFragment__MemberInjector implements MemberInjector<RoomsListFragment> {
  @Override public void inject(RoomsListFragment target, Scope scope) {
    target.surveyTypeFilterProvider = scope.getInstance(com.torvinix.domain.repository.SurveyTypeFilterProvider.class);
  }
}
