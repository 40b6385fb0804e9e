/*
 * Reports and requests Android's notification permission, returning
 * NativeNotificationPermissionStatus objects to callbacks. Every status read goes through
 * currentStatus. It first makes sure the alert channel exists. It then combines the app-wide
 * enabled flag, the channel's importance and, on Android 13 and later, the runtime permission.
 * requestNotificationPermission stores an "asked" flag in shared preferences before prompting, and
 * currentStatus reads it back to tell a first-time state from a refusal. The ByJs functions adapt
 * JS callback objects to these Kotlin lambdas.
 */
package uts.sdk.modules.agentlinkNotificationPermission

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA

/**
 * Shared-preferences file holding the "asked" flag, written by requestNotificationPermission and
 * read by currentStatus.
 */
val PREFERENCES = "agentlink_notification_permission"

/**
 * The same id is used to create the channel and to look it up in channelIsEnabled, so the two stay
 * in step.
 */
val CHANNEL_ID = "agentlink_attention"

val ensureNotificationChannels: () -> Unit = {
  val context = context()
  if (context != null) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val channel = NotificationChannel(CHANNEL_ID, "AgentLink", NotificationManager.IMPORTANCE_DEFAULT)
    channel.description = "AgentLink task and connection alerts"
    // Creating a channel whose id already exists keeps the user's chosen importance, so running
    // this before every status read does not undo a muted channel.
    manager.createNotificationChannel(channel)
  }
}

val getNotificationPermission: ((status: NativeNotificationPermissionStatus) -> Unit) -> Unit = { callback ->
  callback(currentStatus())
}

val requestNotificationPermission: ((status: NativeNotificationPermissionStatus) -> Unit) -> Unit = { callback ->
  val context = context()
  if (context == null) {
    callback(unsupported())
  } else {
    ensureNotificationChannels()
    // Below Android 13 there is no runtime permission to prompt for, so the current status is
    // reported as is.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      callback(currentStatus())
    } else {
      val activity = UTSAndroid.getUniActivity()
      // Without an activity the system dialog cannot be shown, so the status is returned
      // unchanged.
      if (activity == null) {
        callback(currentStatus())
      } else {
        // Remembered so a later refusal can be told apart from never having asked
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("asked", true).apply()
        val permissions = _uA(Manifest.permission.POST_NOTIFICATIONS)
        // Both the grant and the denial handlers ignore their arguments and re-read the status, so
        // the caller gets the same shape of result as getNotificationPermission.
        UTSAndroid.requestSystemPermission(
          activity,
          permissions,
          { _, _ -> callback(currentStatus()) },
          { _, _ -> callback(currentStatus()) }
        )
      }
    }
  }
}

val openNotificationSettings: () -> Unit = {
  val context = context()
  if (context != null) {
    // The per-app notification settings screen is tried first; if starting it throws, the app
    // details screen for the package is opened instead.
    try {
      val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
      // Needed because the activity is started from the application context rather than from an
      // activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
    } catch (error: Exception) {
      val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
      intent.data = Uri.parse("package:" + context.packageName)
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
    }
  }
}

fun context(): Context? {
  return UTSAndroid.getAppContext()
}

fun unsupported(): NativeNotificationPermissionStatus {
  return NativeNotificationPermissionStatus(state = "unsupported", canRequestAgain = false, notificationsEnabled = false, channelEnabled = false)
}

fun channelIsEnabled(manager: NotificationManager): Boolean {
  val channel = manager.getNotificationChannel(CHANNEL_ID)
  // A missing channel counts as disabled, as does one set to no importance.
  return channel != null && channel.importance != NotificationManager.IMPORTANCE_NONE
}

fun currentStatus(): NativeNotificationPermissionStatus {
  val context = context()
  if (context == null) {
    return unsupported()
  }
  ensureNotificationChannels()
  val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
  val channelEnabled = channelIsEnabled(manager)
  // Before Android 13 the state is "granted" even if the user switched notifications off;
  // notificationsEnabled carries that case instead.
  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
    return NativeNotificationPermissionStatus(state = "granted", canRequestAgain = false, notificationsEnabled = notificationsEnabled, channelEnabled = channelEnabled)
  }
  if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
    return NativeNotificationPermissionStatus(state = "granted", canRequestAgain = false, notificationsEnabled = notificationsEnabled, channelEnabled = channelEnabled)
  }
  val asked = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean("asked", false)
  val activity = UTSAndroid.getUniActivity()
  // With no activity available this is taken as false, which pushes an asked-but-denied state to
  // "denied_always".
  val canRequestAgain = activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)
  // Example: never asked gives "not_determined" whatever the rationale; asked with rationale false
  // gives "denied_always".
  return NativeNotificationPermissionStatus(state = if (!asked) {
    "not_determined"
  } else if (canRequestAgain) {
    "denied_can_request"
  } else {
    "denied_always"
  }, canRequestAgain = canRequestAgain, notificationsEnabled = notificationsEnabled, channelEnabled = channelEnabled)
}

fun ensureNotificationChannelsByJs() {
  ensureNotificationChannels()
}

fun getNotificationPermissionByJs(callback: UTSCallback) {
  getNotificationPermission(
    (if (callback.fnJS != null) {
      callback.fnJS
    } else {
      callback.fnJS = fun(status: NativeNotificationPermissionStatus) {
        callback(status)
      }
      callback.fnJS
    }) as (status: NativeNotificationPermissionStatus) -> Unit
  )
}

fun requestNotificationPermissionByJs(callback: UTSCallback) {
  requestNotificationPermission(
    (if (callback.fnJS != null) {
      callback.fnJS
    } else {
      callback.fnJS = fun(status: NativeNotificationPermissionStatus) {
        callback(status)
      }
      callback.fnJS
    }) as (status: NativeNotificationPermissionStatus) -> Unit
  )
}

fun openNotificationSettingsByJs() {
  openNotificationSettings()
}
