/*
 * Kinds of action a Permission grants on its persistent class.
 */
package jetbrains.youtrack.core.security

enum class PermissionOperation {
    READ_BASIC,
    READ,
    UPDATE,
    DELETE,
    ADMIN,
    CREATE,
    SHARE,
    LINK
    ;
}
