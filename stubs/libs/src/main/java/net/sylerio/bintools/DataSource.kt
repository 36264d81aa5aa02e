// Stand-in for the maker's bintools library (DataSource): only the members the callers use.
package net.sylerio.bintools

/** A forward-only reader of bytes. */
interface DataSource {
    /** Thrown when a read goes past the end of the data. */
    class EndOfData : Exception("end of data")

    fun readByte(): Byte

    /** Reads exactly [size] bytes or throws [EndOfData]. */
    fun readBytes(size: Int): ByteArray
}

private class ByteArrayDataSource(private val data: ByteArray) : DataSource {
    private var position = 0

    override fun readByte(): Byte {
        if (position >= data.size) throw DataSource.EndOfData()
        return data[position++]
    }

    override fun readBytes(size: Int): ByteArray {
        require(size >= 0) { "negative size: $size" }
        if (size > data.size - position) throw DataSource.EndOfData()
        val result = data.copyOfRange(position, position + size)
        position += size
        return result
    }
}

/** Reads this array from its first byte; the array is not copied. */
fun ByteArray.toDataSource(): DataSource = ByteArrayDataSource(this)
