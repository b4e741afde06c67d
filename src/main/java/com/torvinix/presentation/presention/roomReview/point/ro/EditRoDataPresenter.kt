/*
 * Turns measurement-type picks from EditRoDataView into navigation. Selection and init intents are
 * merged into one shared stream of partial states. One subscriber folds that stream into the view
 * state for render. A second subscriber replaces the navigation root with the screen that matches
 * each newly selected type. Both subscribers read the same emissions, so the interactor calls run
 * once per intent rather than once per subscriber.
 */
package com.torvinix.presentation.presention.roomReview.point.ro

import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.EditRoDataPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.EditRoDataViewState
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType
import com.torvinix.domain.interactor.point.ro.RoDataInteractor
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.ui.Screens
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import javax.inject.Inject
import ru.terrakok.cicerone.Router

class EditRoDataPresenter @Inject constructor(
    private val interactor: RoDataInteractor,
    private val router: Router
) : BaseMviPresenter<EditRoDataView, EditRoDataViewState>() {

    override fun bindIntents() {
        // share() is what lets the navigation subscriber and the state scan below see the same
        // emissions without subscribing to the interactor twice.
        val actions = getActions().share()
        subscribeActions(actions)
        // scan emits the empty EditRoDataViewState first and then one state per action, so render
        // gets an initial state before any type is known.
        subscribeViewState(actions.scan(EditRoDataViewState(), stateReducer), EditRoDataView::render)
    }

    /**
     * The copy is positional: the type and the initial flag replace the first two properties of
     * the state.
     */
    private val stateReducer = BiFunction { oldState: EditRoDataViewState, action: EditRoDataPartialState ->
        when (action) {
            is EditRoDataPartialState.TypeSelected -> oldState.copy(action.type, action.isInitial)
        }
    }

    private fun subscribeActions(actions: Observable<EditRoDataPartialState>) {
        // distinctUntilChanged stops repeated emissions of an equal type from rebuilding the same
        // root screen.
        val disposable = actions.ofType(EditRoDataPartialState.TypeSelected::class.java)
            .map { it.type }
            .distinctUntilChanged()
            .subscribe({
                // All three flux and dose-rate measure types share one measurement screen, while
                // swabs and sampling each have their own.
                val screen = when (it) {
                    is MeasureType.MedGammaMeasure, is MeasureType.DensityOfFluxAlphaParticleMeasure, is MeasureType.DensityOfFluxBetaParticleMeasure -> Screens.PointMeasureScreen
                    is MeasureType.Swab -> Screens.PointStabScreen
                    is MeasureType.Sampling -> Screens.PointSamplingScreen
                    else -> throw UnsupportedOperationException("Unsupported Type")
                }
                // newRootScreen clears the back stack, so moving between types does not pile up
                // screens.
                router.newRootScreen(screen)
            }, { it.printStackTrace() })
        // bind ties the disposable to the presenter so the subscription is released together with
        // the view.
        bind(disposable)
    }

    private fun getActions(): Observable<EditRoDataPartialState> {
        // Choosing the type that is already selected produces no action. Only a different type
        // asks the interactor to record the change.
        val selectionAction = intent(EditRoDataView::selectTypeIntent)
            .switchMapWithLastState { type ->
                if (type != selectedMeasureType) {
                    interactor.measureTypeChanged(type, isInit)
                } else {
                    Observable.empty()
                }
            }

        return selectionAction
            .mergeWith(
                intent(EditRoDataView::initIntent).switchMap { interactor.getLastMeasureType() }
            )

    }

}
