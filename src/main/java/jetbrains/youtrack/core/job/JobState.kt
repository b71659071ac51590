package jetbrains.youtrack.core.job

enum class JobState {
    NEW, DELAYED, PENDING, RUNNING, COMPLETED, FAILED, CANCELED;

    companion object {
        /**
         * States a job never leaves, except by a reset to NEW.
         */
        val terminated = setOf(COMPLETED, FAILED, CANCELED)
    }
}
