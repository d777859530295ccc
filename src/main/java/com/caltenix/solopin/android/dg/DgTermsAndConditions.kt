/*
 * Terms-and-conditions dialog built on CustomDgFragment. newInstance stores "num" in the arguments
 * so that the base onCreate can derive the style and theme. onCreateView inflates a layout holding
 * a WebView and a close button, and the button dismisses the dialog.
 */
package com.caltenix.solopin.android.dg

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import com.caltenix.solopin.android.R

class DgTermsAndConditions : CustomDgFragment() {

    companion object {
        /**
         * The default num of 1 maps to (1 - 1) % 6 = 0 in the base class, which gives STYLE_NORMAL
         * with theme 0.
         */
        fun newInstance(num:Int=1): DgTermsAndConditions{
            val fragment = DgTermsAndConditions()
            val args = Bundle()
            args.putInt("num",num)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base call is kept for its setCanceledOnTouchOutside(true) side effect; the view it
        // returns is discarded in favour of the inflated layout.
        super.onCreateView(inflater,container,savedInstanceState)
        val v = inflater?.inflate(R.layout.dg_terms_and_conditions, container, false)
        val wvTermsAndConditions = v?.findViewById<WebView?>(R.id.wv_terms_conditions)
        v?.findViewById<Button?>(R.id.dg_terms_and_conditions_close)?.setOnClickListener {
                    closeDialog()
                }
        return v
    }
}
