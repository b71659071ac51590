// Stand-in for the web framework's application: it knows the servlet request that the current
// thread is processing.
package webr.framework.controller

import javax.servlet.http.HttpServletRequest

object BaseApplication {
    private val currentRequest = ThreadLocal<HttpServletRequest>()

    /**
     * Runs the action as the processing of the request on this thread.
     */
    @JvmStatic
    fun <T> processRequest(request: HttpServletRequest, action: () -> T): T {
        currentRequest.set(request)
        try {
            return action()
        } finally {
            currentRequest.remove()
        }
    }

    @JvmStatic
    fun isInsideRequestProcessing(): Boolean = currentRequest.get() != null

    @JvmStatic
    fun getNotNullRequest(): HttpServletRequest = currentRequest.get() ?: error("No request is being processed on this thread")
}
