/*
 * Injects a RoomExplicationFragment by first running the MviBaseFlowFragment injector, then
 * resolving appPrefsProvider and systemMessage from the same Toothpick scope.
 */
package com.torvinix.presentation.ui.rooms.detail.cce;

import com.torvinix.presentation.ui.base.MviBaseFlowFragment;
import com.torvinix.presentation.ui.base.MviBaseFlowFragment__MemberInjector;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class RoomExplicationFragment__MemberInjector implements MemberInjector<RoomExplicationFragment> {
  /**
   * The base injector has no fields, so one instance can serve every target this injector handles.
   */
  private MemberInjector<MviBaseFlowFragment> superMemberInjector = new MviBaseFlowFragment__MemberInjector();

  @Override public void inject(RoomExplicationFragment target, Scope scope) {
    superMemberInjector.inject(target, scope);
    target.appPrefsProvider = scope.getInstance(com.torvinix.data.storage.prefs.AppPrefsProvider.class);
    target.systemMessage = scope.getInstance(com.torvinix.presentation.system.message.SystemMessage.class);
  }
}
