package nep.timeline.cirno.screen

/**
 * Every field has a default, so MemoryUiConfig() is complete: 5 s sampling, 15 s cooldown, and
 * byte limits of 32 MiB (33,554,432) and 128 MiB (134,217,728).
 */
internal data class MemoryUiConfig(
    val enabled: Boolean = true,
    val dryRun: Boolean = false,
    val enableReclaim: Boolean = true,
    val enableCompact: Boolean = true,
    val useSwapReclaim: Boolean = false,
    val frozenOnly: Boolean = true,
    val screenOffOnly: Boolean = false,
    val sampleIntervalMs: Int = 5000,
    val psiSomeThreshold: Double = 5.0,
    val psiHighMultiplier: Double = 2.0,
    val psiStopThreshold: Double = 1.0,
    val cooldownMs: Int = 15000,
    val maxRoundsPerCycle: Int = 2,
    val maxAppsPerRound: Int = 4,
    val minCgroupBytes: Long = (32L * 1024 * 1024),
    val maxBytesPerApp: Long = (128L * 1024 * 1024),
    val reclaimRatio: Double = 0.1,
    val foregroundGuard: Boolean = false,
    val foregroundHighRatio: Double = 0.8,
    val foregroundColdCompact: Boolean = false,
    val foregroundColdIntervalMs: Int = 30000,
    val foregroundReclaim: Boolean = false,
    val requestSeq: Long = 0L,
)
