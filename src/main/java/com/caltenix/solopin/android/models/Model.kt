/*
 * Wraps a JSON object of field values together with a Context so that models can read and write
 * fields by name. The getters fall back to caller-supplied defaults. Subclasses fill the data from
 * web service responses and add their own requests on top.
 */
package com.caltenix.solopin.android.models

import android.app.Activity
import android.content.Context
import com.caltenix.solopin.android.App
import org.json.JSONObject

abstract class Model {
    var ctx: Context? = null
    var dataValues: JSONObject? = null

    companion object {
        private val LOG_TAG = Model::class.java.canonicalName
    }

    constructor(ctx: Context) {
        this.ctx = ctx
    }

    constructor(ctx: Context, dataValues: JSONObject?) {
        this.ctx = ctx
        this.dataValues = dataValues
    }

    protected fun getApp(): App? {
        return App.getApplication((ctx as Activity).application)
    }

    fun getProperty(name:String,defaultValue:Any? = null):Any? {
        var retValue:Any? = defaultValue
        if(dataValues == null) return retValue
        // A key that is absent or holds JSON null leaves the default in place, so getProperty("x",
        // 5) returns 5 in both cases.
        if(dataValues!!.has(name) && !dataValues!!.isNull(name)) retValue = dataValues?.get(name) ?: retValue
        return retValue
    }

    fun getStringProperty(name:String,defaultValue:String? = null):String? {
        var retValue:String? = null
        try {
            // A non-String value makes the cast throw, and that path returns null rather than the
            // default.
            retValue = getProperty(name,defaultValue) as String
        } catch (e:Exception) {
        }
        return retValue
    }

    fun setProperty(name:String,value:Any) {
        // With no backing JSON object, the write is silently dropped.
        dataValues?.put(name,value)
    }
    override fun toString(): String {
        try {
            // When dataValues is null, the !! throws, the exception is caught, and an empty string
            // is returned.
            return dataValues?.toString()!!
        } catch (e: Exception) {

        }
        return ""
    }
}
