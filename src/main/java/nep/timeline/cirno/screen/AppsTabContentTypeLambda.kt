package nep.timeline.cirno.screen

internal class AppsTabContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Turns a list index into that item's content type; index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
