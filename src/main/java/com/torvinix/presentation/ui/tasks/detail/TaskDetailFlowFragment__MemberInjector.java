/*
 * Injects a TaskDetailFlowFragment in two steps: the MviBaseFlowFragment injector sets router and
 * navigator holder, then WifiManager, BrightnessProvider and FlashlightProvider are pulled from
 * the scope by class.
 */
package com.torvinix.presentation.ui.tasks.detail;

import com.torvinix.presentation.ui.base.MviBaseFlowFragment;
import com.torvinix.presentation.ui.base.MviBaseFlowFragment__MemberInjector;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class TaskDetailFlowFragment__MemberInjector implements MemberInjector<TaskDetailFlowFragment> {
  /**
   * Created along with this injector, so each inject call reuses the same base injector.
   */
  private MemberInjector<MviBaseFlowFragment> superMemberInjector = new MviBaseFlowFragment__MemberInjector();

  @Override public void inject(TaskDetailFlowFragment target, Scope scope) {
    superMemberInjector.inject(target, scope);
    target.wifiManager = scope.getInstance(android.net.wifi.WifiManager.class);
    target.brightnessProvider = scope.getInstance(com.torvinix.presentation.utils.BrightnessProvider.class);
    target.flashlightProvider = scope.getInstance(com.torvinix.presentation.utils.FlashlightProvider.class);
  }
}
