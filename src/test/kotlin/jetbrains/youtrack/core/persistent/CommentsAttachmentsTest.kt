/*
 * Tests persistent comments, reactions, mentions, channels, text metadata, file metadata and
 * upload MIME detection. The entities come from the plain types and helpers in DocumentsSupport,
 * in a store built by documentStore. Each test creates its entities in one transactional block and
 * returns them, then checks them in later blocks, so the assertions see committed state and
 * constraint failures surface when the block commits.
 */
package jetbrains.youtrack.core.persistent

import java.awt.Dimension
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import javax.imageio.ImageIO
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.youtrack.core.MimeTypeConverter
import jetbrains.youtrack.core.newTestUser
import jetbrains.youtrack.core.persistent.article.XdTextMetadata
import jetbrains.youtrack.core.transactional
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.toList
import org.apache.commons.fileupload.disk.DiskFileItem
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CommentsAttachmentsTest {
    private val testStore = documentStore()

    @AfterEach
    fun close() = testStore.close()

    /**
     * Encodes a blank RGB image of the given size as PNG bytes, so attachments carry content that
     * image readers can decode.
     */
    private fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    @Test
    fun `a comment on an issue keeps its text as markup and finds its attachments by name`() {
        val comment = transactional {
            val user = newTestUser("ann")
            PlainComment.new {
                issue = newIssue(user)
                author = user
                markupText = "see **this**"
                attachments.add(newAttachment("a.png", png(1, 1)))
            }
        }
        transactional {
            assertEquals(listOf(comment), XdComment.all().toList())
            // The markup set through markupText reads back unchanged from text.
            assertEquals("see **this**", comment.text)
            assertEquals("a.png", comment.resolveFileByName("a.png")?.name)
            // resolveFileByName matches on the attachment name and gives null for a name no
            // attachment has.
            assertNull(comment.resolveFileByName("b.png"))
        }
    }

    @Test
    fun `a reaction is one per user and kind, shared by issues, and leaves them when deleted`() {
        val (issues, reaction) = transactional {
            val user = newTestUser("ann")
            val reaction = XdReaction.new { author = user; reaction = "thumbs-up" }
            val issues = listOf(newIssue(user), newIssue(user))
            // The same reaction entity is linked to both issues.
            issues.forEach { it.reactions.add(reaction) }
            issues to reaction
        }
        assertThrows<ConstraintsValidationException> {
            // Same author (issues[0].reporter is ann) and same kind as the first reaction, so the
            // commit fails with ConstraintsValidationException.
            transactional { XdReaction.new { author = issues[0].reporter; this.reaction = "thumbs-up" } }
        }
        transactional {
            assertTrue(issues.all { reaction in it.reactions })
            // Deleting the reaction removes it from the reactions of both issues, as the next
            // block checks.
            reaction.delete()
        }
        transactional { assertTrue(issues.all { it.reactions.toList().isEmpty() }) }
    }

    @Test
    fun `mentions keep their opposite ends, and a deleted channel is cleared`() {
        val (issue, other, article) = transactional {
            val user = newTestUser("ann")
            val issue = newIssue(user)
            val other = newIssue(user)
            val article = newArticle(issue)
            // Only one end of each mention is set here; the checks below find the opposite ends
            // filled in.
            issue.mentionedIssues.add(other)
            issue.mentionedArticles.add(article)
            article.mentionedIssues.add(other)
            val channel = PlainChannel.new { name = "mail"; type = "MailboxChannel" }
            issue.channel = channel
            article.channel = channel
            Triple(issue, other, article)
        }
        transactional {
            assertTrue(issue in other.mentionedInIssues)
            assertTrue(issue in article.mentionedInIssues)
            assertTrue(article in other.mentionedInArticles)
            // Deleting the shared channel sets the channel of both the issue and the article to
            // null.
            issue.channel!!.delete()
        }
        transactional {
            assertNull(issue.channel)
            assertNull(article.channel)
        }
    }

    @Test
    fun `an issue resolves attachments by name, and text metadata is found per article`() {
        transactional {
            val issue = newIssue(newTestUser("ann"))
            issue.attachments.add(newAttachment("log.txt", "x".toByteArray()))
            assertEquals("log.txt", issue.resolveFileByName("log.txt")?.name)
            assertNull(issue.resolveFileByName("other.txt"))

            val article = newArticle(issue)
            // parent, field name and offsets 0..4 describe a span of the article's description.
            val metadata = XdTextMetadata.new { parent = article; textFieldName = "description"; startOffset = 0; endOffset = 4 }
            assertEquals(metadata, XdTextMetadata.find(article, metadata.uuid))
            // The same uuid under a different article finds nothing, so find is scoped to the
            // article.
            assertNull(XdTextMetadata.find(newArticle(issue), metadata.uuid))
            assertTrue(metadata in article.textMetadatas)
        }
    }

    @Test
    fun `file metadata gives size, MIME type, image format and dimensions, PNG by default`() {
        transactional {
            // The declared type carries a parameter; FileMeta keeps only "image/png".
            val image = newAttachment("a.png", png(3, 2), "image/png; q=1")
            val meta = FileMeta(image)
            assertEquals(image.size, meta.size)
            assertEquals("image/png", meta.mimeType)
            assertEquals("png", meta.format)
            // countDimension decodes the PNG and reports width 3 and height 2.
            assertEquals(Dimension(3, 2), FileMeta.countDimension(image, meta.mimeType))
            // usePngAsDefault leaves a file that already has a format alone, name and format
            // unchanged. forcePng then sets the format to "PNG" in upper case.
            meta.usePngAsDefault()
            assertEquals("a.png" to "png", meta.name to meta.format)
            meta.forcePng()
            assertEquals("PNG", meta.format)

            // One byte with a generic type gives no image format, so format is null.
            val scan = FileMeta(newAttachment("scan.xyz", byteArrayOf(1), "application/octet-stream"))
            assertNull(scan.format)
            scan.usePngAsDefault()
            // With no format, usePngAsDefault sets the format, the MIME type and the file
            // extension to PNG.
            assertEquals(listOf("PNG", "image/png", "scan.png"), listOf(scan.format, scan.mimeType, scan.name))

            // no size without content, for a type that is no image and for content no reader can read
            val none = Dimension(-1, -1)
            assertEquals(none, FileMeta.countDimension(newAttachment("a.png", null), "image/png"))
            assertEquals(none, FileMeta.countDimension(newAttachment("a.png", png(1, 1)), "text/plain"))
            assertEquals(none, FileMeta.countDimension(newAttachment("a.png", byteArrayOf(1, 2, 3)), "image/png"))
        }
    }

    @Test
    fun `an upload keeps a declared type of a known category and is sniffed otherwise`() {
        val closed = mutableListOf<String?>()
        // Every upload holds the same PNG bytes (written below), stored on disk only above 1024
        // bytes. Its stream records the declared content type when closed.
        fun upload(contentType: String?) = object : DiskFileItem("file", contentType, false, "upload", 1024, null) {
            override fun getInputStream() = object : FilterInputStream(super.getInputStream()) {
                override fun close() = super.close().also { closed += contentType }
            }
        }.apply {
            outputStream.use { it.write(png(1, 1)) }
        }
        // A declared type of a known category is kept as declared, even though the content is PNG.
        assertEquals("image/jpeg", MimeTypeConverter.calculateMimeType(upload("image/jpeg")))
        assertEquals("multipart/mixed", MimeTypeConverter.calculateMimeType(upload("multipart/mixed")))
        // An unknown or missing type is sniffed from the content, giving image/png.
        assertEquals("image/png", MimeTypeConverter.calculateMimeType(upload("unknown/thing")))
        assertEquals("image/png", MimeTypeConverter.calculateMimeType(upload(null)))
        // each sniffed upload's stream is closed
        assertEquals(listOf("unknown/thing", null), closed)
        // The overload taking a file name gets the type from the extension.
        assertEquals("application/pdf", MimeTypeConverter.calculateMimeType("manual.pdf"))
    }
}
