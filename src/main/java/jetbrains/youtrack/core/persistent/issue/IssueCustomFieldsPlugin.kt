/*
 * Fetches the issueCustomFieldsPlugin bean from ServiceLocator, cast to an interface that sets an
 * issue's default field values.
 */
package jetbrains.youtrack.core.persistent.issue

import jetbrains.youtrack.spring.runtime.ServiceLocator

fun getIssueCustomFieldsPlugin(): IssueCustomFieldsPlugin = ServiceLocator.getBean("issueCustomFieldsPlugin") as IssueCustomFieldsPlugin

interface IssueCustomFieldsPlugin {
    fun setDefaultFiledValues(issue: XdIssue)
}
