/*
 * Checks each script-facing call of the notification-permission module under Robolectric by
 * setting the state it reads: granted permissions, the asked flag in shared preferences, rationale
 * answers, the notification and channel switches, and the API level. Before every test, handOver
 * installs the application and a freshly started activity in UTSAndroid. Statuses records whatever
 * a call passes to its callback.
 */
package uts.sdk.modules.agentlinkNotificationPermission

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class NotificationPermissionTest {
  class Statuses : UTSCallback() {
    val got = mutableListOf<NativeNotificationPermissionStatus>()

    override fun invoke(vararg args: Any?) {
      got += args[0] as NativeNotificationPermissionStatus
    }
  }

  private val app: Application = RuntimeEnvironment.getApplication()
  private lateinit var activity: Activity
  private val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  @Before
  fun handOver() {
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    UTSAndroid.context = app
    UTSAndroid.activity = activity
  }

  /**
   * single() throws when the job reports zero statuses or more than one, so each call must invoke
   * its callback exactly once and before it returns.
   */
  private fun status(job: (UTSCallback) -> Unit) = Statuses().also(job).got.single()

  /**
   * Field order matters, because tests compare whole lists: take(2) picks state and
   * canRequestAgain, and drop(2) keeps the two enabled flags.
   */
  private fun fields(status: NativeNotificationPermissionStatus) =
    listOf(status.state, status.canRequestAgain, status.notificationsEnabled, status.channelEnabled)

  /**
   * Simulates an earlier request by setting the asked flag in the module's PREFERENCES file;
   * commit() writes synchronously, so the next status read sees it.
   */
  private fun markAsked() = app.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("asked", true).commit()

  @Test
  fun createsTheAlertChannel() {
    ensureNotificationChannelsByJs()
    val channel = manager.getNotificationChannel(CHANNEL_ID)
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.importance)
  }

  @Test
  fun reportsGrantedStatus() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    assertEquals(listOf("granted", false, true, true), fields(status(::getNotificationPermissionByJs)))
  }

  @Test
  fun requestAsksAndReportsTheOutcome() {
    // The stub's requestSystemPermission checks right after asking, and Robolectric grants nothing
    // unprompted, so the outcome is a refusal with no rationale after asking, which reads as
    // denied_always.
    val status = status(::requestNotificationPermissionByJs)
    assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    assertEquals("denied_always", status.state)
  }

  @Test
  fun opensTheAppNotificationSettings() {
    openNotificationSettingsByJs()
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
    assertEquals(app.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    // Only the NEW_TASK bit is compared, since starting an activity from the application context
    // requires it; other flags may also be set.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
  }

  @Test
  fun statusTellsNeverAskedFromRefusals() {
    // With the asked flag absent and no rationale, the status is not_determined; after markAsked,
    // a true rationale turns it into denied_can_request with canRequestAgain true.
    assertEquals(listOf("not_determined", false), fields(status(::getNotificationPermissionByJs)).take(2))
    markAsked()
    shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
    assertEquals(listOf("denied_can_request", true), fields(status(::getNotificationPermissionByJs)).take(2))
  }

  @Test
  fun statusShowsWhatTheUserTurnedOff() {
    shadowOf(manager).setNotificationsEnabled(false)
    // The user set the channel to NONE; the status call's ensureNotificationChannels keeps it.
    manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "AgentLink", NotificationManager.IMPORTANCE_NONE))
    assertEquals(listOf(false, false), fields(status(::getNotificationPermissionByJs)).drop(2))
  }

  @Test
  fun withoutContextBothCallsAreUnsupported() {
    UTSAndroid.context = null
    assertEquals(listOf("unsupported", false, false, false), fields(status(::getNotificationPermissionByJs)))
    assertEquals("unsupported", status(::requestNotificationPermissionByJs).state)
  }

  @Test
  fun requestWithoutActivityLeavesAskedUnset() {
    UTSAndroid.activity = null
    // With no activity there is nothing to ask from, so the asked flag stays unset and the later
    // status still reads not_determined rather than denied_always.
    assertEquals("not_determined", status(::requestNotificationPermissionByJs).state)
    assertEquals("not_determined", status(::getNotificationPermissionByJs).state)
  }

  @Test
  @Config(sdk = [28])
  fun belowApi33RequestIsGrantedWithoutAsking() {
    // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so the request reports
    // granted, and a null lastRequestedPermission shows that no dialog was requested.
    assertEquals("granted", status(::requestNotificationPermissionByJs).state)
    assertNull(shadowOf(activity).lastRequestedPermission)
  }

  @Test
  fun settingsFallBackToAppDetails() {
    // checkActivities(true) makes startActivity throw when no activity resolves an intent; only
    // the details intent is registered, so the notification-settings intent cannot start and the
    // details intent is expected instead.
    shadowOf(app).checkActivities(true)
    val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + app.packageName))
    shadowOf(app.packageManager).addResolveInfoForIntent(details, ResolveInfo())
    openNotificationSettingsByJs()
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
    assertEquals("package:" + app.packageName, intent.dataString)
  }

  @Test
  fun callbackKeepsItsWrapper() {
    val callback = Statuses()
    getNotificationPermissionByJs(callback)
    // assertSame passes only if the second call leaves fnJS holding the same object the first call
    // left there.
    val wrapper = callback.fnJS
    getNotificationPermissionByJs(callback)
    assertSame(wrapper, callback.fnJS)
    assertEquals(2, callback.got.size)
  }
}
