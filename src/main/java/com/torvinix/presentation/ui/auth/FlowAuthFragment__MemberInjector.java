/*
 * Injects FlowAuthFragment's fields from a Toothpick scope. It first lets the MviBaseFlowFragment
 * injector fill the inherited fields. It then assigns the fragment's own messaging, preference,
 * navigation-relay, Wi-Fi, brightness and flashlight dependencies directly.
 */
package com.torvinix.presentation.ui.auth;

import android.net.wifi.WifiManager;

import com.torvinix.data.storage.prefs.AppPrefsProvider;
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider;
import com.torvinix.presentation.system.actions.relay.NavigationActionRelay;
import com.torvinix.presentation.system.message.SystemMessage;
import com.torvinix.presentation.system.wifiactions.WifiActionRelay;
import com.torvinix.presentation.ui.base.MviBaseFlowFragment;
import com.torvinix.presentation.ui.base.MviBaseFlowFragment__MemberInjector;
import com.torvinix.presentation.utils.BrightnessProvider;
import com.torvinix.presentation.utils.FlashlightProvider;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class FlowAuthFragment__MemberInjector implements MemberInjector<FlowAuthFragment> {
  /**
   * Each instance of this injector holds its own superclass injector, created together with it.
   */
  private MemberInjector<MviBaseFlowFragment> superMemberInjector =
      new MviBaseFlowFragment__MemberInjector();

  @Override public void inject(FlowAuthFragment target, Scope scope) {
    // This runs first so the inherited fields are set before this fragment's own fields are
    // assigned.
    this.superMemberInjector.inject(target, scope);
    target.systemMessage = scope.getInstance(SystemMessage.class);
    target.settingPrefs = scope.getInstance(SettingConnectionPrefsProvider.class);
    target.appPrefs = scope.getInstance(AppPrefsProvider.class);
    target.nextScreenAction = scope.getInstance(NavigationActionRelay.class);
    target.wifiActionRelay = scope.getInstance(WifiActionRelay.class);
    // WifiManager and WifiReceiver are looked up by type, as in AppActivity's injector, so both
    // classes get whatever the scope binds for those types.
    target.wifiManager = scope.getInstance(WifiManager.class);
    target.wifiReceiver = scope.getInstance(WifiReceiver.class);
    target.brightnessProvider = scope.getInstance(BrightnessProvider.class);
    target.flashlightProvider = scope.getInstance(FlashlightProvider.class);
  }
}
