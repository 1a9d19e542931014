/*
 * Declares the api/v1 HTTP endpoints as suspend functions for Retrofit to implement, grouped by
 * area. Ids go into the URL through @Path, filters and paging through @Query, and request objects
 * as the @Body. Null query or header arguments are left out of the request. Many reads take an
 * optional X-Bypass-Cache header, sent only when a non-null value is passed. For example,
 * hall(scene = "s") requests api/v1/cards?scene=s&page=1&size=20 with no bypass header.
 * uploadMedia sends purpose as a query next to its multipart file.
 */
package com.pelvotra.app.data

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

// 按业务分组，便于查找。
interface ApiService {

    // ---- 认证 ----
    @POST("api/v1/auth/email-code") suspend fun emailCode(@Body body: EmailCodeRequest): EmailCodeResponse
    /**
     * Register and login share AuthResponse as their result type.
     */
    @POST("api/v1/auth/register") suspend fun register(@Body body: RegisterRequest): AuthResponse
    @POST("api/v1/auth/login") suspend fun login(@Body body: LoginRequest): AuthResponse
    /**
     * With no return type, success just completes the call, and a non-2xx response throws from the
     * suspend call.
     */
    @POST("api/v1/auth/password/reset") suspend fun resetPassword(@Body body: ResetPasswordRequest)
    /**
     * The challenge step; its result type differs from captchaVerify's result below.
     */
    @POST("api/v1/auth/captcha/challenge") suspend fun captchaChallenge(@Body body: CaptchaChallengeRequest): CaptchaChallenge
    @POST("api/v1/auth/captcha/verify") suspend fun captchaVerify(@Body body: CaptchaVerifyRequest): CaptchaVerifyResult
    @POST("api/v1/auth/logout") suspend fun logout()

    // ---- 个人与偏好 ----
    @GET("api/v1/me") suspend fun me(): User
    @GET("api/v1/me/profile") suspend fun profile(): Profile
    @PATCH("api/v1/me/profile") suspend fun updateProfile(@Body body: UpdateProfileRequest): Profile
    @Multipart @POST("api/v1/me/avatar") suspend fun uploadAvatar(@Part file: MultipartBody.Part): Media
    /**
     * Replaces the scene list with PUT and returns the whole updated Profile.
     */
    @PUT("api/v1/me/scenes") suspend fun updateScenes(@Body body: ScenesRequest): Profile

    // ---- 卡片 ----
    // 部分端点可带 X-Bypass-Cache 请求头。
    @GET("api/v1/cards") suspend fun hall(
        @Query("scene") scene: String? = null,
        @Query("when") whenType: String? = null,
        @Query("place") place: String? = null,
        @Query("keyword") keyword: String? = null,
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20,
        @Header("X-Bypass-Cache") bypassCache: String? = null
    ): CardPage
    /**
     * The id fills the {id} path segment, and a null bypassCache sends no header.
     */
    @GET("api/v1/cards/{id}") suspend fun card(
        @Path("id") id: Long,
        @Header("X-Bypass-Cache") bypassCache: String? = null
    ): Card
    /**
     * The group filter is required and non-null, so it is always sent.
     */
    @GET("api/v1/me/cards") suspend fun myCards(
        @Query("group") group: String,
        @Header("X-Bypass-Cache") bypassCache: String? = null
    ): List<Card>
    /**
     * Interests others sent to the current user, as opposed to myInterests, which lists the ones
     * the user sent.
     */
    @GET("api/v1/me/received-interests") suspend fun receivedInterests(
        @Header("X-Bypass-Cache") bypassCache: String? = null
    ): List<Interest>
    @GET("api/v1/me/interests") suspend fun myInterests(
        @Header("X-Bypass-Cache") bypassCache: String? = null
    ): List<Interest>
    /**
     * Interests scoped to one card, addressed by cardId rather than by interest id.
     */
    @GET("api/v1/me/cards/{cardId}/interests") suspend fun cardInterests(
        @Path("cardId") cardId: Long,
        @Header("X-Bypass-Cache") bypassCache: String? = null
    ): List<Interest>
    /**
     * Fetches a single conversation and takes no bypass header, unlike the conversations list.
     */
    @GET("api/v1/conversations/{id}") suspend fun conversation(@Path("id") id: Long): Conversation
    @POST("api/v1/cards") suspend fun createCard(@Body body: CreateCardRequest): Card
    /**
     * Partial update with PATCH that reuses the create request type.
     */
    @PATCH("api/v1/cards/{id}") suspend fun updateCard(@Path("id") id: Long, @Body body: CreateCardRequest): Card
    /**
     * Pause, resume and close each return the Card after the change.
     */
    @POST("api/v1/cards/{id}/pause") suspend fun pauseCard(@Path("id") id: Long): Card
    @POST("api/v1/cards/{id}/resume") suspend fun resumeCard(@Path("id") id: Long): Card
    @POST("api/v1/cards/{id}/close") suspend fun closeCard(@Path("id") id: Long): Card
    /**
     * Returns nothing, so success is only the absence of an exception.
     */
    @DELETE("api/v1/cards/{id}") suspend fun deleteCard(@Path("id") id: Long)
    /**
     * Sends the new mode as the body and reads no response model.
     */
    @PATCH("api/v1/cards/{cardId}/comment-mode") suspend fun setCommentMode(@Path("cardId") cardId: Long, @Body body: CommentModeRequest)

    // ---- 兴趣 ----
    @POST("api/v1/cards/{cardId}/interests") suspend fun sendInterest(@Path("cardId") cardId: Long, @Body body: SendInterestRequest): Interest
    /**
     * Only accept returns a result (AcceptResponse); ignore and withdraw return nothing.
     */
    @POST("api/v1/interests/{id}/accept") suspend fun acceptInterest(@Path("id") id: Long): AcceptResponse
    @POST("api/v1/interests/{id}/ignore") suspend fun ignoreInterest(@Path("id") id: Long)
    @POST("api/v1/interests/{id}/withdraw") suspend fun withdrawInterest(@Path("id") id: Long)

    // ---- 留言（评论区） ----
    @GET("api/v1/cards/{cardId}/comments") suspend fun comments(
        @Path("cardId") cardId: Long,
        @Header("X-Bypass-Cache") bypassCache: String? = null
    ): List<Comment>
    /**
     * New top-level comment on a card; replyComment below addresses a comment id with the same
     * request type.
     */
    @POST("api/v1/cards/{cardId}/comments") suspend fun createComment(@Path("cardId") cardId: Long, @Body body: CreateCommentRequest): Comment
    @POST("api/v1/comments/{id}/reply") suspend fun replyComment(@Path("id") id: Long, @Body body: CreateCommentRequest): Comment
    @DELETE("api/v1/comments/{id}") suspend fun deleteComment(@Path("id") id: Long)
    @GET("api/v1/me/received-comments") suspend fun receivedComments(
        @Header("X-Bypass-Cache") bypassCache: String? = null
    ): List<ReceivedComment>

    // ---- 消息 ----
    @GET("api/v1/conversations") suspend fun conversations(
        @Header("X-Bypass-Cache") bypassCache: String? = null
    ): List<Conversation>
    /**
     * Both cursors are optional and omitted when null. For example, messages(5, beforeId = 100)
     * requests api/v1/conversations/5/messages?beforeId=100&limit=20.
     */
    @GET("api/v1/conversations/{id}/messages") suspend fun messages(
        @Path("id") id: Long, @Query("beforeId") beforeId: Long? = null, @Query("afterId") afterId: Long? = null, @Query("limit") limit: Int = 20
    ): MessagePage
    @POST("api/v1/conversations/{id}/messages") suspend fun sendMessage(@Path("id") id: Long, @Body body: SendMessageRequest): Message
    /**
     * Unlike the multipart uploads, the image message goes as a request body object.
     */
    @POST("api/v1/conversations/{id}/messages/image") suspend fun sendImageMessage(@Path("id") id: Long, @Body body: SendImageMessageRequest): Message
    @POST("api/v1/messages/{id}/recall") suspend fun recallMessage(@Path("id") id: Long): Message
    @POST("api/v1/conversations/{id}/read") suspend fun markRead(@Path("id") id: Long)
    @POST("api/v1/conversations/{id}/block") suspend fun blockConversation(@Path("id") id: Long)

    // ---- 反馈与举报 ----
    @POST("api/v1/feedback") suspend fun submitFeedback(@Body body: CreateFeedbackRequest): Feedback
    @GET("api/v1/me/feedback") suspend fun myFeedback(): List<Feedback>
    @POST("api/v1/reports") suspend fun report(@Body body: CreateReportRequest): Report

    // ---- 用户主页 ----
    @GET("api/v1/users/{id}/profile") suspend fun userProfile(@Path("id") id: Long): UserProfile

    // ---- 上传 ----
    @Multipart @POST("api/v1/media") suspend fun uploadMedia(@Query("purpose") purpose: String, @Part file: MultipartBody.Part): Media
    @DELETE("api/v1/media/{id}") suspend fun deleteMedia(@Path("id") id: Long)

    // ---- 会话与账号 ----
    @GET("api/v1/me/sessions") suspend fun sessions(): List<Session>
    /**
     * Session ids are strings, unlike the Long ids used elsewhere.
     */
    @DELETE("api/v1/me/sessions/{sid}") suspend fun revokeSession(@Path("sid") sid: String)
    @POST("api/v1/me/sessions/revoke-all") suspend fun revokeAllSessions()
    /**
     * Account deletion is a POST with a body rather than an HTTP DELETE.
     */
    @POST("api/v1/me/delete") suspend fun deleteAccount(@Body body: DeleteAccountRequest)

    // ---- 公开运行时配置 ----
    @GET("api/v1/config/public") suspend fun publicConfigs(): PublicConfig
}
