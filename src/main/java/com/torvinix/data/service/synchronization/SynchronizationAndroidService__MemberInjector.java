/*
 * Fills the injectable fields of a SynchronizationAndroidService that already exists, assigning
 * each one directly from the given scope. The fields stay unset until inject runs, so the service
 * must be injected before it uses them.
 */
package com.torvinix.data.service.synchronization;

import com.torvinix.data.service.synchronization.managers.SyncProcessManager;
import com.torvinix.data.storage.database.repository.synchronization.JournalsNameLoader;
import com.torvinix.data.storage.prefs.NetworkPrefsProvider;
import com.torvinix.data.system.ServiceSyncMessage;
import com.torvinix.domain.system.SchedulersProvider;

import toothpick.MemberInjector;
import toothpick.Scope;

public final class SynchronizationAndroidService__MemberInjector implements MemberInjector<SynchronizationAndroidService> {
  @Override
  public void inject(SynchronizationAndroidService target, Scope scope) {
    // The fields are assigned directly, not through setters, so they must stay visible to this
    // package.
    target.syncProcessManager = (SyncProcessManager)scope.getInstance(SyncProcessManager.class);
    target.schedulersProvider = (SchedulersProvider)scope.getInstance(SchedulersProvider.class);
    target.prefs = (NetworkPrefsProvider)scope.getInstance(NetworkPrefsProvider.class);
    target.syncMessage = (ServiceSyncMessage)scope.getInstance(ServiceSyncMessage.class);
    target.journalNameLoader = (JournalsNameLoader)scope.getInstance(JournalsNameLoader.class);
  }
}
