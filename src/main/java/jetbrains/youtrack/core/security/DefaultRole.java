/*
 * Defines the built-in roles. Each constant ties a fixed list of Permission values to a localized
 * display name, a localized description and a literal key returned by getHubRoleKey. The
 * permission lists are passed as constructor varargs and kept in argument order. Every call to
 * getName or getDescription fetches the localizer bean from ServiceLocator, so the bean must be
 * available and the text follows the locale in effect at that moment.
 * DefaultPermissionScheme.addPermissionGroup(DefaultRole) reads these values to register a
 * permission group.
 */
package jetbrains.youtrack.core.security;

import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public enum DefaultRole {
  /**
   * This is the smallest, read-only set. Each later role up to PROJECT_ADMIN lists every
   * permission of the role before it, but each list is written out separately, so adding a
   * permission here does not add it to the other roles.
   */
  ISSUE_READER(Permission.READ_ISSUE, Permission.READ_COMMENT, Permission.READ_PROJECT_BASIC, Permission.READ_REPORT) {
    @Override
    public String getName() {
      // The localizer is looked up on every call rather than cached, so the result tracks the
      // current locale.
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.issue_reader");
    }

    @Override
    public String getDescription() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.issue_reader.description");
    }

    @Override
    public String getHubRoleKey() {
      // Unlike the name and description, this key is a fixed literal and does not vary with the
      // locale.
      return "youtrack-issue-reader";
    }
  },
  /**
   * Contains all ISSUE_READER permissions plus creating and linking issues, attachments, editing
   * comments and profile access.
   */
  REPORTER(Permission.READ_ISSUE, Permission.CREATE_ISSUE, Permission.LINK_ISSUE, Permission.CREATE_ATTACHMENT_ISSUE, Permission.CREATE_COMMENT, Permission.READ_COMMENT, Permission.UPDATE_COMMENT, Permission.DELETE_COMMENT, Permission.READ_PROFILE, Permission.UPDATE_PROFILE, Permission.READ_PROJECT_BASIC, Permission.READ_REPORT) {
    @Override
    public String getName() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.reporter");
    }

    @Override
    public String getDescription() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.reporter.description");
    }

    @Override
    public String getHubRoleKey() {
      return "youtrack-reporter";
    }
  },
  /**
   * Contains all REPORTER permissions plus updating and deleting issues, private issues, watch
   * folders, work items, reports and articles.
   */
  DEVELOPER(
      Permission.CREATE_ATTACHMENT_ISSUE, Permission.UPDATE_ATTACHMENT_ISSUE, Permission.DELETE_ATTACHMENT_ISSUE,
      Permission.CREATE_COMMENT, Permission.READ_COMMENT, Permission.UPDATE_COMMENT, Permission.DELETE_COMMENT,
      Permission.CREATE_WATCH_FOLDER, Permission.DELETE_WATCH_FOLDER, Permission.SHARE_WATCH_FOLDER, Permission.UPDATE_WATCH_FOLDER,
      Permission.READ_PROFILE, Permission.UPDATE_PROFILE,
      Permission.READ_WORK_ITEM, Permission.UPDATE_WORK_ITEM, Permission.CREATE_WORK_ITEM,
      Permission.CREATE_ISSUE, Permission.UPDATE_ISSUE, Permission.DELETE_ISSUE, Permission.READ_ISSUE, Permission.PRIVATE_READ_ISSUE, Permission.PRIVATE_UPDATE_ISSUE, Permission.LINK_ISSUE, Permission.VIEW_VOTERS, Permission.VIEW_WATCHERS, Permission.UPDATE_WATCHERS,
      Permission.READ_USER_BASIC,
      Permission.READ_PROJECT_BASIC,
      Permission.READ_REPORT, Permission.CREATE_REPORT, Permission.SHARE_REPORT,
      Permission.READ_ARTICLE, Permission.CREATE_ARTICLE,
      Permission.READ_ARTICLE_COMMENT, Permission.CREATE_ARTICLE_COMMENT) {
    @Override
    public String getName() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.developer");
    }

    @Override
    public String getDescription() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.developer.description");
    }

    @Override
    public String getHubRoleKey() {
      return "developer";
    }
  },
  /**
   * Extends DEVELOPER with rights over other users' work items and comments, reading projects and
   * user groups, project update, full article and article comment management, and
   * APPLY_COMMANDS_SILENTLY.
   */
  PROJECT_ADMIN(
      Permission.CREATE_ATTACHMENT_ISSUE, Permission.UPDATE_ATTACHMENT_ISSUE, Permission.DELETE_ATTACHMENT_ISSUE,
      Permission.CREATE_COMMENT, Permission.READ_COMMENT, Permission.UPDATE_COMMENT, Permission.DELETE_COMMENT,
      Permission.CREATE_WATCH_FOLDER, Permission.DELETE_WATCH_FOLDER, Permission.SHARE_WATCH_FOLDER, Permission.UPDATE_WATCH_FOLDER,
      Permission.READ_PROFILE, Permission.UPDATE_PROFILE,
      Permission.READ_WORK_ITEM, Permission.UPDATE_WORK_ITEM, Permission.UPDATE_NOT_OWN_WORK_ITEM, Permission.CREATE_NOT_OWN_WORK_ITEM, Permission.CREATE_WORK_ITEM,
      Permission.READ_USERGROUP,
      Permission.READ_PROJECT, Permission.UPDATE_PROJECT,
      Permission.UPDATE_NOT_OWN_COMMENT, Permission.DELETE_NOT_OWN_COMMENT,
      Permission.CREATE_ISSUE, Permission.UPDATE_ISSUE, Permission.DELETE_ISSUE, Permission.READ_ISSUE, Permission.PRIVATE_READ_ISSUE, Permission.PRIVATE_UPDATE_ISSUE, Permission.LINK_ISSUE, Permission.VIEW_VOTERS, Permission.VIEW_WATCHERS, Permission.UPDATE_WATCHERS,
      Permission.READ_USER_BASIC, Permission.READ_USER,
      Permission.READ_PROJECT_BASIC,
      Permission.READ_REPORT, Permission.CREATE_REPORT, Permission.SHARE_REPORT,
      Permission.READ_ARTICLE, Permission.CREATE_ARTICLE, Permission.UPDATE_ARTICLE, Permission.DELETE_ARTICLE,
      Permission.READ_ARTICLE_COMMENT, Permission.CREATE_ARTICLE_COMMENT, Permission.UPDATE_ARTICLE_COMMENT, Permission.DELETE_ARTICLE_COMMENT,
      Permission.APPLY_COMMANDS_SILENTLY) {
    @Override
    public String getName() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.project_admin");
    }

    @Override
    public String getDescription() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.project_admin.description");
    }

    @Override
    public String getHubRoleKey() {
      return "project-admin";
    }
  },

  /**
   * Permission.values() returns every constant, so this role covers any permission added to
   * Permission without further changes here.
   */
  SYSTEM_ADMIN(Permission.values()) {
    @Override
    public String getName() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.admin");
    }

    @Override
    public String getDescription() {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.role.admin.description");
    }

    @Override
    public String getHubRoleKey() {
      return "system-admin";
    }
  };

  private Iterable<Permission> permissions;

  /**
   * Sequence.fromArray wraps the varargs array, so getPermissions iterates in the order the
   * arguments were written.
   */
  DefaultRole(Permission... permissions) {
    this.permissions = Sequence.fromArray(permissions);
  }

  /**
   * Each constant supplies its own body for the three abstract methods.
   */
  public abstract String getName();

  public abstract String getDescription();

  public abstract String getHubRoleKey();

  public Iterable<Permission> getPermissions() {
    return permissions;
  }

}
