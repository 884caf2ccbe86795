package nep.timeline.cirno.screen

/**
 * Each call delegates to loadUiConfig; this wrapper adds no caching or error handling.
 */
internal fun loadUiConfigSnapshot(): MemoryUiConfig {
    return loadUiConfig()
}
