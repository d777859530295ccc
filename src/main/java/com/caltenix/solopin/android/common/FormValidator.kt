/*
 * Adapts Saripaar validation callbacks to the UI. Failures are shown inline on EditText fields or
 * as toasts, and the optional listener is told before and after that display, or on success.
 */
package com.caltenix.solopin.android.common

import android.content.Context
import android.widget.EditText
import android.widget.Toast

import com.mobsandgeeks.saripaar.ValidationError
import com.mobsandgeeks.saripaar.Validator

class FormValidator(val ctx: Context, val event: FormValidator.Companion.EventFormValidator? = null) : Validator.ValidationListener {

    override fun onValidationFailed(errors: List<ValidationError>) {
        event?.onErrorBeforeValidation(errors)

        // Non-EditText views have no error slot, so their message goes into a long toast, one
        // toast per error.
        for (error in errors) {
            val view = error.view
            val message = error.getCollatedErrorMessage(ctx)

            if (view is EditText) {
                view.error = message
            } else {
                Toast.makeText(ctx, message, Toast.LENGTH_LONG).show()
            }
        }

        event?.onErrorAfterValidation(errors)
    }

    override fun onValidationSucceeded() {
        event?.onSuccess()
    }

    companion object {
        interface EventFormValidator {
            fun onErrorBeforeValidation(errors: List<ValidationError>)

            fun onErrorAfterValidation(errors: List<ValidationError>)

            fun onSuccess()
        }
    }
}
