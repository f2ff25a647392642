/*
 * Callable that forwards a process name and display id to MainActivity.postOnMainThread. Each
 * variant value, including any value not listed, makes the same call with the same arguments.
 */
package app.icon

import com.example.car_launcher.MainActivity

class MainActivityCallback(
    private val receiver: MainActivity,
    private val variant: Int,
) : (String, Int) -> Unit {
    override fun invoke(processName: String, displayId: Int) {
        when (variant) {
            0 -> receiver.postOnMainThread(processName, displayId)
            1 -> receiver.postOnMainThread(processName, displayId)
            2 -> receiver.postOnMainThread(processName, displayId)
            3 -> receiver.postOnMainThread(processName, displayId)
            else -> receiver.postOnMainThread(processName, displayId)
        }
    }
}
