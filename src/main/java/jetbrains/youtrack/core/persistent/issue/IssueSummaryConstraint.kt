/*
 * Validates an issue's summary as a DNQ property constraint, returning a validation exception
 * instead of throwing. All the work is in check: it turns line breaks into spaces, then rejects a
 * missing or whitespace-only summary.
 */
package jetbrains.youtrack.core.persistent.issue

import com.jetbrains.teamsys.dnq.database.PropertyConstraint

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException
import jetbrains.exodus.query.metadata.PropertyMetaData

import kotlinx.dnq.toXd
import kotlinx.dnq.util.hasChanges

open class IssueSummaryConstraint : PropertyConstraint<String>() {
    override fun getExceptionMessage(propertyName: String, propertyValue: String?): String =
            TODO("not implemented")

    override fun isValid(value: String?): Boolean =
            TODO("not implemented")

    override fun check(entity: TransientEntity, propertyMetaData: PropertyMetaData, value: String?): SimplePropertyValidationException? {
        val issue: XdIssue = entity.toXd()
        val propertyName = propertyMetaData.name
        // line breaks are treated as spaces
        val newValue = value?.replace("[\\r\\n]".toRegex(), " ")

        // Drafts are exempt, and an existing issue whose summary did not change is not rechecked.
        if (!issue.isDraft && (issue.isNew || issue.hasChanges(XdIssue::summary))) {
            // Null or "" reports the value as required, while "\r\n" becomes two spaces, which is
            // not empty but blank, so it gets the blank message.
            if (newValue.isNullOrEmpty()) {
                val msg = "Value for $propertyName is required"
                return SimplePropertyValidationException(msg, msg, entity, propertyName)
            } else if (newValue.isBlank()) {
                val msg = "$propertyName shouldn't be blank"
                return SimplePropertyValidationException(msg, msg, entity, propertyName)
            }
        }
        return null
    }
}
