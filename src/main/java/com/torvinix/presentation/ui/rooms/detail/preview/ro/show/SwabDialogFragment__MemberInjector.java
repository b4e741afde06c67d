/*
 * Fills the single measureProvider field of a SwabDialogFragment with the MeasureProvider instance
 * that the passed Toothpick scope yields.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.ro.show;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class SwabDialogFragment__MemberInjector implements MemberInjector<SwabDialogFragment> {
  @Override public void inject(SwabDialogFragment target, Scope scope) {
    target.measureProvider = scope.getInstance(com.torvinix.data.service.preview.provider.MeasureProvider.class);
  }
}
