/*
 * A single relay of Message values; the three senders differ only in the Type they set and in
 * which field carries the payload.
 */
package com.torvinix.presentation.system.message

import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

/**
 * App-wide bus for user-facing messages: presenters send, AppPresenter turns each message into a
 * snackbar, a toast or the progress dialog. Messages sent while nobody listens are dropped.
 */
class SystemMessage {

    sealed class Type {
        object Toast : Type()
        object Snackbar : Type()
        object Progress : Type()
    }

    /**
     * Toast and Snackbar use text and Progress uses only progress; the defaults leave the unused
     * field empty or false.
     */
    data class Message(val type: Type, val text: String = "", val progress: Boolean = false)

    private val relay = PublishRelay.create<Message>()

    val notifier: Observable<Message> = relay.hide()

    /**
     * Shows a snackbar. A title, when given, is put on its own line above the text; either part
     * may be empty.
     */
    fun send(text: String = "", title: String? = null) {
        /**
         * Example: title Card and text Saved give Card, a newline, then Saved; a blank title is
         * dropped, so only Saved remains.
         */
        val message = listOfNotNull(title, text).filter { it.isNotBlank() }.joinToString("\n")
        relay.accept(Message(Type.Snackbar, message))
    }

    fun sendToast(text: String) {
        relay.accept(Message(Type.Toast, text))
    }

    fun showProgress(show: Boolean) {
        relay.accept(Message(Type.Progress, progress = show))
    }
}
