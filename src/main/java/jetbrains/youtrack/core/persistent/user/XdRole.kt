/*
 * Stores a named role with a description, a reporter flag and a set of permissions, kept in the
 * transient store. Permissions are saved as one string of enum names joined by the delimiter. The
 * permissions property converts between that string and Permission values, and the has, add and
 * remove helpers all go through it, so each call parses the stored string again.
 */
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

@ApiClass(disableExtensionPropertiesSearch = true)
class XdRole(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdRole>("Role", TransientStoreContainer) {
        private const val DELIMITER = ";"
    }

    var name by xdRequiredStringProp(unique = true)
    var description by xdBlobStringProp()
    private var permissionIds by xdStringProp()
    var isReporter by xdBooleanProp()

    var permissions: Iterable<Permission> get() =
            permissionIds?.split(DELIMITER)?.mapNotNull { permissionId -> Permission.values().firstOrNull { it.name == permissionId } }?.toSet() ?: emptySet()
        set(value) {
            // distinct stops a repeated permission from being written twice, so addPermission with
            // a permission already present leaves the stored string unchanged.
            permissionIds = value.distinct().joinToString(DELIMITER) { it.name }
        }
    
    fun hasPermission(permission: Permission): Boolean = permissions.contains(permission)
    fun addPermission(permission: Permission) {
        permissions = permissions + permission
    }
    fun removePermission(permission: Permission) {
        // Because permissions is a var, this compiles to permissions = permissions - permission,
        // which runs the setter and rewrites the stored string.
        permissions -= permission
    }
}
