package jetbrains.youtrack.core.annotations

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import jetbrains.youtrack.spring.controller.WebLocalScope

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * A component living in the "local" scope: one instance per bean container.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@Component
@Scope(WebLocalScope.NAME)
annotation class LocalScoped
