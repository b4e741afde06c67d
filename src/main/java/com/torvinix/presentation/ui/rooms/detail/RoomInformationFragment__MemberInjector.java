/*
 * Sets a RoomInformationFragment's fileProvider to the FileProvider the Toothpick scope supplies,
 * and runs no base-class injector.
 */
package com.torvinix.presentation.ui.rooms.detail;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class RoomInformationFragment__MemberInjector implements MemberInjector<RoomInformationFragment> {
  @Override public void inject(RoomInformationFragment target, Scope scope) {
    target.fileProvider = scope.getInstance(com.torvinix.data.storage.database.repository.synchronization.FileProvider.class);
  }
}
