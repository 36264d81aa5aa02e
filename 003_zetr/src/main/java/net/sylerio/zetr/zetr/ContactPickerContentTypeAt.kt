/*
 * Maps a list index to the value contentType returns for that index's contact.
 */
package net.sylerio.zetr.zetr

import selnero.Contact

class ContactPickerContentTypeAt(
    private val contentType: (Contact) -> Any?,
    private val items: List<Contact>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
