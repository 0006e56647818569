/*
 * Declares the Retrofit endpoints the chat screens call. Each returns an RxJava Flowable of
 * HttpResult, which the fragments compose with RxUtil.ioMain() and subscribe to with
 * HttpResultSubscriber. All six room history calls share the v1/chatroom/history path. They differ
 * only in their query names and their group_type default, so the default picks the room unless a
 * caller passes another. A room fragment pages older messages by passing its last row's historyId.
 */
package com.ralrofen.message.net

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.BooleanIntEntity
import com.ralrofen.common.data.entity.ChatRoomTopicCountEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.message.entity.ChatListTotalEntity
import com.ralrofen.message.entity.ChatRoomAnonymousNameEntity
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.entity.TenorCategoriesEntity
import com.ralrofen.message.entity.TenorEntity
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * The chat part's API. History lists come newest first; a page cursor is the historyId of the
 * oldest message loaded, empty for the first page.
 */
interface ChatApi {

    /**
     * Asks whether sender may message receiver, sending both ids as Ints; the answer comes back in
     * a BooleanEntity.
     */
    @GET("v1/can_chat")
    fun canChat(@Query("sender") sender: Int, @Query("receiver") receiver: Int): Flowable<HttpResult<BooleanEntity>>

    // ---- history of one conversation (profId, page, offset)
    @GET("v1/chat/history")
    fun historyMessages(@QueryMap params: Map<String, @JvmSuppressWildcards Any?>): Flowable<HttpResult<List<ChatMessageViewEntity>>>

    // ---- chat room history; each room names its room by group_type, a topic room by groupId
    @GET("v1/chatroom/history")
    fun historyChatRoomMessages(
        @Query("historyId") startId: String = "",
        @Query("group_type") groupType: String = "common"
    ): Flowable<HttpResult<List<ChatMessageViewEntity>>>

    /**
     * Takes two cursors, historyId and beforeHistoryId. Both default to empty, so a call that
     * passes neither asks for the first page.
     */
    @GET("v1/chatroom/history")
    fun getAnonymousChatRoomHistoryMessages(
        @Query("historyId") historyId: String = "",
        @Query("beforeHistoryId") beforeHistoryId: String = "",
        @Query("group_type") groupType: String = "anonymous"
    ): Flowable<HttpResult<List<ChatMessageViewEntity>>>

    /**
     * Here the Kotlin parameter lastId fills the historyId query, and startId is a separate query,
     * so the cursor must be passed as lastId.
     */
    @GET("v1/chatroom/history")
    fun getMaleChatRoomHistoryMessages(
        @Query("historyId") lastId: String = "",
        @Query("startId") startId: String = "",
        @Query("group_type") groupType: String = "male"
    ): Flowable<HttpResult<List<ChatMessageViewEntity>>>

    /**
     * ChatRoomFemaleFragment passes its last row's historyId here. Afterwards it keeps only the
     * senders whose gender passes isFemale.
     */
    @GET("v1/chatroom/history")
    fun getFemaleChatRoomHistoryMessages(
        @Query("historyId") lastMessageId: String = "",
        @Query("group_type") groupType: String = "female"
    ): Flowable<HttpResult<List<ChatMessageViewEntity>>>

    /**
     * Sends a page string alongside the historyId cursor; Retrofit still sends an empty string as
     * an empty query value.
     */
    @GET("v1/chatroom/history")
    fun getMillionaireChatRoomHistoryMessages(
        @Query("historyId") lastId: String = "",
        @Query("page") page: String = "",
        @Query("group_type") groupType: String = "millionaires"
    ): Flowable<HttpResult<List<ChatMessageViewEntity>>>

    /**
     * The only room history call with a required argument: a topic room is named by groupId, while
     * the three cursors default to empty.
     */
    @GET("v1/chatroom/history")
    fun getTopicChatRoomHistoryMessages(
        @Query("groupId") groupId: String,
        @Query("lastId") lastId: String = "",
        @Query("historyId") historyId: String = "",
        @Query("page") page: String = "",
        @Query("group_type") groupType: String = "topic"
    ): Flowable<HttpResult<List<ChatMessageViewEntity>>>

    @GET("v1/chatroom/topics/count")
    fun getChatRoomTopicsCount(): Flowable<HttpResult<ChatRoomTopicCountEntity>>

    // ---- anonymous room: the name and avatar the user goes by there, and asking to see a member's profile
    @GET("v1/chatroom/anonymous/name")
    fun getAnonymousName(): Flowable<HttpResult<ChatRoomAnonymousNameEntity>>

    @FormUrlEncoded
    @POST("v1/chatroom/anonymous/request_profile")
    fun requestAccessProfile(
        @Field("profId") profId: String,
        @Field("anonymousName") anonymousName: String
    ): Flowable<HttpResult<BooleanIntEntity>>

    // ---- burn-after-reading photo: marks it read; ret 1 lets it be opened
    @FormUrlEncoded
    @POST("v1/chat/bolt/read")
    fun getBoltMessage(@Field("messageId") messageId: String): Flowable<HttpResult<BooleanIntEntity>>

    // ---- users to invite into a room or a companion event
    @GET("v1/chat/users")
    fun chatUsers(
        @Query("page") pageNum: Int,
        @Query("roomId") roomId: String? = null,
        @Query("companionId") companionId: String? = null
    ): Flowable<HttpResult<List<ChatUsersListEntity>>>

    /**
     * Unlike chatUsers, whose null roomId and companionId Retrofit leaves out of the query, this
     * search requires both a room id and a username.
     */
    @GET("v1/chat/users/search")
    fun chatUsersRoomSearch(
        @Query("page") pageNum: Int,
        @Query("username") username: String,
        @Query("roomId") room_id: String
    ): Flowable<HttpResult<List<ChatUsersListEntity>>>

    /**
     * uids is one string, so a caller must pack several ids into it; the result is a single
     * ChatListTotalEntity, not a list.
     */
    @GET("v1/chat/users/total_search")
    fun searchTotalUser(
        @Query("uids") uids: String,
        @Query("username") username: String,
        @Query("page") page: Int
    ): Flowable<HttpResult<ChatListTotalEntity>>

    // ---- boost results
    @GET("v1/boosts/search/{userId}")
    fun searchBoost(
        @Path("userId") userId: String,
        @QueryMap map: MutableMap<String, Any?>?
    ): Flowable<HttpResult<List<ListUserEntity>>>

    /**
     * Uses the same path variable and query map as searchBoost, under the v1/new prefix; the map's
     * entries become the query string.
     */
    @GET("v1/new/boosts/search/{userId}")
    fun newSearchBoost(
        @Path("userId") userId: String,
        @QueryMap map: MutableMap<String, Any?>?
    ): Flowable<HttpResult<List<ListUserEntity>>>

    // ---- GIFs
    @GET("v1/tenor/categories")
    fun getTenorCategories(): Flowable<HttpResult<TenorCategoriesEntity>>

    /**
     * Every query here is nullable, and Retrofit drops a null query from the URL, so a caller can
     * omit any of q, pos and contentfilter.
     */
    @GET("v1/tenor/search")
    fun getTenorSearchCategories(
        @Query("q") categories: String?,
        @Query("pos") pos: String?,
        @Query("contentfilter") contentType: String?
    ): Flowable<HttpResult<TenorEntity>>
}
