package virtualdisplay

import java.nio.ByteBuffer

// Request for a platform view shown through a virtual display
data class VirtualDisplayViewCreationRequest(
    val viewId: Int,
    val viewType: String,
    val logicalWidth: Double,
    val logicalHeight: Double,
    val direction: Int,
    val scale: Double,
    // Extra creation parameters
    val params: ByteBuffer?
)
