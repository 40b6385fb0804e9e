package uts.sdk.modules.agentlinkNotificationPermission;

public final class R {
    private R() {}
}
