/*
 * Declares the clear-data view contract: a render method plus two intent streams, one for the
 * start-up load and one for a delete click carrying a pair of strings.
 */
package com.torvinix.presentation.presention.auth.cleardata

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.cleardata.ClearDataViewState
import io.reactivex.Observable
import kotlin.Pair
import kotlin.Unit

interface ClearDataView : MvpView {

    fun render(state: ClearDataViewState)

    fun initialLoad(): Observable<Unit>

    fun deleteClicked(): Observable<Pair<String, String>>
}
