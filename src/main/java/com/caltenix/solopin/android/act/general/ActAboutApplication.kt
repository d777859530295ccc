package com.caltenix.solopin.android.act.general

import android.os.Bundle
import android.widget.TextView
import com.caltenix.solopin.android.BuildConfig
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityCustomAppCompat
import java.util.Calendar

class ActAboutApplication : ActivityCustomAppCompat() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout is attached before super.onCreate runs, the same order the other screens in
        // this package use.
        setContentView(R.layout.activity_about_app)
        super.onCreate(savedInstanceState)

        val txAppName : TextView? = findViewById(R.id.tx_app_name)

        txAppName?.apply {
            txAppName.text = getString(R.string.app_name)
        }

        val txVersion : TextView? = findViewById(R.id.tx_app_version)

        txVersion?.apply {
            // Version name and build number come from BuildConfig, so the text reads "2.1.0 (44)".
            val versionApp = String.format("%s (%d)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
            txVersion.text = versionApp
        }

        val txCopyright : TextView? = findViewById(R.id.tx_app_copyright)

        txCopyright?.apply {
            txCopyright.text = getString(R.string.copyright, Calendar.getInstance().get((Calendar.YEAR)))
        }
    }
}
