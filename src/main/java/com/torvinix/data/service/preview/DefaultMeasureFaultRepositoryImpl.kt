/*
 * Keeps the default measurement faults for the MED, ALPHA and BETTA measure types in app
 * preferences, each stored as a fault value plus an enabled flag. Reading builds all three from
 * preferences into one triple. Saving writes back only the entries passed in, and both operations
 * deliver on the ui scheduler.
 */
package com.torvinix.data.service.preview

import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.domain.entity.rooms.detail.room3d.points.DefaultMeasureFault
import com.torvinix.domain.entity.rooms.detail.room3d.points.MeasureType
import com.torvinix.domain.repository.DefaultMeasureFaultRepository
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Completable
import io.reactivex.Observable
import javax.inject.Inject

class DefaultMeasureFaultRepositoryImpl @Inject constructor(
    private val prefs : AppPrefsProvider,
    private val schedulers: SchedulersProvider
): DefaultMeasureFaultRepository {
    /**
     * The preference values are read when this method is called, because Observable.just takes an
     * already built value. All three entries are always non-null here, even though the type allows
     * null.
     */
    override fun getDefaultMeasureFaults(): Observable<Triple<DefaultMeasureFault?, DefaultMeasureFault?, DefaultMeasureFault?>> =
        Observable.just<Triple<DefaultMeasureFault?, DefaultMeasureFault?, DefaultMeasureFault?>>(Triple(
            DefaultMeasureFault(
                prefs.getDefaultMedFault(),
                prefs.getMedFaultEnabled(),
                MeasureType.MED
            ),
            DefaultMeasureFault(
                prefs.getDefaultAlphaFault(),
                prefs.getAlphaFaultEnabled(),
                MeasureType.ALPHA
            ),
            DefaultMeasureFault(
                prefs.getDefaultBettaFault(),
                prefs.getBettaFaultEnabled(),
                MeasureType.BETTA
            )
        ))
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())

    override fun saveNewFault(
        med: DefaultMeasureFault?,
        alpha: DefaultMeasureFault?,
        betta: DefaultMeasureFault?
    ): Completable= Completable
        .fromAction {
            // A null entry leaves both its stored fault and its flag unchanged, so a caller can
            // update one measure type alone, for example by passing only alpha.
            med?.let {
                prefs.setDefaultMedFault(it.fault)
                prefs.setMedFaultEnabled(it.isEnabled)
            }
            alpha?.let {
                prefs.setDefaultAlphaFault(it.fault)
                prefs.setAlphaFaultEnabled(it.isEnabled)
            }
            betta?.let {
                prefs.setDefaultBettaFault(it.fault)
                prefs.setBettaFaultEnabled(it.isEnabled)
            }
        }
        .subscribeOn(schedulers.io())
        .observeOn(schedulers.ui())


}
