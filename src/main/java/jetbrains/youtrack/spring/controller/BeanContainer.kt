package jetbrains.youtrack.spring.controller

import java.util.concurrent.ConcurrentHashMap
import javax.servlet.ServletContext

/**
 * Holds the beans of the "local" scope for the threads that it is set on.
 */
class BeanContainer(val context: ServletContext? = null) {
    private val beans = ConcurrentHashMap<String, Any>()
    private val destructionCallbacks = ConcurrentHashMap<String, Runnable>()

    // Created outside the map's compute, so a bean may create its own local beans meanwhile.
    fun getOrCreate(name: String, create: () -> Any): Any =
            beans[name] ?: synchronized(this) { beans[name] ?: create().also { beans[name] = it } }

    fun remove(name: String): Any? {
        destructionCallbacks.remove(name)
        return beans.remove(name)
    }

    fun registerDestructionCallback(name: String, callback: Runnable) {
        destructionCallbacks[name] = callback
    }

    fun destroy() {
        destructionCallbacks.values.forEach { it.run() }
        destructionCallbacks.clear()
        beans.clear()
    }
}
