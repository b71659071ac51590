// Stand-in for the entity store's environment and its transactions, which carry user objects.
package jetbrains.exodus.env

class Environment

interface Transaction {
    fun getUserObject(key: Any): Any?
    fun setUserObject(key: Any, value: Any)
}

open class TransactionBase : Transaction {
    private val userObjects = HashMap<Any, Any>()
    var disableStoreGetCache = false

    override fun getUserObject(key: Any): Any? = userObjects[key]

    override fun setUserObject(key: Any, value: Any) {
        userObjects[key] = value
    }
}
