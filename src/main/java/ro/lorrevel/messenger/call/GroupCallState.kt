package ro.lorrevel.messenger.call

/** Lifecycle of a mesh (group) call. */
enum class GroupCallState {
    CONNECTING,
    ACTIVE,
    /** The call has ended. */
    ENDED;
}
