/*
 * Tests the single notifications settings entity that XdNotificationsConfig.get() returns, its
 * SMTP validation and base-URL host. It also covers the mail-protocol enum entities and the
 * watch-rule bit masks. The store's CentralManager bean decides whether dumb mode is on, so one
 * test closes the store and starts another with dumb mode.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.youtrack.core.TestStore
import jetbrains.youtrack.core.app.XdPackageLanguage
import jetbrains.youtrack.core.app.XdWidgetScope
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.transactionalReadonly
import jetbrains.youtrack.core.watch.RuleType
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import webr.framework.controller.CentralManager

class NotificationsConfigTest {
    /**
     * A var so a test can replace the store; close closes whichever store is current.
     */
    private var testStore = TestStore("centralManager" to CentralManager())

    @AfterEach
    fun close() = testStore.close()

    @Test
    fun `the settings start with REST and persistent notifications on and SMTP off`() {
        transactional {
            val config = XdNotificationsConfig.get()
            assertTrue(config.enableRestNotifications && config.enablePersistentNotifications)
            assertFalse(config.enableSmtp)
            config.enableSmtp = true
            // defaultSmtp is set as well, so host, port and sender are not required for this
            // commit.
            config.defaultSmtp = true
        }
        transactionalReadonly {
            val config = XdNotificationsConfig.get()
            assertTrue(config.enableSmtp)
        }
    }

    @Test
    fun `spam blocking and dumb mode switch notifications off without touching the stored flags`() {
        transactional {
            // smtpDisabledForSpam makes enableSmtp read false in the next transaction although the
            // stored flag is true. Clearing it makes enableSmtp read true again.
            XdNotificationsConfig.get().apply { enableSmtp = true; defaultSmtp = true; smtpDisabledForSpam = true }
        }
        transactional { assertFalse(XdNotificationsConfig.get().enableSmtp) }
        transactional { XdNotificationsConfig.get().smtpDisabledForSpam = false }
        transactional { assertTrue(XdNotificationsConfig.get().enableSmtp) }
        testStore.close()
        // A new store whose CentralManager has dumb mode on.
        testStore = TestStore("centralManager" to CentralManager(appDumbMode = true))
        transactional {
            val config = XdNotificationsConfig.get()
            config.enableSmtp = true
            config.defaultSmtp = true
            assertFalse(config.enableSmtp || config.enableRestNotifications || config.enablePersistentNotifications)
            // In dumb mode all three switches read false, while the stored _enableSmtp still holds
            // true.
            assertTrue(config._enableSmtp)
        }
    }

    @Test
    fun `with SMTP on and not the default one, host, port and sender are required`() {
        val e = assertThrows<ConstraintsValidationException> {
            // SMTP is on, it is not the default one, and the port is 0, so the commit fails; the
            // exception carries two causes.
            transactional { XdNotificationsConfig.get().apply { enableSmtp = true; smtpPort = 0 } }
        }
        assertEquals(2, e.causes.size)
        transactional {
            XdNotificationsConfig.get().apply {
                enableSmtp = true
                smtpHost = "mail"
                smtpFrom = "yt@mail"
                smtpPort = XdNotificationsConfig.DEFAULT_SMTP_PORT
                // fromString matches "SMTP.TLS" and gives SMTP_TLS, which the next transaction
                // reads back.
                mailProtocol = XdMailSendProtocol.fromString("SMTP.TLS")
            }
        }
        transactional {
            assertEquals(XdMailSendProtocol.SMTP_TLS, XdNotificationsConfig.get().mailProtocol)
            // With SMTP off, clearing the host commits without a constraint failure.
            XdNotificationsConfig.get().apply { enableSmtp = false; smtpHost = null }
        }
    }

    @Test
    fun `the base URL's host, or Undefined`() {
        transactional {
            val config = XdNotificationsConfig.get()
            config.baseUrl = "https://yt.example.com:8080/youtrack"
            // The host is taken from a full URL without scheme, port or path.
            assertEquals("yt.example.com", config.baseUrlHost)
            // A value without a scheme, and null, both give "Undefined".
            config.baseUrl = "yt.example.com"
            assertEquals("Undefined", config.baseUrlHost)
            config.baseUrl = null
            assertEquals("Undefined", config.baseUrlHost)
        }
    }

    @Test
    fun `mail protocols are found by value in any case, never by javamail id`() {
        transactional {
            assertEquals(XdMailSendProtocol.SMTPS, XdMailSendProtocol.fromString("SMTPS"))
            assertEquals("smtp", XdMailSendProtocol.SMTP_TLS.javamailId)
            // "tls" is no protocol's value, and null also gives null.
            assertNull(XdMailSendProtocol.fromString("tls"))
            assertNull(XdMailSendProtocol.fromString(null))
        }
    }

    @Test
    fun `the enum entities of every registered type exist once the store has started`() {
        transactionalReadonly {
            // The enum entities already exist in a read-only transaction, without any being
            // created by the test.
            assertEquals(listOf("Day", "Month", "Week", "Year"), XdDateGroupingOption.all().toList().map { it.name })
            assertEquals("Week", XdDateGroupingOption.WEEK.name)
            assertEquals(2, XdWidgetScope.all().size())
            assertEquals(4, XdPackageLanguage.all().size())
            assertTrue(XdUserType.all().size() > 0)
            assertEquals(3, XdMailSendProtocol.all().size())
        }
    }

    @Test
    fun `watch-rule masks set, clear and toggle their own bit only`() {
        val update = RuleType.NOTIFY_ON_ISSUE_UPDATE
        // NOTIFY_ON_ISSUE_UPDATE owns bit 4. set ORs it in (2 gives 6) or masks it out (6 gives
        // 2), toggle flips it (6 gives 2, 2 gives 6), and other bits are never touched.
        assertEquals(4, update.mask)
        assertEquals(6, update.set(2, true))
        assertEquals(6, update.set(6, true))
        assertEquals(2, update.set(6, false))
        assertEquals(2, update.set(2, false))
        assertEquals(2, update.toggle(6))
        assertEquals(6, update.toggle(2))
        assertTrue(update.matches(6))
        assertFalse(update.matches(2))
        // The companion's matches gives false for an empty mask.
        assertFalse(RuleType.matches(0))
        assertEquals(2494, RuleType.getTagsRuleMask())
        // The tags mask is every rule's bit ORed together, starting from 0.
        assertEquals(RuleType.values().fold(0) { m, r -> r.set(m, true) }, RuleType.getTagsRuleMask())
        assertFalse(RuleType.NOTIFY_ON_TAG in RuleType.getSavedSearchesRuleTypes())
        assertEquals("rule_type.on_issue_updated", update.getName())
        assertEquals("Rule.Notify_me_on_issue_update_includes_issue_resolution", update.description)
    }
}
