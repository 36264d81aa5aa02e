package net.sylerio.zetr.zetr

import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.sylerio.zetr.rpc.LocalStore

/**
 * [LocalStore] kept as one file per key in [dir]. File names are the URL-encoded keys, so keys
 * with slashes stay flat; a put writes a temporary file and moves it into place.
 */
internal class FileLocalStore(
    private val dir: File,
) : LocalStore {
    private fun fileOf(key: String): File = File(dir, URLEncoder.encode(key, Charsets.UTF_8))

    override suspend fun get(key: String): ByteArray? = withContext(Dispatchers.IO) {
        val file = fileOf(key)
        if (file.isFile) file.readBytes() else null
    }

    override suspend fun put(key: String, data: ByteArray) {
        withContext(Dispatchers.IO) {
            dir.mkdirs()
            val target = fileOf(key)
            val temp = File(dir, target.name + ".tmp")
            temp.writeBytes(data)
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
    }

    override suspend fun delete(key: String) {
        withContext(Dispatchers.IO) {
            fileOf(key).delete()
        }
    }

    override suspend fun listKeys(prefix: String): List<String> = withContext(Dispatchers.IO) {
        (dir.listFiles() ?: emptyArray())
            .filter { it.isFile && !it.name.endsWith(".tmp") }
            .map { URLDecoder.decode(it.name, Charsets.UTF_8) }
            .filter { it.startsWith(prefix) }
            .sorted()
    }

    override fun close() {
        // Nothing stays open between calls.
    }
}
