/*
 * Defines a persistent enumeration whose four constants, DAY, WEEK, MONTH and YEAR, all share one
 * container. The container lists those constants for the enum runtime. run() registers this class
 * instance and that container under the entity type name. An entity's display name is read from
 * its stored constant name property.
 */
package jetbrains.youtrack.core.dates;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class DateGroupingOptionImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "DateGroupingOption";
  /**
   * getAll builds a new array on each call, in the order DAY, WEEK, MONTH, YEAR. This container
   * references no other enum containers and does no static setup.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {

    @Override
    public final EnumConst[] getAll() {
      return new EnumConst[]{
        DateGroupingOptionImpl.DAY
        , DateGroupingOptionImpl.WEEK
        , DateGroupingOptionImpl.MONTH
        , DateGroupingOptionImpl.YEAR
      };
    }

    @Override
    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[0];
    }

    @Override
    public void initStaticVariables() {
    }
  };

  /**
   * Each constant passes the type name and the shared container. Its update hook only delegates to
   * updateConstructor, whose body is empty.
   */
  public static final EnumConst DAY = new EnumConst("DAY", "DateGroupingOption", __CONTAINER__) {
    @Override
    public final void update(Entity _latestVersion_) {
      updateConstructor(_latestVersion_);
    }
  };

  public static final EnumConst WEEK = new EnumConst("WEEK", "DateGroupingOption", __CONTAINER__) {
    @Override
    public final void update(Entity _latestVersion_) {
      updateConstructor(_latestVersion_);
    }
  };

  public static final EnumConst MONTH = new EnumConst("MONTH", "DateGroupingOption", __CONTAINER__) {
    @Override
    public final void update(Entity _latestVersion_) {
      updateConstructor(_latestVersion_);
    }
  };

  public static final EnumConst YEAR = new EnumConst("YEAR", "DateGroupingOption", __CONTAINER__) {
    @Override
    public final void update(Entity _latestVersion_) {
      updateConstructor(_latestVersion_);
    }
  };

  /**
   * The type name registered here is the same string the constants pass, so lookups by that name
   * reach this instance and this container.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  @Override
  public String getDisplayName(Entity _this_) {
    // The superclass result is discarded. The value returned comes from the entity's stored
    // constant name property.
    super.getDisplayName(_this_);
    return (String) PrimitiveAssociationSemantics.get(_this_, "__ENUM_CONST_NAME__", String.class, null);
  }

  private static void updateConstructor(Entity _this_) {

  }

  private static final String __CLASS_SIMPLE_NAME__ = "DateGroupingOption";

}
