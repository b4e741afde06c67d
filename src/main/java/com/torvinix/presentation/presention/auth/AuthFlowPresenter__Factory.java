/*
 * Creates an AuthFlowPresenter for Toothpick by fetching eight dependencies from the supplied
 * scope in constructor order and handing them to the constructor in one call. No scope, singleton
 * or releasable flag is set, so Toothpick does not cache the result and builds a fresh presenter
 * for each request.
 */
package com.torvinix.presentation.presention.auth;

import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider;
import com.torvinix.data.system.ResourceManager;
import com.torvinix.domain.system.logging.OperationRelay;
import com.torvinix.presentation.system.actions.relay.NavigationActionRelay;
import com.torvinix.presentation.system.message.SystemMessage;
import com.torvinix.presentation.system.wifiactions.WifiActionRelay;
import com.torvinix.presentation.utils.FlashlightProvider;

import ru.terrakok.cicerone.Router;

import toothpick.Factory;
import toothpick.Scope;

// This class is generated. Do not modify
// it manually!

public final class AuthFlowPresenter__Factory implements Factory<AuthFlowPresenter>  {

  @Override
  public AuthFlowPresenter createInstance(Scope scope) {

    // getTargetScope returns its argument, so all eight lookups run against the caller's scope
    // chain rather than a scope chosen by annotation.
    Scope targetScope = getTargetScope(scope);
    
    // A lookup by type alone matches only the unnamed binding of that type, so a Router bound
    // under a name would not be found here.
    Router router = targetScope.getInstance(Router.class);
    WifiActionRelay wifiActionRelay = targetScope.getInstance(WifiActionRelay.class);
    NavigationActionRelay navigationActionRelay = targetScope.getInstance(NavigationActionRelay.class);
    SettingConnectionPrefsProvider settingConnectionPrefsProvider = targetScope.getInstance(SettingConnectionPrefsProvider.class);
    SystemMessage systemMessage = targetScope.getInstance(SystemMessage.class);
    OperationRelay operationRelay = targetScope.getInstance(OperationRelay.class);
    ResourceManager resourceManager = targetScope.getInstance(ResourceManager.class);
    FlashlightProvider flashlightProvider = targetScope.getInstance(FlashlightProvider.class);
    // An exception from any lookup above stops construction before this line.
    AuthFlowPresenter authFlowPresenter = new AuthFlowPresenter(router, wifiActionRelay, navigationActionRelay, settingConnectionPrefsProvider, systemMessage, operationRelay, resourceManager, flashlightProvider);
    return authFlowPresenter;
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
