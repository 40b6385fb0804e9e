/*
 * Holds the notification permission result passed to JS callbacks: a state string plus three
 * flags, each defaulting to false.
 */
package uts.sdk.modules.agentlinkNotificationPermission

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class NativeNotificationPermissionStatus(
  @JsonNotNull
  var state: String,
  @JsonNotNull
  var canRequestAgain: Boolean = false,
  @JsonNotNull
  var notificationsEnabled: Boolean = false,
  @JsonNotNull
  var channelEnabled: Boolean = false
) : UTSObject()
