package nep.timeline.cirno.screen

/**
 * Data-class equality includes userId, so the same packageName under two users stays distinct.
 */
private data class AppDetailTarget(
    val appName: String,
    val packageName: String,
    val userId: Int,
)
