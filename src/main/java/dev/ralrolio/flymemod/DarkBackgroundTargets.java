/*
 * Holds a fixed, immutable set of package names and answers whether a given name is in it. Nothing
 * can be added or removed at run time, so the set can only be changed by editing the literal
 * below.
 */
package dev.ralrolio.flymemod;

import java.util.Set;

/**
 * Only static members and a private constructor, so no instance is ever created; callers use the
 * static membership test.
 */
final class DarkBackgroundTargets {
    /**
     * Set.of builds an unmodifiable set. It throws during class initialization if the literal
     * contains a duplicate or a null, so every entry added here must be unique. Entries are
     * compared as whole strings, so each nested package must be listed on its own:
     * "com.android.systemui" does not cover
     * "com.android.systemui.accessibility.accessibilitymenu", which therefore appears as a
     * separate entry.
     */
    private static final Set<String> PACKAGES = Set.of(
            "com.android.DeviceAsWebcam",
            "com.android.alarmclock",
            "com.android.avatarpicker",
            "com.android.backupconfirm",
            "com.android.bips",
            "com.android.bluetooth.channelsoundingtestapp",
            "com.android.calendar",
            "com.android.carrierdefaultapp",
            "com.android.certinstaller",
            "com.android.companiondevicemanager",
            "com.android.credentialmanager",
            "com.android.devicediagnostics",
            "com.android.devicelockcontroller",
            "com.android.dialer",
            "com.android.documentsui",
            "com.android.dynsystem",
            "com.android.egg",
            "com.android.email",
            "com.android.emergency",
            "com.android.incallui",
            "com.android.intentresolver",
            "com.android.keychain",
            "com.android.managedprovisioning",
            "com.android.mms",
            "com.android.musicfx",
            "com.android.nfc",
            "com.android.packageinstaller",
            "com.android.permissioncontroller",
            "com.android.phone",
            "com.android.provision",
            "com.android.server.telecom",
            "com.android.settings",
            "com.android.shell",
            "com.android.soundrecorder",
            "com.android.storagemanager",
            "com.android.systemui",
            "com.android.systemui.accessibility.accessibilitymenu",
            "com.android.traceur",
            "com.android.vpndialogs",
            "com.android.wallpapercropper",
            "com.fido.asm",
            "com.flyme.ability",
            "com.flyme.agentruntime",
            "com.flyme.ai.taskagent",
            "com.flyme.aicymanager",
            "com.flyme.auto.launcherflow",
            "com.flyme.auto.notificationflow",
            "com.flyme.callagent",
            "com.flyme.dck.service",
            "com.flyme.linkUnion",
            "com.flyme.linkpc",
            "com.flyme.meizu.store",
            "com.flyme.netadmin",
            "com.flyme.safebox",
            "com.flyme.sceneengine",
            "com.flyme.secureservice",
            "com.flyme.smartcard",
            "com.flyme.systemuieditor",
            "com.flyme.systemuiex",
            "com.flyme.systemuitools",
            "com.flyme.telecom.usagedata.service",
            "com.flyme.virtualdevice",
            "com.flyme.voiceinteract",
            "com.meizu.account",
            "com.meizu.account.pay",
            "com.meizu.alphame",
            "com.meizu.assistant",
            "com.meizu.battery",
            "com.meizu.callsetting",
            "com.meizu.cloud",
            "com.meizu.commdiagnostic",
            "com.meizu.connectivitysettings",
            "com.meizu.customizecenter",
            "com.meizu.earphone",
            "com.meizu.filemanager",
            "com.meizu.flyme.calculator",
            "com.meizu.flyme.find",
            "com.meizu.flyme.launcher",
            "com.meizu.flyme.sdkstage",
            "com.meizu.flyme.service.find",
            "com.meizu.flyme.toolbox",
            "com.meizu.flyme.update",
            "com.meizu.flyme.weather",
            "com.meizu.linetest",
            "com.meizu.location",
            "com.meizu.logreport",
            "com.meizu.media.gallery",
            "com.meizu.media.imageservice",
            "com.meizu.meizuiot",
            "com.meizu.meizuuwbtest",
            "com.meizu.mstore",
            "com.meizu.mzbasestationsafe",
            "com.meizu.mznfcpay",
            "com.meizu.mzsyncservice",
            "com.meizu.net.pedometer",
            "com.meizu.net.search",
            "com.meizu.netcontactservice",
            "com.meizu.notepaper",
            "com.meizu.perfui",
            "com.meizu.picker",
            "com.meizu.powersave",
            "com.meizu.pps",
            "com.meizu.remotecooperation",
            "com.meizu.safe",
            "com.meizu.setup",
            "com.meizu.share",
            "com.meizu.suggestion",
            "com.meizu.superalgorithmservice",
            "com.meizu.telephonyengineermode",
            "com.meizu.test.mzlinetest",
            "com.meizu.voiceassistant",
            "com.meizu.wallpapersetting",
            "com.meizu.wear",
            "com.upuphone.carlink",
            "com.upuphone.starrynet",
            "com.wapi.wapicertmanage");

    /**
     * Private so the class cannot be instantiated.
     */
    private DarkBackgroundTargets() {
    }

    /**
     * Matching is exact and case-sensitive, with no prefix or wildcard handling. For example,
     * "com.android.settings" matches, but "com.android.settings.extra" and "COM.ANDROID.SETTINGS"
     * do not.
     */
    static boolean contains(String packageName) {
        // A set built by Set.of rejects null queries with NullPointerException rather than
        // returning false, so callers must pass a non-null name.
        return PACKAGES.contains(packageName);
    }
}
