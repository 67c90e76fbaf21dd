package pt.aldalor.backend.services

/**
 * Callback of every BackOffice request: called once, on the main thread.
 */
fun interface Listener<in T> {
    fun onResponse(response: T?)
}
