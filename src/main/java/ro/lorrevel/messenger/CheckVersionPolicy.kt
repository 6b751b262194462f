package ro.lorrevel.messenger

import android.content.Context

import androidx.compose.runtime.MutableState

import ro.lorrevel.messenger.network.VersionPolicy

// Refreshes the version policy, stores it, and raises the version warning
// when the policy says this build should be warned about.
internal suspend fun checkVersionPolicy(
    ctx: Context,
    versionPolicy: MutableState<VersionPolicy.Policy?>,
    showVersionWarning: MutableState<Boolean>,
) {
    val policy = VersionPolicy.refresh(ctx)
    // The refreshed policy is stored before the warning check, even when it is null.
    versionPolicy.value = policy
    // The warning is only ever raised here, never cleared.
    if (VersionPolicy.shouldWarn(ctx, policy)) showVersionWarning.value = true
}
