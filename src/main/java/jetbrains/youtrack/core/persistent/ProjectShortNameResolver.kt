/*
 * Spring bean that looks up a project by exact short name with a query, giving the first match or
 * null when none has it.
 */
package jetbrains.youtrack.core.persistent

import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component("projectShortNameResolver")
class ProjectShortNameResolver {
    fun resolveByShortName(shortName: String): XdProject? = XdProject.query(XdProject::shortName eq shortName).firstOrNull()
}
