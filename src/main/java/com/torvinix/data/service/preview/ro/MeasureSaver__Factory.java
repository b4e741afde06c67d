/*
 * Builds MeasureSaver for Toothpick from ten dependencies found in the requesting scope. Two of
 * them are named bindings: a RoomInfo under RoomInfoQualifier and a ConsumerWrapper under
 * MeasureChangesQualifier. Those must be registered with these exact strings, while the other
 * eight are looked up by type alone.
 */
package com.torvinix.data.service.preview.ro;

import toothpick.Factory;
import toothpick.Scope;

@SuppressWarnings("ALL")
public final class MeasureSaver__Factory implements Factory<MeasureSaver> {
  @Override
  public MeasureSaver createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    // Calls run left to right in constructor parameter order. Adding or reordering a constructor
    // parameter means changing this list to match, and a type mismatch stops compilation.
    @SuppressWarnings("unchecked")
    MeasureSaver measureSaver = new MeasureSaver(targetScope.getInstance(com.torvinix.domain.entity.rooms.list.RoomInfo.class, "com.torvinix.data.toothpick.qualifier.RoomInfoQualifier"), targetScope.getInstance(com.torvinix.domain.entity.rooms.detail.drawing.ConsumerWrapper.class, "com.torvinix.data.toothpick.qualifier.MeasureChangesQualifier"), targetScope.getInstance(com.torvinix.data.service.preview.mapper.CommonMeasureMapper.class), targetScope.getInstance(com.torvinix.data.storage.prefs.AppPrefsProvider.class), targetScope.getInstance(com.torvinix.data.service.preview.provider.RoomRoDataProvider.class), targetScope.getInstance(com.torvinix.data.storage.database.dao.ObjectDao.class), targetScope.getInstance(com.torvinix.data.service.preview.NucluidVectorSaver.class), targetScope.getInstance(com.torvinix.data.service.preview.provider.IssueExecutionProvider.class), targetScope.getInstance(com.torvinix.data.storage.database.repository.synchronization.CollectionRepository.class), targetScope.getInstance(com.torvinix.data.service.preview.provider.EditedPointProvider.class));
    return measureSaver;
  }
  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
  }
  @Override
  public boolean hasScopeAnnotation() {
    return false;
  }
  /**
   * False here means no singleton caching, so each call to createInstance yields a separate
   * MeasureSaver.
   */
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
