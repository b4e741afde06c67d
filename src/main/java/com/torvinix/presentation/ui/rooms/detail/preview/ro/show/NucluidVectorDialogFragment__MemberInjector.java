/*
 * Resolves MeasureProvider and then MeasureTypeProvider from the given Toothpick scope and assigns
 * them to a NucluidVectorDialogFragment, with no superclass injector involved.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.ro.show;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class NucluidVectorDialogFragment__MemberInjector implements MemberInjector<NucluidVectorDialogFragment> {
  @Override public void inject(NucluidVectorDialogFragment target, Scope scope) {
    target.measureProvider = scope.getInstance(com.torvinix.data.service.preview.provider.MeasureProvider.class);
    target.measureTypeProvider = scope.getInstance(com.torvinix.data.service.preview.provider.MeasureTypeProvider.class);
  }
}
