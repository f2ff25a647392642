/*
 * Hands an Intent from IntentReceiver to a caller blocked in takeIntent through a
 * SynchronousQueue, which has no capacity.
 */
package app.icon

import android.content.IIntentSender
import android.content.Intent
import android.content.IntentSender
import java.util.concurrent.SynchronousQueue

class IntentSenderHolder {

  val intentQueue = SynchronousQueue<Intent>()
  val receiver = IntentReceiver(this@IntentSenderHolder)

  fun getIntentSender(): IntentSender {
    return IntentSender(receiver as IIntentSender)
  }

  fun takeIntent(): Intent {
    return try {
      intentQueue.take()!!
    } catch (e: InterruptedException) {
      // An interruption is rethrown unchecked.
      throw RuntimeException(e)
    }
  }
}
