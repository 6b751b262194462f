/*
 * Runs the group call screen: it creates a GroupCallViewModel once, asks for the microphone
 * permission (and the camera for video calls) before starting it, and disposes it when the screen
 * leaves composition. The header, the participant grid and the control row all read the view
 * model's observable fields (state, peers, mute, camera and speaker flags), so they update as
 * those fields change. When the state reaches ENDED, onCallEnded is invoked. Each Tile either
 * attaches a WebRTC video track to a renderer that shares the view model's EglBase or shows an
 * avatar.
 */
package ro.lorrevel.messenger.call

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.crypto.signal.GroupsV2
import ro.lorrevel.messenger.ui.chat.InitialsAvatar
import ro.lorrevel.messenger.ui.common.ContactAvatar

/**
 * A call to an existing group. [joinCallId] null means this device starts the call; the header then
 * shows "ringing" until a peer has joined. Non-null joins the call with that id.
 */
@Composable
fun GroupCallScreen(groupId: String, callType: String, joinCallId: String?, onCallEnded: () -> Unit) {
    val context = LocalContext.current
    // Remembered with no keys, so the view model lives as long as this composable stays in
    // composition; a later change to groupId, callType or joinCallId does not recreate it.
    val vm = remember { GroupCallViewModel(context, groupId, callType, joinCallId) }
    val groupRecord = remember { GroupsV2.get(context, groupId) }
    val title = groupRecord?.title?.takeIf { it.isNotBlank() } ?: stringResource(R.string.group)

    // Paired with the remember above, so the call is torn down exactly when the screen leaves
    // composition.
    DisposableEffect(Unit) { onDispose { vm.dispose() } }

    // Recomputed on each recomposition, and only the permissions not yet granted are kept; CAMERA
    // is asked for only when callType is exactly "video".
    val needed = buildList {
        add(Manifest.permission.RECORD_AUDIO)
        if (callType == "video") add(Manifest.permission.CAMERA)
    }.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
    // The result callback starts the call whatever the user answered, so a denied permission still
    // starts the call.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { vm.start() }
    // Keyed on Unit, so this runs once: it either starts at once when nothing is missing, or
    // starts through the launcher callback.
    LaunchedEffect(Unit) { if (needed.isEmpty()) vm.start() else permLauncher.launch(needed.toTypedArray()) }

    val state = vm.state
    // Keyed on state, so it reruns on every state change and only reacts once the state is ENDED.
    LaunchedEffect(state) { if (vm.state == GroupCallState.ENDED) onCallEnded() }

    Column(
        Modifier.fillMaxSize().background(Color(0xFF0E1116)).systemBarsPadding().padding(12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(title, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleLarge)
        Text(
            when {
                // With no peers, "ringing" shows only for the device that started the call and
                // only until the first peer has joined; after that an empty peer list shows
                // "linking".
                vm.peers.isEmpty() -> if (joinCallId == null && !vm.hadPeers) stringResource(R.string.call_ringing) else stringResource(R.string.linking)
                vm.state == GroupCallState.ACTIVE -> {
                    // With two remote peers the plural resource gets n = 3.
                    val n = vm.peers.size + 1 // remote peers + self
                    pluralStringResource(R.plurals.group_call_participants, n, n)
                }
                else -> stringResource(R.string.linking)
            },
            color = Color.White.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(12.dp))

        // Grid of participants: the local tile (null) first, then remote peers sorted by name.
        val locals: List<GroupCallViewModel.Peer?> = listOf(null) + vm.peers.values.sortedBy { nameOf(groupRecord, it.userId) }
        LazyVerticalGrid(
            columns = GridCells.Fixed(if (locals.size <= 2) 1 else 2),
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The "me" key for the local tile and user ids for peers keep each tile's identity
            // stable when the sort order changes.
            items(locals, key = { it?.userId ?: "me" }) { p ->
                val tileHeight = if (locals.size <= 2) 260.dp else 200.dp
                if (p == null) {
                    // Turning the camera off passes a null track, so the local tile falls back to
                    // the initials avatar.
                    Tile(stringResource(R.string.you), null, if (vm.cameraOff) null else vm.localVideo, vm.eglBase, connecting = false, height = tileHeight)
                } else {
                    // Shows the "linking" caption under the name until this peer reports
                    // connected.
                    Tile(nameOf(groupRecord, p.userId), p.userId, p.video, vm.eglBase, connecting = !p.connected, height = tileHeight)
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            val btnBg = Color.White.copy(alpha = 0.15f)
            CallActionButton(if (vm.micMuted) Icons.Filled.MicOff else Icons.Filled.Mic, btnBg, stringResource(R.string.mute), vm::toggleMic)
            // The camera and switch buttons appear only when the view model reports a video call.
            if (vm.video) {
                CallActionButton(if (vm.cameraOff) Icons.Filled.VideocamOff else Icons.Filled.Videocam, btnBg, stringResource(R.string.camera), vm::toggleCamera)
                CallActionButton(Icons.Filled.Cameraswitch, btnBg, stringResource(R.string.switch_camera), vm::switchCamera)
            }
            CallActionButton(if (vm.speakerOn) Icons.Filled.VolumeUp else Icons.Filled.Hearing, btnBg, stringResource(R.string.speaker), vm::toggleSpeaker)
            CallActionButton(Icons.Filled.CallEnd, Color(0xFFE5484D), stringResource(R.string.hang_up), vm::hangUp)
        }
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Falls back to the first 8 characters of the user id when there is no record or no stored name,
 * e.g. "abcdef123456" becomes "abcdef12".
 */
private fun nameOf(record: GroupsV2.Record?, userId: String): String = record?.names?.get(userId) ?: userId.take(8)

@Composable
private fun Tile(name: String, userId: String?, track: VideoTrack?, eglBase: EglBase, connecting: Boolean, height: Dp) {
    Box(Modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.08f)), contentAlignment = Alignment.Center) {
        if (track != null) {
            // Keying on the track builds a fresh AndroidView when the track changes, so the old
            // renderer goes through onRelease rather than staying attached to a stale track.
            key(track) {
                AndroidView(
                    factory = { ctx -> SurfaceViewRenderer(ctx).also { r -> r.init(eglBase.eglBaseContext, null); r.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL); r.setEnableHardwareScaler(true); track.addSink(r) } },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { view -> try { track.removeSink(view) } catch (_: Exception) {}; view.release() },
                )
            }
        } else {
            // Remote peers get a contact avatar looked up by user id; the local tile has no id and
            // uses initials from its label.
            if (userId != null) ContactAvatar(userId, name, 72.dp) else InitialsAvatar(name, 72.dp)
        }
        Column(Modifier.align(Alignment.BottomStart).padding(8.dp).clip(RoundedCornerShape(6.dp)).background(Color.Black.copy(alpha = 0.45f)).padding(horizontal = 6.dp, vertical = 2.dp)) {
            Text(name, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
            if (connecting) Text(stringResource(R.string.linking), color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
        }
    }
}
