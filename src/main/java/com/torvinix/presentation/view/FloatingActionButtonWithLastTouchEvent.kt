/*
 * A floating action button that steps an integer read from an EditText by 100 and publishes the
 * result to a relay, either downward or upward. listenAndNotify must be called first to set the
 * input, relay and direction and to install the touch listener. On press, that listener snaps a
 * value that is not a multiple of 100 to the next multiple in the chosen direction and records
 * each touch action. recountIfPressed publishes one further step while the button is held; only
 * the relay receives new values.
 */
package com.torvinix.presentation.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.EditText
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.presentation.R

class FloatingActionButtonWithLastTouchEvent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.floatingActionButtonStyle
    ) : FloatingActionButton(context, attrs, defStyleAttr) {


    private var input: EditText? =null
    private var relay: PublishRelay<Int>?= null
    private val step = 100
    private var isReducer = true
    private var lastTouchAction = MotionEvent.ACTION_CANCEL


    /**
     * Held means the last action was DOWN or MOVE. UP or CANCEL ends it, and the CANCEL initial
     * value means the button is not held before its first touch.
     */
    private val inPressedState: Boolean
    get() = lastTouchAction == MotionEvent.ACTION_DOWN || lastTouchAction == MotionEvent.ACTION_MOVE

    fun listenAndNotify(input: EditText, relay: PublishRelay<Int>,reduce: Boolean){
        this.input = input
        this.relay = relay
        isReducer = reduce
        pressedListener()
    }

    fun recountIfPressed(){
        if(inPressedState){
            // Empty or non-numeric text counts as 0, so a reducer publishes -100.
            val cur = input?.text?.toString()?.toIntOrNull() ?: 0
            if(isReducer ){
                relay?.accept(cur - step)
            } else {
                relay?.accept(cur + step)
            }
        }
    }
    private fun pressedListener(){
        setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN){
                val cur = input?.text?.toString()?.toIntOrNull() ?: 0
                // 250 becomes 200 when reducing and 300 when increasing, and exact multiples
                // publish nothing on press. Division truncates toward zero, so a reducer turns
                // -250 into -200.
                if (cur % step != 0){
                    if (isReducer){
                        relay?.accept((cur / step)*step)
                    } else {
                        relay?.accept(((cur / step)*step) + step)
                    }
                }
            }
            // Every action is recorded, including the DOWN above, so inPressedState becomes true
            // immediately.
            lastTouchAction = event.action
            true
        }
    }
}
