/*
 * Catalogues access permissions, pairing each stored id with the persistent class it guards, an
 * operation kind, a string key, a global-or-project-scope flag and its directly implied
 * permissions. Entries go through two secondary constructors: one takes an explicit key without
 * localization, and the other takes message ids and derives the key from the constant name. Each
 * implied permission is declared above the entry that lists it, and only direct links are stored,
 * with no chains followed here. Ids do not follow declaration order, so ordinal and id differ. The
 * global flag of READ_USER_BASIC and READ_USER is fixed once, when the enum is initialized.
 */
package jetbrains.youtrack.core.security

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.security.PermissionOperation.*

enum class Permission(
        val id: Long,
        val persistentClass: String,
        val operation: PermissionOperation,
        key: String?, // null to derive the key from the permission name
        val isGlobal: Boolean,
        val impliedPermissions: List<Permission>,
        private val l10nId: String?, // null if not localizable
        private val l10nDescriptionId: String?) { // null if it doesn't have the description

    // <editor-fold desc="Permissions for complex objects">
    READ_PROJECT_BASIC(0, "Project", READ, "jetbrains.jetpass.project-read-basic", false),
    CREATE_PROJECT(1, "Project", CREATE, "jetbrains.jetpass.project-create", true),
    READ_PROJECT(2, "Project", READ, "jetbrains.jetpass.project-read", false, READ_PROJECT_BASIC),
    UPDATE_PROJECT(3, "Project", UPDATE, "jetbrains.jetpass.project-update", false, READ_PROJECT),
    DELETE_PROJECT(4, "Project", DELETE, "jetbrains.jetpass.project-delete", false, READ_PROJECT),
    READ_USERGROUP(5, "UserGroup", READ, "jetbrains.jetpass.group-read", false),
    CREATE_USERGROUP(6, "UserGroup", CREATE, "jetbrains.jetpass.group-create", false),
    UPDATE_USERGROUP(7, "UserGroup", UPDATE, "jetbrains.jetpass.group-update", false, READ_USERGROUP),
    DELETE_USERGROUP(8, "UserGroup", DELETE, "jetbrains.jetpass.group-delete", false, READ_USERGROUP),
    READ_ORGANIZATION(9, "Organization", READ, "jetbrains.jetpass.organization-read", true),
    UPDATE_ORGANIZATION(10, "Organization", UPDATE, "jetbrains.jetpass.organization-update", true, READ_ORGANIZATION),
    CREATE_ORGANIZATION(11, "Organization", CREATE, "jetbrains.jetpass.organization-create", true),
    DELETE_ORGANIZATION(12, "Organization", DELETE, "jetbrains.jetpass.organization-delete", true, READ_ORGANIZATION),

    UPDATE_PROFILE(23, "UserProfile", UPDATE, "jetbrains.jetpass.profile-updateSelf", true),

    READ_USER_BASIC(13, "User", READ_BASIC, "jetbrains.jetpass.user-read-basic", isUserPermissionGlobal()),

    READ_USER(14, "User", READ, "jetbrains.jetpass.user-read",
        isUserPermissionGlobal(), READ_USER_BASIC),

    UPDATE_USER(15, "User", UPDATE, "jetbrains.jetpass.user-update", true, READ_USER, UPDATE_PROFILE),
    CREATE_USER(16, "User", CREATE, "jetbrains.jetpass.user-create", true),
    DELETE_USER(18, "User", DELETE, "jetbrains.jetpass.user-delete", true, READ_USER),

    READ_ROLE(19, "Role", READ, "jetbrains.jetpass.role-read", true),
    MANAGE_ROLE(20, "Role", UPDATE, "jetbrains.jetpass.role-manage", true, READ_ROLE),

    ADMIN_READ_APP(21, "ApplicationMetaData", ADMIN, "jetbrains.jetpass.low-level-read", true),
    ADMIN_UPDATE_APP(22, "ApplicationMetaData", ADMIN, "jetbrains.jetpass.low-level", true, ADMIN_READ_APP),

    // </editor-fold>

    // <editor-fold desc="Permissions for sub-entities">
    READ_ISSUE(24, "Issue", READ, "youtrack.permission.read_issue",
            "youtrack.permission.View_issues_public_fields_only", false, READ_PROJECT_BASIC),

    PRIVATE_READ_ISSUE(25, "Issue", READ, "youtrack.permission.private_read_issue",
            "youtrack.permission.View_issue_private_fields", false, READ_PROJECT_BASIC),

    UPDATE_ISSUE(26, "Issue", UPDATE, "youtrack.permission.update_issue",
            "youtrack.permission.Update_issue_s_public_fields", false),

    CREATE_ISSUE(27, "Issue", CREATE, "youtrack.permission.create_issue",
            "youtrack.permission.Create_new_issue", false, READ_PROJECT_BASIC),

    DELETE_ISSUE(28, "Issue", DELETE, "youtrack.permission.delete_issue",
            "youtrack.permission.Delete_issues", false),

    LINK_ISSUE(29, "Issue", LINK, "youtrack.permission.link_issue",
            "youtrack.permission.Set_relationships_between_issues", false),

    PRIVATE_UPDATE_ISSUE(30, "Issue", UPDATE, "youtrack.permission.private_update_issue",
            "youtrack.permission.Update_issue_private_fields", false, PRIVATE_READ_ISSUE, UPDATE_ISSUE),

    APPLY_COMMANDS_SILENTLY(31, "Issue", UPDATE, "youtrack.permission.apply_commands_silently",
            "youtrack.permission.apply_commands_silently_description", false),

    VIEW_WATCHERS(32, "Issue", READ, "youtrack.permission.view_watchers",
            "youtrack.permission.View_the_list_of_users_who_are_watching_an_issue_available_in_full_issue_view", false
        , READ_PROJECT_BASIC),

    UPDATE_WATCHERS(33, "Issue", UPDATE, "youtrack.permission.update_watchers",
            "youtrack.permission.Set_another_user_as_a_watcher_for_an_issue", false),

    VIEW_VOTERS(34, "Issue", READ, "youtrack.permission.view_voters",
            "youtrack.permission.View_the_list_of_users_who_have_voted_for_an_issue_available_in_full_issue_view",
            false, READ_PROJECT_BASIC),

    CREATE_ATTACHMENT_ISSUE(35, "IssueAttachment", CREATE, "youtrack.permission.create_attachment_issue",
            "youtrack.permission.Attach_files_or_screenshots_to_issues", false),

    UPDATE_ATTACHMENT_ISSUE(36, "IssueAttachment", UPDATE, "youtrack.permission.update_attachment_issue",
            "youtrack.permission.Modify_files_attached_to_issue_and_modify_attachment_visibility", false),

    DELETE_ATTACHMENT_ISSUE(37, "IssueAttachment", DELETE, "youtrack.permission.delete_attachment_issue",
            "youtrack.permission.Delete_files_attached_to_issues", false),

    CREATE_COMMENT(38, "IssueComment", CREATE, "youtrack.permission.create_comment",
            "youtrack.permission.Comment_issues", false),

    READ_COMMENT(39, "IssueComment", READ, "youtrack.permission.read_comment",
            "youtrack.permission.View_issues_comments", false),

    UPDATE_COMMENT(40, "IssueComment", UPDATE, "youtrack.permission.update_comment",
            "youtrack.permission.Edit_own_comments", false),

    DELETE_COMMENT(41, "IssueComment", DELETE, "youtrack.permission.delete_comment",
            "youtrack.permission.Delete_own_comments", false),

    UPDATE_NOT_OWN_COMMENT(42, "IssueComment", UPDATE, "youtrack.permission.update_not_own_comment",
            "youtrack.permission.Edit_comments_posted_by_other_users", false, READ_COMMENT),

    DELETE_NOT_OWN_COMMENT(43, "IssueComment", DELETE, "youtrack.permission.delete_not_own_comment",
            "youtrack.permission.Delete_comments_posted_by_other_users", false, READ_COMMENT),

    READ_HIDDEN_STUFF(45, "Visibility", READ, "youtrack.permission.read_hidden",
            "youtrack.permission.read_hidden_description", false, PRIVATE_READ_ISSUE),

    CREATE_WATCH_FOLDER(46, "WatchFolder", CREATE, "youtrack.permission.create_watch_folder",
            "youtrack.permission.Create_tag_or_saved_search", false),

    UPDATE_WATCH_FOLDER(47, "WatchFolder", UPDATE, "youtrack.permission.update_watch_folder",
            "youtrack.permission.Allows_editing_shared_tag_or_saved_search_if_user_belongs_to_shared_group", false),

    DELETE_WATCH_FOLDER(48, "WatchFolder", DELETE, "youtrack.permission.delete_watch_folder",
            "youtrack.permission.Delete_own_tag_or_saved_search", false),

    SHARE_WATCH_FOLDER(49, "WatchFolder", SHARE,
            "youtrack.permission.share_watch_folder_or_custom_view",
            "youtrack.permission.Share_custom_view", true),

    READ_WORK_ITEM(50, "IssueWorkItem", READ, "youtrack.permission.read_work_item",
            "youtrack.permission.View_issue_work_items", false),

    UPDATE_WORK_ITEM(51, "IssueWorkItem", UPDATE, "youtrack.permission.update_work_item",
            "youtrack.permission.Add_and_edit_work_items", false),

    UPDATE_NOT_OWN_WORK_ITEM(52, "IssueWorkItem", UPDATE, "youtrack.permission.update_not_own_work_item",
            "youtrack.permission.Edit_work_items_created_by_other_users", false, READ_WORK_ITEM, UPDATE_WORK_ITEM),

    CREATE_WORK_ITEM(53, "IssueWorkItem", CREATE, "youtrack.permission.create_work_item",
            "youtrack.permission.Create_work_items", false),

    CREATE_NOT_OWN_WORK_ITEM(54, "IssueWorkItem", CREATE, "youtrack.permission.create_not_own_work_item",
            "youtrack.permission.Create_work_items_for_other_users", false, CREATE_WORK_ITEM),

    READ_REPORT(55, "Report", READ, "youtrack.permission.read_report",
            "youtrack.permission.read_report_description", false),

    CREATE_REPORT(56, "Report", CREATE, "youtrack.permission.create_report",
            "youtrack.permission.create_report_description", false, READ_REPORT),

    SHARE_REPORT(57, "Report", SHARE, "youtrack.permission.share_report",
            "youtrack.permission.share_report_description", false, READ_REPORT),

    READ_ARTICLE(58, "Article", READ, "youtrack.permission.read_article",
            "youtrack.permission.read_article_description", false, READ_PROJECT_BASIC),

    CREATE_ARTICLE(59, "Article", CREATE, "youtrack.permission.create_article",
            "youtrack.permission.create_article_description", false, READ_ARTICLE),

    UPDATE_ARTICLE(60, "Article", UPDATE, "youtrack.permission.update_article",
            "youtrack.permission.update_article_description", false, READ_ARTICLE),

    DELETE_ARTICLE(61, "Article", DELETE, "youtrack.permission.delete_article",
            "youtrack.permission.delete_article_description", false, READ_ARTICLE),

    READ_ARTICLE_COMMENT(62, "ArticleComment", READ, "youtrack.permission.read_article_comment",
            "youtrack.permission.read_article_comment_description", false, READ_ARTICLE),

    CREATE_ARTICLE_COMMENT(63, "ArticleComment", CREATE, "youtrack.permission.create_article_comment",
            "youtrack.permission.create_article_comment_description", false, READ_ARTICLE_COMMENT),

    UPDATE_ARTICLE_COMMENT(64, "ArticleComment", UPDATE, "youtrack.permission.update_article_comment",
            "youtrack.permission.update_article_comment_description", false, READ_ARTICLE_COMMENT),

    DELETE_ARTICLE_COMMENT(65, "ArticleComment", DELETE, "youtrack.permission.delete_article_comment",
        "youtrack.permission.delete_article_comment_description", false, READ_ARTICLE_COMMENT);
    // </editor-fold>

    constructor(id: Int, klass: String, operation: PermissionOperation, key: String,
                isGlobal: Boolean, vararg impliedPermissions: Permission) :
            this(id.toLong(), klass, operation, key, isGlobal, listOf(*impliedPermissions), null, null)

    // Used by the localizable entries. It passes a null key, so key is derived from the constant
    // name, and it keeps both message ids for getVisibleName and getDescription. Its argument
    // order differs from the keyed constructor above: isGlobal comes after the two message ids,
    // and the String versus Boolean in fifth position is what selects the overload. The keyed
    // constructor passes null for both message ids, so those entries show their constant name and
    // an empty description. Both constructors widen the Int id to Long and turn the varargs into a
    // List, which is empty when no implied permissions are given.
    constructor(id: Int, klass: String, operation: PermissionOperation, l10nId: String,
                l10nDescriptionId: String, isGlobal: Boolean, vararg impliedPermissions: Permission) :
            this(id.toLong(), klass, operation, null, isGlobal, listOf(*impliedPermissions), l10nId, l10nDescriptionId)

    // Uses the given key when present, otherwise KEY_PREFIX followed by the constant name. For
    // example, READ_ISSUE gets "JetBrains.YouTrack.READ_ISSUE", while READ_PROJECT keeps
    // "jetbrains.jetpass.project-read" as passed. It is a var, so it can be reassigned after
    // construction, and because each enum constant is a single shared instance, any such change is
    // seen wherever that constant is used.
    var key: String = key ?: Permission.KEY_PREFIX + name

    // When l10nId is set, the message is looked up through localizer on every call with nothing
    // cached; for example, READ_ISSUE looks up "youtrack.permission.read_issue". With no l10nId,
    // as for every keyed entry, it returns the constant name, so CREATE_PROJECT yields
    // "CREATE_PROJECT". The elvis covers the whole let expression, so a null result from the
    // lookup would also fall back to the name.
    fun getVisibleName() = l10nId?.let { l10nId -> localizer.localizedMsg(l10nId) } ?: name

    // Same pattern as getVisibleName but for l10nDescriptionId, falling back to an empty string
    // instead of the name. Callers therefore always get a String, even for keyed entries such as
    // READ_ROLE, which have no description. For example, READ_ISSUE looks up
    // "youtrack.permission.View_issues_public_fields_only".
    fun getDescription() = l10nDescriptionId?.let { l10nDescriptionId -> localizer.localizedMsg(l10nDescriptionId) } ?: ""

    // Holds the prefix for derived keys. Declaring it below the entries still works, because a
    // const val is a compile-time constant and already has its value while the entries are being
    // built.
    companion object {
        /**
         * Prepended to name only when an entry passes no key: every entry from the localizable
         * constructor gets it, and none from the keyed one.
         */
        private const val KEY_PREFIX = "JetBrains.YouTrack."
    }
}

// Global unless the system property "jetbrains.jetpass.auth.scopedReadUser" is set to true
private fun isUserPermissionGlobal() = System
        .getProperty("jetbrains.jetpass.auth.scopedReadUser")
        ?.let { !it.toBoolean() } ?: true
