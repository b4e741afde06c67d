/*
 * Populates a RoomDetailFlowFragment from a Toothpick scope: base navigation fields first, then
 * the Wi-Fi, brightness, flashlight and preference providers, each looked up by its class.
 */
package com.torvinix.presentation.ui.rooms.detail;

import com.torvinix.presentation.ui.base.MviBaseFlowFragment;
import com.torvinix.presentation.ui.base.MviBaseFlowFragment__MemberInjector;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class RoomDetailFlowFragment__MemberInjector implements MemberInjector<RoomDetailFlowFragment> {
  /**
   * Holds no state of its own, so this one instance serves every inject call.
   */
  private MemberInjector<MviBaseFlowFragment> superMemberInjector = new MviBaseFlowFragment__MemberInjector();

  @Override public void inject(RoomDetailFlowFragment target, Scope scope) {
    // Runs before the lookups below, so router and navigationHolder are set even if a later lookup
    // throws.
    superMemberInjector.inject(target, scope);
    target.wifiManager = scope.getInstance(android.net.wifi.WifiManager.class);
    target.brightnessProvider = scope.getInstance(com.torvinix.presentation.utils.BrightnessProvider.class);
    target.flashlightProvider = scope.getInstance(com.torvinix.presentation.utils.FlashlightProvider.class);
    target.prefs = scope.getInstance(com.torvinix.data.storage.prefs.AppPrefsProvider.class);
  }
}
