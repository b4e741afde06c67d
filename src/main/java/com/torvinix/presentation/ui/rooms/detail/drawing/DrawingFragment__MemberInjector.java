/*
 * Gives a DrawingFragment its SystemMessage instance from the Toothpick scope, and no base-class
 * injector runs before it.
 */
package com.torvinix.presentation.ui.rooms.detail.drawing;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class DrawingFragment__MemberInjector implements MemberInjector<DrawingFragment> {
  @Override public void inject(DrawingFragment target, Scope scope) {
    target.systemMessage = scope.getInstance(com.torvinix.presentation.system.message.SystemMessage.class);
  }
}
