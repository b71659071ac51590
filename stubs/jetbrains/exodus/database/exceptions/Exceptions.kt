// Stand-in for the entity store's validation exceptions.
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.entitystore.Entity

open class DataIntegrityViolationException(message: String, val displayMessage: String = message, val entity: Entity? = null) :
        RuntimeException(message)

class UserConstraintValidationException(message: String, entity: Entity? = null) :
        DataIntegrityViolationException(message, message, entity)

class SimplePropertyValidationException(message: String, displayMessage: String, entity: Entity?, val propertyName: String) :
        DataIntegrityViolationException(message, displayMessage, entity)

class ConstraintsValidationException(vararg val causes: DataIntegrityViolationException) :
        RuntimeException(causes.joinToString("; ") { it.message.orEmpty() }, causes.firstOrNull())
