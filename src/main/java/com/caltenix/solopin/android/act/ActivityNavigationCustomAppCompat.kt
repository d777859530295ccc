/*
 * Base screen for pages with a side navigation drawer opened from the toolbar's menu icon.
 * onCreate wires the drawer and fills the drawer header with the stored user's name and formatted
 * phone number. Back presses and menu selections close the drawer, and each menu entry opens its
 * own screen.
 */
package com.caltenix.solopin.android.act

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.view.MenuItem
import android.widget.TextView

import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.call.ActRecentCall
import com.caltenix.solopin.android.act.general.ActListOptions
import com.caltenix.solopin.android.act.sales.ActListCard
import com.caltenix.solopin.android.act.sales.addbalance.ActABListReceipt
import com.caltenix.solopin.android.act.sales.addbalance.ActSelectAmount
import com.caltenix.solopin.android.act.user.ActEditUserProfile
import com.caltenix.solopin.android.models.User
import com.caltenix.solopin.android.utils.Utils

import org.json.JSONObject

abstract class ActivityNavigationCustomAppCompat : ActivityCustomAppCompat(), NavigationView.OnNavigationItemSelectedListener {

    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // When the drawer is open, Back only closes it and does not leave the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        // Set bar title always True
        showBarTitle = true
        super.onCreate(savedInstanceState)

        toolbar?.setNavigationIcon(R.drawable.ic_menu_drawer)
        val toggle = ActionBarDrawerToggle(this, findViewById(R.id.drawer_layout), toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        // With the drawer icon disabled, the custom menu icon set above is kept, and the click
        // listener below opens the drawer instead.
        toggle.isDrawerIndicatorEnabled = false
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()

        toolbar?.setNavigationOnClickListener { findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START) }

        var user: JSONObject? = null
        // Any failure while reading user info leaves user null, and the header keeps its layout
        // defaults.
        try {
            val info =  User.getUserInfo(this)
            if (info != null) user = info.obj()
        } catch (ignored: Exception) {
            // no user info available, header stays unchanged
        }

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView?.setNavigationItemSelectedListener(this)
        val headerView = navigationView?.getHeaderView(0)

        if (user != null && headerView != null) {
            val txNameUser = headerView.findViewById<TextView>(R.id.tx_lbl_user_name)
            val txPhoneNumber = headerView.findViewById<TextView>(R.id.tx_lbl_phone_account)

            // A key that is missing or holds JSON null counts as absent.
            val firstname = if (user.has("firstname") && !user.isNull("firstname")) user.getString("firstname") else null
            val lastname = if (user.has("lastname") && !user.isNull("lastname")) user.getString("lastname") else null
            val username = if (user.has("username") && !user.isNull("username")) user.getString("username") else null

            // The last name falls back to empty, so firstname "X" with no lastname gives "X " with
            // a trailing space. A missing first name shows the no_name string even if a last name
            // exists.
            val name = if (firstname != null) String.format("%s %s", firstname, lastname ?:"") else getString(R.string.no_name)

            txNameUser?.text = name
            // The username is shown as the phone number and may be null here.
            txPhoneNumber?.text = Utils.formatPhoneNumber(username)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // IDs not listed here start no screen, but the drawer still closes.
        when (item.itemId) {
            R.id.nav_profile -> {
                startActivity(Intent(this, ActEditUserProfile::class.java))
            }
            R.id.nav_add_balance -> {
                startActivity(Intent(this, ActSelectAmount::class.java))
            }
            R.id.nav_history_balance -> {
                startActivity(Intent(this, ActABListReceipt::class.java))
            }
            R.id.nav_recent_calls -> {
                startActivity(Intent(this, ActRecentCall::class.java))
            }
            R.id.nav_manage_cards -> {
                startActivity(Intent(this, ActListCard::class.java))
            }
            R.id.nav_more_options -> {
                startActivity(Intent(this, ActListOptions::class.java))
            }
        }

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        // Returning true marks the tapped item as selected in the NavigationView.
        return true
    }

}
