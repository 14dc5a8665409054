/*
 * Stand-in for the 2GIS navigation SDK's navigator screen, which is not part of this build. It is
 * started by geoRouteNavigation with the target's "latitude" and "longitude" (Double) and the SDK
 * key "sdk_key" (String) as extras, and only shows what it was given in a TextView.
 */
package ru.lorromex.navigation

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class DgisNavigationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val status = TextView(this)
        status.text = "Навигация 2ГИС (заглушка)\n" +
            "Широта: ${intent.getDoubleExtra("latitude", Double.NaN)}\n" +
            "Долгота: ${intent.getDoubleExtra("longitude", Double.NaN)}\n" +
            "Ключ SDK: ${intent.getStringExtra("sdk_key").orEmpty()}"
        status.setPadding(32, 64, 32, 32)
        setContentView(status)
    }
}
