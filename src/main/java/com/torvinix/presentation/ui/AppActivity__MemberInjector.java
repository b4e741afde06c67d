/*
 * Fills AppActivity's navigator holder, Wi-Fi receiver and Android WifiManager from a Toothpick
 * scope by assigning the fields directly. This is why those fields cannot be private.
 */
package com.torvinix.presentation.ui;

import android.net.wifi.WifiManager;

import com.torvinix.presentation.ui.auth.WifiReceiver;

import ru.terrakok.cicerone.NavigatorHolder;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class AppActivity__MemberInjector implements MemberInjector<AppActivity> {
  @Override public void inject(AppActivity target, Scope scope) {
    target.navigationHolder = scope.getInstance(NavigatorHolder.class);
    target.wifiReceiver = scope.getInstance(WifiReceiver.class);
    target.wifiManager = scope.getInstance(WifiManager.class);
  }
}
