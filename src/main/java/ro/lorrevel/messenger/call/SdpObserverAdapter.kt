/*
 * Gives all four WebRTC SdpObserver callbacks empty bodies, so a subclass overrides only the
 * create or set results it needs.
 */
package ro.lorrevel.messenger.call

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** No-op `SdpObserver`; subclasses override the callbacks they need. */
open class SdpObserverAdapter : SdpObserver {
    override fun onCreateSuccess(sessionDescription: SessionDescription?) = Unit

    override fun onSetSuccess() = Unit

    override fun onCreateFailure(error: String?) = Unit

    override fun onSetFailure(error: String?) = Unit
}
