/*
 * Declares the client's HTTP endpoints as a Retrofit interface, and Retrofit generates the
 * implementation at runtime. Each suspend method maps to one verb and relative path; Retrofit
 * serializes @Body objects through the configured converter, fills @Path and @Query values, and
 * adds the given headers. Every method returns Response<T>, so an HTTP error status comes back as
 * an unsuccessful Response for the caller to check, while transport failures are still thrown.
 * Most calls take the Authorization header value as an argument that the caller must supply on
 * every request; a few pre-login calls send none, and sealedSend uses an access-key header
 * instead.
 */
package ro.lorrevel.messenger.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

import okhttp3.RequestBody
import okhttp3.ResponseBody

import ro.lorrevel.messenger.data.model.AccessKeyBody
import ro.lorrevel.messenger.data.model.AccountDeletionStatus
import ro.lorrevel.messenger.data.model.ApprovalEmailBody
import ro.lorrevel.messenger.data.model.ApprovalMessage
import ro.lorrevel.messenger.data.model.ApprovalPinBody
import ro.lorrevel.messenger.data.model.ApprovalStatus
import ro.lorrevel.messenger.data.model.ApprovalStatusBody
import ro.lorrevel.messenger.data.model.BlockedUser
import ro.lorrevel.messenger.data.model.CallOffer
import ro.lorrevel.messenger.data.model.ChangePasswordBody
import ro.lorrevel.messenger.data.model.DeleteAccountRequest
import ro.lorrevel.messenger.data.model.DeleteAccountResponse
import ro.lorrevel.messenger.data.model.DeviceListResponse
import ro.lorrevel.messenger.data.model.EnrollBody
import ro.lorrevel.messenger.data.model.EnrollResult
import ro.lorrevel.messenger.data.model.FcmTokenBody
import ro.lorrevel.messenger.data.model.FriendRequestBody
import ro.lorrevel.messenger.data.model.IncomingRequest
import ro.lorrevel.messenger.data.model.KtConsistency
import ro.lorrevel.messenger.data.model.KtEntries
import ro.lorrevel.messenger.data.model.KtProof
import ro.lorrevel.messenger.data.model.KtSth
import ro.lorrevel.messenger.data.model.LinkCodeResponse
import ro.lorrevel.messenger.data.model.LinkedDevicesResponse
import ro.lorrevel.messenger.data.model.LoginRequest
import ro.lorrevel.messenger.data.model.LoginResponse
import ro.lorrevel.messenger.data.model.Message
import ro.lorrevel.messenger.data.model.NewIdentityBody
import ro.lorrevel.messenger.data.model.PendingLogins
import ro.lorrevel.messenger.data.model.PendingSenders
import ro.lorrevel.messenger.data.model.PinBody
import ro.lorrevel.messenger.data.model.PinStatus
import ro.lorrevel.messenger.data.model.ProvisionClaimResponse
import ro.lorrevel.messenger.data.model.ProvisionEnvelopeBody
import ro.lorrevel.messenger.data.model.PurgeMessagesBody
import ro.lorrevel.messenger.data.model.RecoveryEmailBody
import ro.lorrevel.messenger.data.model.RecoveryEmailStatus
import ro.lorrevel.messenger.data.model.RecoveryRequestBody
import ro.lorrevel.messenger.data.model.RegisterRequest
import ro.lorrevel.messenger.data.model.RegisterResponse
import ro.lorrevel.messenger.data.model.ReportBody
import ro.lorrevel.messenger.data.model.SealedCertificate
import ro.lorrevel.messenger.data.model.SignalBundleResponse
import ro.lorrevel.messenger.data.model.SignalFeaturesResponse
import ro.lorrevel.messenger.data.model.SignalKeyStatusResponse
import ro.lorrevel.messenger.data.model.SignalKeysUploadRequest
import ro.lorrevel.messenger.data.model.TokenResponse
import ro.lorrevel.messenger.data.model.UserLookupResponse

/**
 * None of the paths start with '/', so Retrofit resolves each one against the base URL's path
 * instead of its host root. For the same reason, a base URL that carries a path must end with '/'
 * or the Retrofit builder rejects it.
 */
interface FirApiService {

    /**
     * No Authorization header is sent, so this call works before any session exists; the
     * RegisterRequest is turned into the JSON body by the converter.
     */
    @POST("auth/register")
    suspend fun register(@Body request: RegisterRequest): Response<RegisterResponse>

    /**
     * Like register, this sends no token, and the credentials travel only in the LoginRequest
     * body.
     */
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<LoginResponse>

    /**
     * The auth string is the only input, and the server issues the new session from it. The result
     * is parsed as LoginResponse, the same type login returns, so both results can be stored
     * through one path.
     */
    @POST("auth/refresh")
    suspend fun refreshToken(@Header("Authorization") auth: String): Response<LoginResponse>

    /**
     * The result is read as a flat string-to-string map, so any object with non-string values
     * depends on how the converter coerces them.
     */
    @POST("users/fcm-token")
    suspend fun saveFcmToken(
        @Body request: FcmTokenBody,
        @Header("Authorization") auth: String
    ): Response<Map<String, String>>

    @GET("users/lookup/{identifier}")
    suspend fun lookupUser(
        @Path("identifier") identifier: String,
        @Header("Authorization") auth: String
    ): Response<UserLookupResponse>

    // Lookup by stable user id.
    @GET("users/lookup-id/{userId}")
    suspend fun lookupUserById(
        @Path("userId") userId: String,
        @Header("Authorization") auth: String
    ): Response<UserLookupResponse>

    /**
     * Accepting returns the body as a UserLookupResponse, whereas rejecting on the next endpoint
     * returns only a string map.
     */
    @POST("friends/requests/{id}/accept")
    suspend fun acceptFriendRequest(
        @Path("id") requestId: String,
        @Header("Authorization") auth: String
    ): Response<UserLookupResponse>

    @POST("friends/requests/{id}/reject")
    suspend fun rejectFriendRequest(
        @Path("id") requestId: String,
        @Header("Authorization") auth: String
    ): Response<Map<String, String>>

    @POST("friends/request")
    suspend fun sendFriendRequest(
        @Body request: FriendRequestBody,
        @Header("Authorization") auth: String
    ): Response<Map<String, String>>

    /**
     * This and the other list endpoints expect a top-level JSON array, and each element is parsed
     * into the given model.
     */
    @GET("friends/list")
    suspend fun getAllFriends(
        @Header("Authorization") auth: String
    ): Response<List<UserLookupResponse>>

    @GET("friends/requests/incoming")
    suspend fun getIncomingRequests(
        @Header("Authorization") auth: String
    ): Response<List<IncomingRequest>>

    @GET("friends/requests/sent/accepted")
    suspend fun getSentAcceptedRequests(
        @Header("Authorization") auth: String
    ): Response<List<UserLookupResponse>>

    @POST("friends/block/{userId}")
    suspend fun blockContact(
        @Path("userId") userId: String,
        @Header("Authorization") auth: String
    ): Response<Map<String, String>>

    /**
     * Blocked entries are parsed as BlockedUser, not the UserLookupResponse used by the friends
     * list.
     */
    @GET("friends/blocked")
    suspend fun getBlockedContacts(
        @Header("Authorization") auth: String
    ): Response<List<BlockedUser>>

    @POST("friends/unblock/{userId}")
    suspend fun unblockContact(
        @Path("userId") userId: String,
        @Header("Authorization") auth: String
    ): Response<Map<String, String>>

    /**
     * The contact id is inserted as an encoded path segment, and the whole reply is parsed as one
     * list of Message objects.
     */
    @GET("messages/{contactId}")
    suspend fun getConversation(
        @Path("contactId") contactId: String,
        @Header("Authorization") auth: String
    ): Response<List<Message>>

    // Raw body/response so the backup blob passes through untouched.
    @PUT("profile/contacts-backup")
    suspend fun putContactsBackup(
        @Header("Authorization") auth: String,
        @Body body: RequestBody,
    ): Response<ResponseBody>

    /**
     * body() is null on an unsuccessful response, and the error payload is then in errorBody(). A
     * ResponseBody holds the connection until it is read or closed, so the caller must consume or
     * close it.
     */
    @GET("profile/contacts-backup")
    suspend fun getContactsBackup(
        @Header("Authorization") auth: String,
    ): Response<ResponseBody>

    /**
     * With Response<Unit>, Retrofit discards the reply body, so only the status code and headers
     * reach the caller.
     */
    @POST("recovery/new-identity")
    suspend fun newIdentity(
        @Body body: NewIdentityBody,
        @Header("Authorization") auth: String
    ): Response<Unit>

    // ─── Login verification (approval-channel gate) ───
    @POST("auth/approval/enroll")
    suspend fun enrollInstall(
        @Header("Authorization") auth: String,
        @Body body: EnrollBody
    ): Response<EnrollResult>

    /**
     * Pending approval requests are read under the caller's own token, and their ids feed
     * approveLogin and denyLogin below.
     */
    @GET("auth/approval/pending")
    suspend fun pendingLogins(@Header("Authorization") auth: String): Response<PendingLogins>

    /**
     * The id comes from a PendingLogins entry and is placed in the path. No body is sent with the
     * POST.
     */
    @POST("auth/approval/{id}/approve")
    suspend fun approveLogin(
        @Path("id") id: String,
        @Header("Authorization") auth: String
    ): Response<Unit>

    @POST("auth/approval/{id}/deny")
    suspend fun denyLogin(
        @Path("id") id: String,
        @Header("Authorization") auth: String
    ): Response<Unit>

    /**
     * The GET and the POST below share one path, and both return PinStatus, so the state after a
     * set can be read straight from its result.
     */
    @GET("account/pin")
    suspend fun pinStatus(@Header("Authorization") auth: String): Response<PinStatus>

    @POST("account/pin")
    suspend fun setPin(
        @Header("Authorization") auth: String,
        @Body body: PinBody
    ): Response<PinStatus>

    /**
     * This call has no Authorization header, so recovery can be started without a session, while
     * cancelling it on the next endpoint needs one.
     */
    @POST("recovery/request")
    suspend fun requestRecovery(@Body body: RecoveryRequestBody): Response<Unit>

    @POST("recovery/cancel")
    suspend fun cancelRecovery(@Header("Authorization") auth: String): Response<Unit>

    /**
     * This and the next two approval calls send no token, so whatever identifies the pending login
     * must be inside the body objects.
     */
    @POST("auth/approval/pin")
    suspend fun approvalPin(@Body body: ApprovalPinBody): Response<ApprovalMessage>

    @POST("auth/approval/email")
    suspend fun approvalEmail(@Body body: ApprovalEmailBody): Response<ApprovalMessage>

    @POST("auth/approval/status")
    suspend fun approvalStatus(@Body body: ApprovalStatusBody): Response<ApprovalStatus>

    /**
     * Only the status code is returned. Dropping any locally held token is left to the caller.
     */
    @POST("auth/logout")
    suspend fun logout(@Header("Authorization") auth: String): Response<Unit>

    @GET("devices")
    suspend fun getLinkedDevices(@Header("Authorization") auth: String): Response<LinkedDevicesResponse>

    /**
     * The Int device id is written into the path as decimal text. The DELETE is sent without a
     * body.
     */
    @DELETE("devices/{deviceId}")
    suspend fun unlinkDevice(
        @Path("deviceId") deviceId: Int,
        @Header("Authorization") auth: String
    ): Response<Unit>

    // ─── Multi-device Signal v3 ───
    @POST("keys/v3/upload")
    suspend fun uploadSignalKeys(
        @Body request: SignalKeysUploadRequest,
        @Header("Authorization") auth: String
    ): Response<Map<String, String>>

    /**
     * Without a device id, the bundle covers the user as a whole; the next method fetches the
     * bundle for one device id.
     */
    @GET("keys/v3/bundle/{userId}")
    suspend fun getSignalBundle(
        @Path("userId") userId: String,
        @Header("Authorization") auth: String
    ): Response<SignalBundleResponse>

    @GET("keys/v3/bundle/{userId}/{deviceId}")
    suspend fun getSignalBundleForDevice(
        @Path("userId") userId: String,
        @Path("deviceId") deviceId: Int,
        @Header("Authorization") auth: String
    ): Response<SignalBundleResponse>

    /**
     * Returns the user's device list, whose ids can be passed to getSignalBundleForDevice.
     */
    @GET("keys/v3/devices/{userId}")
    suspend fun getSignalDevices(
        @Path("userId") userId: String,
        @Header("Authorization") auth: String
    ): Response<DeviceListResponse>

    @GET("keys/v3/features/{userId}")
    suspend fun getSignalFeatures(
        @Path("userId") userId: String,
        @Header("Authorization") auth: String
    ): Response<SignalFeaturesResponse>

    /**
     * Unlike the per-user key calls, this has no userId path and reports key status for the
     * token's own account.
     */
    @GET("keys/v3/status")
    suspend fun getSignalKeyStatus(
        @Header("Authorization") auth: String
    ): Response<SignalKeyStatusResponse>

    // ─── Device linking / provisioning ───
    // Create a link code.
    @POST("devices/link-code")
    suspend fun createLinkCode(
        @Header("Authorization") auth: String
    ): Response<LinkCodeResponse>

    // Claim a provisioning channel.
    @POST("devices/provision/{id}/claim")
    suspend fun claimProvision(
        @Path("id") channelId: String,
        @Header("Authorization") auth: String
    ): Response<ProvisionClaimResponse>

    // Deposit the provisioning envelope on the channel.
    @PUT("devices/provision/{id}")
    suspend fun putProvisionEnvelope(
        @Path("id") channelId: String,
        @Body body: ProvisionEnvelopeBody,
        @Header("Authorization") auth: String
    ): Response<Unit>

    // Upload the history blob — opaque raw body.
    @PUT("devices/provision/{id}/history")
    suspend fun putProvisionHistory(
        @Path("id") channelId: String,
        @Body body: RequestBody,
        @Header("Authorization") auth: String
    ): Response<Unit>

    // Release the provisioning channel.
    @POST("devices/provision/{id}/release")
    suspend fun releaseProvision(
        @Path("id") channelId: String,
        @Header("Authorization") auth: String
    ): Response<Unit>

    // Bulk purge of this user's messages.
    @POST("messages/purge")
    suspend fun purgeMessages(
        @Body body: PurgeMessagesBody,
        @Header("Authorization") auth: String
    ): Response<Unit>

    // Change the account password; returns a fresh token.
    @POST("account/password")
    suspend fun changePassword(
        @Header("Authorization") auth: String,
        @Body body: ChangePasswordBody
    ): Response<TokenResponse>

    // Delete-account. DELETE with a JSON body — @HTTP allows a body on DELETE.
    @HTTP(method = "DELETE", path = "account", hasBody = true)
    suspend fun deleteAccount(
        @Header("Authorization") auth: String,
        @Body body: DeleteAccountRequest
    ): Response<DeleteAccountResponse>

    // Cancel a pending account deletion.
    @POST("account/deletion/cancel")
    suspend fun cancelAccountDeletion(
        @Header("Authorization") auth: String
    ): Response<Unit>

    // Current deletion status.
    @GET("account/deletion")
    suspend fun accountDeletionStatus(
        @Header("Authorization") auth: String
    ): Response<AccountDeletionStatus>

    // ─── Key-Transparency log ───
    @GET("kt/sth")
    suspend fun getKtSth(@Header("Authorization") auth: String): Response<KtSth>

    /**
     * Both Long values are appended as query parameters, for example first=4 and second=9 become
     * ?first=4&second=9.
     */
    @GET("kt/consistency")
    suspend fun getKtConsistency(
        @Query("first") first: Long,
        @Query("second") second: Long,
        @Header("Authorization") auth: String
    ): Response<KtConsistency>

    /**
     * The user id goes into the path, and treeSize is added as a query parameter, so one call asks
     * for the proof against a single tree size.
     */
    @GET("kt/proof/{userId}")
    suspend fun getKtProof(
        @Path("userId") userId: String,
        @Query("treeSize") treeSize: Long,
        @Header("Authorization") auth: String
    ): Response<KtProof>

    /**
     * start and end become ?start=…&end=… on the request. Choosing the range is left to the
     * caller.
     */
    @GET("kt/entries")
    suspend fun getKtEntries(
        @Query("start") start: Long,
        @Query("end") end: Long,
        @Header("Authorization") auth: String
    ): Response<KtEntries>

    // ─── Calls ───
    // Fetch the pending call offer for this call.
    @GET("calls/offer/{callId}")
    suspend fun callOffer(
        @Path("callId") callId: String,
        @Header("Authorization") auth: String
    ): Response<CallOffer>

    // ─── Report ────────────
    @POST("reports")
    suspend fun reportContact(
        @Header("Authorization") auth: String,
        @Body body: ReportBody
    ): Response<Map<String, Any>>

    // ─── Sealed sender ────────────────────────
    @GET("sealed/certificate")
    suspend fun sealedCertificate(@Header("Authorization") auth: String): Response<SealedCertificate>

    /**
     * The access key is sent as a JSON body under the bearer token, unlike sealedSend below, which
     * presents a key header with no token.
     */
    @PUT("sealed/access-key")
    suspend fun putAccessKey(
        @Header("Authorization") auth: String,
        @Body body: AccessKeyBody
    ): Response<Unit>

    /**
     * The inbox is returned as a raw ResponseBody, so parsing the bytes and closing the body are
     * the caller's job.
     */
    @GET("sealed/inbox")
    suspend fun sealedInbox(@Header("Authorization") auth: String): Response<ResponseBody>

    /**
     * Both directions are raw, so the caller builds the RequestBody with its own content and media
     * type.
     */
    @POST("sealed/ack")
    suspend fun sealedAck(
        @Header("Authorization") auth: String,
        @Body body: RequestBody
    ): Response<ResponseBody>

    /**
     * The reply is parsed into a single PendingSenders object, not a list.
     */
    @GET("messages/pending-senders")
    suspend fun pendingSenders(@Header("Authorization") auth: String): Response<PendingSenders>

    // Recovery email
    @GET("recovery/email")
    suspend fun recoveryEmailStatus(@Header("Authorization") auth: String): Response<RecoveryEmailStatus>

    /**
     * Setting the address returns the resulting RecoveryEmailStatus, the same type the GET on this
     * path returns.
     */
    @POST("recovery/email")
    suspend fun setRecoveryEmail(
        @Body body: RecoveryEmailBody,
        @Header("Authorization") auth: String
    ): Response<RecoveryEmailStatus>

    // Sealed send authenticates with the recipient's access key instead of a bearer token.
    @POST("sealed/send")
    suspend fun sealedSend(
        @Header("x-fir-access-key") accessKey: String,
        @Body body: RequestBody
    ): Response<ResponseBody>

    // ──────────────────────────────────────────────
    //  SCHOOL
    // ──────────────────────────────────────────────

    @GET("school/admin/groups")
    suspend fun schoolGroups(@Header("Authorization") auth: String): Response<ResponseBody>

    /**
     * The group key is percent-encoded into one path segment, and the group definition is sent as
     * a raw RequestBody built by the caller.
     */
    @PUT("school/admin/groups/{key}")
    suspend fun schoolRegisterGroup(
        @Path("key") key: String,
        @Body body: RequestBody,
        @Header("Authorization") auth: String,
    ): Response<ResponseBody>

    /**
     * Like the other school endpoints, this returns an unparsed ResponseBody that the caller must
     * read and close.
     */
    @GET("school/directory")
    suspend fun schoolDirectory(@Header("Authorization") auth: String): Response<ResponseBody>

    /**
     * Returns the caller's own school record as raw bytes under the bearer token.
     */
    @GET("school/me")
    suspend fun schoolMe(@Header("Authorization") auth: String): Response<ResponseBody>
}
