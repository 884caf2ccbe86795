package nep.timeline.cirno.screen

/**
 * Named bundle of memory-reclaim tuning values; name and description are for display only and take
 * no part in applying or matching.
 */
private data class RecyclePreset(
    val name: String,
    val description: String,
    val psiSomeThreshold: Double,
    val psiHighMultiplier: Double,
    val psiStopThreshold: Double,
    val cooldownMs: Int,
    val maxRoundsPerCycle: Int,
    val maxAppsPerRound: Int,
    val minCgroupBytes: Long,
    val maxBytesPerApp: Long,
    val reclaimRatio: Double,
    val sampleIntervalMs: Int
) {
    /**
     * copy overwrites only these ten fields, so every other setting in the config is kept as it
     * was.
     */
    fun applyTo(config: MemoryUiConfig): MemoryUiConfig =
        config.copy(
            sampleIntervalMs = sampleIntervalMs,
            psiSomeThreshold = psiSomeThreshold,
            psiHighMultiplier = psiHighMultiplier,
            psiStopThreshold = psiStopThreshold,
            cooldownMs = cooldownMs,
            maxRoundsPerCycle = maxRoundsPerCycle,
            maxAppsPerRound = maxAppsPerRound,
            minCgroupBytes = minCgroupBytes,
            maxBytesPerApp = maxBytesPerApp,
            reclaimRatio = reclaimRatio
        )

    /**
     * Checks exactly the fields applyTo sets, using exact equality, so any single edited value,
     * even a Double, means no match.
     */
    fun matches(config: MemoryUiConfig): Boolean =
        config.psiSomeThreshold == psiSomeThreshold &&
            config.psiHighMultiplier == psiHighMultiplier &&
            config.psiStopThreshold == psiStopThreshold &&
            config.cooldownMs == cooldownMs &&
            config.maxRoundsPerCycle == maxRoundsPerCycle &&
            config.maxAppsPerRound == maxAppsPerRound &&
            config.minCgroupBytes == minCgroupBytes &&
            config.maxBytesPerApp == maxBytesPerApp &&
            config.reclaimRatio == reclaimRatio &&
            config.sampleIntervalMs == sampleIntervalMs
}
