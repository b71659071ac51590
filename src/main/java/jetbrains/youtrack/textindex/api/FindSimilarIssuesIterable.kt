/*
 * Declares no members, so implementing it only tags a type.
 */
package jetbrains.youtrack.textindex.api

interface FindSimilarIssuesIterable
