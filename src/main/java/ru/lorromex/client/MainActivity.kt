/*
 * Hosts the customer Compose UI and turns notification taps into state it reads. Both the launch
 * intent in onCreate and later intents in onNewIntent pass through notificationIntent, which sets
 * the target and bumps a counter that the UI observes.
 */
package ru.lorromex.client

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ru.lorromex.ui.AppUpdates
import ru.lorromex.ui.PremiumMotion

class MainActivity : ComponentActivity() {
    /**
     * Raised on every accepted target so CustomerApp recomposes even when the same target arrives
     * twice in a row.
     */
    var notificationSignal by mutableIntStateOf(0)
        private set

    var notificationTarget by mutableStateOf("")
        private set

    // Consumes the "customer_target" extra once so the same notification is not handled again.
    private fun notificationIntent(value: Intent?) {
        val target = value?.getStringExtra("customer_target") ?: return
        // Accepted targets are "chat", "notifications", ones isPartnerTarget allows, or any
        // "tow-chat:" prefix; "tow-chat:7" sets the target and moves the signal from 0 to 1, while
        // other values are ignored but still removed.
        if (listOf("chat", "notifications").contains(target) || isPartnerTarget(target) || target.startsWith("tow-chat:")) {
            notificationTarget = target
            notificationSignal += 1
        }
        value.removeExtra("customer_target")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        notificationIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUpdates.markActive(this)
        AppUpdates.setup(this)
        notificationIntent(intent)
        enableEdgeToEdge()
        setContent {
            MaterialTheme(colorScheme = scheme) {
                PremiumMotion {
                    CustomerLighting { CustomerApp(notificationRequest = notificationSignal, notificationTarget = notificationTarget) }
                }
            }
        }
    }

}
