package virtualdisplay

/** Callback that receives one Int, such as a texture or display id. */
fun interface IntCallback {
    fun invoke(value: Int)
}
