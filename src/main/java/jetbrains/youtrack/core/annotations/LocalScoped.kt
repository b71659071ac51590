package jetbrains.youtrack.core.annotations

import jetbrains.youtrack.spring.controller.WebLocalScope
import org.springframework.context.annotation.Scope

/**
 * A bean in the "local" scope: one instance per bean container of the calling thread.
 */
@Target(AnnotationTarget.CLASS)
@Scope(WebLocalScope.NAME)
annotation class LocalScoped
