/*
 * Works out a MIME type for an uploaded file or a file name. It trusts the declared content type
 * when its top-level category is known, and otherwise sniffs the file's bytes with Tika.
 */
package jetbrains.youtrack.core

import java.io.BufferedInputStream
import java.io.IOException

import mu.KLogging

import org.apache.commons.fileupload.disk.DiskFileItem
import org.apache.tika.Tika
import org.apache.tika.mime.MediaType

object MimeTypeConverter : KLogging() {

    private val tika = Tika()

    private val knownMimeCategories = setOf("text", "image", "audio", "video", "application", "chemical", "model", "font", "message", "multipart")


    fun calculateMimeType(diskFileItem: DiskFileItem): String {
        var contentType = diskFileItem.contentType
        if (contentType != null) {
            // The type is split at "/" and only the first segment is checked, so "image/png"
            // returns at once, while "x-custom/thing" goes on to sniffing.
            if (contentType.split("/")[0] in knownMimeCategories) {
                return contentType
            }
        }

        // if sniffing fails, the declared content type is kept
        try {
            contentType = diskFileItem.inputStream.use { tika.detect(BufferedInputStream(it)) }
        } catch (ioe: IOException) {
            logger.warn(ioe) { "Can't sniff mime type" }
        }
        // This fallback applies only when the declared type was null and sniffing threw.
        return contentType ?: MediaType.OCTET_STREAM.toString()
    }

    fun calculateMimeType(fileName: String): String = tika.detect(fileName).toString()
}
