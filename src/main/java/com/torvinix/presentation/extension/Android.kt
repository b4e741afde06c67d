/*
 * Provides Android extension helpers for the presentation layer: soft keyboard detection and
 * toggling, view visibility and inflation, Bundle argument packing, spinner and text updates that
 * skip listeners or redundant work, Rx timing on the main thread, comma-decimal number text, file
 * extensions and byte sizes. The keyboard helpers share one test: the keyboard counts as open when
 * the root view is taller than the visible window frame by more than a dp margin. The show and
 * hide helpers call toggleSoftInput only after that test, because toggling flips whatever state
 * the keyboard is in. The number helpers build on each other: the comma formatters reuse
 * replaceDotsToCommas, and toMBytesOrGBytes rounds with roundToTwoDigitsAfterDot.
 */
package com.torvinix.presentation.extension

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.core.view.forEach
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jakewharton.rxbinding3.InitialValueObservable
import com.torvinix.presentation.R
import com.torvinix.presentation.utils.TextViewDoubleTextChangesObservable

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt
import kotlin.text.toDoubleOrNull

fun Fragment.hideKeyboard() {
    val inputManager =
        requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // The toggle runs only when the fixed 100dp fragment check sees the keyboard open; otherwise
    // it would show the keyboard instead of hiding it.
    if (isKeyboardOpen()) {
        inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
    }
}

/**
 * dp is the margin passed to isKeyboardOpen; 100dp on a density-3 screen means more than 300px
 * must be hidden.
 */
fun View.hideKeyboard(dp: Float = 100f) {
    val inputManager =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    if (isKeyboardOpen(dp)) {
        inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
    }
}

/**
 * applyDimension multiplies dp by the display density, so 100f at density 2.75 gives 275.0.
 */
fun Context.convertDpToPx(dp: Float): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp, this.resources.displayMetrics
    )
}

fun RecyclerView.defaultManager() = apply {
    layoutManager = LinearLayoutManager(context)
}

/**
 * Sends two back presses to the host activity; the first throws if the fragment is not attached,
 * and the second is skipped when activity is null.
 */
fun Fragment.doubleBack() {
    requireActivity().onBackPressed()
    activity?.onBackPressed()
}

fun View.openKeyboard(dp: Float) {
    // Toggling only when the keyboard is judged closed keeps this call from hiding a keyboard that
    // is already open.
    if (!isKeyboardOpen(dp)) {
        val inputManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
    }
}

// The keyboard counts as open when the visible frame is smaller than the root view by more than dp
fun View.isKeyboardOpen(dp: Float = 100f): Boolean {
    val rectangle = Rect()
    rootView.getWindowVisibleDisplayFrame(rectangle)
    // Example: a 2000px root with a 1200px visible frame gives 800, which beats 300px at 100dp and
    // density 3, so the keyboard is open.
    val contentViewTop: Int = rootView.height - rectangle.height()
    return contentViewTop > context.convertDpToPx(dp)
        .roundToInt()
}

fun View.isKeyboardClosed() = !isKeyboardOpen()

fun Fragment.isKeyboardClosed() = !isKeyboardOpen()

/**
 * Every touch hides the keyboard, and the lambda returns the result of hideSoftInputFromWindow, so
 * the touch counts as handled when a keyboard was hidden.
 */
fun View.hideKeyboardOnTouchOutside(context: Context?) {
    setOnTouchListener { _, _ ->
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
}

fun Fragment.isKeyboardOpen(): Boolean {
    val rectangle = Rect()
    view?.rootView?.getWindowVisibleDisplayFrame(rectangle)
    // With no view or no context a value is null, and the check returns false.
    val contentViewTop: Int? = view?.rootView?.height?.minus(rectangle.height())
    val marginOfError: Int? = context?.convertDpToPx(100f)?.roundToInt()
    return contentViewTop != null && marginOfError != null && contentViewTop > marginOfError
}

var View.visible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        // false maps to GONE, so the view takes no layout space; the getter reports false for both
        // INVISIBLE and GONE.
        visibility = if (value) View.VISIBLE else View.GONE
    }

/**
 * With the default attachToRoot of false, the parent only supplies layout params and the caller
 * adds the view itself.
 */
fun ViewGroup.inflate(@LayoutRes layoutId: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)

fun Any.objectScopeName(): String {
    // The name is per instance only as far as hashCode separates instances, for example
    // "MainFragment_12345".
    return "${this::class.java.simpleName}_${this.hashCode()}"
}

/**
 * A null value leaves the key absent; only String, Int, Long and Boolean are accepted, and the
 * same Bundle is returned for chaining.
 */
fun <T : Any> Bundle.withArgument(key: String, value: T?): Bundle {
    if (value != null) {
        when (value) {
            is String -> putString(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Boolean -> putBoolean(key, value)
            else -> throw IllegalArgumentException("Wrong value typeChosen! ${value::class}")
        }
    }
    return this
}

inline fun <reified T : Any> Bundle.getArgument(key: String): T? {
    // For Int, Long and Boolean, a missing key yields 0, 0L or false instead of null, so only
    // String can come back null.
    val value: Any? = when (T::class) {
        String::class -> getString(key)
        Int::class -> getInt(key)
        Long::class -> getLong(key)
        Boolean::class -> getBoolean(key)
        else -> throw IllegalArgumentException("Wrong value typeChosen! ${T::class}")
    }
    return value as T?
}

fun BottomNavigationView.setupWithNavControllerReselectionDisabled(navController: NavController) {
    setupWithNavController(navController)
    // The empty reselection listener makes tapping the already selected item do nothing.
    setOnNavigationItemReselectedListener { }
}

fun BottomNavigationView.setupLongText() {
    // The first child is treated as the menu view; if it is not a ViewGroup the bar is left
    // unchanged.
    val menuView = getChildAt(0) as? ViewGroup ?: return
    menuView.forEach {
        it.findViewById<View>(R.id.largeLabel)?.setPadding(0, 0, 0, 0)
    }
}

fun Spinner.selectWithoutListen(position: Int) {
    // Position -1 and the current position are skipped; otherwise the listener is detached around
    // setSelection so the change is not reported.
    if (selectedItemPosition != position && position != -1) {
        val listener = onItemSelectedListener
        onItemSelectedListener = null
        setSelection(position)
        onItemSelectedListener = listener
    }
}

fun Spinner.withoutListening(action: () -> Unit) {
    val listener = onItemSelectedListener
    onItemSelectedListener = null
    action.invoke()
    onItemSelectedListener = listener
}

fun TextView.setTextIfNotEqual(text: CharSequence) {
    // Comparing string content ignores span or style differences and avoids rewriting identical
    // text.
    if (text.toString() != this.text.toString()) {
        this.text = text
    }
}

fun EditText.setTextIfNotEqualWithSelectionUpdate(text: CharSequence) {
    if (text.toString() != this.text.toString()) {
        this.setText(text)
        // The cursor moves to the end of the new text; empty text needs no selection.
        if (text.isNotEmpty()) this.setSelection(this.text.length)
    }
}

fun TextView.setTextColorIfNotEqual(@ColorRes colorId: Int) {
    val newColor = getColor(colorId)
    // The resource is resolved to a color int and compared with the current default text color.
    if (currentTextColor != newColor) {
        setTextColor(newColor)
    }
}

// Runs block unless the watched value is the same in the old and the new state
inline fun <T, V> StateContext<T>.onChange(newState: T, changedValue: (T) -> V, block: () -> Unit) {
    // A null oldState means there is no previous state, so block always runs.
    if (oldState == null || changedValue(newState) != changedValue(oldState!!)) {
        block.invoke()
    }
}

inline fun TextView.doubleTextChanges(): InitialValueObservable<CharSequence> =
    TextViewDoubleTextChangesObservable(this)

/**
 * The item is emitted only after delay passes with no newer item, then delivered on the main
 * thread.
 */
fun <T> Observable<T>.uiDebounce(
    delay: Long,
    timeUnits: TimeUnit = TimeUnit.MILLISECONDS
): Observable<T> =
    debounce(delay, timeUnits).observeOn(AndroidSchedulers.mainThread())

/**
 * The first item in each window passes, and later items within delay are dropped.
 */
fun <T> Observable<T>.uiThrottleFirst(
    delay: Long,
    timeUnits: TimeUnit = TimeUnit.MILLISECONDS
): Observable<T> =
    throttleFirst(delay, timeUnits).observeOn(AndroidSchedulers.mainThread())

fun String.replaceDotsToCommas() = replace('.', ',')

fun Double.toStringWithCommas() = toString().replaceDotsToCommas()

/**
 * Accepts comma decimals, so "3,5" parses as 3.5.
 */
fun String.toDoubleOrNull() = replace(',', '.').toDoubleOrNull()

fun Editable.replaceDotsToCommas(): Editable {
    // The whole content is replaced in place, so watchers on this Editable see the change.
    replace(0, length, toString().replaceDotsToCommas())
    return this
}

/**
 * A null receiver gives "-"; 1.0E-5 becomes "0.00001" and then "0,00001".
 */
fun Double?.toFullStringWithCommas() =
    this?.toNonAcademicString()?.replaceDotsToCommas()
        ?: "-"

fun Editable.toDoubleOrNull() = toString().replace(',', '.').toDoubleOrNull()

fun View.getColor(@ColorRes colorId: Int) = ContextCompat.getColor(context, colorId)

fun Fragment.getColor(@ColorRes colorId: Int) = ContextCompat.getColor(requireContext(), colorId)

fun View.getDrawable(@DrawableRes drawableId: Int) = ContextCompat.getDrawable(context, drawableId)

fun Uri.getFileExtension(context: Context): String? {
    // A content URI asks the ContentResolver for its MIME type and maps that to an extension,
    // falling back to the path; other schemes use the path directly.
    return if (scheme == ContentResolver.SCHEME_CONTENT) {
        val mime = MimeTypeMap.getSingleton()
        var typeFromSystem =
            mime.getExtensionFromMimeType(context.contentResolver.getType(this))
        if (typeFromSystem == null) {
            typeFromSystem = try {
                // Any failure in this fallback, such as a null path, becomes a null result.
                MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(this.path!!)).toString())
            } catch (_: Throwable) {
                null
            }
        }
        typeFromSystem
    } else {
        MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(this.path!!)).toString()) }
}

fun Double.roundToTwoDigitsAfterDot(): Double {
    val df = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
    df.applyPattern("#.##")
    df.roundingMode = RoundingMode.HALF_UP
    val roundedString = df.format(this)
    return roundedString.toDouble()
}

fun Long.toMBytesOrGBytes(res: Resources): String {
    // 1048576 is 1024 × 1024. Example: 734003200 bytes is 700 MB, which is above 600, so it shows
    // 0.68359 GB rounded to "0,68".
    val mb = this / 1048576.0
    val gb = mb / 1024
    return if (mb > 600) {
        res.getString(R.string.gb, gb.roundToTwoDigitsAfterDot().toStringWithCommas())
    } else {
        res.getString(R.string.mb, mb.roundToTwoDigitsAfterDot().toStringWithCommas())
    }
}

/**
 * Parsing the shortest decimal text avoids exponent form, so 1.0E10 becomes "10000000000".
 */
fun Double.toNonAcademicString() = BigDecimal(toString()).toPlainString()
