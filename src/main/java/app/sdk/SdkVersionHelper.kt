package app.sdk

import android.content.Context

/** The context to build views with and the view generation of the running level (4 Q to 7 T). */
class SdkVersionHelper(val context: Context, val version: Int)
