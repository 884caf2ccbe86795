package nep.timeline.cirno.screen

/**
 * Data class: two rows are equal only when name, pid and all three flags match.
 */
internal data class ProcessRowUi(
    val name: String,
    val pid: Int,
    val frozen: Boolean,
    val manuallyFrozen: Boolean,
    val running: Boolean,
)
