/*
 * A base for XdEntity types backed by a legacy persistent class, with a store from
 * LegacyStoreContainer.
 */
package jetbrains.youtrack.core.legacy

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdLegacyClassHolder
import kotlinx.dnq.getEntityType

import org.jetbrains.mazine.infer.type.parameter.inferTypeParameterClass

abstract class XdLegacyEntityType<P : BasePersistentClassImpl, T : XdEntity> @JvmOverloads constructor(
        legacyClass: Class<P>? = null
) : XdEntityType<T>(LegacyStoreContainer), XdLegacyClassHolder<P, T> {
    // Falls back to the actual type argument of the concrete subclass
    final override val legacyClass: Class<P> = legacyClass
            ?: inferTypeParameterClass(XdLegacyEntityType::class.java, "P", this.javaClass)
    /**
     * Must come after legacyClass, since it reads the resolved value and property initializers run
     * in order.
     */
    override val entityType: String = getEntityType(this.legacyClass)
}
