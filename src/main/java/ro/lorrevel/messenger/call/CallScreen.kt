/*
 * Shows a voice or video call screen and forwards every button press to a CallViewModel, which
 * CallScreen creates once and disposes when the screen leaves composition. On first composition it
 * asks for microphone permission, plus camera permission for video calls. It reads the view
 * model's callState to pick the status text and the button row, and calls onCallEnded once that
 * state becomes ENDED or FAILED. Video tracks from the view model are drawn by VideoTrackRenderer,
 * which wraps a WebRTC SurfaceViewRenderer in an AndroidView and keeps a cleanup closure that runs
 * when the renderer leaves composition.
 */
package ro.lorrevel.messenger.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.compose.foundation.shape.CircleShape
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.ui.common.ContactAvatar

@Composable
fun CallScreen(
    contactUserId: String,
    contactUsername: String,
    callType: String,
    isIncoming: Boolean,
    incomingSdp: String?,
    onCallEnded: () -> Unit
) {
    val context = LocalContext.current
    // remember has no keys, so the view model is built once from the first parameter values, and
    // later changes to contactUserId, callType or incomingSdp do not rebuild it.
    val viewModel = remember {
        CallViewModel(
            context = context,
            contactUserId = contactUserId,
            contactUsername = contactUsername,
            callType = callType,
            isIncoming = isIncoming,
            incomingSdp = incomingSdp
        )
    }

    // The Unit key makes this effect run once, so dispose is called once, when the screen leaves
    // composition, and matches the single remembered view model.
    DisposableEffect(Unit) {
        onDispose { viewModel.dispose() }
    }

    // The result callback is empty, so a granted or denied permission changes nothing on this
    // screen.
    val micPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { }

    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { }

    // This runs once on first composition: it always checks RECORD_AUDIO and checks CAMERA only
    // when callType is "video", and it launches a request only for a permission that is not yet
    // granted.
    LaunchedEffect(Unit) {
        val micGranted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (!micGranted) {
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
        if (callType == "video") {
            val camGranted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
            if (!camGranted) {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    val state = viewModel.callState

    // Keyed on state, so the block reruns each time the state value changes. For example, a change
    // from CONNECTED to ENDED calls onCallEnded, while a change from CALLING to RINGING does
    // nothing.
    LaunchedEffect(state) {
        if (viewModel.callState == CallState.ENDED || viewModel.callState == CallState.FAILED) {
            onCallEnded()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0E1116))
    ) {
        // The remote video is the first child of the Box, so the Column drawn after it lies on top
        // with the name, status and buttons.
        if (callType == "video" && state == CallState.CONNECTED) {
            RemoteVideoView(viewModel)
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(48.dp))

            // The avatar is hidden while the remote video fills the screen
            if (callType != "video" || state != CallState.CONNECTED) {
                ContactAvatar(
                    userId = contactUserId,
                    username = contactUsername,
                    size = 96.dp
                )
                Spacer(modifier = Modifier.height(16.dp))
            }

            Text(
                text = contactUsername,
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
                fontWeight = FontWeight.SemiBold
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Maps the call state to the status line. In CONNECTED, reconnecting is checked before
            // mediaConnected, so a reconnecting call shows call_reconnecting even without media. A
            // connected call whose media is not up yet shows the same linking text as CALLING, and
            // IDLE shows an empty line.
            val statusText = when (state) {
                CallState.CALLING -> stringResource(R.string.linking)
                CallState.RINGING -> if (isIncoming) {
                    if (callType == "video") stringResource(R.string.call_incoming_video)
                    else stringResource(R.string.call_incoming_audio)
                } else {
                    stringResource(R.string.call_ringing)
                }
                CallState.CONNECTED -> when {
                    viewModel.reconnecting -> stringResource(R.string.call_reconnecting)
                    !viewModel.mediaConnected -> stringResource(R.string.linking)
                    else -> stringResource(R.string.call_connected)
                }
                CallState.ENDED -> stringResource(R.string.call_ended)
                CallState.FAILED -> stringResource(R.string.call_failed)
                CallState.IDLE -> ""
            }

            Text(
                text = statusText,
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White.copy(alpha = 0.7f)
            )

            // The weighted spacer takes all spare height in the Column, which pushes the preview
            // and buttons to the bottom.
            Spacer(modifier = Modifier.weight(1f))

            if (callType == "video" && state == CallState.CONNECTED) {
                LocalVideoPreview(viewModel)
                Spacer(modifier = Modifier.height(16.dp))
            }

            // Accept and decline appear only for an incoming call that is ringing. An outgoing
            // ringing call, CALLING, CONNECTED, ENDED and FAILED all show the in-call controls
            // below.
            if (state == CallState.RINGING && isIncoming) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    CallActionButton(
                        icon = Icons.Default.CallEnd,
                        backgroundColor = Color(0xFFE5484D),
                        contentDescription = stringResource(R.string.decline)
                    ) { viewModel.rejectIncomingCall() }

                    CallActionButton(
                        icon = Icons.Default.Call,
                        backgroundColor = Color(0xFF2FB675),
                        contentDescription = stringResource(R.string.accept)
                    ) { viewModel.acceptIncomingCall() }
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // The icon follows isMicMuted, but the content description stays "mute" in
                    // both states.
                    CallActionButton(
                        icon = if (viewModel.isMicMuted) Icons.Default.MicOff else Icons.Default.Mic,
                        backgroundColor = Color.White.copy(alpha = 0.15f),
                        contentDescription = stringResource(R.string.mute)
                    ) { viewModel.toggleMicrophone() }

                    // The camera toggle and switch buttons depend only on callType, so a video
                    // call shows them before it connects as well.
                    if (callType == "video") {
                        CallActionButton(
                            icon = if (viewModel.isCameraOff) Icons.Default.VideocamOff else Icons.Default.Videocam,
                            backgroundColor = Color.White.copy(alpha = 0.15f),
                            contentDescription = stringResource(R.string.camera)
                        ) { viewModel.toggleCamera() }

                        CallActionButton(
                            icon = Icons.Default.Cameraswitch,
                            backgroundColor = Color.White.copy(alpha = 0.15f),
                            contentDescription = stringResource(R.string.switch_camera)
                        ) { viewModel.switchCamera() }
                    }

                    CallActionButton(
                        icon = Icons.Default.CallEnd,
                        backgroundColor = Color(0xFFE5484D),
                        contentDescription = stringResource(R.string.hang_up)
                    ) { viewModel.endCall() }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

/**
 * A 64dp circular button. The background and the click area are applied after the clip, so both
 * the fill and the touch ripple stay inside the circle.
 */
@Composable
fun CallActionButton(
    icon: ImageVector,
    backgroundColor: Color,
    contentDescription: String,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(CircleShape)
            .background(backgroundColor)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = Color.White
        )
    }
}

@Composable
private fun RemoteVideoView(viewModel: CallViewModel) {
    // With no remote track yet, this draws nothing. While a video call is connected, the avatar is
    // already hidden, so the area stays the dark background until a track arrives.
    val track = viewModel.remoteVideoTrack ?: return
    VideoTrackRenderer(
        track = track,
        eglBase = viewModel.eglBase,
        modifier = Modifier.fillMaxSize()
    )
}

@Composable
private fun LocalVideoPreview(viewModel: CallViewModel) {
    // Returns without drawing when the view model has no local track, so no preview box is laid
    // out.
    val track = viewModel.localVideoTrack ?: return
    VideoTrackRenderer(
        track = track,
        eglBase = viewModel.eglBase,
        modifier = Modifier
            .width(120.dp)
            .height(160.dp)
            .clip(RoundedCornerShapeCompat())
    )
}

@Composable
private fun VideoTrackRenderer(
    track: VideoTrack,
    eglBase: EglBase,
    modifier: Modifier = Modifier
) {
    // A one-slot array acts as a mutable holder. The factory lambda stores the cleanup closure in
    // it and onDispose reads it back, and because it is not Compose state, writing it does not
    // trigger recomposition.
    val cleanup = remember { arrayOfNulls<() -> Unit>(1) }
    // The factory is remembered per eglBase and track pair, so the lambda is rebuilt only if one
    // of them changes.
    val rendererFactory = remember(eglBase, track) {
        { ctx: Context ->
            SurfaceViewRenderer(ctx).apply {
                // The renderer is set up with the view model's shared EGL context before it is
                // added as a sink, so it is ready when frames arrive. The null argument passes no
                // renderer event listener.
                init(eglBase.eglBaseContext, null)
                // Aspect-fill scaling fills the target area and crops any overflow, so the 120x160
                // preview and the full-screen remote view have no letterbox bars.
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                setEnableHardwareScaler(true)
                track.addSink(this)
                val renderer = this
                // The closure captures this renderer and removes it from the track before
                // releasing it, so the track stops delivering frames before the renderer is torn
                // down.
                cleanup[0] = {
                    track.removeSink(renderer)
                    renderer.release()
                }
            }
        }
    }

    // Runs when the renderer leaves composition. Clearing the slot after invoking the closure
    // means a second dispose finds null and does not remove or release the renderer twice.
    DisposableEffect(Unit) {
        onDispose {
            cleanup[0]?.invoke()
            cleanup[0] = null
        }
    }

    // AndroidView calls the factory to create the SurfaceViewRenderer, and that call is where the
    // sink is attached and the cleanup closure is stored.
    AndroidView(
        factory = rendererFactory,
        modifier = modifier
    )
}

/**
 * Gives the local preview 12dp rounded corners, used through clip in LocalVideoPreview.
 */
private fun RoundedCornerShapeCompat(): RoundedCornerShape =
    RoundedCornerShape(12.dp)
