/*
 * Holds a default security setup as three registries keyed by name: permission groups, users and
 * user groups. It also stores one permission group name for the all-users group. Each add method
 * builds an inner info object from its arguments and puts it under the given name. The getters
 * return the registry maps held in the fields. Users and user groups refer to a permission group
 * only by its name string, and nothing here checks that the name was registered. Permission groups
 * can be added from explicit values or from a DefaultRole.
 */
package jetbrains.youtrack.core.security;

import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;

public class DefaultPermissionScheme {

  /**
   * The setters are private, so description and permissions are fixed once the object is built.
   * Being a non-static inner class, it can only be created through an enclosing
   * DefaultPermissionScheme instance.
   */
  public class PermissionGroupInfo {

    public PermissionGroupInfo(String description, Iterable<Permission> permissions) {
      this.setDescription(description);
      this.setPermissions(permissions);
    }

    private Iterable<Permission> myPermissions;

    public Iterable<Permission> getPermissions() {
      return this.myPermissions;
    }

    private void setPermissions(Iterable<Permission> permissions) {
      this.myPermissions = permissions;
    }

    private String myDescription;

    public String getDescription() {
      return this.myDescription;
    }

    private void setDescription(String description) {
      this.myDescription = description;
    }
  }

  /**
   * Holds a user's password, full name, permission group name and banned flag; the login is not a
   * field but the key in the users map.
   */
  public class UserInfo {

    /**
     * The parameter order puts password before fullName, and addUser must pass its arguments in
     * that order.
     */
    public UserInfo(String password, String fullName, String permissionGroup, boolean banned) {
      this.setPassword(password);
      this.setPermissionGroup(permissionGroup);
      this.setFullName(fullName);
      this.setBanned(banned);
    }

    private String myFullName;

    public String getFullName() {
      return this.myFullName;
    }

    private void setFullName(String fullName) {
      this.myFullName = fullName;
    }

    private String myPassword;

    public String getPassword() {
      return this.myPassword;
    }

    private void setPassword(String password) {
      this.myPassword = password;
    }

    private String myPermissionGroup;

    public String getPermissionGroup() {
      return this.myPermissionGroup;
    }

    private void setPermissionGroup(String permissionGroup) {
      this.myPermissionGroup = permissionGroup;
    }

    private boolean myBanned;

    public boolean getBanned() {
      return this.myBanned;
    }

    private void setBanned(boolean banned) {
      this.myBanned = banned;
    }
  }

  /**
   * addNewUsers is only stored as a flag here; nothing in this class acts on it.
   */
  public class UserGroupInfo {

    public UserGroupInfo(String description, String permissionGroup, boolean addNewUsers) {
      this.setDescription(description);
      this.setPermissionGroup(permissionGroup);
      this.setAddNewUsers(addNewUsers);

    }

    private String myDescription;

    public String getDescription() {
      return this.myDescription;
    }

    private void setDescription(String description) {
      this.myDescription = description;
    }

    private String myPermissionGroup;

    public String getPermissionGroup() {
      return this.myPermissionGroup;
    }

    private void setPermissionGroup(String permissionGroup) {
      this.myPermissionGroup = permissionGroup;
    }

    private boolean myAddNewUsers;

    public boolean getAddNewUsers() {
      return this.myAddNewUsers;
    }

    private void setAddNewUsers(boolean addNewUsers) {
      this.myAddNewUsers = addNewUsers;
    }
  }

  /**
   * Keyed by group name, the same string that UserInfo and UserGroupInfo store in their
   * permissionGroup field.
   */
  private Map<String, DefaultPermissionScheme.PermissionGroupInfo> permissionGroups = MapSequence.fromMap(new HashMap<String, PermissionGroupInfo>());

  public Map<String, DefaultPermissionScheme.PermissionGroupInfo> getPermissionGroups() {
    return this.permissionGroups;
  }

  /**
   * A name that is already present is replaced by the new entry; its old permissions are not
   * merged with the new ones.
   */
  public void addPermissionGroup(String name, String description, Iterable<Permission> permissions) {
    MapSequence.fromMap(permissionGroups).put(name, new PermissionGroupInfo(description, permissions));
  }

  /**
   * The key is role.getName(), which is a localized message resolved at call time. The same role
   * can therefore end up under different keys depending on the active locale.
   */
  public void addPermissionGroup(DefaultRole role) {
    MapSequence.fromMap(permissionGroups).put(role.getName(), new PermissionGroupInfo(role.getDescription(), role.getPermissions()));
  }

  private Map<String, DefaultPermissionScheme.UserInfo> users = MapSequence.fromMap(new HashMap<String, UserInfo>());

  public Map<String, DefaultPermissionScheme.UserInfo> getUsers() {
    return this.users;
  }

  /**
   * The login is the map key, so adding an existing login overwrites the earlier user.
   */
  public void addUser(String login, String password, String fullName, String permissionGroup, boolean banned) {
    MapSequence.fromMap(users).put(login, new UserInfo(password, fullName, permissionGroup, banned));
  }

  private Map<String, DefaultPermissionScheme.UserGroupInfo> userGroups = MapSequence.fromMap(new HashMap<String, UserGroupInfo>());

  public Map<String, DefaultPermissionScheme.UserGroupInfo> getUserGroups() {
    return this.userGroups;
  }

  /**
   * permissionGroup is stored without checking that it names a registered permission group.
   */
  public void addUserGroup(String name, String description, String permissionGroup, boolean addNewUsers) {
    MapSequence.fromMap(userGroups).put(name, new UserGroupInfo(description, permissionGroup, addNewUsers));
  }

  /**
   * Stays null until setAllUsersGroupPermissionGroup is called.
   */
  private String allUsersGroupPermissionGroup;

  public void setAllUsersGroupPermissionGroup(String group) {
    this.allUsersGroupPermissionGroup = group;
  }

  public String getAllUsersGroupPermissionGroup() {
    return this.allUsersGroupPermissionGroup;
  }
}
