/*
 * Hosts the data input screen. MviBaseFragment inflates fragment_data_input, and each call creates
 * a fresh StubPresenter typed with StubView.
 */
package com.torvinix.presentation.ui.dataInput

import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.StubPresenter
import com.torvinix.presentation.presention.base.StubView
import com.torvinix.presentation.ui.base.MviBaseFragment

class DataInputFragment : MviBaseFragment<StubView, StubPresenter>() {

    override val layoutRes: Int = R.layout.fragment_data_input

    override fun createPresenter(): StubPresenter = StubPresenter()
}
