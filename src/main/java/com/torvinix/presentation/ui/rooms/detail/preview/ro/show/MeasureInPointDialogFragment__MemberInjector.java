/*
 * Sets a MeasureInPointDialogFragment's measure provider and then its measure type provider from
 * the scope, and these two are the only fields it injects.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.ro.show;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class MeasureInPointDialogFragment__MemberInjector implements MemberInjector<MeasureInPointDialogFragment> {
  @Override public void inject(MeasureInPointDialogFragment target, Scope scope) {
    target.measureProvider = scope.getInstance(com.torvinix.data.service.preview.provider.MeasureProvider.class);
    target.measureTypeProvider = scope.getInstance(com.torvinix.data.service.preview.provider.MeasureTypeProvider.class);
  }
}
