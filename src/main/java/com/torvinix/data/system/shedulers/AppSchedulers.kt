/*
 * Maps the domain scheduler contract onto RxJava's shared schedulers, so threading is chosen
 * through SchedulersProvider rather than by direct static calls.
 */
package com.torvinix.data.system.shedulers

import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AppSchedulers : SchedulersProvider {
    override fun io(): Scheduler = Schedulers.io()

    override fun trampoline(): Scheduler = Schedulers.trampoline()

    override fun computation(): Scheduler = Schedulers.computation()

    override fun newThread(): Scheduler = Schedulers.newThread()

    /**
     * Android main-thread scheduler, where results that touch views must be observed.
     */
    override fun ui() : Scheduler = AndroidSchedulers.mainThread()
}
