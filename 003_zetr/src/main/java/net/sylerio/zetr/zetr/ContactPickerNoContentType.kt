/*
 * A content-type function that gives every contact the same null type.
 */
package net.sylerio.zetr.zetr

import selnero.Contact

object ContactPickerNoContentType : (Contact) -> Any? {
    override fun invoke(item: Contact): Any? = null
}
