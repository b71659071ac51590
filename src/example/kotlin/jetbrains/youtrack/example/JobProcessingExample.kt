/*
 * Builds a Spring context with job processing enabled, one pool bean and one global processor bean
 * on it. It then runs three jobs: one at once, one after 300 ms, and one that throws. waitForAll
 * blocks for up to ten seconds, and then each job's metadata, state and any error message are
 * printed. The context closes when the block ends.
 */
package jetbrains.youtrack.example

import java.time.Duration

import jetbrains.youtrack.core.configuration.IntParameter
import jetbrains.youtrack.core.job.AbstractGlobalJobProcessor
import jetbrains.youtrack.core.job.AbstractJobThreadPool
import jetbrains.youtrack.core.job.GlobalJob
import jetbrains.youtrack.core.job.JobDelay
import jetbrains.youtrack.core.job.JobThreadPool
import jetbrains.youtrack.core.job.config.EnableJobProcessing

import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

class ExampleThreadPool : AbstractJobThreadPool("example-pool", IntParameter(2))

class ExampleProcessor(threadPool: JobThreadPool) : AbstractGlobalJobProcessor<GlobalJob>(threadPool)

/**
 * execute only calls the lambda that was passed in, so each job's behaviour comes from that
 * lambda, including the error of the failing one.
 */
class ExampleJob(metadata: String, private val work: () -> Unit) : GlobalJob(metadata) {
    override fun execute() = work()
}

@Configuration
@EnableJobProcessing
open class ExampleConfig {
    @Bean
    open fun threadPool() = ExampleThreadPool()

    /**
     * Spring fills threadPool with the JobThreadPool bean above, so the processor runs its jobs on
     * that pool.
     */
    @Bean
    open fun processor(threadPool: JobThreadPool) = ExampleProcessor(threadPool)
}

/**
 * Submits a few jobs to one global processor on one thread pool, waits for them and prints how
 * each one ended.
 */
fun main() {
    AnnotationConfigApplicationContext(ExampleConfig::class.java).use { context ->
        val processor = context.getBean(ExampleProcessor::class.java)
        val jobs = listOf(
            ExampleJob("sum") { println("sum: 1 + 2 = ${1 + 2}") },
            ExampleJob("delayed") { println("delayed: ran after its delay") },
            ExampleJob("failing") { error("fails on purpose") }
        )
        processor.submit(jobs[0])
        // This job is submitted second, but its 300 ms delay can let the failing job run before
        // it.
        processor.submitDelayed(jobs[1], JobDelay.inMillis(300))
        processor.submit(jobs[2])
        processor.waitForAll(Duration.ofSeconds(10))
        // executionError is null for a job that did not throw, so the elvis adds nothing then; the
        // failing job prints its message in parentheses.
        jobs.forEach { println("${it.metadata}: ${it.state}" + (it.executionError?.let { e -> " (${e.message})" } ?: "")) }
    }
}
