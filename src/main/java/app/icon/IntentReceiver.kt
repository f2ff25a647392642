package app.icon

import android.content.IIntentReceiver
import android.content.IIntentSender
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import java.util.concurrent.TimeUnit

/** The intent sender's other end: hands each intent the system sends over to the holder's taker. */
class IntentReceiver(val holder: IntentSenderHolder) : IIntentSender.Stub() {
    override fun send(
        code: Int,
        intent: Intent,
        resolvedType: String?,
        whitelistToken: IBinder?,
        finishedReceiver: IIntentReceiver?,
        requiredPermission: String?,
        options: Bundle?
    ) {
        holder.intentQueue.offer(intent, 5, TimeUnit.SECONDS)
    }
}
