package jetbrains.youtrack.core.job

/**
 * Restricts the processor to LocalJob subtypes; such a processor lives in the "local" scope.
 */
interface LocalJobProcessor<T : LocalJob> : JobProcessor<T>
