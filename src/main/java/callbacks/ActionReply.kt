package callbacks

import io.flutter.plugin.common.MethodChannel

/** Answers a channel call with whether the system carried out the action. */
class ActionReply(val result: MethodChannel.Result) {
    fun invoke(succeeded: Boolean) {
        result.success(succeeded)
    }
}
