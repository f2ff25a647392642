package app.icon

import com.example.car_launcher.MainActivity

class MainActivityCallback(
    private val receiver: MainActivity,
    private val variant: Int,
) : (String, Int) -> Unit {
    override fun invoke(p1: String, p2: Int) {
        when (variant) {
            0 -> receiver.postOnMainThread(p1, p2)
            1 -> receiver.postOnMainThread(p1, p2)
            2 -> receiver.postOnMainThread(p1, p2)
            3 -> receiver.postOnMainThread(p1, p2)
            else -> receiver.postOnMainThread(p1, p2)
        }
    }
}
