/*
 * Supplies EditMeasureRepositoryImpl to Toothpick by looking up its eight constructor dependencies
 * in the requesting scope and calling the constructor with them.
 */
package com.torvinix.data.service.preview.ro;

import toothpick.Factory;
import toothpick.Scope;

@SuppressWarnings("ALL")
public final class EditMeasureRepositoryImpl__Factory implements
    Factory<EditMeasureRepositoryImpl> {
  @Override
  public EditMeasureRepositoryImpl createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    // Resolving MeasureSaver here starts its own lookup chain in the same scope, including the
    // qualified RoomInfo and ConsumerWrapper it needs.
    @SuppressWarnings("unchecked")
    EditMeasureRepositoryImpl editMeasureRepository = new EditMeasureRepositoryImpl(targetScope.getInstance(com.torvinix.data.service.preview.provider.MeasureProvider.class), targetScope.getInstance(com.torvinix.data.storage.database.dao.ObjectDao.class), targetScope.getInstance(com.torvinix.data.storage.database.dao.CollectionDao.class), targetScope.getInstance(com.torvinix.domain.system.SchedulersProvider.class), targetScope.getInstance(com.torvinix.data.service.preview.provider.RoomRoDataProvider.class), targetScope.getInstance(com.torvinix.data.service.preview.provider.MeasureTypeProvider.class), targetScope.getInstance(com.torvinix.data.service.preview.ro.MeasureSaver.class), targetScope.getInstance(com.torvinix.domain.repository.ResourceRepository.class));
    return editMeasureRepository;
  }
  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
  }
  /**
   * All five annotation flags return false, so Toothpick treats the class as unscoped rather than
   * reusing one stored instance.
   */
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
