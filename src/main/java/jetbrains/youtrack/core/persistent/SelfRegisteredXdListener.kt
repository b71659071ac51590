/*
 * Base for entity listeners that register themselves with the transient changes multiplexer once
 * the container finishes initializing them, for the entity type named by the subclass's generic
 * argument.
 */
package jetbrains.youtrack.core.persistent

import java.lang.reflect.ParameterizedType

import jetbrains.exodus.database.ITransientChangesMultiplexer
import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import jetbrains.youtrack.spring.runtime.ServiceLocatorListener

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.util.entityType

import org.springframework.beans.factory.annotation.Autowired

abstract class SelfRegisteredXdListener<XD : XdEntity> : XdEntityListener<XD>, ServiceLocatorListener {

    @Autowired
    lateinit var transientChangesMultiplexer: TransientChangesMultiplexer

    // resolved from the type argument given by the concrete subclass
    open val entityType: XdEntityType<XD> by lazy {
        // Works only when the concrete class extends this one directly with a class type argument;
        // otherwise the casts fail on first access.
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<XdEntity>
        type.entityType as XdEntityType<XD>
    }

    override fun onAfterInit() {
        (transientChangesMultiplexer as ITransientChangesMultiplexer).addListener(entityType, this)
    }
}
