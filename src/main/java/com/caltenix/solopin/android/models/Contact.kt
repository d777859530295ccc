/*
 * Reads device contacts through the Android contacts provider and can create a new one.
 * contactsLoader builds a CursorLoader over contacts that have a phone number, optionally filtered
 * by name. contactsFromCursor turns its rows into Contact objects holding only id and name, and
 * retrievePhones must then be called on each to fill phones. addContact writes a contact's name
 * and first phone back as a new raw contact in one batch.
 */
package com.caltenix.solopin.android.models

import android.app.Activity
import android.content.ContentProviderOperation
import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.util.Log

class Contact (val id: String,
               val name: String,
               var phones: List<String> = arrayListOf()) {

    companion object {

        val LOG_TAG = Contact::class.java.canonicalName!!

        fun contactsLoader(ctx: Activity, filter: String? = null): Loader<Cursor> {
            var loader: CursorLoader? = null

            val uri = ContactsContract.Contacts.CONTENT_URI
            val projection = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.HAS_PHONE_NUMBER)

            // The argument "0" makes this keep only contacts whose has-phone flag is set.
            var selection = String.format("%s != ?", ContactsContract.PhoneLookup.HAS_PHONE_NUMBER)

            val args = arrayListOf("0")

            if (filter != null && !filter.isEmpty()) {
                if (!selection.isEmpty())
                    selection += " AND "

                selection += String.format("%s like ?", ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                // The filter is wrapped in % signs, so "ann" becomes "%ann%" and matches any name
                // containing it.
                args.add(String.format("%%%s%%", filter))

            }

            // Rows come back ordered by display name, ascending.
            val sortOrder = String.format("%s asc", ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)

            try {
                loader = CursorLoader(ctx.getApplicationContext(),
                        uri,
                        projection,
                        selection,
                        args.toTypedArray(),
                        sortOrder)
            } catch(ex: Exception) {

                Log.i(LOG_TAG, "", ex)
                loader = null
            }

            return loader!!
        }

        fun contactsFromCursor(cursor: Cursor, event: IterateContactEvent? = null): List<Contact> {
            val contacts: MutableList<Contact> = arrayListOf()

            // Returning early avoids reading from an empty cursor, because the do-while below
            // reads a row before its first move check.
            if (cursor.count == 0)
                return contacts

            cursor.moveToFirst()

            do {
                contacts.add(Contact(cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID)),
                        cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)) ?: ""))

                // Passes each contact to the callback right after it is added, while the cursor is
                // still on its row.
                event?.onIterate(contacts[contacts.size - 1])

            } while (cursor.moveToNext())

            return contacts
        }
    }

    fun retrievePhones(ctx: Context): List<String> {
        val phs = ArrayList<String>()

        // Selects every phone data row that belongs to this contact's id.
        val contactPhones = ctx.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                String.format("%s = ?", ContactsContract.CommonDataKinds.Phone.CONTACT_ID),
                arrayOf(this.id),
                null)

        while (contactPhones.moveToNext()) {
            val phoneNumber = contactPhones.getString(contactPhones.
                    getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
            phs.add(phoneNumber)
        }
        contactPhones.close()

        // Replaces any earlier list rather than appending to it.
        phones = phs

        return phones
    }

    fun addContact(ctx: Activity): Boolean {
        // Creates a new array of CPO for bulk insertion
        val operationList = ArrayList<ContentProviderOperation>()

        // The raw contact has no account type or name, so it is a local, device-only contact.
        operationList.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build())

        operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build())

        // Only the first phone is written, as the main number; further numbers are not saved.
        if (phones.isNotEmpty()) {
            operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phones[0])
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MAIN)
                    .build())
        }

        var error = false

        try {
            // Ask the Contact provider to create a new contact
            ctx.contentResolver.applyBatch(ContactsContract.AUTHORITY, operationList)
        } catch (ex: Exception) {
            error = true
        }

        return !error
    }

    interface IterateContactEvent {
        fun onIterate(contact: Contact)
    }
}
