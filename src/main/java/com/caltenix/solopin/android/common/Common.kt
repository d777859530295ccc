/*
 * Static UI helpers shared across screens: intent flags that reset the back stack, flag and
 * carrier logo image URLs, fade-based showing and hiding of views, toasts, and alert dialogs for
 * picking an item or confirming an action. Phone-number picking chains these helpers.
 * pickPhoneNumberFromContact gathers the numbers, then either reports the only one directly or
 * hands the list to pickPhoneNumber, which titles it and calls pickItems. Dialog results come back
 * through the PickItemsEvent and AlertEvent callbacks declared at the bottom.
 */
package com.caltenix.solopin.android.common

import android.animation.Animator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.Toast
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.caltenix.solopin.android.App
import com.caltenix.solopin.android.R

class Common {
    companion object {
        /**
         * Changes the given intent in place. Together, CLEAR_TASK and NEW_TASK make the started
         * activity the only one in a fresh task, so earlier screens cannot be reached with Back.
         */
        fun clearHistoryStack(intent: Intent) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        fun getIconCountry(ctx: Activity, countryIso2: String): String {
            App.getApplication(ctx.application)
            val resources = ctx.resources
            // Screens denser than 1.5 get the larger image. A density of 2.0 picks 64x64, while
            // exactly 1.5 still picks 32x32.
            val size = if(resources.displayMetrics.density > 1.5) "64x64" else "32x32"
            // The file name is the ISO code plus .png, for example "fr" gives fr.png, placed under
            // the chosen size folder.
            val icon = String.format("%s.%s", countryIso2, "png")

            return String.format("%s/%s%s/%s/%s", "https://app-server.example:9004", "cdn/udr/", "countries/flags/style1", size, icon)
        }

        fun getLogoTpCarrier(ctx: Activity, carrierId: Int): String {
            App.getApplication(ctx.application)

            // The carrier id is formatted with %d, so carrier 12 maps to 12.png in the carriers
            // folder.
            return String.format("%s/%s%s/%d.png", "https://app-server.example:9004", "cdn/udr/", "carriers", carrierId)
        }

        /**
         * With animation, the view keeps its layout space during the 700 ms fade and becomes GONE
         * only when the animation ends. Without animation, it disappears at once.
         */
        fun hideView(view: View, withAnimation: Boolean = true) {
            if(withAnimation) {
                YoYo.with(Techniques.FadeOut)
                        .onEnd(object: YoYo.AnimatorCallback {
                            override fun call(animator: Animator?) {
                                view.visibility = View.GONE
                            }
                        })
                        .duration(700)
                        .playOn(view)
            }
            else {
                view.visibility = View.GONE
            }
        }

        /**
         * Builds and shows a list dialog. A null title shows no title, and a null cancelText adds
         * no cancel button.
         */
        fun pickItems(ctx: Context, title: String?, itemsList: Array<CharSequence>, event: PickItemsEvent, cancelText: String? = null) {
            AlertDialog.Builder(ctx).apply {
                if(title != null) setTitle(title)

                setItems(itemsList, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // which is the index into itemsList. The callback runs before the dialog
                        // closes.
                        event.onSelect(which, itemsList[which].toString())
                        dialog.dismiss()
                    }
                })

                if(cancelText != null) {
                    setNegativeButton(cancelText, object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.dismiss()
                        }
                    })
                }

                show()
            }
        }

        private fun pickPhoneNumber(ctx: Context, name: String?, phoneNumbersList: Array<CharSequence>, event: PickItemsEvent) {
            // A null name gives a dialog with no title; otherwise the name fills the
            // pick_phone_number string. No cancel text is passed, so this picker has no cancel
            // button.
            pickItems(ctx,
                    if(name == null) name else ctx.getString(R.string.pick_phone_number, name),
                    phoneNumbersList,
                    event
                    )
        }

        /**
         * Takes ready numbers or reads them from a contact URI. A non-null phoneNumbers list is
         * used as given and skips the lookup, even when contactData is set.
         */
        fun pickPhoneNumberFromContact(ctx: Context, event: PickItemsEvent, contactName: String? = null, contactData: Uri? = null, phoneNumbers: MutableList<String>? = null) {
            var contactNumbers = phoneNumbers ?: mutableListOf<String>()
            var name = contactName

            if(phoneNumbers == null && contactData != null) {
                var cursor = ctx.contentResolver.query(contactData, null, null, null, null)

                // Only the first row of the contact cursor is read, and its _ID keys the second
                // query over the phone table.
                if(cursor.moveToFirst()) {
                    var contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                    // An explicit contactName takes priority over the contact's display name.
                    name = contactName ?: cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                    val hasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER))

                    // HAS_PHONE_NUMBER is read as a string, so only "1" triggers the phone query.
                    if(hasPhoneNumber != null && hasPhoneNumber == "1") {
                        val phones = ctx.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?",
                                arrayOf(contactId ?: ""),
                                null)

                        // Every phone row for the contact is added in cursor order, and duplicates
                        // are kept.
                        while(phones.moveToNext()) {
                            contactNumbers.add(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)))
                        }

                        phones.close()
                    }
                }

                cursor.close()
            }

            // With zero numbers, a toast is shown and event is never called. With one number, it
            // is selected directly at index 0 with no dialog. Two or more numbers open the picker.
            if(contactNumbers.isEmpty()) {
                showToast(ctx, ctx.getString(R.string.msg_contact_has_not_phonenumber))
            }
            else if(contactNumbers.size == 1) {
                event.onSelect(0, contactNumbers[0])
            }
            else {
                pickPhoneNumber(ctx, name, contactNumbers.toTypedArray<CharSequence>(), event)
            }
        }

        /**
         * Missing button texts default to the yes and no strings. With show false, the dialog is
         * only configured and the caller must show the returned builder itself. With show true,
         * the same builder is returned after showing.
         */
        fun showConfirmationAlert(ctx: Activity, event: AlertEvent? = null, message: String, positiveText: String? = null, negativeText: String? = null, title: String? = null, show: Boolean = true): AlertDialog.Builder {
            val positiveButtonTextLocal = positiveText ?: ctx.getString(R.string.yes)
            val negativeButtonTextLocal = negativeText ?: ctx.getString(R.string.no)

            return AlertDialog.Builder(ctx).apply {
                setMessage(message)
                title?.let { setTitle(it) }

                setPositiveButton(positiveButtonTextLocal, object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // Either callback may be absent; with a null event, the buttons just close
                        // the dialog.
                        event?.onClickPositive()
                    }
                })

                setNegativeButton(negativeButtonTextLocal, object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        event?.onClickNegative()
                    }
                })

                if(show) this.show()
            }
        }

        fun showToast(ctx: Context, message: String?) {
            Toast.makeText(ctx, message, Toast.LENGTH_LONG).show()
        }

        fun showView(view: View, withAnimation: Boolean = true) {
            if(withAnimation) {
                // Visibility is set before the fade starts so the fade-in is actually drawn,
                // because a view that is GONE would not appear.
                view.visibility = View.VISIBLE

                YoYo.with(Techniques.FadeIn)
                        .duration(700)
                        .playOn(view)
            }
            else {
                view.visibility = View.VISIBLE
            }
        }
    }

    //DIALOG EVENT
    interface PickItemsEvent {
        /**
         * position is the index of the chosen entry in the offered list, and value is its text.
         */
        fun onSelect(position: Int, value: String)
    }

    interface AlertEvent {
        fun onClickNegative()
        fun onClickPositive()
    }
}
