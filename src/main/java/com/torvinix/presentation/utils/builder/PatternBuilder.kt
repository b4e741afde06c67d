/*
 * Builds a form inside a LinearLayout from a pattern's attributes and pushes each edit out as a
 * typed BuilderValue. First the layout is cleared. Then the caller's attributeBuilder lambda adds
 * elements for each supported attribute that is not autofilled. Finally the builder is bound to
 * the disposables and subscribed before build. Each emitted id and raw value is converted by its
 * attribute's type and accepted into the relay.
 */
package com.torvinix.presentation.utils.builder

import android.content.Context
import android.widget.LinearLayout

import com.jakewharton.rxrelay2.BehaviorRelay
import com.torvinix.domain.entity.AttributeEntityPattern
import com.torvinix.domain.entity.PatternEntity
import com.torvinix.domain.entity.common.BuilderValue
import com.torvinix.domain.entity.common.HintItem
import com.torvinix.domain.entity.common.ItemRef
import com.torvinix.domain.entity.common.OptionalCalendar
import com.torvinix.domain.entity.common.OptionalFile
import com.torvinix.data.system.disposables.DisposablesProvider

fun buildFromPattern(
    context: Context,
    compositeDisposable: DisposablesProvider,
    relay: BehaviorRelay<Pair<String, BuilderValue>>,
    layout: LinearLayout,
    pattern: PatternEntity,
    attributeBuilder: BuilderDsl.(Int, AttributeEntityPattern) -> Unit
): PatternForm {
    layout.removeAllViews()
    val formBuilder = FormBuilder(context, layout)
    val attributes = pattern.attributeMap
    // Type 9, any other unlisted type and autofilled attributes get no element. The index counts
    // only the kept attributes, starting at 0.
    attributes.values.filter {
        listOf(2, 6, 1, 8, 3, 4, 5, 7, 10).contains(it.type) && !it.autofilled
    }.forEachIndexed { index, attribute ->
        BuilderDsl(formBuilder).attributeBuilder(index, attribute)
    }
    formBuilder.bindTo(compositeDisposable)
    // getValue throws if an emitted id is not a key of attributeMap, so element ids must match
    // attribute ids.
    formBuilder.subscribe { id, value ->
        relay.accept(id to convertValue(attributes.getValue(id).type, value))
    }
    val form = formBuilder.build()
    return PatternForm(form)
}

/**
 * The same, called on the context the form is built in.
 */
@JvmName("buildFromPatternOn")
fun Context.buildFromPattern(
    compositeDisposable: DisposablesProvider,
    relay: BehaviorRelay<Pair<String, BuilderValue>>,
    layout: LinearLayout,
    pattern: PatternEntity,
    attributeBuilder: BuilderDsl.(Int, AttributeEntityPattern) -> Unit
): PatternForm = buildFromPattern(this, compositeDisposable, relay, layout, pattern, attributeBuilder)

@Suppress("UNCHECKED_CAST")
private fun convertValue(type: Int, value: Any?): BuilderValue = when (type) {
    1 -> BuilderValue.NumberValue(
        value as Double?
    )
    2 -> BuilderValue.StringValue(
        value as String
    )
    3 -> BuilderValue.DateValue(
        value as OptionalCalendar
    )
    4 -> BuilderValue.TimeValue(
        value as OptionalCalendar
    )
    5 -> BuilderValue.DateTimeValue(
        value as OptionalCalendar
    )
    6 -> BuilderValue.TextValue(
        value as String
    )
    7 -> BuilderValue.FileValue(
        value as OptionalFile
    )
    // A HintItem maps to an empty spinner object. Any other value must already be a
    // BuilderSpinnerObject, or the cast fails.
    8 -> if (value is HintItem) BuilderValue.BuilderSpinnerObject.empty() else value as BuilderValue.BuilderSpinnerObject
    10 -> BuilderValue.CollectionValue(value as Set<ItemRef>)
    else -> throw RuntimeException("Unsupported type")
}
