/*
 * Fills the two Cicerone navigation fields of an MviBaseFlowFragment from a Toothpick scope, and
 * the flow fragment injectors below call it first.
 */
package com.torvinix.presentation.ui.base;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class MviBaseFlowFragment__MemberInjector implements MemberInjector<MviBaseFlowFragment> {
  @Override public void inject(MviBaseFlowFragment target, Scope scope) {
    target.navigationHolder = scope.getInstance(ru.terrakok.cicerone.NavigatorHolder.class);
    target.router = scope.getInstance(ru.terrakok.cicerone.Router.class);
  }
}
