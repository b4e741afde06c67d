/*
 * Presenter that binds no intents, so its view never receives anything.
 */
package com.torvinix.presentation.presention.base

class StubPresenter : BaseMviPresenter<StubView, Any>() {

    override fun bindIntents() {
    }
}
