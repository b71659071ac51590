/*
 * Tests for workflow packages (XdPlugin), their scripts (XdPluginEntry), script full names,
 * widgets, widget places and app tags, each run against a fresh TestStore. The store is built with
 * a CentralManager whose version and build together form the running API version, and with a
 * principal manager that the tests set or unset to control who is stamped as a package's updater.
 * Most checks run inside transactional blocks and call flush() before asserting on values that are
 * only filled in when changes are flushed, such as update stamps, the language switch and cascade
 * deletes.
 */
package jetbrains.youtrack.core.app

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.youtrack.core.TestPrincipalManager
import jetbrains.youtrack.core.TestStore
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.newTestUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.transactional
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import webr.framework.controller.CentralManager

class WorkflowPackagesTest {
    private val principals = TestPrincipalManager()
    /**
     * A var so the compatibility test can swap in a debug-mode store; close() in AfterEach then
     * closes whichever store is current. Version "2023.1" and build "100" give the running API
     * version 2023.1.100.
     */
    private var testStore = TestStore("centralManager" to CentralManager("2023.1", "100"), "principalManager" to principals)

    @AfterEach
    fun close() = testStore.close()

    /**
     * With original = true the script's hash is stored as originalHash, so the script matches the
     * shipped text until it is edited; the bundled-package test relies on this.
     */
    private fun XdPlugin.script(name: String, text: String, original: Boolean = false) = findOrCreateScript(name).also {
        it.script = text
        if (original) it.originalHash = XdPluginEntry.calculateScriptHash(text)
    }

    @Test
    fun `a new package gets its defaults and the updater's stamp, and is found by name`() {
        transactional {
            // The principal is set before the package is created, so the flush at the end of this
            // transaction stamps "ann" as updatedBy.
            principals.setServerPrincipal(newTestUser("ann"))
            XdPlugin.new { name = "my-app" }
        }
        transactional {
            val pkg = XdPlugin.find("my-app")!!
            assertEquals(0, pkg.version)
            assertEquals(XdPackageLanguage.JS, pkg.language)
            assertEquals("my-app", pkg.title)
            assertEquals("ann", pkg.updatedBy?.login)
            assertTrue(pkg.updated > 0)
            assertTrue(pkg.isCustom)
            assertNull(XdPlugin.find("other"))
        }
    }

    @Test
    fun `without a logged-in user the stamp is kept, and untouched packages are not restamped`() {
        transactional {
            // An explicitly set title ("A") is kept; only a package without one gets its name as
            // the title.
            XdPlugin.new { name = "a" }.title = "A"
            XdPlugin.new { name = "b"; language = XdPackageLanguage.MPS }
        }
        transactional {
            principals.setServerPrincipal(newTestUser("ann"))
            // Flushing with a principal set but no pending change to the packages leaves updatedBy
            // null.
            flush()
            assertNull(XdPlugin.find("a")!!.updatedBy)
            // Changing only the url and flushing still leaves updatedBy null, as the next
            // assertion checks.
            XdPlugin.find("a")!!.url = "http://x"
            flush()
            assertNull(XdPlugin.find("a")!!.updatedBy)
            assertEquals("A", XdPlugin.find("a")!!.title)
            // MPS packages skip the title default
            assertNull(XdPlugin.find("b")!!.title)
        }
    }

    @Test
    fun `names are lower-case characters only, at most 214, the own prefix is free`() {
        assertTrue(XdPlugin.isValidName("my-app_1.0~"))
        assertFalse(XdPlugin.isValidName("My App"))
        // Uppercase letters and a space pass after the @jetbrains/ prefix, while "My App" without
        // it fails.
        assertTrue(XdPlugin.isValidName("@jetbrains/Any Name"))
        // 214 characters is the largest accepted length; 215 is rejected.
        assertTrue(XdPlugin.isValidName("a".repeat(214)))
        assertFalse(XdPlugin.isValidName("a".repeat(215)))
    }

    @Test
    fun `compatibility compares inclusive bounds as versions with the running one`() {
        // Each call opens its own transaction and gives the package a distinct name built from
        // both bounds, e.g. "p2023.1.99_null".
        fun compatible(min: String?, max: String?) = transactional {
            XdPlugin.new { name = "p${min}_$max"; minimalApiVersion = min; maximalApiVersion = max }.isCompatible
        }
        assertEquals("2023.1.100", XdPlugin.apiVersion)
        assertTrue(compatible(null, null))
        // The bounds are compared as versions, not as strings: 99 < 100 in the last part, so
        // 2023.1.99 is below the running 2023.1.100 although "99" sorts after "100" as text.
        assertTrue(compatible("2023.1.99", null))
        assertTrue(compatible("2023.1.100", "2023.1.100"))
        assertFalse(compatible("2023.1.101", null))
        assertFalse(compatible(null, "2023.1.99"))
        assertFalse(compatible("2023.2", null))
        // The store is rebuilt with isAppDebugMode = true, under which a minimum of 2024.1, above
        // the running version, still counts as compatible.
        testStore.close()
        testStore = TestStore("centralManager" to CentralManager("2023.1", "100", isAppDebugMode = true), "principalManager" to principals)
        assertTrue(compatible("2024.1", null))
        transactional {
            val pkg = XdPlugin.new { name = "old"; minimalApiVersion = "1.0" }
            // Resetting replaces the old minimum "1.0" with the running API version.
            pkg.resetMinimalApiVersion()
            assertEquals("2023.1.100", pkg.minimalApiVersion)
        }
    }

    @Test
    fun `scripts are found or created within their package and found by full name`() {
        transactional {
            val app = XdPlugin.new { name = "my-app" }
            val rule = app.script("rule", "x")
            // A second lookup under the same name returns the same entry rather than creating
            // another.
            assertSame(rule, app.findOrCreateScript("rule"))
            val other = XdPlugin.new { name = "other" }.script("rule", "y")
            assertNotEquals(rule, other)
            // The "rule" script in "other" belongs to that package, so "my-app" still holds
            // exactly one entry.
            assertEquals(1, app.entries.size())
            flush()
            assertEquals(rule, XdPluginEntry.findByFullName("my-app/rule"))
            assertEquals(other, XdPluginEntry.findByFullName(ScriptFullName("other", "rule")))
            // The older "->" form resolves to the same entry as the "/" form, while toString
            // yields the "/" form.
            assertEquals(rule, XdPluginEntry.findByFullName("my-app->rule"))
            assertNull(XdPluginEntry.findByFullName("my-app/none"))
            assertEquals("my-app/rule", rule.fullName.toString())
        }
    }

    @Test
    fun `full names parse the last delimiter, the old arrow form wins, and need text on both sides`() {
        // The split is at the last "/", so the scoped package "@jetbrains/pkg" keeps its own
        // slash.
        val name = ScriptFullName.parse("@jetbrains/pkg/rule")
        assertEquals("@jetbrains/pkg" to "rule", name.pkg to name.name)
        // When "->" is present it is used instead of "/", so the name keeps "a/b"; converted is
        // false and toString reproduces the arrow form.
        val old = ScriptFullName.parse("pkg->a/b")
        assertEquals(Triple("pkg", "a/b", false), Triple(old.pkg, old.name, old.converted))
        assertEquals("pkg->a/b", old.toString())
        // The third constructor argument takes part in equality, so the default differs from an
        // explicit false.
        assertNotEquals(ScriptFullName("p", "r"), ScriptFullName("p", "r", false))
        // Text with no delimiter, or an empty package part, throws IllegalArgumentException.
        assertThrows<IllegalArgumentException> { ScriptFullName.parse("rule") }
        assertThrows<IllegalArgumentException> { ScriptFullName("", "rule") }
    }

    @Test
    fun `script hashes ignore carriage returns`() {
        // "\r\n" and "\n" hash alike, while any other changed character gives a different hash.
        assertEquals(XdPluginEntry.calculateScriptHash("a\nb"), XdPluginEntry.calculateScriptHash("a\r\nb"))
        assertNotEquals(XdPluginEntry.calculateScriptHash("a\nb"), XdPluginEntry.calculateScriptHash("a\nc"))
    }

    @Test
    fun `a bundled package is unmodified while its scripts match the shipped ones, and auto-updates only then`() {
        transactional {
            // originalScriptsCount = 2 is the number of shipped scripts that the package's scripts
            // are checked against.
            val pkg = XdPlugin.new { name = "@jetbrains/youtrack-workflow-x"; originalScriptsCount = 2 }
            pkg.script("a", "one", original = true)
            pkg.script("b", "two", original = true)
            flush()
            // Both scripts match their stored hashes and their count equals 2, so the package is
            // unmodified, may auto-update and is not custom.
            assertTrue(pkg.isPredefinedUnmodified)
            assertTrue(pkg.allowAutoUpdate)
            assertFalse(pkg.isCustom)
            // Editing one script's text breaks the hash match at once, without a flush.
            pkg.findOrCreateScript("a").script = "changed"
            assertFalse(pkg.isPredefinedUnmodified)
            pkg.findOrCreateScript("a").script = "one"
            // After "a" is restored all hashes match again, but there are now 3 original scripts
            // against the declared 2, so the package counts as modified and auto-update is off.
            pkg.script("c", "three", original = true)
            flush()
            assertFalse(pkg.isPredefinedUnmodified)
            assertFalse(pkg.allowAutoUpdate)
            // a custom package is never predefined, a marketplace one is not custom
            val custom = XdPlugin.new { name = "mine" }
            custom.script("a", "one", original = true)
            assertFalse(custom.isPredefinedUnmodified)
            custom.marketplaceId = 7
            assertFalse(custom.isCustom)
        }
    }

    @Test
    fun `a model switches the package to visual, switching to a script language drops the model`() {
        transactional {
            // Setting a model switches the language to VISUAL on flush; choosing KT afterwards
            // clears the model on the next flush.
            val pkg = XdPlugin.new { name = "p"; model = "{}" }
            flush()
            assertEquals(XdPackageLanguage.VISUAL, pkg.language)
            pkg.language = XdPackageLanguage.KT
            flush()
            assertNull(pkg.model)
            assertEquals(XdPackageLanguage.KT, pkg.language)
        }
    }

    @Test
    fun `deleting the last updater of packages is refused with their count, a package goes with its scripts`() {
        // The deletion fails while ann is still the updater of two packages; the exception escapes
        // the transactional block.
        val e = assertThrows<ConstraintsValidationException> {
            transactional {
                val ann = newTestUser("ann")
                principals.setServerPrincipal(ann)
                // Package "a" also has a script, but the count in the message is 2, the number of
                // packages, not of scripts.
                XdPlugin.new { name = "a" }.script("r", "x")
                XdPlugin.new { name = "b" }
                flush()
                principals.unsetServerPrincipal()
                ann.delete()
            }
        }
        // The message is the raw key with the package count in brackets.
        assertEquals("Workflow.User_is_owner_of_{0}workflows [2]", e.message)
        // Both packages outlived the failed deletion; deleting "a" also removes its only script,
        // leaving no entries and just package "b".
        transactional {
            XdPlugin.find("a")!!.delete()
            flush()
            assertEquals(0, XdPluginEntry.all().size())
            assertEquals(1, XdPlugin.all().size())
        }
    }

    @Test
    fun `widgets are found by package and key, store a lower-case path and their permissions`() {
        transactional {
            val pkg = XdPlugin.new { name = "my-app" }
            // The index path is stored lower-cased: "Widgets/Index.HTML" reads back as
            // "widgets/index.html".
            XdWidget.new(pkg, XdWidgetPlace.DASHBOARD_WIDGET, "Widgets/Index.HTML", "w").name = "W"
            val issueWidget = XdWidget.new(pkg, XdWidgetPlace.fromString("issue_below_summary")!!, "i.html", "i")
            issueWidget.name = "I"
            XdWidget.new(XdPlugin.new { name = "other" }, XdWidgetPlace.USER_CARD, "x.html", "x").name = "X"
            flush()
            val w = XdWidget.find("my-app", "w")!!
            assertEquals("widgets/index.html", w.indexPath)
            // Lookup by package object and key finds nothing for "x", which belongs to "other".
            assertNull(XdWidget.find(pkg, "x"))
            assertNull(XdWidget.find("none", "w"))
            // A dashboard widget cannot be attached, while one placed below the issue summary can.
            assertFalse(w.getCanBeAttached())
            assertTrue(issueWidget.getCanBeAttached())
            assertEquals(emptySet<Permission>(), w.permissions)
            // Permissions round-trip as a set; assigning null reads back as an empty set.
            w.permissions = setOf(Permission.values()[0], Permission.values()[1])
            assertEquals(setOf(Permission.values()[0], Permission.values()[1]), w.permissions)
            w.permissions = null
            assertEquals(emptySet<Permission>(), w.permissions)
        }
    }

    @Test
    fun `places have their scope and required widget properties, tags their display names`() {
        transactional {
            assertEquals(XdWidgetScope.PROJECT, XdWidgetPlace.HELPDESK_CHANNEL.scope)
            // HELPDESK_CHANNEL is project-scoped and requires both iconPath and description on its
            // widgets.
            assertEquals(setOf(XdWidget::iconPath, XdWidget::description), XdWidgetPlace.HELPDESK_CHANNEL.requiredProperties)
            // fromString matches regardless of case; an unknown place gives null.
            assertEquals(emptySet<Any>(), XdWidgetPlace.fromString("Issue_Below_Summary")!!.requiredProperties)
            assertNull(XdWidgetPlace.fromString("nowhere"))
            assertEquals(17, XdWidgetPlace.all().size())
            assertEquals(XdAppTag.WIDGET, XdAppTag.fromString("widget"))
            // Tags are listed in this fixed order, each with its display name.
            assertEquals(listOf("Workflow", "Import", "SLA", "Report", "HTTP", "Widget"),
                    XdAppTag.all().toList().map { it.getDisplayName() })
            assertNull(XdAppTag.fromString("none"))
            val pkg = XdPlugin.new { name = "p" }
            assertFalse(pkg.hasWidgetOrHttp)
            // Adding the HTTP tag alone makes hasWidgetOrHttp true.
            pkg.tags.add(XdAppTag.HTTP)
            assertTrue(pkg.hasWidgetOrHttp)
        }
    }
}
