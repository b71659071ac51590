/*
 * Defines four fixed date grouping units, DAY, WEEK, MONTH and YEAR, as enum entities registered
 * as "DateGroupingOption". Each is declared through enumField with its display name.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer

import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType

class XdDateGroupingOption(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdDateGroupingOption>("DateGroupingOption", TransientStoreContainer) {
        val DAY by enumField { name = "Day" }

        val MONTH by enumField { name = "Month" }

        val WEEK by enumField { name = "Week" }

        val YEAR by enumField { name = "Year" }
    }
}
