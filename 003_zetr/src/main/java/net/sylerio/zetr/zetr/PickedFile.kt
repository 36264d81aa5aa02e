/*
 * Holds a picked file's name, MIME type, size and bytes, with equality, hashing and text built
 * from the byte contents.
 */
package net.sylerio.zetr.zetr

class PickedFile(
    val name: String,
    val mimeType: String,
    val size: Long,
    val data: ByteArray,
) {
    /**
     * Arrays compare by reference, so contentEquals lets two files with equal bytes match, and
     * contentHashCode below keeps hashing consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PickedFile) return false
        return name == other.name &&
                mimeType == other.mimeType &&
                size == other.size &&
                data.contentEquals(other.data)
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + size.hashCode()
        result = 31 * result + data.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "PickedFile(name=$name, mimeType=$mimeType, size=$size, data=${data.contentToString()})"
    }
}
