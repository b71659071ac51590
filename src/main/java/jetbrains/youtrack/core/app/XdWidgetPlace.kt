/*
 * Defines the fixed set of places where a widget can be shown, as enum entities kept in the
 * transient store. Each constant's initializer links the place to either the global or the project
 * scope, and one place also lists the widget fields it needs. Callers resolve a place by name
 * through fromString and group places by area through the list helpers. Each of the seventeen
 * constants appears in exactly one of those lists.
 */
package jetbrains.youtrack.core.app

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdLink1
import kotlin.reflect.KMutableProperty1

class XdWidgetPlace(entity: Entity) : XdEnumEntity(entity) {

    companion object : XdEnumEntityType<XdWidgetPlace>("WidgetPlace", TransientStoreContainer) {

        val MARKDOWN by enumField { scope = XdWidgetScope.GLOBAL }

        val DASHBOARD_WIDGET by enumField { scope = XdWidgetScope.GLOBAL }

        val ARTICLE_OPTIONS_MENU_ITEM by enumField { scope = XdWidgetScope.PROJECT }

        val ARTICLE_BELOW_SUMMARY by enumField { scope = XdWidgetScope.PROJECT }

        val ARTICLE_ABOVE_ACTIVITY_STREAM by enumField { scope = XdWidgetScope.PROJECT }

        val ISSUE_OPTIONS_MENU_ITEM by enumField { scope = XdWidgetScope.PROJECT }

        val ISSUE_FIELD_PANEL_LAST by enumField { scope = XdWidgetScope.PROJECT }

        val ISSUE_FIELD_PANEL_FIRST by enumField { scope = XdWidgetScope.PROJECT }

        val ISSUE_BELOW_SUMMARY by enumField { scope = XdWidgetScope.PROJECT }

        val ISSUE_ABOVE_ACTIVITY_STREAM by enumField { scope = XdWidgetScope.PROJECT }

        val PROJECT_SETTINGS by enumField { scope = XdWidgetScope.PROJECT }

        /**
         * Only this place changes requiredProperties; every other constant keeps the empty default
         * set.
         */
        val HELPDESK_CHANNEL by enumField {
            scope = XdWidgetScope.PROJECT
            requiredProperties = setOf(XdWidget::iconPath, XdWidget::description)
        }

        val ADMINISTRATION_MENU_ITEM by enumField { scope = XdWidgetScope.GLOBAL }

        val APP_SETTINGS by enumField { scope = XdWidgetScope.GLOBAL }

        val USER_PROFILE_SETTINGS by enumField { scope = XdWidgetScope.GLOBAL }

        val USER_CARD by enumField { scope = XdWidgetScope.GLOBAL }

        val MAIN_MENU_ITEM by enumField { scope = XdWidgetScope.GLOBAL }

        /**
         * Only the argument is uppercased before it is compared with the stored names, so
         * "issue_below_summary" finds ISSUE_BELOW_SUMMARY, while a name with no match returns
         * null.
         */
        fun fromString(s: String): XdWidgetPlace? {
            return all().filter { it.name eq s.uppercase() }.firstOrNull()
        }

        /**
         * Each grouping helper builds a new list on every call.
         */
        fun getIssueRelatedPlaces() = listOf(
                ISSUE_OPTIONS_MENU_ITEM,
                ISSUE_FIELD_PANEL_LAST,
                ISSUE_FIELD_PANEL_FIRST,
                ISSUE_BELOW_SUMMARY,
                ISSUE_ABOVE_ACTIVITY_STREAM
        )

        fun getArticleRelatedPlaces() = listOf(
                ARTICLE_OPTIONS_MENU_ITEM,
                ARTICLE_BELOW_SUMMARY,
                ARTICLE_ABOVE_ACTIVITY_STREAM
        )

        fun getUserRelatedPlaces() = listOf(USER_PROFILE_SETTINGS, USER_CARD)

        fun getProjectRelatedPlaces() = listOf(PROJECT_SETTINGS, HELPDESK_CHANNEL)

        fun getAppSettingsRelatedPlaces() = listOf(APP_SETTINGS)

        fun getGeneralWidgetPlaces() = listOf(DASHBOARD_WIDGET, MARKDOWN)

        fun getPageRelatedPlaces() = listOf(MAIN_MENU_ITEM, ADMINISTRATION_MENU_ITEM)
    }

    /**
     * A single required link, set to GLOBAL or PROJECT in each constant's initializer.
     */
    var scope by xdLink1(XdWidgetScope)

    // Widget properties that must be filled for widgets shown at this place
    @JvmField
    var requiredProperties: Set<KMutableProperty1<XdWidget, String?>> = setOf()
}
