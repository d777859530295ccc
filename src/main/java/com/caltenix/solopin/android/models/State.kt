/*
 * Plain Model wrapping a state's JSON data, with no added behaviour.
 */
package com.caltenix.solopin.android.models

import android.content.Context
import org.json.JSONObject

class State(ctx: Context, dataValues: JSONObject) : Model(ctx,dataValues)
