/*
 * Base dialog fragment: onCreate reads an optional "num" argument and turns it into a dialog style
 * and theme for setStyle. Every read of the dialog through getDialog forces it non-cancelable.
 * onCreateView then lets a touch outside the window cancel it. Subclasses inflate their own
 * content and call closeDialog to dismiss.
 */
package com.caltenix.solopin.android.dg

import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

open class CustomDgFragment: DialogFragment() {
    /**
     * Stays 0 when no "num" argument is supplied; onCreate then reduces it with (mNum - 1) % 6 to
     * pick both style and theme.
     */
    var mNum = 0

    /**
     * dismiss() removes the fragment too, so the dialog does not show again when the app returns.
     */
    protected fun closeDialog(){
        dismiss()
    }

    /**
     * The `dialog` property, including its use in onCreateView, goes through this override, so
     * each access reapplies setCancelable(false).
     */
    override fun getDialog(): Dialog {
        val dg = super.getDialog()
        dg.setCancelable(false)
        return dg
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = this.arguments
        // With no argument, mNum 0 gives (0 - 1) % 6 = -1 in Kotlin, which falls to the else
        // branches: STYLE_NORMAL with theme 0.
        if(args!=null&&args.containsKey("num"))
            mNum = args.getInt("num")
        // Worked values: num 2 gives 1, so STYLE_NO_TITLE; num 3 gives 2, so STYLE_NO_FRAME; num 4
        // gives 3, so STYLE_NO_INPUT.
        val style: Int = when((mNum - 1) % 6){
            1, 6 -> {
                DialogFragment.STYLE_NO_TITLE
            }
            2, 7 -> {
                DialogFragment.STYLE_NO_FRAME
            }
            3 -> {
                DialogFragment.STYLE_NO_INPUT
            }
            else -> {
                DialogFragment.STYLE_NORMAL
            }
        }
        // Worked values: num 5 gives 4, so Theme_Holo; num 6 gives 5, so Theme_Holo_Light_Dialog.
        // A theme of 0 lets setStyle pick one suited to the style.
        val theme: Int = when((mNum - 1) % 6){
            4 -> {
                android.R.style.Theme_Holo
            }
            5 -> {
                android.R.style.Theme_Holo_Light_Dialog
            }
            6,8 -> {
                android.R.style.Theme_Holo_Light
            }
            7 -> {
                android.R.style.Theme_Holo_Light_Panel
            }
            else -> {
                0
            }
        }
        // This runs in onCreate, before the dialog itself is built, so the chosen style and theme
        // apply to it.
        setStyle(style,theme)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog.setCanceledOnTouchOutside(true)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

}
