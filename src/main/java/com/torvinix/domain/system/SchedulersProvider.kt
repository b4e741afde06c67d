package com.torvinix.domain.system

import io.reactivex.Scheduler

/**
 * RxJava scheduler holder interface.
 */
interface SchedulersProvider {
    /**
     * Provides IO scheduler.
     *
     * @return - IO scheduler
     */
    fun io(): Scheduler

    /**
     * Provides UI scheduler.
     *
     * @return - UI scheduler
     */
    fun ui(): Scheduler

    /**
     * Provides Computation scheduler.
     *
     * @return - Computation scheduler
     */
    fun computation(): Scheduler

    /**
     * Provides Trampoline scheduler.
     *
     * @return - Trampoline scheduler
     */
    fun trampoline(): Scheduler

    /**
     * Provides New thread scheduler.
     *
     * @return - New thread scheduler
     */
    fun newThread(): Scheduler
}
