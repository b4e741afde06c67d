/*
 * A base screen that ties a Toothpick scope to the fragment through FragmentScopeHolder. The scope
 * is opened in onCreate, its name is saved in the instance state and reused after recreation, and
 * it is closed in onDestroy unless the activity is changing configuration. Its parent comes from
 * an explicit owner, the fragment's arguments, the nearest scope-owning ancestor or the data
 * scope, in that order. Subscriptions go into a view-lifetime or a fragment-lifetime container
 * depending on when bind is called.
 */
package com.torvinix.presentation.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.hannesdorfmann.mosby3.mvi.MviFragment
import com.hannesdorfmann.mosby3.mvi.MviPresenter
import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.data.system.disposables.DisposablesProvider
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import toothpick.Scope
import toothpick.Toothpick
import java.util.UUID

/**
 * Argument under which a caller passes the name of the scope a new fragment's scope is opened in.
 */
internal const val PARENT_SCOPE_NAME_KEY = "parent_scope_name"
/**
 * Parent when nothing else gives one: the data scope opened by App, child of the app scope.
 */
internal const val DEFAULT_PARENT_SCOPE_NAME = "data module scope"
/**
 * The instance-state key that holds the scope name, which FragmentScopeHolder.open reads back.
 */
private const val SCOPE_NAME_KEY = "fragment_scope_name"

/**
 * Base of the app's MVI screens: inflates layoutRes, gives the fragment its own Toothpick scope
 * and ties view subscriptions to the view.
 */
abstract class MviBaseFragment<V : MvpView, P : MviPresenter<V, *>> : MviFragment<V, P>(),
    BackPressedHandler, DisposablesProvider {

    @get:LayoutRes
    abstract val layoutRes: Int

    /**
     * A fixed scope name, for scopes that other code opens by name; null gives a unique one.
     */
    open val customFragmentScopeName: String? = null

    /**
     * This fragment's scope, open from onCreate until the fragment is destroyed for good. Its
     * bindings (installModules) are visible to the scopes of the fragments it hosts.
     */
    lateinit var scope: Scope
        private set

    private val scopeHolder = FragmentScopeHolder()
    private var rendering = false
    private val viewDisposables = CompositeDisposable()
    private val fragmentDisposables = CompositeDisposable()

    /**
     * Fragments added by hand (not through a nav host) can name the fragment whose scope their
     * own scope is opened in. Call it before the fragment is added.
     */
    fun setParentScopeOwner(owner: MviBaseFragment<*, *>) {
        // Checked before the arguments and the ancestors when the parent scope is chosen. The
        // owner must already be created, because its scope is read.
        scopeHolder.parentOwner = owner
    }

    /**
     * Bindings of this fragment's scope; installed once, when the scope is first opened.
     */
    open fun installModules(scope: Scope) {}

    /**
     * True while withRender runs, so view listeners can drop changes made by render itself.
     */
    fun isRender(): Boolean = rendering

    fun withRender(block: () -> Unit) {
        rendering = true
        try {
            block()
        } finally {
            rendering = false
        }
    }

    /**
     * Subscriptions made while the view exists end in onDestroyView; earlier ones in onDestroy.
     */
    @JvmName("bindToLifecycle")
    fun bind(disposable: Disposable) {
        // Example: a subscription bound in onCreate lives through several view recreations, while
        // one bound in onViewCreated ends with that view.
        if (view != null) viewDisposables.add(disposable) else fragmentDisposables.add(disposable)
    }

    /**
     * This extension and bind(Disposable) compile to the same JVM signature, which is why the
     * other one carries the bindToLifecycle name.
     */
    override fun Disposable.bind() = bind(this)

    // Forms built on this fragment (PatternBuilder) bind their subscriptions to its view.
    override val compositeDisposable: CompositeDisposable get() = viewDisposables

    /**
     * clear keeps the container usable, so subscriptions bound to a later view are added normally.
     */
    override fun clear() = viewDisposables.clear()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Opened before super.onCreate: the presenter and restored child fragments need it.
        scope = scopeHolder.open(this, customFragmentScopeName, savedInstanceState, ::installModules)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutRes, container, false)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        scopeHolder.save(outState)
    }

    override fun onDestroyView() {
        viewDisposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        fragmentDisposables.clear()
        super.onDestroy()
        // Closed after super.onDestroy, so teardown run there still finds the scope open.
        scopeHolder.close(this)
    }

    /**
     * Not consumed by default.
     */
    override fun onBackPressed(): Boolean = false
}

/**
 * Opens, saves and closes the Toothpick scope of one fragment (shared by the fragment and dialog
 * bases).
 */
internal class FragmentScopeHolder {
    /**
     * Set by setParentScopeOwner; it takes priority over every other parent source.
     */
    var parentOwner: MviBaseFragment<*, *>? = null
    /**
     * The scope name from the last open call, saved into the instance state and used by close.
     */
    private var name: String? = null

    fun open(
        fragment: Fragment,
        customName: String?,
        savedInstanceState: Bundle?,
        installModules: (Scope) -> Unit
    ): Scope {
        // A recreated fragment gets its old scope back, so a retained presenter and the new view
        // share the same bindings.
        val scopeName = customName
            ?: savedInstanceState?.getString(SCOPE_NAME_KEY)
            ?: "${fragment.javaClass.name}@${UUID.randomUUID()}"
        name = scopeName
        // Example: after a rotation, the saved name is found and the scope is still open, so
        // installModules is skipped. After the process is recreated, the name comes back but the
        // scope is gone, so the modules are installed again.
        val alreadyOpen = Toothpick.isScopeOpen(scopeName)
        // openScopes opens the parent scope and this one if needed, and attaches this one as the
        // parent's child.
        val scope = Toothpick.openScopes(parentScopeName(fragment), scopeName)
        if (!alreadyOpen) installModules(scope)
        return scope
    }

    fun save(outState: Bundle) {
        outState.putString(SCOPE_NAME_KEY, name)
    }

    /**
     * Kept across a configuration change, closed (with its child scopes) on every other destroy.
     */
    fun close(fragment: Fragment) {
        // A null activity counts as not changing configuration, so the scope is closed.
        if (fragment.activity?.isChangingConfigurations != true) {
            name?.let { Toothpick.closeScope(it) }
        }
    }

    private fun parentScopeName(fragment: Fragment): Any {
        parentOwner?.let { return it.scope.name }
        fragment.arguments?.getString(PARENT_SCOPE_NAME_KEY)?.let { return it }
        // Nav host fragments own no scope, so the nearest scope-owning ancestor is used.
        var parent = fragment.parentFragment
        // Example: a screen inside a flow's nav host has the NavHostFragment as its parent; the
        // loop passes it and returns the flow fragment's scope name.
        while (parent != null) {
            when (parent) {
                is MviBaseFragment<*, *> -> return parent.scope.name
                is MviBaseDialogFragment<*, *> -> return parent.scope.name
            }
            parent = parent.parentFragment
        }
        // Reached for top-level fragments that have no owner and no argument.
        return DEFAULT_PARENT_SCOPE_NAME
    }
}
