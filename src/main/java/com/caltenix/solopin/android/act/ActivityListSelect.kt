/*
 * Base screen for list pages that switches one status area between a loading spinner, a message
 * with an optional retry button, and the list itself. onCreate looks up the spinner, message,
 * retry button and result container by ID and routes retry clicks to the subclass's retryButton.
 * showLoading, showList and showListError all start with resetListView, so only the state chosen
 * by the latest call stays visible. An optional search box forwards every typed or submitted query
 * to onChangeQuerySearch.
 */
package com.caltenix.solopin.android.act

import android.os.Bundle
import android.support.v7.widget.SearchView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.common.Common

abstract class ActivityListSelect : ActivityCustomAppCompat() {

    private var pb_list_loading: ProgressBar? = null
    private var tx_list_msg: TextView? = null
    private var btn_list_retry: Button? = null
    private var lyt_not_result: ViewGroup? = null

    protected fun getPb_list_loading(): ProgressBar? {
        return pb_list_loading
    }

    protected fun setPb_list_loading(pb_list_loading: ProgressBar?) {
        this.pb_list_loading = pb_list_loading
    }

    protected fun getTx_list_msg(): TextView? {
        return tx_list_msg
    }

    protected fun setTx_list_msg(tx_list_msg: TextView?) {
        this.tx_list_msg = tx_list_msg
    }

    protected fun getBtn_list_retry(): Button? {
        return btn_list_retry
    }

    protected fun setBtn_list_retry(btn_list_retry: Button?) {
        this.btn_list_retry = btn_list_retry
    }

    protected fun getLyt_not_result(): ViewGroup? {
        return lyt_not_result
    }

    protected fun setLyt_not_result(lyt_not_result: ViewGroup?) {
        this.lyt_not_result = lyt_not_result
    }

    override protected fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showBtnBack()
        showLogoActionBar()

        // Each lookup may yield null if the layout lacks that ID, which is why later code uses
        // safe calls on these fields.
        pb_list_loading = findViewById(R.id.pb_list)

        tx_list_msg = findViewById(R.id.tx_list_msg)
        btn_list_retry = findViewById(R.id.btn_list_retry)
        lyt_not_result = findViewById(R.id.lyt_not_result)

        btn_list_retry?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                retryButton()
            }
        })

        // Starts with every status view hidden and the result container visible.
        resetListView()
    }

    abstract fun retryButton()

    /**
     * Empty by default, so showing the search view without overriding this only changes the UI.
     */
    open fun onChangeQuerySearch(query: String) {
        // meant to be overridden
    }

    protected fun showSearchView() {

        val sv = findViewById<SearchView>(R.id.sv_filter_contact)
        sv.visibility = View.VISIBLE


        // A tap anywhere on the box expands it, not only a tap on its icon.
        findViewById<SearchView>(R.id.sv_filter_contact).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                findViewById<SearchView>(R.id.sv_filter_contact).onActionViewExpanded()
            }
        })

        findViewById<SearchView>(R.id.sv_filter_contact).setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false on null lets SearchView apply its default handling instead of
                // reporting the query as consumed.
                if (query == null) {
                    return false
                }
                onChangeQuerySearch(query)
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                if (newText == null) {
                    return false
                }
                // Fires on every keystroke, so overrides run once per character as well as on
                // submit.
                onChangeQuerySearch(newText)
                return true
            }
        })

    }

    fun showList(list: View, totalItems: Int? = null, validateCount: Boolean = true, msgResultNotFound: String? = getString(R.string.msg_result_not_found), forceShow: Boolean = false, withAnimation: Boolean = true) {
        resetListView()
        // The container is hidden here and made visible again only by the error path below.
        lyt_not_result?.visibility = View.GONE

        // A zero count turns into a "not found" message without a retry button. For example,
        // totalItems = 0 calls showListError, whose reset makes lyt_not_result visible again. A
        // null totalItems or validateCount = false skips the check.
        if (totalItems != null && validateCount && totalItems == 0) {
            showListError(msgResultNotFound, false)
        } else if (list.visibility != View.VISIBLE || forceShow) {
            Common.showView(list, withAnimation)
        }
    }

    fun showListError(msg: String? = null, showRetry: Boolean = true) {
        resetListView()
        // A null msg keeps whatever text the message view already holds.
        if (msg != null) {
            tx_list_msg?.text = msg
        }
        if (tx_list_msg != null) {
            Common.showView(tx_list_msg as View, true)
        }

        if (showRetry && btn_list_retry != null) {
            Common.showView(btn_list_retry as View, true)
        }
    }

    private fun resetListView() {
        pb_list_loading?.visibility = View.GONE
        tx_list_msg?.visibility = View.GONE
        btn_list_retry?.visibility = View.GONE
        // The result container ends up visible, unlike the other three views, which end up hidden.
        lyt_not_result?.visibility = View.VISIBLE
    }

    protected fun showLoading(list: View? = null) {
        resetListView()
        if (list != null) {
            list.visibility = View.GONE
        }
        Common.showView(pb_list_loading as View, true)
    }
}
