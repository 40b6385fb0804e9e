/*
 * Drives the module's four calls once, in the order a script would use them, and prints what each
 * one produces so the output can be read by eye rather than asserted. The channel is created
 * before it is read back. The status is printed before and after the request, so any change the
 * request makes is visible. The settings call starts an activity and returns nothing, so its
 * result is taken from the intent Robolectric recorded.
 */
package uts.sdk.modules.agentlinkNotificationPermission

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The start: does the host's part under Robolectric and calls the four jobs as the app's script would.
@RunWith(RobolectricTestRunner::class)
class NotificationPermissionExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    UTSAndroid.context = app
    // Both values must be set before any call, because the module reads them from UTSAndroid;
    // setup() takes the activity through create, start and resume.
    UTSAndroid.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val print = object : UTSCallback() {
      override fun invoke(vararg args: Any?) {
        // The cast assumes the module passes the status as the first argument; any other value
        // throws ClassCastException.
        val status = args[0] as NativeNotificationPermissionStatus
        println("status: state=${status.state} canRequestAgain=${status.canRequestAgain} " +
          "notificationsEnabled=${status.notificationsEnabled} channelEnabled=${status.channelEnabled}")
      }
    }
    ensureNotificationChannelsByJs()
    val channel = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotificationChannel(CHANNEL_ID)
    println("channel: id=${channel.id} name=${channel.name} description=${channel.description} importance=${channel.importance}")
    getNotificationPermissionByJs(print)
    requestNotificationPermissionByJs(print)
    getNotificationPermissionByJs(print)
    openNotificationSettingsByJs()
    // nextStartedActivity removes and returns the earliest intent recorded by startActivity, and
    // gives null when nothing was started.
    val intent = shadowOf(app).nextStartedActivity
    println("settings: action=${intent.action} package=${intent.getStringExtra(Settings.EXTRA_APP_PACKAGE)} flags=0x${Integer.toHexString(intent.flags)}")
  }
}
