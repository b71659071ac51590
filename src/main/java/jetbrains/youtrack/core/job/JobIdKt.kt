/*
 * Length of the random part of generated job ids, taken from the end of a dashless UUID.
 */
package jetbrains.youtrack.core.job

const val JOB_UNIQUE_ID_LENGTH = 12
