/*
 * Assigns a SamplingDialogFragment its MeasureProvider from the Toothpick scope, and unlike the
 * measure and vector dialog injectors it sets no measure type provider.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.ro.show;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class SamplingDialogFragment__MemberInjector implements MemberInjector<SamplingDialogFragment> {
  @Override public void inject(SamplingDialogFragment target, Scope scope) {
    target.measureProvider = scope.getInstance(com.torvinix.data.service.preview.provider.MeasureProvider.class);
  }
}
