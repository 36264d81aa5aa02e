/*
 * Turns a list index into the key function's result for that index's contact.
 */
package net.sylerio.zetr.zetr

import selnero.Contact

class ContactPickerKeyAt(
    private val key: (Contact) -> Any,
    private val items: List<Contact>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
