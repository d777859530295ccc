/*
 * Bottom navigation bar fragment. Its favorites, history, top-up and funds buttons each start a
 * fixed activity. The dialer and primary buttons report to an optional FrgNavigationBottomEvent;
 * when no listener is set, the dialer opens ActKeypad instead. Two flags decide whether the dialer
 * and call buttons are visible. The host must set them with showDialerCall or showButtonCall
 * before onViewCreated, because they are read only there.
 */
package com.caltenix.solopin.android.frg

import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.call.ActKeypad
import com.caltenix.solopin.android.act.call.ActListFavorites
import com.caltenix.solopin.android.act.call.ActRecentCall
import com.caltenix.solopin.android.act.sales.addbalance.ActSelectAmount
import com.caltenix.solopin.android.act.sales.aditionalservice.ActTpSelectAccount

class FrgNavigationBottom : Fragment() {
    /**
     * Both flags start true, so both buttons show unless one of the show methods is called first.
     */
    private var showButtonCall = true
    private var showButtonDialer = true
    private var event: FrgNavigationBottomEvent? = null

    companion object {
        interface FrgNavigationBottomEvent{
            fun onPressCall(view: Button)
            fun onDialerCall(view: Button)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.content_navigation_bottom, null,true)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The flags are applied once here; calling showDialerCall or showButtonCall after the view
        // exists does not change visibility.
        view?.findViewById<Button?>(R.id.btn_dialer)?.visibility = if (showButtonDialer) View.VISIBLE else View.GONE
        view?.findViewById<Button?>(R.id.btn_primary)?.visibility = if (showButtonCall) View.VISIBLE else View.GONE

        view?.findViewById<Button?>(R.id.btn_dialer)?.setOnClickListener {
            // With no listener, the dialer falls back to opening the keypad activity.
            if (event==null){
                val intent = Intent(activity, ActKeypad::class.java)
                startActivity(intent)
            }else{
                // The button passed to the listener is looked up again from the fragment's root
                // view by the same id.
                event?.onDialerCall(this@FrgNavigationBottom.view.findViewById<Button>(R.id.btn_dialer))
            }
        }
        view?.findViewById<Button?>(R.id.btn_primary)?.setOnClickListener {
            // With no listener set, pressing the primary button does nothing.
            event?.onPressCall(this@FrgNavigationBottom.view.findViewById<Button>(R.id.btn_primary))
        }
        // These four buttons start their activities whether or not a listener is set.
        view?.findViewById<Button?>(R.id.btn_favorites)?.setOnClickListener {
            val intent = Intent(activity, ActListFavorites::class.java)
            startActivity(intent)
        }
        view?.findViewById<Button?>(R.id.btn_history)?.setOnClickListener {
            val intent = Intent(activity, ActRecentCall::class.java)
            startActivity(intent)
        }
        view?.findViewById<Button?>(R.id.btn_topup)?.setOnClickListener {
            val intent = Intent(activity, ActTpSelectAccount::class.java)
            startActivity(intent)
        }
        view?.findViewById<Button?>(R.id.btn_funds)?.setOnClickListener {
            val intent = Intent(activity, ActSelectAmount::class.java)
            startActivity(intent)
        }
    }

    /**
     * Makes the two buttons mutually exclusive: the dialer is shown and the call button hidden;
     * showButtonCall does the reverse.
     */
    fun showDialerCall():FrgNavigationBottom{
        showButtonDialer = true
        showButtonCall = false
        return this
    }
    fun showButtonCall():FrgNavigationBottom{
        showButtonDialer = false
        showButtonCall = true
        return this
    }
    fun setEvent(event: FrgNavigationBottomEvent):FrgNavigationBottom{
        this.event = event
        return this
    }
}
