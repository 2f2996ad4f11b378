/*
 * Hosts the React Native root component named seldanex and wraps its delegate for Expo modules. On
 * creation it shows the splash screen and registers two high-importance notification channels,
 * draft and turbo_mode, with the same badge, light and vibration settings. Notification channels
 * only exist from Android 8.0 (API 26), so older devices skip registration.
 */
package com.seldanex.seldanex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import org.devio.rn.splashscreen.SplashScreen

class MainActivity : ReactActivity() {

    override fun getMainComponentName(): String = "seldanex"

    override fun createReactActivityDelegate(): ReactActivityDelegate {
        return ReactActivityDelegateWrapper(
            this,
            false,
            DefaultReactActivityDelegate(
                this,
                mainComponentName,
                DefaultNewArchitectureEntryPoint.fabricEnabled
            )
        )
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Called before super.onCreate, so the splash is up before the React delegate starts loading.
    SplashScreen.show(this)
    super.onCreate(savedInstanceState)
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val notificationManager = getSystemService(NotificationManager::class.java)
      
      // Notifications must be posted with this same ID. Re-creating an existing channel does not
      // override settings the user has changed.
      val draftChannel = NotificationChannel(
        "draft",
        "Draft",
        NotificationManager.IMPORTANCE_HIGH
      ).apply {
        description = "Updates about draft starting, pick upcoming, etc"
        setShowBadge(true)
        enableVibration(true)
        enableLights(true)
        // Durations are in ms: wait 400, vibrate 200, then wait 400.
        vibrationPattern = longArrayOf(400, 200, 400)
      }
      notificationManager.createNotificationChannel(draftChannel)
      
      val turboModeChannel = NotificationChannel(
        "turbo_mode",
        "Turbo Mode",
        NotificationManager.IMPORTANCE_HIGH
      ).apply {
        description = "Updates about turbo mode order progress"
        setShowBadge(true)
        enableVibration(true)
        enableLights(true)
        vibrationPattern = longArrayOf(400, 200, 400)
      }
      notificationManager.createNotificationChannel(turboModeChannel)
    }
  }
}
