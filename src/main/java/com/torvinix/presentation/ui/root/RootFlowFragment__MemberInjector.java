/*
 * Injects a RootFlowFragment: the MviBaseFlowFragment injector sets its navigation fields, then
 * the Wi-Fi manager, brightness and flashlight providers come from the same scope, as for room
 * detail but without preferences.
 */
package com.torvinix.presentation.ui.root;

import com.torvinix.presentation.ui.base.MviBaseFlowFragment;
import com.torvinix.presentation.ui.base.MviBaseFlowFragment__MemberInjector;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class RootFlowFragment__MemberInjector implements MemberInjector<RootFlowFragment> {
  private MemberInjector<MviBaseFlowFragment> superMemberInjector = new MviBaseFlowFragment__MemberInjector();

  @Override public void inject(RootFlowFragment target, Scope scope) {
    // Fills navigationHolder and router before the three device-related fields below.
    superMemberInjector.inject(target, scope);
    target.wifiManager = scope.getInstance(android.net.wifi.WifiManager.class);
    target.brightnessProvider = scope.getInstance(com.torvinix.presentation.utils.BrightnessProvider.class);
    target.flashlightProvider = scope.getInstance(com.torvinix.presentation.utils.FlashlightProvider.class);
  }
}
