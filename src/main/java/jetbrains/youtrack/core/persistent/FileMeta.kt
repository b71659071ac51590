/*
 * Holds a persistent file's size, MIME type without parameters, ImageIO writer format name and
 * file name, and can switch these to PNG when no writer format is known or PNG is required. The
 * companion measures image width and height by trying each ImageIO reader registered for the MIME
 * type in turn, reopening the file's content between attempts. It returns -1 by -1 when nothing
 * succeeds. Instances read the file only in the constructor.
 */
package jetbrains.youtrack.core.persistent

import java.awt.Dimension
import java.io.IOException

import javax.imageio.ImageIO
import javax.imageio.ImageReader
import javax.imageio.stream.ImageInputStream

import mu.KLogging

import org.apache.commons.io.FilenameUtils

class FileMeta constructor(file: XdPersistentFile) {
    companion object : KLogging() {

        var MAX_RESAMPLING_RATIO: Double = 0.05

        /**
         * Returns the size from the first reader that decodes the image; null content, a non-image
         * type, no matching reader or every reader failing all give Dimension(-1, -1). Width and
         * height come from reader.minIndex, the first image the reader allows, so for multi-image
         * formats only that image is measured.
         */
        fun countDimension(file: XdPersistentFile, type: String?): Dimension {
            var content = file.content
            if (content != null) {
                try {
                    if (mimeTypeIsImage(type)) {
                        val readers = ImageIO.getImageReadersByMIMEType(type)
                        var reader: ImageReader

                        while (readers.hasNext()) {
                            reader = readers.next()
                            try {
                                val iis = ImageIO.createImageInputStream(content)
                                reader.input = iis
                                val width = reader.getWidth(reader.minIndex)
                                val height = reader.getHeight(reader.minIndex)
                                return Dimension(width, height)
                            } catch (io: IOException) {
                                logger.debug(io) { "Failed to read dimensions of ${file.name} as $type" }
                            } finally {
                                (reader.input as? ImageInputStream)?.close()
                                reader.dispose()
                            }

                            // the failed reader has consumed the stream, reopen it for the next reader
                            content!!.close()
                            content = file.content
                            if (content == null) {
                                logger.error { "Content of ${file.name} is not available" }
                                break
                            }
                        }
                    }
                } catch (e: Exception) {
                    logger.error(e) { "Failed to count image dimension" }
                } finally {
                    // Closes whichever content stream is current, including one reopened inside
                    // the loop, and ignores close failures so the fallback result is still
                    // returned.
                    try {
                        content?.close()
                    } catch (io: IOException) {
                    }

                }
            }
            return Dimension(-1, -1)
        }

        fun stripMimeTypeSubHeaders(mimeType: String?): String? {
            if (mimeType.isNullOrEmpty())
                return mimeType

            // For "image/png; charset=x" the index is 9 and the result is "image/png"; a type
            // without ';' comes back unchanged, as do null and empty input.
            val paramSeparatorIndex = mimeType.indexOf(';')
            return if (paramSeparatorIndex < 0)
                mimeType
            else
                mimeType.substring(0, paramSeparatorIndex)
        }

        fun mimeTypeIsImage(mimeType: String?): Boolean {
            // The check ignores case, so "Image/JPEG" counts as an image; parameters after ';' are
            // not stripped here.
            return mimeType != null && mimeType.lowercase().startsWith("image/")
        }
    }


    var size: Long
    var mimeType: String? = null
        private set
    var format: String? = null
        private set
    var name: String
        private set

    init {
        size = file.size
        mimeType = stripMimeTypeSubHeaders(file.mimeType)
        // Must come after the mimeType assignment, because imageWriterFormat reads the already
        // stripped mimeType property.
        format = imageWriterFormat
        name = file.name
    }

    /**
     * Acts only when no writer format was found, replacing the extension so "scan.xyz" becomes
     * "scan.png".
     */
    fun usePngAsDefault() {
        if (format == null) {
            format = "PNG"
            mimeType = "image/png"
            name = FilenameUtils.removeExtension(name) + ".png"
        }
    }

    /**
     * Clearing format first makes usePngAsDefault apply in every case, renaming the file too.
     */
    fun forcePng() {
        format = null
        usePngAsDefault()
    }

    private val imageWriterFormat: String?
        get() {
            var writerFormatName: String? = null
            val mimeType = mimeType
            if (mimeType.isNullOrEmpty()) return null

            // Only the first writer ImageIO offers and its first format name are used; with no
            // writer or no names the result is null.
            val writers = ImageIO.getImageWritersByMIMEType(mimeType)
            if (writers.hasNext()) {
                val imageWriter = writers.next()
                val formatNames = imageWriter.originatingProvider.formatNames
                if (!formatNames.isEmpty()) {
                    writerFormatName = formatNames[0]
                }
                imageWriter.dispose()
            }

            return writerFormatName
        }
}
