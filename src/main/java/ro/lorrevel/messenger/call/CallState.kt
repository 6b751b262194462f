package ro.lorrevel.messenger.call

/** Lifecycle of a 1:1 call. */
enum class CallState {
    IDLE,
    CALLING,
    RINGING,
    CONNECTED,
    ENDED,
    FAILED,
}
