/*
 * Defines the fixed set of permission values for the "Permission" entity type as 63 named
 * EnumConst objects, each built with that type key and one shared container. The container's
 * getAll hands back every constant in declaration order, reports no referenced enums and has no
 * static setup of its own. run registers both this class instance and that container with DnqUtils
 * under the same key. getDisplayName reads an entity's stored constant name. Every constant's
 * update hook forwards to one empty helper, so no constant writes any field of its own.
 */
package jetbrains.youtrack.core.security.deprecated;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Holds no instance fields; its per-entity behaviour is getDisplayName, and run connects this
 * instance and the static container to DnqUtils.
 */
public class PermissionImpl extends BasePersistentClassImpl {

    /**
     * Key shared by run and by every constant's constructor. It is static but not final, so it is
     * an ordinary static field set in textual order; because it is assigned above the constants,
     * each constant receives "Permission" rather than null.
     */
    private static String __ENTITY_TYPE__ = "Permission";

    /**
     * Registers this object as the persistent class for the type key, then the enum container
     * under that same key. Both calls read the same field the constants use, so the key stays
     * consistent across all of them.
     */
    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
        DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
    }

    public String getDisplayName(Entity entity) {
        // The base-class display name is computed here, but its result plays no part in the value
        // returned below.
        super.getDisplayName(entity);
        // Returns the entity's stored "__ENUM_CONST_NAME__" property read as a String, with null
        // as the default, so an entity where that property was never set yields null. The text is
        // whatever was stored, not looked up from the constants in this class.
        return (String) PrimitiveAssociationSemantics.get(entity, "__ENUM_CONST_NAME__", String.class, null);
    }

    private static final String __CLASS_SIMPLE_NAME__ = "Permission";

    /**
     * Shared by all 63 constants, each of which passes it to its EnumConst constructor. It must
     * stay declared above them: static initialisers run in textual order, and a constant created
     * before this line would be handed null instead of the container.
     */
    public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {

        // Builds a new array on each call by reading the static constant fields, so a caller that
        // changes the returned array does not affect later calls. It has 63 entries, each declared
        // constant exactly once and in declaration order: READ_ISSUE at index 0,
        // DELETE_ARTICLE_COMMENT at index 62. The list is written out by hand, so a newly declared
        // constant is missing from it until added here as well.
        public final EnumConst[] getAll() {
            return new EnumConst[]{READ_ISSUE, PRIVATE_READ_ISSUE, UPDATE_ISSUE, CREATE_ISSUE, DELETE_ISSUE, LINK_ISSUE, CREATE_ATTACHMENT_ISSUE, UPDATE_ATTACHMENT_ISSUE, DELETE_ATTACHMENT_ISSUE, PRIVATE_UPDATE_ISSUE, APPLY_COMMANDS_SILENTLY, CREATE_COMMENT, READ_COMMENT, UPDATE_COMMENT, DELETE_COMMENT, UPDATE_NOT_OWN_COMMENT, DELETE_NOT_OWN_COMMENT, READ_HIDDEN_STUFF, READ_USER_BASIC, READ_USER, UPDATE_USER, CREATE_USER, DELETE_USER, READ_ROLE, UPDATE_ROLE, CREATE_ROLE, DELETE_ROLE, CREATE_PROJECT, READ_PROJECT_BASIC, READ_PROJECT, UPDATE_PROJECT, DELETE_PROJECT, ADMIN_UPDATE_APP, ADMIN_READ_APP, READ_PROFILE, UPDATE_PROFILE, CREATE_WATCH_FOLDER, UPDATE_WATCH_FOLDER, DELETE_WATCH_FOLDER, SHARE_WATCH_FOLDER, READ_USERGROUP, CREATE_USERGROUP, UPDATE_USERGROUP, DELETE_USERGROUP, VIEW_WATCHERS, UPDATE_WATCHERS, VIEW_VOTERS, READ_WORK_ITEM, UPDATE_WORK_ITEM, UPDATE_NOT_OWN_WORK_ITEM, CREATE_NOT_OWN_WORK_ITEM, CREATE_WORK_ITEM, READ_REPORT, CREATE_REPORT, SHARE_REPORT, READ_ARTICLE, CREATE_ARTICLE, UPDATE_ARTICLE, DELETE_ARTICLE, READ_ARTICLE_COMMENT, CREATE_ARTICLE_COMMENT, UPDATE_ARTICLE_COMMENT, DELETE_ARTICLE_COMMENT};
        }

        // A fresh zero-length array on each call, stating that this enum refers to no other enum
        // containers.
        public final EnumConst.Container[] getReferencedEnums() {
            return new EnumConst.Container[0];
        }

        // Empty: this container does no extra static setup when asked to.
        public void initStaticVariables() {
        }
    };

    /**
     * Common body behind every constant's update hook, which passes the same entity straight
     * through. It is empty, so calling update on any constant changes nothing on the entity;
     * anything placed here would run for all 63 values alike.
     */
    private static void updateConstructor(final Entity it) {
    }

    /**
     * First value, index 0 in getAll. Like every constant below, it is an anonymous EnumConst
     * subclass whose name argument is the same text as its field name, paired with the
     * "Permission" key and the shared container.
     */
    public static final EnumConst READ_ISSUE = new EnumConst("READ_ISSUE", __ENTITY_TYPE__, __CONTAINER__) {
        // Forwards the same entity to the shared helper; none of the 63 constants overrides this
        // with writes of its own.
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst PRIVATE_READ_ISSUE = new EnumConst("PRIVATE_READ_ISSUE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst UPDATE_ISSUE = new EnumConst("UPDATE_ISSUE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst CREATE_ISSUE = new EnumConst("CREATE_ISSUE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst DELETE_ISSUE = new EnumConst("DELETE_ISSUE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst LINK_ISSUE = new EnumConst("LINK_ISSUE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst CREATE_ATTACHMENT_ISSUE = new EnumConst("CREATE_ATTACHMENT_ISSUE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst UPDATE_ATTACHMENT_ISSUE = new EnumConst("UPDATE_ATTACHMENT_ISSUE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst DELETE_ATTACHMENT_ISSUE = new EnumConst("DELETE_ATTACHMENT_ISSUE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    /**
     * Index 9 in getAll; the issue-related values occupy indices 0 to 9, and
     * APPLY_COMMANDS_SILENTLY follows at index 10.
     */
    public static final EnumConst PRIVATE_UPDATE_ISSUE = new EnumConst("PRIVATE_UPDATE_ISSUE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst APPLY_COMMANDS_SILENTLY = new EnumConst("APPLY_COMMANDS_SILENTLY", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    /**
     * Comment values run from CREATE_COMMENT at index 11 to DELETE_NOT_OWN_COMMENT at index 16,
     * with the create value listed before the read value.
     */
    public static final EnumConst CREATE_COMMENT = new EnumConst("CREATE_COMMENT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst READ_COMMENT = new EnumConst("READ_COMMENT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst UPDATE_COMMENT = new EnumConst("UPDATE_COMMENT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst DELETE_COMMENT = new EnumConst("DELETE_COMMENT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst UPDATE_NOT_OWN_COMMENT = new EnumConst("UPDATE_NOT_OWN_COMMENT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst DELETE_NOT_OWN_COMMENT = new EnumConst("DELETE_NOT_OWN_COMMENT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    /**
     * Index 17, standing alone between the comment values and the user values.
     */
    public static final EnumConst READ_HIDDEN_STUFF = new EnumConst("READ_HIDDEN_STUFF", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    /**
     * User values occupy indices 18 to 22, from READ_USER_BASIC through DELETE_USER; the basic
     * read value comes before the full read value.
     */
    public static final EnumConst READ_USER_BASIC = new EnumConst("READ_USER_BASIC", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst READ_USER = new EnumConst("READ_USER", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst UPDATE_USER = new EnumConst("UPDATE_USER", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst CREATE_USER = new EnumConst("CREATE_USER", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst DELETE_USER = new EnumConst("DELETE_USER", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    /**
     * Role values occupy indices 23 to 26, ordered read, update, create, delete.
     */
    public static final EnumConst READ_ROLE = new EnumConst("READ_ROLE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst UPDATE_ROLE = new EnumConst("UPDATE_ROLE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst CREATE_ROLE = new EnumConst("CREATE_ROLE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst DELETE_ROLE = new EnumConst("DELETE_ROLE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    /**
     * Project values occupy indices 27 to 31; unlike the user and role groups, the create value
     * comes first here, ahead of READ_PROJECT_BASIC at 28.
     */
    public static final EnumConst CREATE_PROJECT = new EnumConst("CREATE_PROJECT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst READ_PROJECT_BASIC = new EnumConst("READ_PROJECT_BASIC", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst READ_PROJECT = new EnumConst("READ_PROJECT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst UPDATE_PROJECT = new EnumConst("UPDATE_PROJECT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst DELETE_PROJECT = new EnumConst("DELETE_PROJECT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    /**
     * Index 32, followed by ADMIN_READ_APP at 33; the update value precedes the read value in this
     * pair.
     */
    public static final EnumConst ADMIN_UPDATE_APP = new EnumConst("ADMIN_UPDATE_APP", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst ADMIN_READ_APP = new EnumConst("ADMIN_READ_APP", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    /**
     * Index 34, followed by UPDATE_PROFILE at 35.
     */
    public static final EnumConst READ_PROFILE = new EnumConst("READ_PROFILE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst UPDATE_PROFILE = new EnumConst("UPDATE_PROFILE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    /**
     * Watch-folder values occupy indices 36 to 39, ending with SHARE_WATCH_FOLDER.
     */
    public static final EnumConst CREATE_WATCH_FOLDER = new EnumConst("CREATE_WATCH_FOLDER", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst UPDATE_WATCH_FOLDER = new EnumConst("UPDATE_WATCH_FOLDER", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst DELETE_WATCH_FOLDER = new EnumConst("DELETE_WATCH_FOLDER", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst SHARE_WATCH_FOLDER = new EnumConst("SHARE_WATCH_FOLDER", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    /**
     * User-group values occupy indices 40 to 43, ordered read, create, update, delete.
     */
    public static final EnumConst READ_USERGROUP = new EnumConst("READ_USERGROUP", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst CREATE_USERGROUP = new EnumConst("CREATE_USERGROUP", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst UPDATE_USERGROUP = new EnumConst("UPDATE_USERGROUP", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst DELETE_USERGROUP = new EnumConst("DELETE_USERGROUP", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    /**
     * Index 44; UPDATE_WATCHERS follows at 45 and VIEW_VOTERS at 46, with no update counterpart
     * for voters.
     */
    public static final EnumConst VIEW_WATCHERS = new EnumConst("VIEW_WATCHERS", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst UPDATE_WATCHERS = new EnumConst("UPDATE_WATCHERS", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst VIEW_VOTERS = new EnumConst("VIEW_VOTERS", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    /**
     * Work-item values occupy indices 47 to 51; CREATE_NOT_OWN_WORK_ITEM at 50 precedes
     * CREATE_WORK_ITEM at 51.
     */
    public static final EnumConst READ_WORK_ITEM = new EnumConst("READ_WORK_ITEM", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst UPDATE_WORK_ITEM = new EnumConst("UPDATE_WORK_ITEM", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst UPDATE_NOT_OWN_WORK_ITEM = new EnumConst("UPDATE_NOT_OWN_WORK_ITEM", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst CREATE_NOT_OWN_WORK_ITEM = new EnumConst("CREATE_NOT_OWN_WORK_ITEM", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst CREATE_WORK_ITEM = new EnumConst("CREATE_WORK_ITEM", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    /**
     * Report values occupy indices 52 to 54, ending with SHARE_REPORT; there is no update or
     * delete value in this group.
     */
    public static final EnumConst READ_REPORT = new EnumConst("READ_REPORT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst CREATE_REPORT = new EnumConst("CREATE_REPORT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst SHARE_REPORT = new EnumConst("SHARE_REPORT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    /**
     * Article values occupy indices 55 to 58, ordered read, create, update, delete.
     */
    public static final EnumConst READ_ARTICLE = new EnumConst("READ_ARTICLE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst CREATE_ARTICLE = new EnumConst("CREATE_ARTICLE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst UPDATE_ARTICLE = new EnumConst("UPDATE_ARTICLE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst DELETE_ARTICLE = new EnumConst("DELETE_ARTICLE", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    /**
     * Article-comment values occupy indices 59 to 62 and close the list.
     */
    public static final EnumConst READ_ARTICLE_COMMENT = new EnumConst("READ_ARTICLE_COMMENT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst CREATE_ARTICLE_COMMENT = new EnumConst("CREATE_ARTICLE_COMMENT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    public static final EnumConst UPDATE_ARTICLE_COMMENT = new EnumConst("UPDATE_ARTICLE_COMMENT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };

    /**
     * Last constant and last getAll entry, index 62, which gives the array its length of 63. A
     * value added after it must also be appended to getAll and declared below the container.
     */
    public static final EnumConst DELETE_ARTICLE_COMMENT = new EnumConst("DELETE_ARTICLE_COMMENT", __ENTITY_TYPE__, __CONTAINER__) {
        public final void update(final Entity it) {
            updateConstructor(it);
        }
    };
}
