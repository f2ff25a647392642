/*
 * Builds a list of app maps by passing each launchable app from the activity's app manager to
 * buildAppInfo and dropping null results. No launchable apps gives an empty list.
 */
package app.icon

import com.example.car_launcher.MainActivity

class AppListCoroutine(private val activity: MainActivity) {

    operator fun invoke(): ArrayList<Map<String, Any?>> {
        val appManager = activity.appManager
        val apps = appManager.launchableApps.values
        val results = ArrayList<Map<String, Any?>>()
        for (appInfo in apps) {
            val info = appManager.buildAppInfo(appInfo)
            if (info != null) {
                results.add(info)
            }
        }
        return results
    }
}
