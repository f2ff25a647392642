package callbacks

/** Callback that receives one Boolean. */
typealias ValueCallback = (Boolean) -> Unit
