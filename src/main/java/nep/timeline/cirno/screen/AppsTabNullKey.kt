package nep.timeline.cirno.screen

/**
 * Ignores its argument and always returns null, whatever is passed.
 */
internal object AppsTabNullKey : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?): Nothing? = null
}
