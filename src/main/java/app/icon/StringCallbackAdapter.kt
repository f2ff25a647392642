/*
 * Forwards a string to a plugin HandlerChannel by posting send on the owner's context, cast to
 * Handler.
 */
package app.icon

import app.channel.HandlerChannel
import android.os.Handler

class StringCallbackAdapter(private val target: ConnectivityPlugin, private val index: Int) : (String) -> Unit {
  override fun invoke(it: String) {
    // Index 0 picks wifiStateReceiver; any other index picks networkCallback.
    when (index) {
      0 -> {
        val channel = target.wifiStateReceiver as HandlerChannel
        ((channel.owner as ConnectivityPlugin).context as Handler).post { channel.send(it) }
      }
      else -> {
        val channel = target.networkCallback as HandlerChannel
        ((channel.owner as ConnectivityPlugin).context as Handler).post { channel.send(it) }
      }
    }
  }
}
