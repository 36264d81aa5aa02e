/*
 * Builds a position's key by passing its index and item to key.
 */
package net.sylerio.zetr.zetr

class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
