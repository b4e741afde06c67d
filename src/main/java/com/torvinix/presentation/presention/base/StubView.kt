/*
 * View contract with no methods of its own, paired with StubPresenter.
 */
package com.torvinix.presentation.presention.base

import com.hannesdorfmann.mosby3.mvp.MvpView

interface StubView : MvpView
