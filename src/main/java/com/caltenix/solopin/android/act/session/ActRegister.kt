/*
 * Registers a phone number and moves on to code validation. Clicking the button runs the inherited
 * validator. Its onSuccess callback calls register, which sends the number through User.register.
 * A successful reply opens ActValidateCode with the number and the returned token. The button
 * shows a loading state from the request until the always callback resets it.
 */
package com.caltenix.solopin.android.act.session

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import com.mobsandgeeks.saripaar.ValidationError
import com.mobsandgeeks.saripaar.annotation.NotEmpty
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityCustomAppCompat
import com.caltenix.solopin.android.common.WSClientWithView
import com.caltenix.solopin.android.models.User
import com.caltenix.solopin.android.views.ButtonAnimated

/**
 * Activity para iniciar sesión
 */
class ActRegister: ActivityCustomAppCompat() {

    /**
     * Número de celular
     */
    @NotEmpty(messageResId = R.string.error_field_required)
    var et_username: EditText? = null

    /**
     * Botón de inicio de sesión
     */
    private var btn_register: ButtonAnimated? = null

    /**
     * Inicia sesión en la aplicación
     */
    private fun register(){
        // The always callback reverts this after either success or failure.
        btn_register?.loading()
        val user = User(this)
                user.register(et_username?.text.toString())
                .success { resp ->
                    runOnUiThread {
                        // Safe calls leave respToken null when the response or its object is null,
                        // so the token extra is then null.
                        val respToken = resp?.obj()?.getJSONObject("res")

                        val intent = Intent(this@ActRegister, ActValidateCode::class.java)
                        // The number is read from the field again when the reply arrives, not when
                        // the request was sent.
                        intent.putExtra(ActValidateCode.EXTRA_PHONE_NUMBER, et_username?.text.toString())
                        intent.putExtra(ActValidateCode.EXTRA_TOKEN, respToken?.getString("token"))
                        startActivity(intent)
                    }
                }.fail { resp ->
                    //handle error
                    WSClientWithView.showErrorFromWs(this, resp!!)
                }.always {
                    // Runs on the UI thread, like the success branch.
                    runOnUiThread {
                        btn_register?.completed()
                    }
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The flag and the layout are set before super.onCreate runs.
        ping = false

        setContentView(R.layout.activity_login)

        super.onCreate(savedInstanceState)
        showLogoActionBar()

        et_username = findViewById(R.id.et_username)

        btn_register = findViewById<ButtonAnimated>(R.id.btn_register)
        // A click only validates; register runs from onSuccess once the NotEmpty rule on
        // et_username passes.
        btn_register?.setOnClickListener {
            validator?.validate()
        }
    }

    /**
     * Failed validation triggers nothing in this class.
     */
    override fun onErrorBeforeValidation(errors: List<ValidationError>) {

    }

    override fun onErrorAfterValidation(errors: List<ValidationError>) {

    }

    override fun onSuccess() {
        register()
    }
}
