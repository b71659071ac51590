/*
 * Defines the persistent widget entity that a plugin contributes, with its page placement, index
 * and settings-schema paths, key, name, size hints and required permissions. Permissions are kept
 * as one comma-joined string of enum names, which a property converts to and from a set of
 * Permission values. The companion creates widgets under a plugin and looks them up by key, either
 * within a given plugin or by the plugin's app name.
 */
package jetbrains.youtrack.core.app

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.security.Permission

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdNullableIntProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdWidget(entity: Entity) : XdEntity(entity) {

    /**
     * Specifies the location of the widget on the page.
     */
    var place: XdWidgetPlace by xdLink1(XdWidgetPlace)

    /**
     * Parent link, so each widget belongs to exactly one plugin and is listed in its widgets
     * collection.
     */
    var scriptPackage: XdPlugin by xdParent(XdPlugin::widgets, dbPropertyName = "scriptPackage")

    /**
     * Index file in package
     */
    var indexPath: String by xdRequiredStringProp()

    /**
     * Path to the settings schema file
     */
    var settingsSchemaPath: String? by xdStringProp()

    var key: String by xdRequiredStringProp()

    var name: String by xdRequiredStringProp()

    var iconPath: String? by xdStringProp()

    var description: String? by xdStringProp()

    /**
     * Widgets whose place has the global scope can not be attached.
     */
    fun getCanBeAttached(): Boolean = place.scope != XdWidgetScope.GLOBAL

    /**
     * For the sake of simplicity, we represent a permission set as a list of enum names in a string.
     */
    private var permissionIds: String? by xdStringProp()

    /**
     * Reading never yields null: a null stored string gives an empty set, and names that match no
     * Permission are dropped, so "A,X" with only A defined gives {A}.
     */
    var permissions: Set<Permission>?
        get() {
            return permissionIds
                ?.let { permissionIds ->
                    permissionIds.split(DELIMITER)
                        .mapNotNull { permissionName ->
                            Permission.values().firstOrNull { it.name == permissionName }
                        }.toSet()
                } ?: emptySet()
        }
        set(value) {
            // Assigning null stores null, which reads back as an empty set.
            permissionIds = value
                ?.distinct()
                ?.joinToString(DELIMITER) { it.name }
        }

    var expectedHeight: Int? by xdNullableIntProp()

    var expectedWidth: Int? by xdNullableIntProp()

    var defaultHeight: String? by xdStringProp()

    var defaultWidth: String? by xdStringProp()

    companion object : XdNaturalEntityType<XdWidget>("Widget", TransientStoreContainer) {
        private const val DELIMITER = ","

        fun new(scriptPackage: XdPlugin, place: XdWidgetPlace, indexPath: String, key: String): XdWidget =
            new {
                this.scriptPackage = scriptPackage
                this.place = place
                // The index path is stored lowercased, so "Index.HTML" is saved as "index.html".
                this.indexPath = indexPath.lowercase()
                this.key = key
            }

        // Returns the first widget with this key in the plugin, or null if none matches.
        fun find(scriptPackage: XdPlugin, key: String): XdWidget? = scriptPackage.widgets.filter { it.key eq key }.firstOrNull()

        // Yields null when no plugin has the given app name.
        fun find(appName: String, widgetKey: String): XdWidget? = XdPlugin.find(appName)?.let { find(it, widgetKey) }
    }
}
