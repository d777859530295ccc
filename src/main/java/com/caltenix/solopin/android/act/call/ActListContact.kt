/*
 * Shows the device contacts in a searchable list grouped under first-letter headers, and starts a
 * call to a number the user picks from a contact. onCreate sets up the list and click handling,
 * then asks for READ_CONTACTS, and only a granted permission starts the cursor loader. Each
 * finished load is rebuilt into sections by loadListData, and every search change restarts the
 * same loader with a new filter.
 */
package com.caltenix.solopin.android.act.call

import android.content.Intent
import com.caltenix.solopin.android.act.ActivityCustomAppCompat.Companion.REQUEST_PERMISSIONS
import android.database.Cursor
import android.os.Bundle
import android.support.v4.app.LoaderManager
import android.support.v4.content.Loader
import android.view.View
import android.widget.AdapterView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityCustomAppCompat
import com.caltenix.solopin.android.act.ActivityListSelect
import com.caltenix.solopin.android.adp.call.AdpContactList
import com.caltenix.solopin.android.common.Common
import com.caltenix.solopin.android.models.Contact
import com.caltenix.solopin.android.utils.Utils
import kotlinx.android.synthetic.main.activity_list_contact.*
import java.util.TreeMap

class ActListContact : ActivityListSelect(), LoaderManager.LoaderCallbacks<Cursor> {

    companion object {
        /**
         * One loader id is shared by initLoader and restartLoader, so a new search replaces the
         * running contacts query instead of adding a second one.
         */
        const val CONTACTS_LOADER_ID = 1
    }

    /**
     * Carga el listado de contactos del Cursor obtenido con el loader
     */
    private fun loadListData(data: Cursor) {
        // TreeMap keeps the groups sorted by key, so sections appear in string order, while
        // contacts inside a group keep cursor order; for example ana, Bob, alex gives A: [ana,
        // alex] then B: [Bob].
        val groupContact: TreeMap<String, ArrayList<Contact>> = TreeMap()
        var letterContact = ""
        Contact.contactsFromCursor(data, object : Contact.IterateContactEvent {
            override fun onIterate(contact: Contact) {
                // A contact with an empty name is filed under the no_name text as its key, which
                // sorts among the letters by its own string value.
                letterContact = if (contact.name.isEmpty()) {
                    getString(R.string.no_name)
                } else {
                    contact.name.substring(0, 1).toUpperCase()
                }
                if (!groupContact.containsKey(letterContact)) {
                    groupContact.put(letterContact, arrayListOf())
                }
                groupContact[letterContact]?.add(contact)
            }
        })

        val list = AdpContactList(this)
        groupContact.forEach { (letterSection, itemsSection) ->
            list.addSection(AdpContactList.Section(letterSection))
            for (i in 0 until itemsSection.size) {
                list.addItem(AdpContactList.ContactItem(itemsSection[i]))
            }
        }
        lv_contact?.adapter = list

        // The count passed is the number of letter groups, which is zero exactly when the cursor
        // produced no contacts, so the not-found message appears only then.
        showList(lv_contact, groupContact.size, true, getString(R.string.msg_contact_not_found))
    }

    override fun onChangeQuerySearch(query: String) {
        super.onChangeQuerySearch(query)
        val bundle = Bundle().apply {
            putString("filter", query)
        }
        // restartLoader drops the previous loader and calls onCreateLoader again with this filter
        // bundle, whereas initLoader would keep the old results.
        supportLoaderManager.restartLoader(CONTACTS_LOADER_ID, bundle, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_list_contact)
        super.onCreate(savedInstanceState)
        showBtnBack()
        showLogoActionBar()

        showLoading(lv_contact)

        showActionBarSubtitle(getString(R.string.contacts))

        showSearchView()

        lv_contact.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                var selected: Contact? = null
                try {
                    // Any failure in the lookup or cast is swallowed, leaving selected null so the
                    // toast below is shown instead of opening the call screen.
                    val item = lv_contact.adapter.getItem(pos) as AdpContactList.ContactItem
                    selected = item.contact
                } catch (e: Exception) {
                }
                if (selected == null) {
                    Common.showToast(this@ActListContact, getString(R.string.msg_error_retrieving_contact))
                    return
                }
                val phoneNumbers = selected.retrievePhones(this@ActListContact)
                Common.pickPhoneNumberFromContact(this@ActListContact, object: Common.PickItemsEvent {
                    override fun onSelect(pos: Int, data: String) {
                        val intent = Intent(this@ActListContact, ActCallingScreen::class.java)
                        // The picked number is cleaned by depuratePhoneNumber before it reaches
                        // ActCallingScreen together with the contact name.
                        intent.putExtra("extra_phone_number", Utils.depuratePhoneNumber(data, null, false, false))
                        intent.putExtra("extra_contact_name", selected.name)
                        startActivity(intent)
                    }
                }, selected.name, null, phoneNumbers.toMutableList())
            }
        }

        // Permiso / Carga
        verifyPermission(object : ActivityCustomAppCompat.RequestPermissionEvent() {
            override fun onPermissionGranted() {
                // The first load is posted to the main thread whichever thread delivers the grant,
                // and its null args mean no filter.
                runOnUiThread {
                    supportLoaderManager.initLoader<Cursor>(CONTACTS_LOADER_ID, null, this@ActListContact)
                }
            }

            override fun onPermissionDenied() {
                Common.showToast(this@ActListContact, getString(R.string.msg_error_not_permission_read_contact))
                finish()
            }

        },
            android.Manifest.permission.READ_CONTACTS,
            arrayOf(android.Manifest.permission.READ_CONTACTS),
            REQUEST_PERMISSIONS.READ_CONTACTS.code
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>?, data: Cursor?) {
        loadListData(data!!)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // Missing args or a missing key give a null filter, which goes unchanged to
        // contactsLoader.
        val filter = args?.getString("filter", null)
        return Contact.contactsLoader(this, filter)
    }

    override fun onLoaderReset(loader: Loader<Cursor>?) {
    }

    override fun retryButton() {
    }
}
