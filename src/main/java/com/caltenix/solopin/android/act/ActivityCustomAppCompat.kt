/*
 * Base activity that gives each screen a shared toolbar, form validation, analytics and
 * crash-reporting identity. onCreate hides the logo, back button and subtitle, finds the title
 * view and fills it with either a fixed title or the user's formatted balance; onResume refreshes
 * the balance and pings the profile. Subclasses show toolbar parts through the protected show
 * methods, prompt for profile updates through userNeedUpdate and ask for runtime permissions
 * through verifyPermission. verifyPermission stores its callback object, and
 * onRequestPermissionsResult fires it later; onDestroy closes the DbHelper connection.
 */
package com.caltenix.solopin.android.act

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crash.FirebaseCrash
import com.mobsandgeeks.saripaar.ValidationError
import com.mobsandgeeks.saripaar.Validator
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.user.ActEditUserProfile
import com.caltenix.solopin.android.common.Common
import com.caltenix.solopin.android.common.DbHelper
import com.caltenix.solopin.android.common.FormValidator
import com.caltenix.solopin.android.models.User
import com.caltenix.solopin.android.utils.Utils

import org.json.JSONObject

abstract class ActivityCustomAppCompat : AppCompatActivity(), FormValidator.Companion.EventFormValidator {
    /**
     * Set by verifyPermission and used when the permission result arrives; only the callback of
     * the most recent request is kept.
     */
    private var requestPermissionEvent: RequestPermissionEvent? = null

    var validator: Validator? = null
        protected set

    var tv_action_bar_title: TextView? = null
        private set
    private var barTitle: String? = null
    protected var toolbar: Toolbar? = null
    protected var showBarTitle: Boolean = false

    /**
     * When true, onResume calls User.pingProfile on every resume; subclasses set it to false to
     * skip that.
     */
    protected var ping = true
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    abstract class RequestPermissionEvent {
        abstract fun onPermissionDenied()
        abstract fun onPermissionGranted()
    }

    /*
    * Configura el boton atras y el titulo del ActionBar (titulo fijo o saldo)
    * */
    @SuppressLint("RestrictedApi")
    private fun renderActionBar() {

        // The click goes through onBackPressed, so subclass overrides of it still apply.
        val btnBack = findViewById<Button>(R.id.btn_back)
        if(null!=btnBack){
            btnBack.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onBackPressed()
                }

            })
        }

        // The title shows only when the view exists and showBarTitle is on; when barTitle is null
        // or empty, the balance is shown instead.
        if (null != tv_action_bar_title && showBarTitle) {
            if (null == barTitle || barTitle == "") {
                this.renderBalance()
            } else {
                tv_action_bar_title?.text = barTitle
            }
        }
    }

    /**
     * Clearing the reference makes renderBalance and renderActionBar return without touching the
     * view, which keeps whatever it currently shows.
     */
    protected fun hideActionBarTitle() {
        tv_action_bar_title = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        toolbar = findViewById(R.id.main_toolbar)
        toolbar?.navigationIcon = null
        setSupportActionBar(toolbar)

        // Every lookup uses ?., so a layout without these views leaves them unset instead of
        // failing.
        findViewById<ImageView>(R.id.iv_logo)?.visibility = View.GONE
        findViewById<Button>(R.id.btn_back)?.visibility = View.GONE
        findViewById<TextView>(R.id.tx_ab_subtitle)?.visibility = View.GONE

        // Looked up inside the toolbar; with no toolbar this is null, which turns off all balance
        // rendering.
        tv_action_bar_title = toolbar?.findViewById(R.id.tx_ab_title)

        renderActionBar()

        //Initialize the validator
        validator = Validator(this)
        // This activity implements FormValidator's EventFormValidator through the empty onSuccess
        // and error handlers below, which subclasses override to react to validation.
        validator?.setValidationListener(FormValidator(this, this))

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)


        FirebaseCrash.log("Activity Created")
        logUser()
    }

    private fun logUser() {
        var userModel: User? = null
        // Any failure reading the stored user is swallowed, so crash-report setup never stops the
        // activity; in that case no user identity is attached.
        try {
            userModel = User.getUserModelInfo(this@ActivityCustomAppCompat)
        } catch (ex: Exception) {
        }

        if (null != userModel) {
            // Email falls back to the not-available string and username to an empty string; the
            // username serves as both identifier and name.
            val email = userModel.getProperty("email", getString(R.string.short_not_available)) as String
            val username = userModel.getProperty("username", "") as String

            Crashlytics.setUserIdentifier(username)
            Crashlytics.setUserEmail(email)
            Crashlytics.setUserName(username)
        }
    }


    override fun onDestroy() {
        // Every activity derived from this class closes the DbHelper connection when it is
        // destroyed.
        DbHelper.closeConnection()
        super.onDestroy()
    }

    override fun onErrorAfterValidation(errors: List<ValidationError>) {
    }

    override fun onErrorBeforeValidation(errors: List<ValidationError>) {
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSIONS.CALL_PHONE.code ||
                requestCode == REQUEST_PERMISSIONS.READ_CONTACTS.code ||
                requestCode == REQUEST_PERMISSIONS.GET_ACCOUNTS.code ||
                requestCode == REQUEST_PERMISSIONS.WRITE_CONTACTS.code) {
            // Only the first result is checked, so in a multi-permission request permissions[0]
            // decides the outcome. An empty array fires neither callback, and known
            // REQUEST_PERMISSIONS codes and any other code go through the same handling.
            if (grantResults.isEmpty()) {
                //Cancelada
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Asignada
                requestPermissionEvent?.onPermissionGranted()
            } else {
                //Denegada
                requestPermissionEvent?.onPermissionDenied()
            }
        } else {
            if (grantResults.isEmpty()) {
                //Cancelada
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Asignada
                requestPermissionEvent?.onPermissionGranted()
            } else {
                //Denegada
                requestPermissionEvent?.onPermissionDenied()
            }
        }
    }


    override fun onResume() {
        super.onResume()

        // The balance is read again on each resume, so changes made on other screens appear when
        // the user returns.
        if (showBarTitle)
            renderBalance()

        if (ping)
            User.pingProfile(this)
    }

    override fun onSuccess() {
    }

    protected fun pressBackButton() {
        // Calls AppCompatActivity's onBackPressed directly, skipping any override in this class's
        // subclasses.
        super.onBackPressed()
    }

    protected fun renderBalance() {
        if (null == tv_action_bar_title) return
        var placcount_info: JSONObject? = null
        // A missing stored user, a missing placcount_info key or a parse error leaves the title
        // unchanged.
        try {
            val userInfoStatus = User.getUserInfo(this)
            placcount_info = userInfoStatus?.obj()?.getJSONObject("placcount_info")
        } catch (nex: Exception) {
        }

        if (null != placcount_info) {
            tv_action_bar_title?.text = (Utils.formatMoney(placcount_info.getDouble("balance")))
            Common.showView(tv_action_bar_title as View, true)
        }
    }

    protected fun retrieveBalance() {
        User.retrieveUserInfo(this).success {
            // runOnUiThread runs the block at once when already on the UI thread and posts it
            // otherwise, so the title view is touched only from the UI thread, whichever thread
            // success fires on.
            this@ActivityCustomAppCompat.runOnUiThread {
                this@ActivityCustomAppCompat.renderBalance()
            }
        }
    }

    protected fun showActionBarSubtitle(stringResource: Int) {
        showActionBarSubtitle(getString(stringResource))
    }

    protected fun showActionBarSubtitle(subtitle: String) {
        // onCreate hides the subtitle, so it must be made visible as well as filled.
        findViewById<TextView>(R.id.tx_ab_subtitle)?.text = (subtitle)
        findViewById<TextView>(R.id.tx_ab_subtitle)?.visibility = View.VISIBLE
    }

    protected fun showBtnBack() {
        val btn_back: Button? = findViewById(R.id.btn_back)
        btn_back?.visibility = View.VISIBLE

        // The navigation icon is cleared so only the custom back button shows.
        this.toolbar?.navigationIcon = null
    }

    protected fun showLogoActionBar() {
        val logoIV = findViewById<ImageView>(R.id.iv_logo)

        logoIV?.visibility = View.VISIBLE
        toolbar?.navigationIcon = null
    }

    /**
     * If no update is needed, event.onUpdated runs directly on the callback's thread. Otherwise a
     * confirmation alert opens: the positive choice starts ActEditUserProfile with
     * extra_update_profile set to true and does not notify event. The negative choice calls
     * onCancelUpdate and, when required is true, leaves the screen through onBackPressed.
     */
    protected fun userNeedUpdate(required: Boolean = false, event: UserNeedUpdateEventListener? = null) {
        User.isProfileNeedUpdate(this).success {
            val needUpdate = it

            if (!needUpdate) {
                event?.onUpdated()
            } else {
                this@ActivityCustomAppCompat.runOnUiThread {
                    Common.showConfirmationAlert(this@ActivityCustomAppCompat, object : Common.AlertEvent {

                        override fun onClickPositive() {
                            val actEditProfile = Intent(this@ActivityCustomAppCompat, ActEditUserProfile::class.java)
                            actEditProfile.putExtra("extra_update_profile", true)
                            this@ActivityCustomAppCompat.startActivity(actEditProfile)
                        }

                        override fun onClickNegative() {
                            event?.onCancelUpdate()
                            if (required)
                                this@ActivityCustomAppCompat.onBackPressed()
                        }

                    }, getString(R.string.msg_update_profile),
                            getString(R.string.yes_update_profile_now),
                            getString(R.string.no_try_later), getString(R.string.update_profile))
                }
            }
        }
    }

    /**
     * permission is the one checked, permissions is the array requested, and codeResult comes back
     * in onRequestPermissionsResult. When a rationale should be shown, the request is reported as
     * denied without asking again; an already granted permission fires onPermissionGranted at
     * once.
     */
    fun verifyPermission(event: RequestPermissionEvent? = null, permission: String, permissions: Array<String>, codeResult: Int) {
        requestPermissionEvent = event

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            //No tiene el permiso y debemos revisar si deberíamos mostrar un diálogo
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                //Se notifica como permiso denegado
                requestPermissionEvent?.onPermissionDenied()
            } else {
                //Solicitamos los permisos
                ActivityCompat.requestPermissions(this, permissions, codeResult)
            }
        } else {
            //Ya tiene el permiso necesario
            requestPermissionEvent?.onPermissionGranted()
        }
    }

    /**
     * Callbacks of userNeedUpdate, one for each outcome of the profile check.
     */
    interface UserNeedUpdateEventListener {
        fun onUpdated()
        fun onCancelUpdate()
    }

    companion object {
        /**
         * These codes are passed as codeResult to verifyPermission and compared in
         * onRequestPermissionsResult.
         */
        enum class REQUEST_PERMISSIONS(val code: Int) {
            CALL_PHONE(21),
            READ_CONTACTS(22),
            WRITE_CONTACTS(23),
            GET_ACCOUNTS(24),
        }
    }
}
