package extensions

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** The argument under key; when it is absent, replies with error "1" and gives null. */
fun <T> MethodCall.requireArgument(result: MethodChannel.Result, key: String): T? {
    val value = argument<T>(key)
    if (value == null) {
        result.error("1", "missing argument \"$key\"", null)
    }
    return value
}
