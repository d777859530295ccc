/*
 * Country is a Model built from a context and JSON data.
 */
package com.caltenix.solopin.android.models

import android.content.Context
import org.json.JSONObject

class Country(ctx: Context, dataValues: JSONObject) : Model(ctx, dataValues)
