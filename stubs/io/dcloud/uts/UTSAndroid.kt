// Stand-in for the uni-app runtime (package io.dcloud.uts), which loads this module on a device and is served
// by no registry. Only the members that the module calls; the host (the example, the tests) hands over
// the application context and the activity.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

annotation class JsonNotNull

open class UTSObject

// The host's wrapper of a script function: invoked with the values handed to the script.
abstract class UTSCallback {
  var fnJS: Any? = null

  abstract operator fun invoke(vararg args: Any?)
}

fun <T> _uA(vararg items: T): List<T> = items.toList()

object UTSAndroid {
  var context: Context? = null
  var activity: Activity? = null

  fun getAppContext(): Context? = context

  fun getUniActivity(): Activity? = activity

  // Asks Android, then calls onAllowed when every permission is granted, else onRefused, with (granted, refused).
  fun requestSystemPermission(
    activity: Activity,
    permissions: List<String>,
    onAllowed: (List<String>, List<String>) -> Unit,
    onRefused: (List<String>, List<String>) -> Unit
  ) {
    activity.requestPermissions(permissions.toTypedArray(), 0)
    // Android's requestPermissions returns before the user answers, but this stub checks at once,
    // so it reports permissions as they stood before the reply.
    val (granted, refused) = permissions.partition { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    if (refused.isEmpty()) onAllowed(granted, refused) else onRefused(granted, refused)
  }
}
