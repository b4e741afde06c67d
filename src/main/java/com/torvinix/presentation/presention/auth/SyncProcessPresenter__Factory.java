/*
 * Wires a SyncProcessPresenter for Toothpick from seven scope lookups, one of which is a named
 * String rather than a typed service. The lookups run in the constructor's parameter order. The
 * result is returned unscoped and uncached, so each injection produces its own presenter.
 */
package com.torvinix.presentation.presention.auth;

import com.torvinix.data.storage.prefs.AppPrefsProvider;
import com.torvinix.data.system.ResourceManager;
import com.torvinix.domain.repository.ResourceRepository;
import com.torvinix.domain.repository.SynchronizationRepository;
import com.torvinix.domain.system.logging.OperationRelay;
import com.torvinix.presentation.system.actions.relay.NavigationActionRelay;

import toothpick.Factory;
import toothpick.Scope;

// This class is generated. Do not modify
// it manually!

public final class SyncProcessPresenter__Factory implements Factory<SyncProcessPresenter>  {

  @Override
  public SyncProcessPresenter createInstance(Scope scope) {

    Scope targetScope = getTargetScope(scope);
    
    SynchronizationRepository synchronizationRepository = targetScope.getInstance(SynchronizationRepository.class);
    NavigationActionRelay navigationActionRelay = targetScope.getInstance(NavigationActionRelay.class);
    // A plain String cannot be told apart by type, so it is fetched by the qualifier's name
    // string. The scope must hold a String binding under exactly this name. Toothpick names such
    // bindings after the qualifier's fully qualified class name, so renaming or moving that class
    // changes the name it is registered under.
    java.lang.String username = targetScope.getInstance(java.lang.String.class, "com.torvinix.data.toothpick.qualifier.Login");
    OperationRelay operationRelay = targetScope.getInstance(OperationRelay.class);
    ResourceManager resourceManager = targetScope.getInstance(ResourceManager.class);
    ResourceRepository resourceRepository = targetScope.getInstance(ResourceRepository.class);
    AppPrefsProvider prefsProvider = targetScope.getInstance(AppPrefsProvider.class);
    // Arguments are positional and must match the constructor's parameter order, so this factory
    // has to be regenerated whenever that constructor changes.
    SyncProcessPresenter syncProcessPresenter = new SyncProcessPresenter(synchronizationRepository, navigationActionRelay, username, operationRelay, resourceManager, resourceRepository, prefsProvider);
    return syncProcessPresenter;
  }

  @Override
  public Scope getTargetScope(Scope scope) {
      // Returning the scope unchanged means the named String binding must be visible from the
      // scope actually used for injection or from one of its parents.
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
