/*
 * Links projects to their historical names and resolves a key to a non-archived project, checking
 * current short names first.
 */
@file:JvmName("XdProjectHistoricalNameKt")

package jetbrains.youtrack.core.persistent.issue

import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdChildren0_N

val XdProject.historicalNames: XdMutableQuery<XdProjectHistoricalName> by xdChildren0_N(XdProjectHistoricalName::project)

/**
 * A project whose current key matches is returned unless it is archived.
 */
fun XdProject.Companion.findNotArchivedByKey(key: String): XdProject? {
  val project = XdProject.query(XdProject::shortName eq key).firstOrNull()
  if (project != null) {
    // An archived current match yields null with no fallback to historical names.
    return if (project.archived) null else project
  }
  // Unique names mean at most one candidate.
  return XdProjectHistoricalName.query(XdProjectHistoricalName::name eq key).asSequence().firstOrNull { !it.project.archived }?.project
}
