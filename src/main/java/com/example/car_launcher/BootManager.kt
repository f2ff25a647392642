package com.example.car_launcher

import android.content.Context
import android.provider.Settings

/**
 * Once per boot of the head unit: setup tells whether this start is the first since the device
 * booted, and start then marks the device as provisioned and set up, which HOME and notifications
 * need on a unit that has no setup wizard to do it.
 */
class BootManager {
    var firstStartSinceBoot = false
        private set
    private var bootCount = 0

    fun setup(activity: MainActivity) {
        bootCount = Settings.Global.getInt(activity.contentResolver, Settings.Global.BOOT_COUNT, 0)
        val seen = prefs(activity).getInt("bootCount", -1)
        firstStartSinceBoot = seen != bootCount
    }

    fun start(activity: MainActivity) {
        if (!firstStartSinceBoot) return
        Settings.Global.putInt(activity.contentResolver, Settings.Global.DEVICE_PROVISIONED, 1)
        Settings.Secure.putInt(activity.contentResolver, "user_setup_complete", 1)
        prefs(activity).edit().putInt("bootCount", bootCount).apply()
        firstStartSinceBoot = false
    }

    private fun prefs(activity: MainActivity) =
        activity.createDeviceProtectedStorageContext().getSharedPreferences("mainActivity", Context.MODE_PRIVATE)
}
