/*
 * Indexes every Permission constant first by its persistent class and then by its operation, so a
 * permission can be found from that pair. init must run before any query; until it does, every
 * lookup sees an empty index.
 */
package jetbrains.youtrack.core.security;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PermissionAux {

  /**
   * If two permissions share both class and operation, the one later in Permission.values() wins.
   */
  private final Map<String, Map<Operation, Permission>> pcAndOperationToPermission = new HashMap<String, Map<Operation, Permission>>();

  public PermissionAux() {
  }

  public void init() {
    for (Permission p : Permission.values()) {
      Map<Operation, Permission> permissionsByOperation = this.pcAndOperationToPermission.get(p.getPersistentClass());
      if (permissionsByOperation == null) {
        permissionsByOperation = new HashMap<Operation, Permission>();
        this.pcAndOperationToPermission.put(p.getPersistentClass(), permissionsByOperation);

      }
      permissionsByOperation.put(p.getOperation(), p);
    }
  }

  public Iterable<String> getPossiblePersistentClasses() {
    return this.pcAndOperationToPermission.keySet();
  }

  public Iterable<Operation> getPossibleOperations(String persistentClass) {
    Map<Operation, Permission> operations = this.pcAndOperationToPermission.get(persistentClass);
    return operations == null ? Collections.<Operation>emptySet() : operations.keySet();
  }

  /**
   * An unknown persistent class makes the chained get throw NullPointerException. An unknown
   * operation for a known class returns null.
   */
  public Permission findPermission(String persistentClass, Operation operation) {
    return this.pcAndOperationToPermission.get(persistentClass).get(operation);
  }
}
