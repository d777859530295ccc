/*
 * Plain fragment that inflates the fragment_list layout and adds no behaviour of its own. It
 * declares an empty FrgListEvent type, held in a private field.
 */
package com.caltenix.solopin.android.frg

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.caltenix.solopin.android.R

class FrgList : Fragment() {

    companion object {
        interface FrgListEvent{}
    }
    private var event:FrgListEvent? = null

    /**
     * The inflater is asserted non-null, so a null inflater throws here.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater!!.inflate(R.layout.fragment_list, null,true)
    }
}
