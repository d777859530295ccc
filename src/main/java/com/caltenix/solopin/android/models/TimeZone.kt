/*
 * A model type built from a context and optional JSON values, both handed straight to Model.
 */
package com.caltenix.solopin.android.models

import android.content.Context
import org.json.JSONObject

class TimeZone(ctx: Context, dataValues: JSONObject? = null) : Model(ctx, dataValues)
