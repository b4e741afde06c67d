/*
 * Gives a Mosby MVI dialog the same Toothpick scope handling as the screen base, through a shared
 * FragmentScopeHolder, and splits its subscriptions between view lifetime and fragment lifetime.
 * The scope is opened in onCreate before super, saved with the instance state, and closed last in
 * onDestroy.
 */
package com.torvinix.presentation.ui.base

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.hannesdorfmann.mosby3.mvi.MviDialogFragment
import com.hannesdorfmann.mosby3.mvi.MviPresenter
import com.hannesdorfmann.mosby3.mvp.MvpView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import toothpick.Scope

/**
 * Dialog counterpart of MviBaseFragment. Its scope is opened in the scope named by the
 * "parent_scope_name" argument (newInstance(parentScope) of each dialog), else in the scope of the
 * nearest hosting screen.
 */
abstract class MviBaseDialogFragment<V : MvpView, P : MviPresenter<V, *>> : MviDialogFragment<V, P>() {

    @get:LayoutRes
    abstract val layoutRes: Int

    /**
     * A fixed scope name, for scopes that other code opens by name; null gives a unique one.
     */
    open val customFragmentScopeName: String? = null

    lateinit var scope: Scope
        private set

    private val scopeHolder = FragmentScopeHolder()
    private var rendering = false
    private val viewDisposables = CompositeDisposable()
    private val fragmentDisposables = CompositeDisposable()

    /**
     * Holds one callback; a later setDismissCallBack replaces the earlier one.
     */
    private var dismissCallBack: () -> Unit = {}

    open fun installModules(scope: Scope) {}

    /**
     * Runs each time the dialog is dismissed.
     */
    fun setDismissCallBack(callBack: () -> Unit) {
        dismissCallBack = callBack
    }

    /**
     * Runs after the dialog's own dismissal handling, on every dismissal.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissCallBack()
    }

    fun isRender(): Boolean = rendering

    /**
     * The finally block resets the flag even when block throws, so isRender does not stay true.
     */
    fun withRender(block: () -> Unit) {
        rendering = true
        try {
            block()
        } finally {
            rendering = false
        }
    }

    /**
     * Subscriptions made while the view exists end in onDestroyView; earlier ones (for example in
     * onCreateDialog) in onDestroy.
     */
    fun bind(disposable: Disposable) {
        if (view != null) viewDisposables.add(disposable) else fragmentDisposables.add(disposable)
    }

    /**
     * Renamed for the JVM, because this extension and bind(Disposable) would otherwise both
     * compile to the same bind(Disposable) signature.
     */
    @JvmName("bindDisposable")
    fun Disposable.bind() = bind(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Opened before super.onCreate, for the same reason as in MviBaseFragment.
        scope = scopeHolder.open(this, customFragmentScopeName, savedInstanceState, ::installModules)
        super.onCreate(savedInstanceState)
    }

    /**
     * Dialogs built in onCreateDialog show their own inflated view; this one still gives the
     * fragment a view, so onViewCreated and viewLifecycleOwner work.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutRes, container, false)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        scopeHolder.save(outState)
    }

    override fun onDestroyView() {
        // Cleared rather than disposed, so the container can take new subscriptions when the view
        // is created again.
        viewDisposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        fragmentDisposables.clear()
        super.onDestroy()
        // Closed after super.onDestroy, so any teardown done there still finds the scope open.
        scopeHolder.close(this)
    }
}
