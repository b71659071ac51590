/*
 * Persists a script package as a "Workflow" entity, holding its metadata, supported API version
 * range, marketplace ids and its child script entries and widgets. The companion creates packages
 * with JS language and version 0, finds them by name and checks names, while beforeFlush keeps
 * derived fields in step on each flush. That covers the update stamp, the auto-update flag of
 * @jetbrains packages and the coupling between language and model. Whether a package counts as
 * predefined and unmodified depends on each entry's own flag and on originalScriptsCount.
 */
package jetbrains.youtrack.core.app

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.comparators.asVersion
import jetbrains.youtrack.core.configuration.centralManager
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.loggedInUserOrNull
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableIntProp
import kotlinx.dnq.xdRequiredIntProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import mu.KLoggable
import mu.KLogger
import org.joda.time.DateTime

class XdPlugin(entity: Entity) : XdEntity(entity) {
    var name by xdRequiredStringProp()
    var version by xdRequiredIntProp()
    var title by xdStringProp()
    var description by xdBlobStringProp()
    var url by xdStringProp()
    var icon by xdStringProp()
    var darkIcon by xdStringProp()

    var vendorName by xdStringProp()
    var vendorUrl by xdStringProp()
    var vendorEmail by xdStringProp()

    var readMe by xdBlobStringProp()

    var autoAttach by xdBooleanProp()
    var allowAutoUpdate by xdBooleanProp()
    var readOnly by xdBooleanProp()

    var permanent by xdBooleanProp()

    var originalScriptsCount by xdIntProp()

    var updated by xdLongProp()
    /**
     * Deleting a user who is the updatedBy of any package fails, and the message reports how many
     * packages link to that user.
     */
    var updatedBy by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.FAIL_PER_TYPE { linkedEntities, _ ->
        localizer.localizedMsg("Workflow.User_is_owner_of_{0}workflows", linkedEntities.size)
    })

    var minimalApiVersion by xdStringProp()
    var maximalApiVersion by xdStringProp()

    /**
     * [version] that was installed
     */
    var installedVersion by xdNullableIntProp()

    /**
     * Package language.
     */
    var language by xdLink1(XdPackageLanguage)

    /**
     * Package id on youtrack marketplace
     */
    var marketplaceId by xdNullableIntProp()

    var marketplaceUpdateId by xdNullableIntProp()
    var availableUpdateId by xdNullableIntProp()
    var availableUpdateVersion by xdStringProp()

    var model by xdBlobStringProp() // a non-null model switches the package to VISUAL

    val entries by xdChildren0_N(XdPluginEntry::plugin, "rules", "workflow")
    val widgets by xdChildren0_N(XdWidget::scriptPackage)
    val tags by xdLink0_N(XdAppTag)

    /**
     * A plain Kotlin field, not a delegated entity property, so it is not persisted and starts as
     * false.
     */
    var loadedAsNew = false

    val isMpsPackage: Boolean
        get() = language == XdPackageLanguage.MPS

    val isCompatible: Boolean
        get() {
            // Having no bounds, or running in debug mode, counts as compatible without parsing any
            // version.
            if (minimalApiVersion == null && maximalApiVersion == null) return true
            if (centralManager.isAppDebugMode) return true
            val youTrackVersion = apiVersion.asVersion()
            // Both bounds are inclusive and a null bound is open, so a package with only a maximal
            // version matches every release up to and including it.
            return (minimalApiVersion == null || minimalApiVersion.asVersion() <= youTrackVersion) &&
                (maximalApiVersion == null || maximalApiVersion.asVersion() >= youTrackVersion)
        }

    val isCustom: Boolean
        get() = !name.startsWith(JETBRAINS_PREFIX) && marketplaceId == null && !isFromMarketplace

    val isFromMarketplace: Boolean
        get() = marketplaceId != null

    val hasWidgetOrHttp: Boolean
        get() = tags.asSequence().any { it == XdAppTag.WIDGET || it == XdAppTag.HTTP }

    override fun beforeFlush() {
        // MPS packages skip every flush-time adjustment below, including the title default.
        if (isMpsPackage) return
        // The stamp needs a logged-in user, so flushes with no user leave updated and updatedBy
        // unchanged.
        if ((isNew || hasChanges(XdPlugin::name) || hasChanges(XdPlugin::entries)) && loggedInUserOrNull != null) {
            resetUpdatedDate(DateTime.now().millis, loggedInUser)
        }
        // After scripts of a @jetbrains package change, auto-update stays on only while the
        // package is still unmodified.
        if (hasChanges(XdPlugin::entries) && name.startsWith(JETBRAINS_PREFIX)) {
            allowAutoUpdate = isPredefinedUnmodified
        }
        // A newly set model forces VISUAL, and a change to JS or KT clears the model. If both
        // change in one flush, the model branch wins.
        if (hasChanges(XdPlugin::model) && model != null) {
            language = XdPackageLanguage.VISUAL
        } else if (hasChanges(XdPlugin::language) && (language == XdPackageLanguage.JS || language == XdPackageLanguage.KT)) {
            model = null
        }
        if (title == null) title = name
    }

    /**
     * Only this package's entries are searched, and a new entry is created only when none has the
     * name; the initializer links both sides.
     */
    fun findOrCreateScript(name: String): XdPluginEntry = XdPluginEntry.findOrNew(entries.query(XdPluginEntry::name eq name)) {
        this.name = name
        this.plugin = this@XdPlugin
        this.plugin.entries.add(this)
    }

    val isPredefinedUnmodified: Boolean
        get() = if (isMpsPackage) {
            allowAutoUpdate
        } else (originalScriptsCount == 0 || originalScriptsCount == entries.size()) && entries.asIterable().all { it.isPredefinedUnmodified }

    fun resetMinimalApiVersion() {
        val newVersion = apiVersion
        logger.warn { "Reset version for script package $name from $minimalApiVersion to $newVersion" }
        minimalApiVersion = newVersion
    }

    fun resetUpdatedDate(to: Long, user: XdUser) {
        updated = to
        updatedBy = user
    }

    companion object : XdNaturalEntityType<XdPlugin>("Workflow", TransientStoreContainer), KLoggable {

        override val logger: KLogger = logger()

        const val MANIFEST = "manifest.json"
        const val README = "README.md"
        const val PACKAGE_SUFFIX = ".zip"
        const val PREDEFINED_PREFIX_OLD = "jetbrains-youtrack-"
        const val JETBRAINS_PREFIX = "@jetbrains"
        const val API_PACKAGE = "$JETBRAINS_PREFIX/youtrack-scripting-api"
        const val PREDEFINED_PREFIX = "$JETBRAINS_PREFIX/youtrack-workflow-"
        const val OBSOLETE_API_PACKAGE = "v1"
        const val WIDGETS_FOLDER_NAME = "widgets"
        const val MODEL_FILENAME = "model.json"
        const val SETTINGS_DECLARATION_FILENAME = "settings.json"
        const val ENTITIES_DECLARATION_FILENAME = "entity-extensions.json"

        const val DEFAULT_VERSION = "0.0.1"

        /**
         * For example, version "2023.1" and build "1234" give "2023.1.1234".
         */
        val apiVersion: String
            get() = "${centralManager.applicationVersion}.${centralManager.applicationBuild}"

        /**
         * A single composite index over name and version, so the same name may appear with
         * different versions.
         */
        override val compositeIndices
            get() = listOf(listOf(XdPlugin::name, XdPlugin::version))

        override fun new(init: XdPlugin.() -> Unit): XdPlugin {
            // Defaults are set before init runs, so init can override version and language.
            return super.new {
                version = 0
                language = XdPackageLanguage.JS
                init()
            }
        }

        fun find(name: String): XdPlugin? {
            // With several packages of the same name, this returns whichever the query yields
            // first, or null if none.
            return filter { it.name eq name }.asSequence().firstOrNull()
        }

        fun isValidName(name: String): Boolean {
            // Since && binds tighter than ||, names over 214 characters always fail. Otherwise
            // @jetbrains names skip the character check, and others must be lowercase letters,
            // digits, "-", ".", "_" or "~". For example, "my-flow" passes while "My Flow" fails.
            if (name.length > 214 || !name.startsWith(JETBRAINS_PREFIX) && !name.matches("^([a-z\\d\\-._~]+)$".toRegex())) {
                return false
            }
            return true
        }
    }
}
