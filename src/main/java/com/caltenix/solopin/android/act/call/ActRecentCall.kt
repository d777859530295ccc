/*
 * Lists the signed-in user's call log and lets each row be called back or deleted. `loadListData`
 * looks up the user and queries `Call.findCalls` by username. It then stores the results in
 * `callList` and binds them to a `CallListAdapter`, so click and swipe positions index the same
 * results. A tap or a swipe in direction -1 opens `ActCallingScreen` for that entry. A swipe in
 * direction 1 deletes the entry and reloads the whole list.
 */
package com.caltenix.solopin.android.act.call

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityListSelect
import com.caltenix.solopin.android.adp.CallListAdapter
import com.caltenix.solopin.android.common.Common
import com.caltenix.solopin.android.common.DbHelper
import com.caltenix.solopin.android.frg.FrgNavigationBottom
import com.caltenix.solopin.android.models.Call
import com.caltenix.solopin.android.models.User
import com.yydcdut.sdlv.Menu
import com.yydcdut.sdlv.MenuItem
import com.yydcdut.sdlv.SlideAndDragListView
import io.realm.RealmModel
import io.realm.RealmResults
import kotlinx.android.synthetic.main.activity_list_recent_call.*

class ActRecentCall (var callList: RealmResults<*>? = null): ActivityListSelect() {



    // With no user model, the screen shows a toast and finishes instead of querying. On an error,
    // the error state with its retry button replaces the list.
    private fun loadListData() {
        showLoading(this.lv_call)
        val userModel = User.getUserModelInfo(this)
        if(userModel == null){
            Common.showToast(this, getString(R.string.msg_error_user_not_found))
            finish()
            return
        }
        Call.findCalls(userModel.getStringProperty("username"),
            object : DbHelper.ResultEvent {
                override fun onError() {
                    showListError(getString(R.string.error_retrieving_calls_logs))
                }
                override fun <E : RealmModel> onFindResult(result: RealmResults<E>) {

                    // `callList` and the adapter are replaced together, so a row position from a
                    // listener maps to the same `Call` that is displayed.
                    callList = result
                    lv_call.adapter = CallListAdapter(this@ActRecentCall, result)
                    showList(this@ActRecentCall.lv_call, result.size)


                }
            })

    }

    // Passes `destination_phone` and, only when it is non-null, the contact name as extras to the
    // calling screen.
    private fun makeCall (call: Call) {
        val intent = Intent(this, ActCallingScreen::class.java)
        intent.putExtra("extra_phone_number", call.destination_phone)
        if(call.name != null) intent.putExtra("extra_contact_name", call.name)
        startActivity(intent)
    }

    // The entry is deleted first, then the full list is requeried, so `callList` and the adapter
    // no longer contain the removed row.
    private fun removeCallRow(call: Call){
        call.removeCall()
        Common.showToast(this, getString(R.string.msg_call_log_deleted))
        loadListData()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        showBarTitle = true
        setContentView(R.layout.activity_list_recent_call)
        super.onCreate(savedInstanceState)

        showActionBarSubtitle(R.string.recent_call)
        showLogoActionBar()
        showBtnBack()

        fragmentManager.beginTransaction().apply {
            add(R.id.fl_navigation_bottom,  FrgNavigationBottom().showDialerCall())
            commit()
        }

        // Direction 1 removes the call log, direction -1 places the call
        val mMenu = Menu(true, 0)
        mMenu.addItem(MenuItem.Builder()
                .setWidth(200)
                .setBackground(ColorDrawable(Color.RED))
                .setTextColor(Color.WHITE)
                .setDirection(1)
                .setText(getString(R.string.remove_call_log))
                .build())

        mMenu.addItem(MenuItem.Builder()
                .setWidth(200)
                .setBackground(ColorDrawable(Color.parseColor("#3bb54a")))
                .setTextColor(Color.WHITE)
                .setText(getString(R.string.call))
                .setDirection(-1)
                .build())

        lv_call?.setMenu(mMenu)

        lv_call?.onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                makeCall(callList?.get(position) as Call)
            }
        }

        lv_call?.setOnMenuItemClickListener(object: SlideAndDragListView.OnMenuItemClickListener {
            // Direction -1 calls and direction 1 deletes, and both return 1; any other direction
            // returns 0. Example: swiping row 2 with direction 1 removes `callList[2]` and
            // reloads.
            override fun onMenuItemClick(view: View?, position: Int, menuIndex: Int, direction: Int): Int {
                return when(direction){
                    -1 -> {
                        makeCall(callList?.get(position) as Call)
                        1
                    }
                    1 -> {
                        removeCallRow(callList?.get(position) as Call)
                        1
                    }
                    else -> 0
                }
            }
        })

        // The first load runs after the menu and both listeners are attached to `lv_call`.
        loadListData()

    }

    // Retry repeats the whole load, including the user lookup.
    override fun retryButton()  {
       loadListData()
    }




}
