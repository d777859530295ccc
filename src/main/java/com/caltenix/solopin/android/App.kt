/*
 * Application subclass that, when the process starts, loads the package's manifest meta-data,
 * initialises DbHelper and starts Fabric with Crashlytics. It also wraps a private
 * SharedPreferences file, named after this class, for writing and removing string values.
 */
package com.caltenix.solopin.android

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle

import com.crashlytics.android.Crashlytics
import com.caltenix.solopin.android.common.DbHelper

import io.fabric.sdk.android.Fabric

class App : Application() {
    private var ai: ApplicationInfo? = null
    /**
     * Looked up on every access; editPreference and removePreference both write through it with
     * apply().
     */
    val preferences: SharedPreferences get() = getSharedPreferences(App::class.java.canonicalName, Context.MODE_PRIVATE)

    fun editPreference(name:String,value:String){
        val editor=preferences.edit()
        editor.putString(name,value)
        editor.apply()
    }


    var metadata: Bundle? = null
        get() = ai?.metaData
        private set

    override fun onCreate() {
        super.onCreate()

        ai = this.packageManager.getApplicationInfo(this.packageName, PackageManager.GET_META_DATA)
        DbHelper.init(this)

        Fabric.with(this, Crashlytics())

    }

    fun removePreference(name: String) {
        val editor=preferences.edit()
        editor.remove(name)
        editor.apply()
    }

    companion object {

        /**
         * Throws ClassCastException unless the manifest registers App as the application class.
         */
        fun getApplication(appContext: Application): App {
            return appContext as App
        }
    }
}
