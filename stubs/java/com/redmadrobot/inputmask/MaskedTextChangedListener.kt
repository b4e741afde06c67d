// Stand-in for com.redmadrobot.inputmask (input-mask-android), which no registry serves: the one
// class the app uses, with the constructor it calls. It lays the digits typed into the format the
// app passes: "[00]" are digit places ('0' a required digit, '9' an optional one), "{.}" a fixed
// character, written once a digit follows it.
package com.redmadrobot.inputmask

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class MaskedTextChangedListener(format: String, private val field: EditText) : TextWatcher {

    // null for a digit place, else the fixed character
    private val slots: List<Char?> = Regex("""\[([09]+)]|\{(.)}""").findAll(format).flatMap { match ->
        match.groupValues[1].takeIf { it.isNotEmpty() }?.map { null } ?: listOf(match.groupValues[2][0])
    }.toList()

    private var editing = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable) {
        if (editing) return
        val formatted = apply(s.toString())
        if (formatted == s.toString()) return
        editing = true
        s.replace(0, s.length, formatted)
        editing = false
        field.setSelection(s.length)
    }

    private fun apply(text: String): String {
        val digits = text.filter(Char::isDigit).iterator()
        val out = StringBuilder()
        val pending = StringBuilder()
        for (slot in slots) {
            if (!digits.hasNext()) break
            if (slot != null) pending.append(slot)
            else out.append(pending).append(digits.next()).also { pending.clear() }
        }
        return out.toString()
    }
}
