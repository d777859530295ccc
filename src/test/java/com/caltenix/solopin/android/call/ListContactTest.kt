/*
 * Feeds the contacts screen from an in-memory provider registered under the contacts authority. It
 * checks the sectioned list, the call intent for a tapped contact and the picker for a contact
 * with two numbers. It also checks the search filter and the refusal without the read permission.
 * TestContacts answers a query from table contacts when the uri's first path segment is contacts,
 * and from phones otherwise, passing the app's projection, selection, arguments and sort through
 * unchanged.
 */
package com.caltenix.solopin.android.call

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.support.v7.widget.SearchView
import android.widget.ListView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.TestSupport
import com.caltenix.solopin.android.TestSupport.waitFor
import com.caltenix.solopin.android.act.ActivityCustomAppCompat.Companion.REQUEST_PERMISSIONS
import com.caltenix.solopin.android.act.call.ActCallingScreen
import com.caltenix.solopin.android.act.call.ActListContact
import com.caltenix.solopin.android.adp.call.AdpContactList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The device's contacts: tables "contacts" and "phones" answering the app's queries with their own selections. */
class TestContacts : ContentProvider() {
    /**
     * With a null path, SQLiteDatabase.create opens a database that lives only in memory, for as
     * long as this provider.
     */
    private val db = SQLiteDatabase.create(null)

    override fun onCreate(): Boolean {
        db.execSQL("create table contacts (_id text, display_name text, has_phone_number integer)")
        db.execSQL("create table phones (contact_id text, data1 text)")
        // Contact 4 has an empty name, and 5 has has_phone_number 0 and no phone row. The expected
        // list drops Carl and shows the empty name under the no-name header.
        listOf("1" to "ana", "2" to "Bea", "3" to "Beto", "4" to "", "5" to "Carl").forEach { (id, name) ->
            db.execSQL("insert into contacts values (?, ?, ?)", arrayOf(id, name, if (id == "5") 0 else 1))
        }
        // Bea has two numbers, which brings up the picker. A formatted number such as "+52 (55)
        // 1234-5678" must reach the call intent as digits only, 525512345678.
        listOf("1" to "+52 (55) 1234-5678", "2" to "502 2222 0100", "2" to "57 601 0100", "3" to "34 910 000 100", "4" to "44 20 7000 0100")
                .forEach { (id, number) -> db.execSQL("insert into phones values (?, ?)", arrayOf(id, number)) }
        return true
    }

    /**
     * The column names are the contract's own (_id, display_name, has_phone_number, contact_id,
     * data1), so the app's selections run against these tables as written.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            db.query(if (uri.pathSegments[0] == "contacts") "contacts" else "phones", projection, selection, args, null, null, sort)

    /**
     * These tests need no writes, so each write method returns null or 0.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ListContactTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The provider is registered after sign-in and before the screen is built, so the screen's
     * first query already resolves to it.
     */
    private fun open(): ActListContact {
        TestSupport.signIn()
        Robolectric.buildContentProvider(TestContacts::class.java).create(ContactsContract.AUTHORITY)
        return Robolectric.buildActivity(ActListContact::class.java, Intent(app, ActListContact::class.java)).setup().get()
    }

    /**
     * Flattens the adapter to strings, with section headers as [text] and contacts as their name.
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map {
        when (val row = list.adapter.getItem(it)) { is AdpContactList.Section -> "[${row.text}]"; else -> (row as AdpContactList.ContactItem).contact.name }
    }

    private fun tap(act: ActListContact, name: String): Intent? {
        val list = act.requireViewById<ListView>(R.id.lv_contact)
        // The position counts headers too, because it is the index in rows. An unknown name gives
        // -1.
        list.performItemClick(null, rows(list).indexOf(name), 0)
        return shadowOf(act).nextStartedActivity
    }

    @Test
    fun contactsWithANumberInSectionsAndATapCallsThePickedNumber() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val act = open()
        val list = act.requireViewById<ListView>(R.id.lv_contact)
        // The adapter is only set once the contacts have loaded.
        waitFor("the contacts") { list.adapter != null }
        val noName = act.getString(R.string.no_name)
        // Sections go by first letter whatever its case, so "ana" falls under A. The no-name
        // header comes after the letters.
        assertEquals(listOf("[A]", "ana", "[B]", "Bea", "Beto", "[$noName]", ""), rows(list))

        val call = tap(act, "ana")!!
        assertEquals(ActCallingScreen::class.java.name, call.component!!.className)
        assertEquals("525512345678", call.getStringExtra("extra_phone_number"))
        assertEquals("ana", call.getStringExtra("extra_contact_name"))

        // A contact with two numbers starts nothing at once and asks in a dialog instead.
        assertEquals(null, tap(act, "Bea"))
        val pick = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(act.getString(R.string.pick_phone_number, "Bea"), shadowOf(pick).title.toString())
        // Item 1 is the second number, "57 601 0100", which arrives as 576010100.
        shadowOf(pick).clickOnItem(1)
        assertEquals("576010100", shadowOf(act).nextStartedActivity.getStringExtra("extra_phone_number"))

        // The filter ignores case, so "bE" keeps Bea, Beto and their header.
        act.requireViewById<SearchView>(R.id.sv_filter_contact).setQuery("bE", false)
        waitFor("the filtered contacts") { rows(list) == listOf("[B]", "Bea", "Beto") }
    }

    @Test
    fun withoutThePermissionTheScreenToastsAndCloses() {
        val act = open()
        // Delivers a denied result directly, as if the user had refused the read permission.
        act.onRequestPermissionsResult(REQUEST_PERMISSIONS.READ_CONTACTS.code,
                arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(act.getString(R.string.msg_error_not_permission_read_contact), ShadowToast.getTextOfLatestToast())
        assertTrue(act.isFinishing)
    }
}
