/*
 * Builds an AppPresenter for the Toothpick injector. createInstance pulls eleven collaborators out
 * of the scope it is given and passes them straight to the presenter's constructor. Every
 * annotation query answers false, so the presenter is neither scoped nor cached, and Toothpick
 * calls createInstance again for each injection.
 */
package com.torvinix.presentation.presention.app;

import android.net.wifi.WifiManager;

import com.torvinix.data.storage.prefs.AppPrefsProvider;
import com.torvinix.domain.entity.rooms.detail.room3d.creation.DidShowNoLinkDialogProvider;
import com.torvinix.domain.interactor.LangInteractor;
import com.torvinix.domain.repository.ResourceRepository;
import com.torvinix.domain.system.logging.OperationRelay;
import com.torvinix.presentation.system.actions.relay.NavigationActionRelay;
import com.torvinix.presentation.system.message.SystemMessage;
import com.torvinix.presentation.ui.auth.WifiReceiver;
import com.torvinix.presentation.utils.FlashlightProvider;

import ru.terrakok.cicerone.Router;

import toothpick.Factory;
import toothpick.Scope;

// This class is generated. Do not modify
// it manually!

public final class AppPresenter__Factory implements Factory<AppPresenter>  {

  @Override
  public AppPresenter createInstance(Scope scope) {

    // Resolving through getTargetScope keeps every lookup in the scope the injector passed in. If
    // that scope and its parents cannot supply a type, getInstance throws and no presenter is
    // built.
    Scope targetScope = getTargetScope(scope);
    
    SystemMessage systemMessage = targetScope.getInstance(SystemMessage.class);
    NavigationActionRelay navigationActionRelay = targetScope.getInstance(NavigationActionRelay.class);
    Router router = targetScope.getInstance(Router.class);
    OperationRelay operationRelay = targetScope.getInstance(OperationRelay.class);
    AppPrefsProvider prefsProvider = targetScope.getInstance(AppPrefsProvider.class);
    ResourceRepository resourceRepository = targetScope.getInstance(ResourceRepository.class);
    LangInteractor langInteractor = targetScope.getInstance(LangInteractor.class);
    DidShowNoLinkDialogProvider didShowNoLinkDialogProvider = targetScope.getInstance(DidShowNoLinkDialogProvider.class);
    WifiManager wmanager = targetScope.getInstance(WifiManager.class);
    WifiReceiver wifiReceiver = targetScope.getInstance(WifiReceiver.class);
    FlashlightProvider flashlightProvider = targetScope.getInstance(FlashlightProvider.class);
    // Arguments are positional, so their order must follow the AppPresenter constructor exactly.
    // Changing that constructor means regenerating this factory.
    AppPresenter appPresenter = new AppPresenter(systemMessage, navigationActionRelay, router, operationRelay, prefsProvider, resourceRepository, langInteractor, didShowNoLinkDialogProvider, wmanager, wifiReceiver, flashlightProvider);
    return appPresenter;
  }

  @Override
  public Scope getTargetScope(Scope scope) {
      return scope;
    }

  @Override
  public boolean hasScopeAnnotation() {
    return false;
  }

  @Override
  public boolean hasSingletonAnnotation() {
    // Reporting no singleton annotation tells Toothpick not to keep the result, so two injections
    // get two separate presenters.
    return false;
  }

  @Override
  public boolean hasReleasableAnnotation() {
    return false;
  }

  @Override
  public boolean hasProvidesSingletonAnnotation() {
    return false;
  }

  @Override
  public boolean hasProvidesReleasableAnnotation() {
    return false;
  }

}
