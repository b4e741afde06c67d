/*
 * Injects a Room3dFragment by delegating to the MviBaseFlowFragment injector for router and
 * navigator holder, then setting the system message and app preference fields.
 */
package com.torvinix.presentation.ui.rooms.detail.cce;

import com.torvinix.presentation.ui.base.MviBaseFlowFragment;
import com.torvinix.presentation.ui.base.MviBaseFlowFragment__MemberInjector;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class Room3dFragment__MemberInjector implements MemberInjector<Room3dFragment> {
  private MemberInjector<MviBaseFlowFragment> superMemberInjector = new MviBaseFlowFragment__MemberInjector();

  @Override public void inject(Room3dFragment target, Scope scope) {
    // Passes the same scope on, so base and subclass fields resolve from one set of bindings.
    superMemberInjector.inject(target, scope);
    target.systemMessage = scope.getInstance(com.torvinix.presentation.system.message.SystemMessage.class);
    target.appPrefsProvider = scope.getInstance(com.torvinix.data.storage.prefs.AppPrefsProvider.class);
  }
}
