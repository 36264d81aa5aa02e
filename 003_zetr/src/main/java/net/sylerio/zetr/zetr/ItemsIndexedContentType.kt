/*
 * Returns null as the content type for every list position.
 */
package net.sylerio.zetr.zetr

class ItemsIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
