/*
 * Builds an AddPhotoRepositoryImpl for Toothpick by resolving each constructor dependency from the
 * scope it is asked from and passing them positionally to the constructor. createInstance first
 * settles the scope through getTargetScope, which keeps it unchanged, then does one lookup per
 * dependency. Every has...Annotation method returns false, so Toothpick treats the class as having
 * no scope, singleton or releasable marker and does not tie the instance to one scope.
 */
package com.torvinix.data.service.room.photo;

import com.torvinix.data.service.preview.provider.IssueExecutionProvider;
import com.torvinix.data.service.preview.provider.RoomRoDataProvider;
import com.torvinix.data.service.room.MediaInfoMaker;
import com.torvinix.data.service.room.PreoExecutionProvider;
import com.torvinix.data.service.room.SurveyDataProvider;
import com.torvinix.data.service.tasks.TaskContext;
import com.torvinix.data.storage.database.dao.ObjectDao;
import com.torvinix.data.storage.database.repository.synchronization.CollectionRepository;
import com.torvinix.data.storage.prefs.AppPrefsProvider;
import com.torvinix.domain.repository.SurveyTypeFilterProvider;
import com.torvinix.domain.system.SchedulersProvider;

import toothpick.Factory;
import toothpick.Scope;

public final class AddPhotoRepositoryImpl__Factory implements Factory<AddPhotoRepositoryImpl> {
  @Override
  @SuppressWarnings("unchecked")
  public AddPhotoRepositoryImpl createInstance(Scope scope) {
    // This runs before any lookup so all twelve getInstance calls use one scope, which is the
    // caller's scope because getTargetScope returns its argument.
    scope = getTargetScope(scope);
    CollectionRepository collectionRepository = (CollectionRepository)scope.getInstance(CollectionRepository.class);
    ObjectDao objectDao = (ObjectDao)scope.getInstance(ObjectDao.class);
    AppPrefsProvider prefsProvider = (AppPrefsProvider)scope.getInstance(AppPrefsProvider.class);
    // The String is fetched under a named qualifier, so only a binding registered with that exact
    // name supplies the temporary photo URI; an unnamed String binding is not used here.
    String tempUri = (String)scope.getInstance(java.lang.String.class, "com.torvinix.data.toothpick.qualifier.TempPhotoUri");
    MediaInfoMaker mediaInfoMaker = (MediaInfoMaker)scope.getInstance(MediaInfoMaker.class);
    IssueExecutionProvider issueExecutionProvider = (IssueExecutionProvider)scope.getInstance(IssueExecutionProvider.class);
    SurveyDataProvider surveyDataProvider = (SurveyDataProvider)scope.getInstance(SurveyDataProvider.class);
    PreoExecutionProvider preoExecutionProvider = (PreoExecutionProvider)scope.getInstance(PreoExecutionProvider.class);
    SchedulersProvider schedulersProvider = (SchedulersProvider)scope.getInstance(SchedulersProvider.class);
    SurveyTypeFilterProvider surveyTypeFilterProvider = (SurveyTypeFilterProvider)scope.getInstance(SurveyTypeFilterProvider.class);
    TaskContext taskContext = (TaskContext)scope.getInstance(TaskContext.class);
    RoomRoDataProvider roomRoDataProvider = (RoomRoDataProvider)scope.getInstance(RoomRoDataProvider.class);
    // The arguments follow the constructor's declared parameter order, including the qualified
    // tempUri in fourth position.
    return new AddPhotoRepositoryImpl(collectionRepository, objectDao, prefsProvider, tempUri, mediaInfoMaker, issueExecutionProvider, surveyDataProvider, preoExecutionProvider, schedulersProvider, surveyTypeFilterProvider, taskContext, roomRoDataProvider);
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
