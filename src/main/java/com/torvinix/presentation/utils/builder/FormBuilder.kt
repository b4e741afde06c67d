/*
 * Collects form elements, and build() inflates each element's view, subscribes it to its value
 * stream and appends the view to the given LinearLayout in the order the elements were added.
 * bindTo must be called before build, because build dereferences the stored disposables provider
 * with !!. Each emission is passed through transformValue and goes first to the form-wide listener
 * along with the element id, then to the element's own listener. The returned Form can switch
 * every element's enabled state at once, or push a value into the element found by id.
 */
package com.torvinix.presentation.utils.builder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.torvinix.data.system.disposables.DisposablesProvider
import io.reactivex.Observable
import timber.log.Timber

class FormBuilder(
    private val context: Context,
    private val container: LinearLayout
) {
    private val elements = mutableListOf<FormElement<*, *>>()
    private var disposable: DisposablesProvider? = null
    private var formListener: ((String, Any?) -> Unit)? = null

    fun add(element: FormElement<*, *>): FormBuilder {
        elements.add(element)
        return this
    }

    @JvmName("addElement")
    fun FormElement<*, *>.add(): FormBuilder = add(this)

    fun bindTo(disposable: DisposablesProvider): FormBuilder {
        this.disposable = disposable
        return this
    }

    fun subscribe(formListener: ((String, Any?) -> Unit)): FormBuilder {
        this.formListener = formListener
        return this
    }

    fun build(): Form {
        elements.forEach {
            val view = it
                .apply {
                    // init must run before view is read, since view is lateinit and is only
                    // assigned during inflation.
                    init(
                        context,
                        this@FormBuilder.disposable!!,
                        this@FormBuilder.formListener
                    )
                }
                .view
            container.addView(view)
        }
        return Form(elements)
    }

    class Form(private val elements: List<FormElement<*, *>>) {
        var enabled: Boolean = true
            set(value) {
                elements.forEach {
                    it.enabled = value
                }
                field = value
            }

        /**
         * Only the first element with a matching id is used. The cast cannot check T because of
         * erasure, so a wrong type fails inside setValue, and that exception is logged rather than
         * rethrown.
         */
        fun <T> setFormElementValue(id: String, value: T, withListen: Boolean) {
            (elements.firstOrNull { it.id == id } as? FormElement<T, *>)?.let {
                try {
                    it.setValue(value, withListen)
                } catch (e: Exception) {
                    Timber.e("Value has not correct type for form element with id $id")
                }
            }
        }
    }

    abstract class FormElement<ProduceType, ObservableType>(
        val id: String,
        private val resId: Int
    ) {

        private var valueListener: ((ProduceType) -> Unit)? = null
        private var postInflater: ((View) -> Unit)? = null
        internal lateinit var view: View
        private var formListener: ((String, Any?) -> Unit)? = null

        protected var listenersOn = true

        var enabled = true
            set(value) {
                // Unchanged values are ignored. Before init, reRenderEnabled does nothing, and
                // inflateView applies the current state later.
                if (value != field) {
                    field = value
                    reRenderEnabled()
                }
            }

        fun subscribe(valueListener: (ProduceType) -> Unit): FormElement<ProduceType, ObservableType> {
            this.valueListener = valueListener
            return this
        }

        /**
         * The view is inflated before subscribing, so getObservableValue implementations can read
         * from view.
         */
        internal fun init(context: Context, disposable: DisposablesProvider, formListener: ((String, Any?) -> Unit)?) {
            this.formListener = formListener
            inflateView(context)
            actuallySubscribe(disposable)
        }

        protected open fun actuallySubscribe(disposableProvider: DisposablesProvider) {
            // The subscription is held by the provider's composite, which controls its lifetime.
            // transformValue runs once for each listener, so twice per emission when both are set.
            disposableProvider.compositeDisposable.add(getObservableValue().subscribe {
                formListener?.invoke(id, transformValue(it))
                valueListener?.invoke(transformValue(it))
            })
        }

        private fun reRenderEnabled() {
            if (this::view.isInitialized) {
                if (enabled) renderEnabledState() else renderDisabledState()
            }
        }

        fun setAdditionalPostInflater(postInflater: ((View) -> Unit)): FormElement<ProduceType, ObservableType> {
            this.postInflater = postInflater
            return this
        }

        private fun inflateView(context: Context): View {
            // Inflated without a parent; container.addView in build attaches it afterwards.
            view = LayoutInflater.from(context).inflate(resId, null)
            postInflate()
            // Runs after postInflate, so the enabled state is rendered onto a fully set-up view.
            reRenderEnabled()
            return view
        }

        protected abstract fun getObservableValue(): Observable<ObservableType>

        protected open fun postInflate() {
            postInflater?.invoke(view)
        }

        abstract fun transformValue(value: ObservableType): ProduceType

        abstract fun setValue(value: ProduceType, withListen: Boolean)

        abstract fun renderEnabledState()

        abstract fun renderDisabledState()
    }
}
