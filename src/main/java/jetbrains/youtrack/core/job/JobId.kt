/*
 * Builds job identifiers of the form prefix:uniqueId and validates them on creation.
 */
package jetbrains.youtrack.core.job

import java.util.UUID
import kotlin.reflect.KClass
import jetbrains.youtrack.core.util.string.abbreviatePackageName
import jetbrains.youtrack.core.util.string.underscored

data class JobId(val prefix: String, val uniqueId: String) {

    /**
     * The prefix is the abbreviated class name followed by the metadata, and join drops blank
     * metadata, so no trailing colon appears.
     */
    constructor(jobClass: KClass<out Job>, metadata: String? = null) : this(
        join(jobClass.java.name.abbreviatePackageName(), metadata ?: ""),
        uniqueId()
    )

    /**
     * Declared before the init block, so it is already set when the length check runs.
     */
    private val id: String = "$prefix:$uniqueId"

    init {
        require(prefix.isNotBlank()) { "Job prefix must not be blank" }
        require(uniqueId.isNotBlank()) { "Job unique id must not be blank" }
        // The 512-character limit includes the separating colon.
        require(id.length <= MAX_ID_LENGTH) { "Job id is too long: ${id.length}, but max is $MAX_ID_LENGTH symbols" }
    }

    override fun toString(): String = id

    companion object {
        private const val MAX_ID_LENGTH = 512
        /**
         * A dashless UUID has 32 hex characters, and only the last JOB_UNIQUE_ID_LENGTH of them
         * are kept.
         */
        private fun uniqueId(): String = UUID.randomUUID().toString().replace("-", "").takeLast(JOB_UNIQUE_ID_LENGTH)
        private fun join(vararg values: String) = values.filter { it.isNotBlank() }.joinToString(":") { it.underscored() }
    }
}
