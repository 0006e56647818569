/*
 * Declares the app's HTTP API as one Retrofit service interface, where each method describes a
 * single request by its annotations alone. Retrofit builds the implementation at runtime and turns
 * each call into a form-encoded POST, a GET with a query string, a multipart upload or a POST with
 * a raw body. Almost every method returns an RxJava Flowable wrapping HttpResult, HttpResultExt or
 * Result, so the request runs only when subscribed and needs an RxJava call adapter registered on
 * the Retrofit instance. Kotlin default arguments fill many fields, and some defaults read
 * UserHelper, UserManager or the device time zone each time the method is called. Several methods
 * share one endpoint and differ only in the fields they send or in the type the response is parsed
 * into.
 */
package com.ralrofen.common.net

import com.google.gson.JsonElement
import com.ralrofen.common.data.BlogSettingEntity
import com.ralrofen.common.data.config.BlockReasonsEntity
import com.ralrofen.common.data.config.ReportListEntity
import com.ralrofen.common.data.config.ServerTypeConfig
import com.ralrofen.common.data.config.WinkEntity
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.AddAdviceCategoryEntity
import com.ralrofen.common.data.entity.AdviceListEntity
import com.ralrofen.common.data.entity.AgoraTokenEntity
import com.ralrofen.common.data.entity.AiAnswerEntity
import com.ralrofen.common.data.entity.AiIceBrokenEntity
import com.ralrofen.common.data.entity.AlbumEntity
import com.ralrofen.common.data.entity.AngleFundResultEntity
import com.ralrofen.common.data.entity.AnswerQuestionResultEntity
import com.ralrofen.common.data.entity.AppCenterReviewDetailEntity
import com.ralrofen.common.data.entity.AppCenterReviewResultEntity
import com.ralrofen.common.data.entity.AppCenterServiceEntity
import com.ralrofen.common.data.entity.AppMemberEntity
import com.ralrofen.common.data.entity.AppStatusEntity
import com.ralrofen.common.data.entity.AutoMessageEntity
import com.ralrofen.common.data.entity.AwsStorageEntity
import com.ralrofen.common.data.entity.BadgeEntity
import com.ralrofen.common.data.entity.BlogCommentEntity
import com.ralrofen.common.data.entity.BlogEntity
import com.ralrofen.common.data.entity.BlogLikerEntity
import com.ralrofen.common.data.entity.BlogListResultEntity
import com.ralrofen.common.data.entity.BlogReplyEntity
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.BooleanIntEntity
import com.ralrofen.common.data.entity.BoostInfoEntity
import com.ralrofen.common.data.entity.BoostRecordEntity
import com.ralrofen.common.data.entity.BoostResultEntity
import com.ralrofen.common.data.entity.CertificateInfoEntity
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.common.data.entity.ChatRoomTopicCreateEntity
import com.ralrofen.common.data.entity.ChatRoomTopicListEntity
import com.ralrofen.common.data.entity.CheckChangeCountryEntity
import com.ralrofen.common.data.entity.ChristmasEventEntity
import com.ralrofen.common.data.entity.CityEntity
import com.ralrofen.common.data.entity.CoinsSpentRecordEntity
import com.ralrofen.common.data.entity.CommentHelpCenterResultEntity
import com.ralrofen.common.data.entity.CompanionAttendEntity
import com.ralrofen.common.data.entity.CompanionCommentEntity
import com.ralrofen.common.data.entity.CompanionCommentReplytListEntity
import com.ralrofen.common.data.entity.CompanionEntity
import com.ralrofen.common.data.entity.CompanionTypeEntity
import com.ralrofen.common.data.entity.ConditionEntity
import com.ralrofen.common.data.entity.ContestEntity
import com.ralrofen.common.data.entity.CreateAutoMessageResultEntity
import com.ralrofen.common.data.entity.CreateCustomWinkResultEntity
import com.ralrofen.common.data.entity.CustomWinkEntity
import com.ralrofen.common.data.entity.CustomizedHobbyEntity
import com.ralrofen.common.data.entity.DraftBottleEntity
import com.ralrofen.common.data.entity.DraftBottleReplyEntity
import com.ralrofen.common.data.entity.FaqEntity
import com.ralrofen.common.data.entity.FeedbackCaptchaEntity
import com.ralrofen.common.data.entity.FeedbackEntity
import com.ralrofen.common.data.entity.FirstDateIdeaCategoryEntity
import com.ralrofen.common.data.entity.FirstDateIdeaListEntity
import com.ralrofen.common.data.entity.FirstDateIdeaResultEntity
import com.ralrofen.common.data.entity.FunCompanyInfoResultEntity
import com.ralrofen.common.data.entity.FunQuestionCountEntity
import com.ralrofen.common.data.entity.GetPhoneVerifyCodeEntity
import com.ralrofen.common.data.entity.HelpCenterCommentsEntity
import com.ralrofen.common.data.entity.HelpCenterEntity
import com.ralrofen.common.data.entity.IceBreakingWordingEntity
import com.ralrofen.common.data.entity.IntEntity
import com.ralrofen.common.data.entity.ItemHelpCenterEntity
import com.ralrofen.common.data.entity.LifeWishEntity
import com.ralrofen.common.data.entity.LikeBlogResultEntity
import com.ralrofen.common.data.entity.LikeUserResultEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.ManagePhotoUserEntity
import com.ralrofen.common.data.entity.MatchNotSugEntity
import com.ralrofen.common.data.entity.MemberCountEntity
import com.ralrofen.common.data.entity.MessageHiddenListEntity
import com.ralrofen.common.data.entity.MillionaireQuestionEntity
import com.ralrofen.common.data.entity.MoreInfoComment
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.data.entity.NextBoostGetDateEntity
import com.ralrofen.common.data.entity.Notification
import com.ralrofen.common.data.entity.NotificationConfigEntity
import com.ralrofen.common.data.entity.NotificationUnReadCountEntity
import com.ralrofen.common.data.entity.OpenAppAdvertisementEntity
import com.ralrofen.common.data.entity.PaymentHistoryListEntity
import com.ralrofen.common.data.entity.PaymentPlanEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.PictureEntity
import com.ralrofen.common.data.entity.PopupStatusEntity
import com.ralrofen.common.data.entity.PostSuccessStoryCommentEntity
import com.ralrofen.common.data.entity.PrivateNoteEntity
import com.ralrofen.common.data.entity.ProfileCommentEntity
import com.ralrofen.common.data.entity.ProfilePhotoCommentEntity
import com.ralrofen.common.data.entity.ProfileQuestionEntity
import com.ralrofen.common.data.entity.ProfileScoreEntity
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.data.entity.QuestionResultEntity
import com.ralrofen.common.data.entity.QuizHistoryEntity
import com.ralrofen.common.data.entity.SearchChatRoomTopicListEntity
import com.ralrofen.common.data.entity.ServiceConfigEntity
import com.ralrofen.common.data.entity.SetAvatarEntity
import com.ralrofen.common.data.entity.SetNewBackgroundIntEntity
import com.ralrofen.common.data.entity.SocialMediaBadgesEntity
import com.ralrofen.common.data.entity.SpecialOfferEntity
import com.ralrofen.common.data.entity.SpecificQuestionAnswerResultEntity
import com.ralrofen.common.data.entity.SpecificQuestionResultEntity
import com.ralrofen.common.data.entity.SpotifyMusicEntity
import com.ralrofen.common.data.entity.StdDetailsEntity
import com.ralrofen.common.data.entity.StdInspirationalStoryEntity
import com.ralrofen.common.data.entity.StdQuestionData
import com.ralrofen.common.data.entity.StdTreatmentStoryCommentListEntity
import com.ralrofen.common.data.entity.StdTreatmentStoryEntity
import com.ralrofen.common.data.entity.StdTypeEntity
import com.ralrofen.common.data.entity.StoryEntity
import com.ralrofen.common.data.entity.StoryResultEntity
import com.ralrofen.common.data.entity.SuccessStoryEntity
import com.ralrofen.common.data.entity.SurveyUserOriginEntity
import com.ralrofen.common.data.entity.TagEntity
import com.ralrofen.common.data.entity.TeamChannelSwitchEntity
import com.ralrofen.common.data.entity.TiktokTokenEntity
import com.ralrofen.common.data.entity.TimeLineCommentEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.data.entity.TimeLineLikerEntity
import com.ralrofen.common.data.entity.TlsSignEntity
import com.ralrofen.common.data.entity.TodayWinkCount
import com.ralrofen.common.data.entity.TwoFactorEntity
import com.ralrofen.common.data.entity.TypePhotoFeedEntity
import com.ralrofen.common.data.entity.UpdateLocationEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.data.entity.ValuableIdeaEntity
import com.ralrofen.common.data.entity.ValuableIdeaTypes
import com.ralrofen.common.data.entity.VerificationsEntity
import com.ralrofen.common.data.entity.VerifyEmailCodeResult
import com.ralrofen.common.data.entity.VerifyGestureEntity
import com.ralrofen.common.data.entity.VerifyInfoEntity
import com.ralrofen.common.data.entity.VersionUpgradeEntity
import com.ralrofen.common.data.entity.VitaeWorkEntity
import com.ralrofen.common.data.entity.WeddingCityEntity
import com.ralrofen.common.data.entity.WeddingCompanyInfoEntity
import com.ralrofen.common.data.entity.WeddingEntity
import com.ralrofen.common.event.PPSAInfoEvent
import com.ralrofen.common.helper.PremiumWinkIconSendSuccessEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.result.HttpResultExt
import com.ralrofen.common.net.result.Result
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.extend.defaultStr

import io.reactivex.Flowable

import java.util.TimeZone

import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url
import retrofit2.Call
import com.ralrofen.common.data.entity.InsPhotoInfoEntity

/**
 * No method here has a body; Retrofit reads the annotations and the Kotlin return types to build
 * each request. Relative paths resolve against the base URL. A path with a leading slash, such as
 * /v1/signout, replaces any path the base URL has, while one without, such as v1/signin, is
 * appended to it. The two forms therefore reach the same route only when the base URL ends at the
 * host. Default arguments work for Kotlin callers, but Java callers must pass every argument.
 */
interface Api {
    //start===========================================================用户账号部分===========================================================start
    @FormUrlEncoded
    @POST("v1/signup")
    fun register(
        @FieldMap params: Map<String, String>,
        @Header("devicetoken") firebaseToken: String
    ): Flowable<HttpResult<UserEntity>>

    /**
     * The response is typed Any, so the body is not mapped to an entity and the caller must
     * inspect it. All fields are non-null, so reCaptchaKey, twoFactorCode and twoFactorKey are
     * sent on every call. needDetect and phoneCheck go as 1 unless they are overridden.
     */
    @FormUrlEncoded
    @POST("v1/signin")
    fun signIn(
        @Field("email") email: String,
        @Field("password") password: String,
        @Header("devicetoken") firebaseToken: String,
        @Field("reCaptchaKey") gCaptcha: String,
        @Field("twoFactorCode") twoFactorCode: String,
        @Field("twoFactorKey") key: String,
        @Field("needDetect") needDetect: Int = 1,
        @Field("phoneCheck") phoneCheck: Int = 1
    ): Flowable<HttpResult<Any>>

    /**
     * Each map entry becomes one form field with its key as the name. Nothing is added or checked
     * here, so the caller's map alone decides what reaches access_token.
     */
    @FormUrlEncoded
    @POST("v1/access_token")
    fun getToken(@FieldMap params: Map<String, String>): Flowable<HttpResult<AccessToken>>

    /**
     * Uses the same form-map style as getToken, but the response is parsed as TwoFactorEntity.
     */
    @FormUrlEncoded
    @POST("/v1/two/factor/code")
    fun getTwoFactorCode(@FieldMap params: Map<String, String>): Flowable<HttpResult<TwoFactorEntity>>

    @FormUrlEncoded
    @POST("/v1/bind_facebook")
    fun bindFacebook(@Field("facebookUid") facebookUid: String): Flowable<HttpResult<BooleanEntity>>

    @POST("/v1/unbind_facebook")
    fun unbindFacebook(): Flowable<HttpResult<BooleanEntity>>

    /**
     * enable goes as 0 unless it is overridden. tiktokSignIn and loginWithGoogle follow the same
     * pattern, and each carries the provider's uid, a token and enable, with the user entity as
     * the response.
     */
    @FormUrlEncoded
    @POST("/v1/login_with_facebook")
    fun loginWithFacebook(
        @Field("facebookUid") facebookUid: String,
        @Field("accessToken") accessToken: String,
        @Field("enable") enable: Int = 0
    ): Flowable<HttpResult<UserEntity>>

    /**
     * Unlike bindFacebook, this sends two fields, the Google uid and the Google email.
     */
    @FormUrlEncoded
    @POST("/v1/google/bind")
    fun bindGoogle(
        @Field("googleUid") googleUid: String,
        @Field("googleEmail") googleEmail: String
    ): Flowable<HttpResult<BooleanEntity>>

    @POST("/v1/google/unbind")
    fun unbindGoogle(): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("/v1/tiktok/signin")
    fun tiktokSignIn(
        @Field("tiktokUid") tiktokUid: String,
        @Field("accessToken") accessToken: String,
        @Field("enable") enable: Int = 0
    ): Flowable<HttpResult<UserEntity>>

    /**
     * Sends the code and parses the response as TiktokTokenEntity. The path is sent exactly as
     * written.
     */
    @FormUrlEncoded
    @POST("/v1/tiktok/verfiyCode")
    fun verifyTiktok(@Field("code") code: String): Flowable<HttpResult<TiktokTokenEntity>>

    @FormUrlEncoded
    @POST("/v1/google/signin")
    fun loginWithGoogle(
        @Field("googleUid") googleUid: String,
        @Field("idToken") idToken: String,
        @Field("enable") enable: Int = 0
    ): Flowable<HttpResult<UserEntity>>

    @POST("/v1/signout")
    fun signOut(): Flowable<HttpResult<BooleanEntity>>

    /**
     * Shares the password and reason fields with disableAccount and adds permanently, which is 0
     * unless the caller passes another value. The two calls differ only in path and in this extra
     * field.
     */
    @FormUrlEncoded
    @POST("/v1/delete/account")
    fun deleteAccount(
        @Field("password") password: String, @Field("reason") reason: String,
        @Field("permanently") permanently: Int = 0
    ): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("/v1/disable/account")
    fun disableAccount(
        @Field("password") password: String, @Field("reason") reason: String
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * Unlike disableAccount, this returns a UserEntity and carries the devicetoken header. The
     * header defaults to an empty value when no token is given.
     */
    @FormUrlEncoded
    @POST("/v1/enable/account")
    fun enableAccount(
        @Field("password") password: String, @Field("email") email: String,
        @Header("devicetoken") firebaseToken: String = ""
    ): Flowable<HttpResult<UserEntity>>

    /**
     * A GET whose username is placed in the query string and URL-encoded there.
     */
    @GET("v1/check_username")
    fun checkUsername(@Query("username") username: String): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("v1/change_password")
    fun changePassword(
        @Field("oldPW") psw: String,
        @Field("newPW") newPW: String
    ): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("v1/change_email")
    fun changeEmail(
        @Field("email") email: String, @Field("password") password: String,
        @Field("code") verifyCode: String? = null, @Field("key") key: String? = null
    ): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("/v1/confirm_password")
    fun confirmPassword(@Field("password") password: String): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("/v1/change_username")
    fun changeUsername(@Field("username") username: String): Flowable<HttpResult<BooleanEntity>>

    /**
     * indie is a String, not an Int, and goes as the text 0 unless it is overridden.
     */
    @FormUrlEncoded
    @POST("v1/forget_password")
    fun forgetPassword(
        @Field("email") email: String,
        @Field("indie") indie: String = "0"
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * Posts an itemId to /v1/event/report, and the response is parsed as a TimeLineEntity.
     */
    @FormUrlEncoded
    @POST("/v1/event/report")
    fun trackAppCenterEvent(@Field("itemId") itemId: Int): Flowable<HttpResult<TimeLineEntity>>

    @GET("v1/get_captcha")
    fun getCaptcha(): Flowable<HttpResult<FeedbackCaptchaEntity>>

    @GET("/v1/get/gesture/code")
    fun getGestureCode(): Flowable<HttpResult<VerifyGestureEntity>>

    /**
     * The response is a loose map with nullable values, so callers must check each key's presence
     * and type themselves.
     */
    @GET("/v1/identify/key")
    fun getIdentifyKey(): Flowable<HttpResult<Map<String, Any?>>>

    /**
     * The response is untyped, the same as signIn.
     */
    @FormUrlEncoded
    @POST("/v1/check/valid/id")
    fun checkVaLidId(@Field("attachId") attachId: String): Flowable<HttpResult<Any>>

    /**
     * The annotations are listed in the reverse order of other methods; Retrofit does not depend
     * on annotation order.
     */
    @POST("v1/recaptcha/verify")
    @FormUrlEncoded
    fun postRecaptcha(@Field("reCaptchaKey") recaptcha: String): Flowable<HttpResult<Any>>
    //end===========================================================用户账号部分===========================================================end

    @POST("/v1/rematch/user")
    @FormUrlEncoded
    fun rematch(@Field("profId") profId: String): Flowable<HttpResult<BooleanEntity>>

    /**
     * isViewProfile is 1 unless it is overridden. timelineTypes is read from UserHelper each time
     * the method is called, not once, and it is sent bare here, while getTimeLines wraps the same
     * value in square brackets.
     */
    @GET("v1/get_profile")
    fun getProfileInfo(
        @Query("profId") profId: String,
        @Query("isViewProfile") isViewProfile: Int = 1,
        @Query("timelineTypes") timelineTypes: String = UserHelper.getProfileTimelineTypes()
    ): Flowable<HttpResult<UserEntity>>

    /**
     * Same endpoint as getProfileInfo, but it sends no query parameters at all, so no profId is
     * included.
     */
    @GET("v1/get_profile")
    fun getImpersonateProfileInfo(): Flowable<HttpResult<UserEntity>>

    @FormUrlEncoded
    @POST("/v1/update_profile")
    fun updateProfile(@FieldMap params: Map<String, String>): Flowable<HttpResult<UserEntity>>

    /**
     * A parameterless GET whose body is parsed into ServerTypeConfig.
     */
    @GET("/v1/profile_options")
    fun getProfileOption(): Flowable<HttpResult<ServerTypeConfig>>

    @GET("/v1/profile/complete_score")
    fun getProfileScore(): Flowable<HttpResult<ProfileScoreEntity>>

    @POST("v1/profile/get_note")
    fun getPrivateNoteList(@Query("page") page: Int, @Query("offset") offset: Int = 10): Flowable<HttpResult<List<PrivateNoteEntity>>>

    /**
     * Same endpoint as getPrivateNoteList, but it sends profId in the URL instead of paging
     * values, and the result is a mutable list.
     */
    @POST("v1/profile/get_note")
    fun getUserPrivateNote(@Query("profId") profId: String): Flowable<HttpResult<MutableList<PrivateNoteEntity>>>

    /**
     * The Kotlin parameter is called profId, but its value goes out under the field name userId.
     */
    @POST("v1/profile/set_note")
    @FormUrlEncoded
    fun setPrivateNote(@Field("userId") profId: String, @Field("note") content: String): Flowable<HttpResult<BooleanEntity>>

    /**
     * The parameter is named content, but its value goes out as the profId field.
     */
    @POST("v1/profile/delete_note")
    @FormUrlEncoded
    fun deletePrivateNote(@Field("profId") content: String): Flowable<HttpResult<BooleanEntity>>

    /**
     * A separate note endpoint under /v1/tag; it sends the note text and a profId and returns an
     * untyped result.
     */
    @FormUrlEncoded
    @POST("/v1/tag/save-tag-note")
    fun savePrivateNote(@Field("note") note: String, @Field("profId") profId: String): Flowable<HttpResult<Any>>

    /**
     * Page-based listing. For example, getMatchedUsers(2) sends
     * page=2&offset=30&isNew=0&isFilterChatUsers=1, because the last three come from the defaults.
     */
    @GET("/v1/matched_users")
    fun getMatchedUsers(
        @Query("page") page: Int,
        @Query("offset") offset: Int = 30,
        @Query("isNew") isNew: Int = 0,
        @Query("isFilterChatUsers") isFilterChatUsers: Int = 1
    ): Flowable<HttpResult<MutableList<ListUserEntity>>>

    /**
     * Uses a smaller default page size than getMatchedUsers, 20 instead of 30.
     * isFilterMatchedUsers goes as 1 unless it is overridden.
     */
    @GET("/v1/likedme_users")
    fun getLikeMeUsers(
        @Query("page") page: Int, @Query("offset") offset: Int = 20,
        @Query("sort") sort: String = "",
        @Query("isFilterMatchedUsers") isFilterMatchedUsers: Int = 1
    ): Flowable<HttpResult<MutableList<ListUserEntity>>>

    /**
     * Takes an Int profId. likeMeUserUnPinToTop below is identical except that its path ends in no
     * instead of yes.
     */
    @FormUrlEncoded
    @POST("/v1/top/likedme/profile/yes")
    fun likeMeUserPinToTop(@Field("profId") profId: Int): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("/v1/top/likedme/profile/no")
    fun likeMeUserUnPinToTop(@Field("profId") profId: Int): Flowable<HttpResult<BooleanEntity>>

    /**
     * Defaults to 30 per page with isFilterMatchedUsers=1.
     */
    @GET("/v1/liked_users")
    fun getLikedUsers(
        @Query("page") page: Int,
        @Query("offset") offset: Int = 30,
        @Query("isFilterMatchedUsers") isFilterMatchedUsers: Int = 1
    ): Flowable<HttpResult<MutableList<ListUserEntity>>>

    /**
     * hidden defaults to null, so find[hidden] is left out of the query. Passing 1 adds it, with
     * the square brackets percent-encoded like any other query name.
     */
    @GET("/v1/visitedme_users")
    fun getVisitedMeUsers(
        @Query("page") page: Int, @Query("offset") offset: Int = 30,
        @Query("sort") sort: String = "",
        @Query("find[hidden]") hidden: Int? = null
    ): Flowable<HttpResult<MutableList<ListUserEntity>>>

    /**
     * Paged block list with 20 per page by default.
     */
    @GET("/v1/blocked_users")
    fun getBlockList(
        @Query("page") page: Int,
        @Query("offset") offset: Int = 20
    ): Flowable<HttpResult<List<ListUserEntity>>>

    /**
     * Same endpoint as getBlockList, but it sends onlyUid=1 instead of paging values and parses
     * the body as one ListUserEntity rather than a list.
     */
    @GET("/v1/blocked_users")
    fun getBlockListOnlyUid(@Query("onlyUid") onlyUid: Int = 1): Flowable<HttpResult<ListUserEntity>>

    @GET("/v1/block/reasons")
    fun getBlockReasons(): Flowable<HttpResult<MutableList<BlockReasonsEntity>>>

    /**
     * note is nullable; a null note is left out of the form, while userId is always sent.
     */
    @FormUrlEncoded
    @POST("/v1/block_user")
    fun blockUser(@Field("userId") userId: String, @Field("note") note: String?): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("/v1/unblock_user")
    fun unblockUser(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    /**
     * from is optional and is dropped from the form when it is null. cancelLikeUser and unLikeUser
     * below send the same two fields to their own paths and share the LikeUserResultEntity
     * response.
     */
    @FormUrlEncoded
    @POST("/v1/like_user")
    fun likeUser(
        @Field("userId") userId: String, @Field("from") from: String? = null
    ): Flowable<HttpResult<LikeUserResultEntity>>

    @FormUrlEncoded
    @POST("/v1/cancel_like_user")
    fun cancelLikeUser(
        @Field("userId") userId: String,
        @Field("from") from: String? = null
    ): Flowable<HttpResult<LikeUserResultEntity>>

    @FormUrlEncoded
    @POST("/v1/unlike_user")
    fun unLikeUser(
        @Field("userId") userId: String,
        @Field("from") from: String? = null
    ): Flowable<HttpResult<LikeUserResultEntity>>

    /**
     * The userId argument goes out as the profId field, and type goes out as likeType.
     */
    @FormUrlEncoded
    @POST("/v1/like/user/photo")
    fun likeUserPhoto(
        @Field("profId") userId: String, @Field("attachId") attachId: String,
        @Field("likeType") type: String
    ): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("/v1/delete_liked_me_user")
    fun deleteLikedMeUser(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("/v1/delete_visited_me_user")
    fun deleteVisitedMeUser(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    /**
     * userIds is one string, so the caller decides how several ids are joined before the call.
     */
    @FormUrlEncoded
    @POST("/v1/delete_new")
    fun deleteNewBadges(@Field("userIds") userIds: String, @Field("type") type: String): Flowable<HttpResult<BooleanEntity>>

    /**
     * A POST with the userId in the query string and no form body, unlike the other delete calls
     * near it, which send form fields.
     */
    @POST("/v1/delete_matched_user")
    fun unMatchedUsers(@Query("userId") userId: Int): Flowable<HttpResult<BooleanEntity>>

    /**
     * status is a Long, not an Int. shownDisabilities is dropped from the form unless it is given.
     */
    @FormUrlEncoded
    @POST("/v1/set_profile_privacy")
    fun setProfilePrivacy(
        @Field("type") type: String,
        @Field("status") action: Long,
        @Field("shownDisabilities") shownDisabilities: Long? = null
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * Sends the same type and status fields as setNewNotification; the two differ only in path.
     */
    @FormUrlEncoded
    @POST("/v1/set_notification")
    fun setNotification(
        @Field("type") type: String,
        @Field("status") status: Int
    ): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("/v1/new/notification/set-status")
    fun setNewNotification(
        @Field("type") type: String,
        @Field("status") status: Int
    ): Flowable<HttpResult<BooleanEntity>>

    @GET("/v1/get/notification/status")
    fun getNotificationStatus(): Flowable<HttpResult<NotificationConfigEntity>>

    /**
     * The type default is read from UserHelper on every call, so a change in that helper's result
     * shows up on the next request without any change here.
     */
    @GET("/v1/get/notification/unread/count")
    fun getNotificationUnReadCount(@Query("type") type: String = UserHelper.getNotificationTypes()): Flowable<HttpResult<NotificationUnReadCountEntity>>

    /**
     * Both this method and getNotificationList page with offset 30 and the same UserHelper type
     * default; only the path differs.
     */
    @GET("/v1/notification/foreach")
    fun getNotifications(
        @Query("page") page: Int,
        @Query("offset") offset: Int = 30,
        @Query("type") type: String = UserHelper.getNotificationTypes()
    ): Flowable<HttpResult<MutableList<Notification>>>

    @GET("/v1/get/notification/list")
    fun getNotificationList(
        @Query("page") page: Int,
        @Query("offset") offset: Int = 30,
        @Query("type") type: String = UserHelper.getNotificationTypes()
    ): Flowable<HttpResult<MutableList<Notification>>>

    @FormUrlEncoded
    @POST("v1/notification/delete")
    fun deleteNotification(@Field("notificationId") notificationId: String): Flowable<HttpResult<BooleanEntity>>

    /**
     * Sets the avatar by attachment id and parses the response as SetAvatarEntity.
     */
    @FormUrlEncoded
    @POST("/v1/set_avatar")
    fun setAvatar(@Field("attachId") attachId: String): Flowable<HttpResult<SetAvatarEntity>>

    @FormUrlEncoded
    @POST("/v1/delete_photo")
    fun deletePhoto(@Field("attachId") attachId: String): Flowable<HttpResult<BooleanEntity>>

    /**
     * photoType is sent as an Int next to the attachment id.
     */
    @FormUrlEncoded
    @POST("/v1/change_photo_type")
    fun changePhotoType(
        @Field("attachId") attachId: String,
        @Field("photoType") photoType: Int
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * attachIds is a single string that carries the new order. albumId is left out when it is null
     * and added when a value is given. The response is the resulting AlbumEntity.
     */
    @FormUrlEncoded
    @POST("/v1/photos/sort")
    fun changePhotoOrder(
        @Field("type") type: Int,
        @Field("attachIds") attachIds: String,
        @Field("albumId") albumId: Int? = null
    ): Flowable<HttpResult<AlbumEntity>>

    /**
     * Sends the caller's map as form fields, so the crop values and their names come entirely from
     * the map. updatePhotoInfo below works the same way.
     */
    @FormUrlEncoded
    @POST("/v1/crop/user/photo")
    fun cropPhoto(@FieldMap params: Map<String, String>): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("/v1/photo/info/update")
    fun updatePhotoInfo(@FieldMap params: Map<String, String>): Flowable<HttpResult<BooleanEntity>>

    /**
     * Two overloads share this name. Here offset comes before page and neither has a default. With
     * two Int arguments, Kotlin picks the other overload, because it needs no default filled in
     * while this one would need orderBy. To reach this one, pass orderBy or use named arguments.
     */
    @GET("/v1/success_stories/list")
    fun getSuccessStoryList(
        @Query("offset") offset: Int,
        @Query("page") page: Int, @Query("orderBy") orderBy: String? = null
    ): Flowable<HttpResult<MutableList<SuccessStoryEntity>>>

    /**
     * Reached by getSuccessStoryList(page, offset) or getSuccessStoryList(page), where offset is
     * then 1. It calls a different endpoint from the overload above and parses the items as
     * StoryEntity.
     */
    @GET("v1/success/story/list")
    fun getSuccessStoryList(@Query("page") page: Int, @Query("offset") offset: Int = 1): Flowable<HttpResult<MutableList<StoryEntity>>>

    @FormUrlEncoded
    @POST("/v1/success_stories/add")
    fun addSuccessStory(@FieldMap params: Map<String, String>): Flowable<HttpResult<BooleanEntity>>

    /**
     * The field names are sent exactly as written, square brackets included, and the form encoder
     * URL-encodes them the same way as any other name.
     */
    @FormUrlEncoded
    @POST("/v1/success_stories/like")
    fun successStoreVote(
        @Field("data[status]") status: Int,
        @Field("data[storyId]") storyId: String
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * A delete made as a GET, with the comment id in the query under the bracketed name
     * data[commentId].
     */
    @GET("/v1/success_stories/deleteComment")
    fun deleteSuccessStoryComments(@Query("data[commentId]") commentId: String): Flowable<HttpResult<BooleanEntity>>

    /**
     * Posts data[content] and data[storyId] and returns the new comment as
     * PostSuccessStoryCommentEntity.
     */
    @POST("/v1/success_stories/comment")
    @FormUrlEncoded
    fun postSuccessStoryComments(
        @Field("data[content]") content: String,
        @Field("data[storyId]") storyId: String
    ): Flowable<HttpResult<PostSuccessStoryCommentEntity>>

    /**
     * Lists contests from the blog section as BlogEntity items. getContestList below uses a
     * different path, takes a type, and returns ContestEntity.
     */
    @GET("/v1/blog/contest/list")
    fun getContest(): Flowable<HttpResult<MutableList<BlogEntity>>>

    @GET("/v1/contest/list")
    fun getContestList(@Query("type") type: Int): Flowable<HttpResult<MutableList<ContestEntity>>>

    /**
     * The response wraps a plain Int.
     */
    @FormUrlEncoded
    @POST("/v1/contest/record-pop-up")
    fun recordContestPop(@Field("id") id: String): Flowable<HttpResult<Int>>

    /**
     * getCategoryCnt goes as 1 unless it is overridden.
     */
    @GET("/v1/advice/category/list")
    fun getAdviceCategory(@Query("getCategoryCnt") getCategoryCnt: Int = 1): Flowable<HttpResult<AddAdviceCategoryEntity>>

    @FormUrlEncoded
    @POST("/v1/dating_advice/add")
    fun addDatingAdvice(
        @Field("subject") subject: String,
        @Field("content") content: String,
        @Field("category") category: String
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * Defaults to offset 30 and topPopular=0, and categoryId is always sent because it is
     * non-null.
     */
    @GET("/v1/advice/list")
    fun getAdvice(
        @Query("page") page: Int, @Query("offset") offset: Int = 30,
        @Query("categoryId") categoryId: String = "",
        @Query("topPopular") topPopular: Int = 0
    ): Flowable<HttpResult<AdviceListEntity>>

    /**
     * Same route as getEmailVerifyCode, once without and once with a leading slash. The two reach
     * the same URL only if the base URL has no path.
     */
    @GET("v1/email_verification_code")
    fun checkEmailVerificationCode(@Query("email") email: String): Flowable<HttpResult<VerifyEmailCodeResult>>

    /**
     * The parameter is named page, but it carries the email address as the email query value.
     */
    @GET("/v1/email_verification_code")
    fun getEmailVerifyCode(@Query("email") page: String): Flowable<HttpResult<VerifyEmailCodeResult>>

    /**
     * Sends email, key and code together in one form.
     */
    @FormUrlEncoded
    @POST("/v1/verify_email")
    fun verifyEmail(
        @Field("email") email: String, @Field("key") key: String,
        @Field("code") code: String
    ): Flowable<HttpResult<BooleanEntity>>

    @GET("v1/check_email")
    fun checkEmail(@Query("email") email: String): Flowable<HttpResult<BooleanEntity>>

    /**
     * Each MultipartBody.Part in the list is added to the request as it is, so every part must
     * already carry its own form-data name and content.
     */
    @Multipart
    @POST("v1/upload_file")
    fun uploadFile(@Part partLis: MutableList<MultipartBody.Part>): Flowable<HttpResult<MutableList<PhotoEntity>>>

    @Multipart
    @POST("v1/upload_file")
    fun uploadVideo(
        @Part partLis: MutableList<MultipartBody.Part>, @PartMap params: Map<String,
                @JvmSuppressWildcards RequestBody>
    ): Flowable<HttpResult<MutableList<PhotoEntity>>>

    /**
     * Sends a feedback map as form fields and returns FeedbackEntity.
     */
    @FormUrlEncoded
    @POST("v1/feedback")
    fun feedback(@FieldMap params: Map<String, String>): Flowable<HttpResult<FeedbackEntity>>

    /**
     * Same upload endpoint as uploadFile, but it is neither multipart nor form-encoded. The
     * caller's RequestBody is sent as the whole body, so its content type, including any multipart
     * boundary, must be set by the caller.
     */
    @POST("v1/upload_file")
    fun uploadFileTest(@Body externalFileParameters: RequestBody): Flowable<HttpResult<MutableList<PhotoEntity>>>

    /**
     * Multipart like uploadFile, with each prebuilt part added as it is, but it goes to
     * upload_picture.
     */
    @Multipart
    @POST("v1/upload_picture")
    fun uploadPicture(@Part partLis: MutableList<MultipartBody.Part>): Flowable<HttpResult<MutableList<@JvmSuppressWildcards PhotoEntity>>>

    /**
     * All six integers are required and go as separate form fields next to the attachment id. The
     * response is the resulting PhotoEntity.
     */
    @POST("/v1/crop_picture")
    @FormUrlEncoded
    fun cropPicture(
        @Field("attachId") attachId: String, @Field("x0") x0: Int, @Field("x1") x1: Int,
        @Field("y0") y0: Int, @Field("y1") y1: Int, @Field("angle") angle: Int
    ): Flowable<HttpResult<PhotoEntity>>

    /**
     * The response is untyped, so the caller reads the result directly.
     */
    @FormUrlEncoded
    @POST("/v1/verify/identity")
    fun verifyIdentity(
        @Field("key") key: String, @Field("type") type: Int,
        @Field("attachId") attachId: String
    ): Flowable<HttpResult<Any>>

    /**
     * Both liveness calls parse the body into an org.json JSONObject rather than a typed entity.
     * getAwsResult leaves key out when it is null.
     */
    @GET("/v1/liveness/getToken")
    fun getAwsToken(): Flowable<HttpResult<JSONObject>>

    @GET("/v1/liveness/result")
    fun getAwsResult(@Query("sid") sid: String, @Query("key") key: String? = null): Flowable<HttpResult<JSONObject>>

    /**
     * All eight query values are required and go on every call, size as a Long. The response,
     * AwsStorageEntity, is parsed from the signed-url endpoint.
     */
    @GET("/v1/s3/uploading/signed/url")
    fun getAwsSign(
        @Query("duration") duration: Int, @Query("fileType") fileType: String,
        @Query("fileName") fileName: String, @Query("extName") extName: String,
        @Query("width") width: Int, @Query("height") height: Int,
        @Query("size") size: Long, @Query("hash") hash: String
    ): Flowable<HttpResult<AwsStorageEntity>>

    /**
     * Sends two attachment ids, identityId and selfieId, in one form.
     */
    @FormUrlEncoded
    @POST("v1/profile/identity/verify")
    fun verifyPhotoByHand(
        @Field("identityId") identityId: String,
        @Field("selfieId") selfieId: String
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * verifyType goes as 1 unless it is overridden.
     */
    @GET("/v1/get/verify/info")
    fun getVerifyInfo(@Query("verifyType") verifyType: Int = 1): Flowable<HttpResult<VerifyInfoEntity>>

    /**
     * Both the Flowable item and the HttpResult are nullable here, so callers must allow for a
     * null result.
     */
    @FormUrlEncoded
    @POST("/v1/profile/verify/income/update-real-name")
    fun updateRealName(
        @Field("verifyId") verifyId: String,
        @Field("firstName") firstName: String, @Field("lastName") lastName: String
    ): Flowable<HttpResult<Any>?>

    /**
     * A POST with no parameters and no body. The response is a map keyed by Int.
     */
    @POST("/v1/advanced/verify/get")
    fun getAdvancedVerify(): Flowable<HttpResult<Map<Int, VerificationsEntity>>>

    /**
     * Both advanced-verify calls send a caller-built map. apply returns BooleanEntity, and update
     * returns a nullable CertificateInfoEntity.
     */
    @FormUrlEncoded
    @POST("/v1/advanced/verify/apply")
    fun applyAdvancedVerify(@FieldMap params: Map<String, String>): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("/v1/advanced/verify/update")
    fun updateAdvancedVerify(@FieldMap params: Map<String, String>): Flowable<HttpResult<CertificateInfoEntity?>>

    /**
     * verifyType defaults to 1, and useAvatar and professional default to 0, so
     * setIncomeCertificate(name) sends username=name&verifyType=1&useAvatar=0&professional=0.
     */
    @FormUrlEncoded
    @POST("/v1/set/income/certificate")
    fun setIncomeCertificate(
        @Field("username") username: String,
        @Field("verifyType") verifyType: Int = 1,
        @Field("useAvatar") useAvatar: Int = 0, @Field("professional") professional: Int = 0
    ): Flowable<HttpResult<CertificateInfoEntity?>>

    /**
     * Paging here uses start and offset rather than page, and all four values are required.
     */
    @GET("/v1/get/user/more/info/comments")
    fun getMoreInfoComments(
        @Query("categoryName") categoryName: String,
        @Query("offset") offset: Int, @Query("profId") profId: String, @Query("start") start: Int
    ): Flowable<HttpResult<MutableList<MoreInfoComment>>>

    /**
     * Adds a comment through a GET, so the comment text travels URL-encoded in the query string.
     * profId is sent as userId.
     */
    @GET("/v1/get/user/more/info/add-comments")
    fun postMoreInfoComment(
        @Query("categoryName") categoryName: String,
        @Query("userId") profId: String, @Query("comment") comment: String
    ): Flowable<HttpResult<ProfileCommentEntity>>

    /**
     * Deletes through a GET, and the response wraps a plain Int.
     */
    @GET("/v1/get/user/more/info/delete-comments")
    fun deleteMoreInfoComments(@Query("commentId") commentId: String): Flowable<HttpResult<Int>>

    /**
     * keyword, sort, condition[profId] and condition[type] are optional and are dropped when they
     * are null. offset and page have no defaults.
     */
    @GET("/v1/more/info/list")
    fun getMoreInfoList(
        @Query("categoryName") categoryName: String,
        @Query("keyword") keyword: String? = null, @Query("sort") sort: String? = null,
        @Query("offset") offset: Int,
        @Query("page") page: Int,
        @Query("condition[profId]") profId: String? = null, @Query("condition[type]") type: String? = null
    ): Flowable<HttpResult<MutableList<MoreInfoStoryEntity>>>

    /**
     * Returns a list of Ints from the app center, while getAppCenterItems returns full entities
     * sorted by sort, which is 1 unless overridden.
     */
    @GET("v1/get/app/center")
    fun getAppCenter(): Flowable<HttpResult<List<Int>>>

    @GET("v1/app/center/items")
    fun getAppCenterItems(@Query("sort") sort: Int = 1): Flowable<HttpResult<List<AppCenterServiceEntity>>>

    /**
     * The whole string is sent as one items field, so its format is built by the caller.
     */
    @FormUrlEncoded
    @POST("v1/update/app/center")
    fun updateAppCenter(@Field("items") vipServiceCenterJson: String): Flowable<HttpResult<Any>>

    /**
     * Nullable fields such as content, attachId, blogId, messageEvidenceId, companionId and
     * chatRoomId are left out when they are null. commentId, reportType, timelineId and
     * reportedAttachId are non-null, so they are always sent, and block is 0 unless it is
     * overridden.
     */
    @FormUrlEncoded
    @POST("/v1/report_user")
    fun reportUser(
        @Field("userId") userId: String,
        @Field("commentId") commentId: String,
        @Field("content") content: String? = null, @Field("attachId") attachId: String? = null,
        @Field("block") block: Int = 0, @Field("reportType") reportType: String,
        @Field("timelineId") timelineId: String, @Field("reportedAttachId") reportedAttachId: String,
        @Field("blogId") blogId: String? = null, @Field("messageEvidenceId") messageEvidenceId: String? = null,
        @Field("companionId") companionId: String? = null, @Field("chatRoomId") charRoomID: String? = null
    ): Flowable<HttpResult<Any>>

    /**
     * Same endpoint as reportUser with a smaller field set. reportType defaults to 8, and
     * messageId is optional.
     */
    @FormUrlEncoded
    @POST("/v1/report_user")
    fun reportChatImage(
        @Field("userId") userId: String,
        @Field("commentId") commentId: String,
        @Field("content") content: String? = null, @Field("reportType") type: String = "8",
        @Field("messageId") messageId: String? = null
    ): Flowable<HttpResult<Any>>

    /**
     * The timezone default is read from TimeZone.getDefault() on each call, so the id sent follows
     * the device setting at call time, for example UTC.
     */
    @GET("/v1/service/config")
    fun getServiceConfig(@Query("timezone") timezone: String = TimeZone.getDefault().id): Flowable<HttpResult<ServiceConfigEntity>>

    @FormUrlEncoded
    @POST("/v1/set/device")
    fun setDevice(@Field("deviceId") deviceId: String): Flowable<HttpResult<BooleanEntity>>

    @GET("v1/get/replace/words")
    fun getReplaceWords(): Flowable<HttpResult<Any>>

    @GET("v1/coins/special_offer")
    fun getSpecialOffer(): Flowable<HttpResult<SpecialOfferEntity>>

    /**
     * With only a profId, for example 42, this sends profId=42&type=2&coins=1, because the
     * defaults fill the other two.
     */
    @FormUrlEncoded
    @POST("/v1/coins/deduct/coins")
    fun userCoins(
        @Field("profId") profId: String,
        @Field("type") type: Int = 2,
        @Field("coins") coins: Int = 1
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * reportType is optional and is dropped from the query when it is null.
     */
    @GET("/v1/report_items")
    fun getReportItems(@Query("reportType") reportType: String? = null): Flowable<HttpResult<MutableList<ReportListEntity>>>

    /**
     * subscribe, vote and unsubscribe all send categoryId and profId; vote adds an Int vote.
     */
    @FormUrlEncoded
    @POST("/v1/more/info/subscribe")
    fun moreInfoSubscribe(
        @Field("categoryId") categoryId: String,
        @Field("profId") profId: String
    ): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("/v1/more/info/vote")
    fun moreInfoVote(
        @Field("categoryId") categoryId: String, @Field("profId") profId: String,
        @Field("vote") vote: Int
    ): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("/v1/more/info/unsubscribe")
    fun moreInfoUnSubscribe(
        @Field("categoryId") categoryId: String,
        @Field("profId") profId: String
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * All four values are required and go as form fields to verify_android_coin.
     */
    @FormUrlEncoded
    @POST("/v1/payment/verify_android_coin")
    fun verifyCoinPurchase(
        @Field("packageName") packageName: String,
        @Field("orderId") orderId: String,
        @Field("productId") productId: String,
        @Field("purchaseToken") purchaseToken: String
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * Sends an Int promoId and returns BooleanEntity.
     */
    @FormUrlEncoded
    @POST("/v1/payment/promo/open")
    fun openPromoBySelf(@Field("promoId") promoId: Int): Flowable<HttpResult<BooleanEntity>>

    /**
     * sort is a String and goes as 2 unless it is overridden.
     */
    @GET("/v1/gallery/list")
    fun getDatingGalleryList(@Query("sort") sort: String = "2"): Flowable<HttpResult<List<PictureEntity>>>

    /**
     * Sends photo_id and voted, using snake_case names unlike most fields here.
     */
    @FormUrlEncoded
    @POST("/v1/gallery/vote")
    fun likePictureForCubs(
        @Field("photo_id") photoId: String,
        @Field("voted") likeOrDisLike: Int
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * Uses bracketed snake_case names under data, and the response may be null.
     */
    @FormUrlEncoded
    @POST("/v1/custom_album/add_photo")
    fun addToCustomAlbum(
        @Field("data[album_id]") albumId: Int,
        @Field("data[attach_id]") attachId: String
    ): Flowable<HttpResult<BooleanEntity?>>

    /**
     * id is nullable. A null id leaves data[id] out of the form, while data[name] is always sent.
     * The body is parsed as a JSONObject.
     */
    @FormUrlEncoded
    @POST("/v1/custom_album/save")
    fun createCustomAlbum(
        @Field("data[id]") id: Int?, @Field("data[name]") name: String
    ): Flowable<HttpResult<JSONObject>>

    @FormUrlEncoded
    @POST("/v1/custom_album/delete")
    fun deleteCustomAlbum(@Field("data[id]") id: Int): Flowable<HttpResult<BooleanEntity>>

    /**
     * Accept and reject each have their own path and send only userId.
     */
    @FormUrlEncoded
    @POST("/v1/accept/private/album")
    fun accessPrivateAlbum(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("/v1/reject/private/album")
    fun rejectPrivateAlbum(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    /**
     * type fills the {type} path segment, so the default posts to /v1/share/private/album. Passing
     * accept or reject reaches the same routes as the two methods above.
     */
    @FormUrlEncoded
    @POST("/v1/{type}/private/album")
    fun actionPrivateAlbum(
        @Field("userId") userId: String,
        @Path("type") type: String = "share"
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * The type argument goes out as the status query value.
     */
    @GET("/v1/who/custom/private/album")
    fun getRequestMePrivatePhotoList(
        @Query("page") page: Int, @Query("offset") offset: Int = 30,
        @Query("status") type: String
    ): Flowable<HttpResult<List<ManagePhotoUserEntity>>>

    /**
     * Both private-album and public-photo request lists page with 30 per page by default.
     */
    @GET("/v1/who/accessed/private/album")
    fun getSharedPrivatePhotoList(
        @Query("page") page: Int,
        @Query("offset") offset: Int = 30
    ): Flowable<HttpResult<List<ManagePhotoUserEntity>>>

    @GET("/v1/photo/request/list")
    fun getRequestPublicPhotos(
        @Query("page") page: Int,
        @Query("offset") offset: Int = 30
    ): Flowable<HttpResult<List<ManagePhotoUserEntity>>>

    /**
     * Sends profId and returns BooleanEntity; deletePhotoRequest sends its userId argument under
     * the same profId name.
     */
    @FormUrlEncoded
    @POST("/v1/photo/request/add")
    fun inviteUserPostPhoto(@Field("profId") profId: String): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("/v1/photo/request/delete")
    fun deletePhotoRequest(@Field("profId") userId: String): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("/v1/photo/request/read")
    fun requestPhotoRead(@Field("profId") profId: String): Flowable<HttpResult<BooleanEntity>>


    /**
     * Both AI photo calls send a caller-built RequestBody as the whole body and parse the result
     * as a String.
     */
    @POST("/v1/ai/photo/eye/flashing")
    fun eyeFlashing(@Body requestBody: RequestBody): Flowable<HttpResult<String>>

    @POST("/v1/ai/cartoon/photo")
    fun aiCartoon(@Body requestBody: RequestBody): Flowable<HttpResult<String>>

    /**
     * All four fields are required, and photoType is a String here, unlike the Int in
     * changePhotoType.
     */
    @FormUrlEncoded
    @POST("/v1/add/photo/more-info")
    fun addPhotoMoreInfo(
        @Field("attachId") attachId: String, @Field("brand") brand: String,
        @Field("photoType") photoType: String, @Field("about") about: String
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * Add and delete both return BooleanIntEntity rather than BooleanEntity.
     */
    @POST("/v1/add/emoticons")
    @FormUrlEncoded
    fun addEmoticons(@Field("attachId") attachId: String): Flowable<HttpResult<BooleanIntEntity>>

    /**
     * Sends a caller-built map to set/notification/status, a different path from setNotification
     * and setNewNotification.
     */
    @FormUrlEncoded
    @POST("/v1/set/notification/status")
    fun setNotificationStatus(@FieldMap params: Map<String, String>): Flowable<HttpResult<BooleanEntity>>

    /**
     * The only method here whose Flowable carries Result rather than HttpResult.
     */
    @GET("/v1/bottle/beach_bottle")
    fun getBeachBottle(): Flowable<Result>

    @POST("/v1/delete/emoticons")
    @FormUrlEncoded
    fun deleteEmoticons(@Field("attachId") attachId: String): Flowable<HttpResult<BooleanIntEntity>>

    /**
     * The emoticon list is parsed as PhotoEntity items.
     */
    @GET("v1/get/emoticons/list")
    fun getEmoticonsList(): Flowable<HttpResult<List<PhotoEntity>>>

    /**
     * attachIds carries the new order as one string, and the sorted list comes back in the
     * response.
     */
    @FormUrlEncoded
    @POST("/v1/sort/emoticons")
    fun sortEmoticonsList(@Field("attachIds") attachIds: String): Flowable<HttpResult<List<PhotoEntity>>>

    /**
     * Paged likers of one timeline, 20 per page by default.
     */
    @GET("/v1/get/timeline/likes")
    fun getTimelineLikes(
        @Query("timelineId") timelineId: String,
        @Query("page") page: Int,
        @Query("offset") offset: Int = 20
    ): Flowable<HttpResult<List<TimeLineLikerEntity>>>

    /**
     * returnReply is a Boolean and goes as its string form, true by default.
     */
    @GET("/v1/get/timeline/comments")
    fun getTimelineComment(
        @Query("timelineId") timelineId: String,
        @Query("page") page: Int,
        @Query("offset") offset: Int = 10,
        @Query("returnReply") returnReply: Boolean = true
    ): Flowable<HttpResult<MutableList<TimeLineCommentEntity>>?>

    /**
     * Fetches one timeline by id.
     */
    @GET("/v1/timeline")
    fun getTimelineById(@Query("timelineId") timelineId: String): Flowable<HttpResult<TimeLineEntity>>

    /**
     * profId is left out when it is null. The type default wraps the UserHelper value in square
     * brackets at each call; for example, a helper result of 1,5 is sent as type=[1,5].
     */
    @GET("/v1/timelines")
    fun getTimeLines(
        @Query("profId") profId: Int?, @Query("page") page: Int, @Query("offset") offset: Int =
            30, @Query("type") type: String = "[" + UserHelper.getProfileTimelineTypes() + "]"
    ): Flowable<HttpResult<List<TimeLineEntity>>>

    /**
     * The map is sent as it is, so none of the overload's defaults apply and the caller must
     * supply every key it needs, such as page and type.
     */
    @GET("/v1/timelines")
    fun getTimeLines(@QueryMap params: Map<String, String>): Flowable<HttpResult<List<TimeLineEntity>>>

    /**
     * Fixes type at 5 unless it is overridden and sends hashtagId as a Long.
     */
    @GET("/v1/timelines")
    fun getTimeLinesByPostHashTag(
        @Query("page") page: Int,
        @Query("offset") offset: Int = 30, @Query("type") type: String = "5",
        @Query("hashtagId") hashTagId: Long
    ): Flowable<HttpResult<List<TimeLineEntity>>>

    /**
     * type defaults to 18, and filter[time] goes as 1 unless it is overridden.
     */
    @GET("/v1/timelines")
    fun getTimeLinesOnlyVideo(
        @Query("profId") profId: Int?, @Query("page") page: Int,
        @Query("offset") offset: Int =
            30, @Query("type") type: String = "18",
        @Query("filter[time]") timeFilter: Int = 1
    ): Flowable<HttpResult<List<TimeLineEntity>>>

    /**
     * Like getTimeLines, but the bracketed type list comes from UserHelper.getTimelineLuxuryTypes
     * at call time.
     */
    @GET("/v1/timelines")
    fun getTimeLinesOnlyLuxury(
        @Query("profId") profId: Int?, @Query("page") page: Int,
        @Query("offset") offset: Int =
            30, @Query("type") type: String = "[" + UserHelper.getTimelineLuxuryTypes() + "]"
    ): Flowable<HttpResult<List<TimeLineEntity>>>

    /**
     * Cancel and like each send only timelineId to their own paths.
     */
    @FormUrlEncoded
    @POST("/v1/cancel_like_timeline")
    fun cancelLikeTimeline(@Field("timelineId") timelineId: String): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("/v1/like_timeline")
    fun likeTimeline(@Field("timelineId") timelineId: String): Flowable<HttpResult<BooleanEntity>>

    /**
     * status is an Int, and the response wraps a plain Boolean rather than BooleanEntity.
     */
    @FormUrlEncoded
    @POST("/v1/follow/timeline")
    fun flowTimeline(@Field("profId") profId: String, @Field("status") status: Int): Flowable<HttpResult<Boolean>>

    /**
     * Deletes a comment through a GET with commentId in the query.
     */
    @GET("/v1/del/timeline/comment")
    fun deleteTimelineComment(@Query("commentId") commentId: String): Flowable<HttpResult<BooleanEntity>>

    /**
     * atCommentId has no default, so callers must pass it even when it is null; a null value is
     * left out of the form. The result uses HttpResultExt, as do the other comment-add calls
     * below.
     */
    @FormUrlEncoded
    @POST("/v1/add/timeline/comment")
    fun addTimelineComment(
        @Field("timelineId") timelineId: String,
        @Field("content") content: String,
        @Field("atCommentId") atCommentId: String?
    ): Flowable<HttpResultExt<String>>

    /**
     * Deletes a timeline by id through a form POST.
     */
    @FormUrlEncoded
    @POST("/v1/del_timeline")
    fun deleteTimeline(@Field("timelineId") timelineId: String): Flowable<HttpResult<BooleanEntity>>

    /**
     * The post_timeline endpoint is reached by four methods. This one defaults type to 15 and
     * leaves attachIds out when it is null.
     */
    @FormUrlEncoded
    @POST("/v1/post_timeline")
    fun postJokesTimeline(
        @Field("content") content: String,
        @Field("attachIds") attachIds: String?,
        @Field("type") type: String = "15"
    ): Flowable<HttpResult<TimeLineEntity>>

    /**
     * Same endpoint with type 30 by default. It adds tag and the hashtag ids, sent under
     * attachHashtags.
     */
    @FormUrlEncoded
    @POST("/v1/post_timeline")
    fun postLuxury(
        @Field("content") content: String,
        @Field("attachIds") attachIds: String,
        @Field("tag") tag: String,
        @Field("attachHashtags") hashTagIds: String,
        @Field("type") type: String = "30"
    ): Flowable<HttpResult<TimeLineEntity>>

    /**
     * Sends no type field at all, only content, attachIds and tag.
     */
    @FormUrlEncoded
    @POST("/v1/post_timeline")
    fun postTimeline(
        @Field("content") content: String,
        @Field("attachIds") attachIds: String,
        @Field("tag") tag: String
    ): Flowable<HttpResult<TimeLineEntity>>

    /**
     * The map overload sends only what the caller puts in the map, so the type and other fields
     * are the caller's choice.
     */
    @FormUrlEncoded
    @POST("/v1/post_timeline")
    fun postTimeline(@FieldMap blogCreateMap: Map<String, String>): Flowable<HttpResult<TimeLineEntity>>

    /**
     * A GET whose query is taken entirely from the caller's map.
     */
    @GET("/v1/photo/type/list")
    fun getTypePhotoFeedList(@QueryMap params: Map<String, String>): Flowable<HttpResult<List<TypePhotoFeedEntity>>>

    @GET("/v1/blog/setting")
    fun getBlogSetting(): Flowable<HttpResult<BlogSettingEntity>>

    /**
     * Create and update send the same two bracketed fields, setting[name] and
     * setting[description], and differ only in path.
     */
    @FormUrlEncoded
    @POST("/v1/blog/setting/create")
    fun createBlogSetting(
        @Field("setting[name]") blogName: String,
        @Field("setting[description]") blogDescription: String
    ): Flowable<HttpResult<BlogEntity>>

    @FormUrlEncoded
    @POST("/v1/blog/setting/update")
    fun updateBlogSetting(
        @Field("setting[name]") blogName: String,
        @Field("setting[description]") blogDescription: String
    ): Flowable<HttpResult<BlogEntity>>

    @GET("/v1/blog/info")
    fun getBlogById(@Query("blogId") blogId: String): Flowable<HttpResult<BlogEntity>>

    /**
     * Typed HttpResult<Void>, so no payload is read from a successful response; updateBlog below
     * is the same.
     */
    @FormUrlEncoded
    @POST("/v1/blog/create")
    fun postBlog(@FieldMap blogCreateMap: Map<String, String>): Flowable<HttpResult<Void>>

    @FormUrlEncoded
    @POST("/v1/blog/update")
    fun updateBlog(@FieldMap blogUpdateMap: Map<String, String>): Flowable<HttpResult<Void>>

    /**
     * find[userId] is left out when profId is null, and order goes as latest unless it is
     * overridden.
     */
    @GET("/v1/blog/list")
    fun getBlogs(
        @Query("find[userId]") profId: Int?, @Query("page") page: Int,
        @Query("offset") offset: Int = 30,
        @Query("order") order: String = "latest"
    ): Flowable<HttpResult<BlogListResultEntity>>

    /**
     * The map overload sends only the caller's keys, with no defaults.
     */
    @GET("/v1/blog/list")
    fun getBlogs(@QueryMap params: Map<String, String>): Flowable<HttpResult<BlogListResultEntity>>

    /**
     * The hashtag id is a String here, while getTimeLinesByPostHashTag takes a Long.
     */
    @GET("/v1/blog/list")
    fun getBlogsByHashTagId(
        @Query("find[hashtagId]") hashTagId: String,
        @Query("page") page: Int, @Query("offset") offset: Int = 30,
        @Query("order") order: String = "latest"
    ): Flowable<HttpResult<BlogListResultEntity>>

    /**
     * Fetches the blog hashtags as a list of TagEntity.
     */
    @GET("/v1/blog/hashtags")
    fun getBlogTags(): Flowable<HttpResult<MutableList<TagEntity>>?>

    /**
     * The argument named timelineId is sent as blogId. getBlogLikes below does the same.
     */
    @GET("/v1/blog/comment/tree")
    fun getBlogComment(
        @Query("blogId") timelineId: String,
        @Query("page") page: Int,
        @Query("offset") offset: Int = 20
    ): Flowable<HttpResult<MutableList<BlogCommentEntity>>?>

    /**
     * Deletes through a GET with commentId in the query.
     */
    @GET("/v1/blog/comment/delete")
    fun deleteBlogComment(@Query("commentId") commentId: String): Flowable<HttpResult<Void?>>

    /**
     * parentId is non-null, so it goes in every request, even for a top-level comment.
     */
    @FormUrlEncoded
    @POST("/v1/blog/comment/create")
    fun addBlogComment(
        @Field("comment[blogId]") blogId: String,
        @Field("comment[content]") content: String,
        @Field("comment[parentId]") parentCommentId: String
    ): Flowable<HttpResultExt<String>>

    /**
     * removeKey goes as 1 unless it is overridden.
     */
    @GET("/v1/blog/vote/list")
    fun getBlogLikes(
        @Query("blogId") timelineId: String,
        @Query("page") page: Int,
        @Query("offset") offset: Int = 20,
        @Query("removeKey") removeKey: Int = 1
    ): Flowable<HttpResult<MutableList<BlogLikerEntity>>?>

    /**
     * Replies to one comment, paged 10 at a time by default.
     */
    @GET("/v1/blog/comment/replies")
    fun getBlogRepliesByComment(
        @Query("commentId") commentId: String,
        @Query("page") page: Int,
        @Query("offset") offset: Int = 10
    ): Flowable<HttpResult<MutableList<BlogReplyEntity>>?>

    /**
     * Sends the chosen optionId with its timelineId and returns the updated TimeLineEntity.
     */
    @FormUrlEncoded
    @POST("/v1/vote/timeline")
    fun voteTimeline(
        @Field("optionId") optionId: String,
        @Field("timelineId") timelineId: String
    ): Flowable<HttpResult<TimeLineEntity>>

    /**
     * Follow and unfollow send profId and read no payload back.
     */
    @FormUrlEncoded
    @POST("/v1/blog/follow")
    fun blogFollow(@Field("profId") profId: String): Flowable<HttpResult<Void?>>

    @FormUrlEncoded
    @POST("/v1/blog/unfollow")
    fun blogUnFollow(@Field("profId") profId: String): Flowable<HttpResult<Void?>>

    /**
     * blogPoll sends only the optionId, unlike voteTimeline, which also sends the timeline id.
     */
    @FormUrlEncoded
    @POST("/v1/blog/poll")
    fun blogPoll(@Field("optionId") optionId: String): Flowable<HttpResult<BooleanEntity>>

    /**
     * The argument named timelineId is sent as blogId.
     */
    @FormUrlEncoded
    @POST("v1/blog/vote")
    fun likeBlog(@Field("blogId") timelineId: String): Flowable<HttpResult<LikeBlogResultEntity>>

    @FormUrlEncoded
    @POST("/v1/blog/delete")
    fun deleteBlog(@Field("blogId") blogId: String): Flowable<HttpResult<Void?>>

    /**
     * reason and attachId have defaults but come before the required typeId and blogId. A Kotlin
     * caller that skips them must name the later arguments.
     */
    @FormUrlEncoded
    @POST("/v1/blog/report")
    fun reportBlog(
        @Field("authorId") authorId: String,
        @Field("reason") reason: String? = null, @Field("attachId") attachId: String?
        = null, @Field("typeId") typeId: String, @Field("blogId") blogId: String
    ): Flowable<HttpResult<Any?>>

    /**
     * Pages by page only, with no offset sent.
     */
    @GET("/v1/coins/get/history")
    fun getCoinsRecordData(@Query("page") page: Int): Flowable<HttpResult<List<CoinsSpentRecordEntity>>>

    /**
     * sender and receiver are Int ids passed in the query.
     */
    @GET("v1/can_chat")
    fun canChat(@Query("sender") sender: Int, @Query("receiver") receiver: Int): Flowable<HttpResult<BooleanEntity>>

    /**
     * All four fields are required, and the result is parsed as PremiumWinkIconSendSuccessEntity.
     */
    @FormUrlEncoded
    @POST("/v1/send/message")
    fun httpSendMessage(
        @Field("message") message: String,
        @Field("receiver") receiverUserId: String,
        @Field("type") msgType: String,
        @Field("xInfo") xInfo: String
    ): Flowable<HttpResult<PremiumWinkIconSendSuccessEntity>>

    /**
     * The caller's RequestBody is the whole body, so its content type is set by the caller.
     */
    @POST("/v1/send/chatroom_message")
    fun sendChatRoomMessage(@Body requestBody: RequestBody): Flowable<HttpResult<Any>>

    /**
     * Sends profId with an Int status.
     */
    @FormUrlEncoded
    @POST("v1/delete_conversation")
    fun removeConversation(@Field("profId") profId: String, @Field("status") status: Int): Flowable<HttpResult<BooleanEntity>>

    /**
     * This and newGetSearchHiddenUsers list hidden users from two different paths with the same
     * paging.
     */
    @GET("/v1/search_hidden_users")
    fun getSearchHiddenUsers(
        @Query("page") page: Int,
        @Query("offset") offset: Int = 30
    ): Flowable<HttpResult<List<ListUserEntity>>>

    @GET("/v1/hidden_chat/list")
    fun getMessageHiddenUsers(
        @Query("page") page: Int,
        @Query("offset") offset: Int = 30
    ): Flowable<HttpResult<MessageHiddenListEntity>>

    /**
     * The newer hide and unhide routes use slashes. The older pair below uses underscores, and all
     * four send userId.
     */
    @FormUrlEncoded
    @POST("/v1/hide/profile/from/search")
    fun newHideProfileFromSearch(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("/v1/unhide/profile/from/search")
    fun newUnHideProfileFromSearch(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("/v1/hide_profile_from_search")
    fun hideProfileFromSearch(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("/v1/unhide_profile_from_search")
    fun unHideProfileFromSearch(@Field("userId") userId: String): Flowable<HttpResult<BooleanEntity>>

    /**
     * The query comes entirely from the caller's map.
     */
    @GET("/v1/get/perfect/dates")
    fun getFirstDateIdeaList(@QueryMap params: Map<String, String>): Flowable<HttpResult<FirstDateIdeaListEntity>>

    /**
     * Shares perfect/date/like with likeFirstDateIdeaList. This variant sends a free map and
     * returns BooleanEntity.
     */
    @FormUrlEncoded
    @POST("/v1/perfect/date/like")
    fun perfectDateLike(@FieldMap params: Map<String, String>): Flowable<HttpResult<BooleanEntity>>

    /**
     * Sends firstDate[id] and firstDate[status] as typed Ints and reads no payload back.
     */
    @FormUrlEncoded
    @POST("/v1/perfect/date/like")
    fun likeFirstDateIdeaList(
        @Field("firstDate[id]") firstDateId: Int,
        @Field("firstDate[status]") status: Int
    ): Flowable<HttpResult<Void>>

    /**
     * profId has a default, so the method can be called with no arguments.
     */
    @FormUrlEncoded
    @POST("/v1/check/from/developed")
    fun checkFromDeveloped(@Field("profId") profId: String = ""): Flowable<HttpResult<BooleanEntity>>

    /**
     * getAppMemberCount reaches the same /v1/member/count and parses the body as AppMemberEntity
     * instead of MemberCountEntity.
     */
    @GET("/v1/member/count")
    fun getMemberCounter(): Flowable<HttpResult<MemberCountEntity>>

    /**
     * groupId is nullable; a null value is left out of the form, while the default is always sent.
     */
    @FormUrlEncoded
    @POST("v1/chatroom/online/list")
    fun getChatRoomOnlineMembersNoNeedProfileIds(
        @Field("page") page: Int, @Field("offset") offset: Int = 30,
        @Field("groupId") groupId: String? = ""
    ): Flowable<HttpResult<List<ListUserEntity>>>

    /**
     * Same endpoint as getChatRoomOnlineMembersNoNeedProfileIds, but it sends a profIds string
     * instead of paging values.
     */
    @FormUrlEncoded
    @POST("v1/chatroom/online/list")
    fun getChatRoomOnlineMembers(@Field("profIds") profIds: String): Flowable<HttpResult<List<ListUserEntity>>>

    /**
     * Reads the Christmas event status as ChristmasEventEntity.
     */
    @GET("/v1/event/christmas/status")
    fun getChristmasEvent(): Flowable<HttpResult<ChristmasEventEntity>>

    /**
     * The argument named username is sent as eventId.
     */
    @FormUrlEncoded
    @POST("/v1/event/christmas/join")
    fun joinChristmasEvent(@Field("eventId") username: String): Flowable<HttpResult<BooleanEntity>>

    @GET("/v1/payment_subscriptions")
    fun getPaymentHistoryList(): Flowable<HttpResult<PaymentHistoryListEntity>>

    /**
     * packageName is required but comes after the defaulted isPaymentPage, so a call that skips
     * isPaymentPage must name packageName.
     */
    @GET("/v1/payment/plan")
    fun getPaymentPlanInfo(
        @Query("isPaymentPage") isPaymentPage: Int = 0,
        @Query("packageName") packageName: String
    ): Flowable<HttpResult<PaymentPlanEntity>>

    /**
     * Overloaded with the POST variant below. A single String argument can only match the POST
     * variant, because this one's first positional parameter is an Int, so this GET is reached by
     * naming packageName.
     */
    @GET("/v1/ai_chat/ice_breaking")
    fun getAiIceBreakingList(
        @Query("isPaymentPage") isPaymentPage: Int = 0,
        @Query("packageName") packageName: String
    ): Flowable<HttpResult<PaymentPlanEntity?>>

    /**
     * Sends profId as a form field and returns a nullable list of AiIceBrokenEntity.
     */
    @FormUrlEncoded
    @POST("/v1/ai_chat/ice_breaking")
    fun getAiIceBreakingList(@Field("profId") profId: String): Flowable<HttpResult<MutableList<AiIceBrokenEntity>?>>

    @GET("/v1/icebreaking/words")
    fun getIceBreakingWording(): Flowable<HttpResult<IceBreakingWordingEntity>>

    /**
     * Sends userId, an Int type and attachId, and returns an untyped result.
     */
    @FormUrlEncoded
    @POST("/v1/photo/bind")
    fun photoBind(
        @Field("userId") userId: String,
        @Field("type") type: Int,
        @Field("attachId") attachId: String
    ): Flowable<HttpResult<Any>>

    /**
     * All five fields are required Strings.
     */
    @FormUrlEncoded
    @POST("/v1/verify_android_payment")
    fun verifyPurchase(
        @Field("packageName") packageName: String,
        @Field("productId") productId: String, @Field("purchaseToken") purchaseToken: String,
        @Field("planId") planId: String, @Field("promoId") promoId: String
    ): Flowable<HttpResult<BooleanEntity>?>

    /**
     * subscribeType defaults to googleplay and comes before password, so callers that keep the
     * default must pass password by name.
     */
    @FormUrlEncoded
    @POST("/v1/subscription/cancel")
    fun cancelSubscription(
        @Field("subscribeType") subscribeType: String = "googleplay",
        @Field("password") password: String
    ): Flowable<HttpResult<BooleanEntity>?>

    @GET("/v1/new_badges")
    fun getNewBadges(): Flowable<HttpResult<BadgeEntity>>

    /**
     * Get reads the status for one typeId. Set sends typeId and status and returns IntEntity.
     */
    @GET("/v1/get/show/popup/status")
    fun getShowPopupStatus(@Query("typeId") typeId: Int): Flowable<HttpResult<PopupStatusEntity>>

    @FormUrlEncoded
    @POST("/v1/set/show/popup/status")
    fun setShowPopUpStatus(
        @Field("typeId") type: Int,
        @Field("status") status: Int
    ): Flowable<HttpResult<IntEntity>>

    @GET("/v1/get-open-app-advertisement")
    fun getOpenAppAdvertisement(): Flowable<HttpResult<List<OpenAppAdvertisementEntity>>>

    /**
     * The response is parsed into PPSAInfoEvent, an event class, not an entity.
     */
    @GET("/v1/get/latest/ppsa")
    fun getPPSAInfo(): Flowable<HttpResult<PPSAInfoEvent>>

    /**
     * Sends the ppsaId with an Int result and returns BooleanIntEntity.
     */
    @FormUrlEncoded
    @POST("/v1/deal/with/ppsa")
    fun dealPPSA(@Field("ppsaId") ppsaId: String, @Field("result") result: Int): Flowable<HttpResult<BooleanIntEntity>>

    /**
     * The old and new search-condition routes both return ConditionEntity.
     */
    @GET("v1/get/search/condition")
    fun getDiscoverFilter(): Flowable<HttpResult<ConditionEntity>>

    @GET("v1/get/new/search/condition")
    fun newGetDiscoverFilter(): Flowable<HttpResult<ConditionEntity>>

    @GET("/v1/new/search/hidden/users")
    fun newGetSearchHiddenUsers(
        @Query("page") page: Int,
        @Query("offset") offset: Int = 30
    ): Flowable<HttpResult<List<ListUserEntity>>>

    /**
     * offset, page and profId are all required.
     */
    @GET("v1/help/center/comments")
    fun getHelpCenterComment(
        @Query("offset") offset: Int,
        @Query("page") page: Int, @Query("profId") profId: String
    ): Flowable<HttpResult<MutableList<HelpCenterCommentsEntity>>?>

    /**
     * profId is optional and is dropped when it is null.
     */
    @GET("/v1/help_center")
    fun getHelpCenterList(
        @Query("offset") offset: Int,
        @Query("sort") sort: String, @Query("page") page: Int,
        @Query("profId") profId: String? = null
    ): Flowable<HttpResult<MutableList<ItemHelpCenterEntity>>?>

    /**
     * Sends profId and an Int type and reads no payload back.
     */
    @FormUrlEncoded
    @POST("/v1/help/center/like")
    fun likeHelpCenter(
        @Field("profId") profId: String,
        @Field("type") type: Int
    ): Flowable<HttpResult<Void?>>

    /**
     * commentHelpCenter and deleteCommentHelpCenter share this endpoint. Posting sends the comment
     * text with a caller-chosen type.
     */
    @FormUrlEncoded
    @POST("v1/help/center/comment")
    fun commentHelpCenter(
        @Field("comment") comment: String,
        @Field("profId") profId: String,
        @Field("type") type: Int
    ): Flowable<HttpResult<CommentHelpCenterResultEntity>>

    /**
     * Sends a commentId instead of comment text, with type 2 by default.
     */
    @FormUrlEncoded
    @POST("v1/help/center/comment")
    fun deleteCommentHelpCenter(
        @Field("commentId") commentId: String,
        @Field("profId") profId: String,
        @Field("type") type: Int = 2
    ): Flowable<HttpResult<Void?>>

    /**
     * filter[distance] and includeExpired go as 1 unless they are overridden. inviteType is
     * required.
     */
    @GET("/v1/companion/get_companion")
    fun getCompanionList(
        @Query("page") page: Int, @Query("offset") offset: Int = 30,
        @Query("filter[distance]") distance: Int = 1,
        @Query("inviteType") inviteType: String, @Query("includeExpired") includeExpired: Int = 1
    ): Flowable<HttpResult<List<CompanionEntity>>>

    /**
     * Sends a caller-built map, and the result may be null.
     */
    @FormUrlEncoded
    @POST("/v1/companion/set_companion")
    fun postCompanion(@FieldMap params: Map<String, String>): Flowable<HttpResult<BooleanEntity>?>

    @GET("/v1/companion/types")
    fun getCompanionType(): Flowable<HttpResult<MutableList<CompanionTypeEntity>>?>

    /**
     * Sends the companion id with a message and an Int type.
     */
    @FormUrlEncoded
    @POST("/v1/companion/ask_to_join")
    fun requestCompanion(
        @Field("id") companionId: String,
        @Field("message") message: String,
        @Field("type") type: Int
    ): Flowable<HttpResult<BooleanEntity>?>

    /**
     * The argument named message is sent as profId, and the argument named type is sent as status,
     * 1 by default.
     */
    @FormUrlEncoded
    @POST("/v1/companion/process_application")
    fun acceptRequestCompanion(
        @Field("companionId") companionId: String,
        @Field("profId") message: String,
        @Field("status") type: Int = 1
    ): Flowable<HttpResult<BooleanEntity>?>

    /**
     * status and page are required, with offset 10 by default.
     */
    @GET("/v1/companion/get_attendess_list")
    fun getCompanionAttendList(
        @Query("companionId") companionId: String,
        @Query("status") status: Int,
        @Query("page") page: Int,
        @Query("offset") offset: Int = 10
    ): Flowable<HttpResult<List<CompanionAttendEntity>>>

    /**
     * A read despite its name. companionId goes as an empty string and inviteType as 0 unless they
     * are overridden.
     */
    @GET("/v1/companion/detail")
    fun setCompanionDetail(
        @Query("profId") profId: String,
        @Query("page") page: Int, @Query("offset") offset: Int = 30,
        @Query("companionId") companionId: String = "",
        @Query("includeExpired") includeExpired: Int = 1, @Query("inviteType") inviteType: String = "0"
    ): Flowable<HttpResult<List<CompanionEntity>>>

    /**
     * Sets a like through a GET, so companionId and status travel in the query string.
     */
    @GET("/v1/companion/set_like")
    fun setCompanionLike(
        @Query("companionId") companionId: String,
        @Query("status") status: Int
    ): Flowable<HttpResult<BooleanEntity>?>

    /**
     * type goes as 1 unless it is overridden.
     */
    @GET("/v1/companion/get/comments")
    fun getCompanionCommentList(
        @Query("companionId") companionId: String,
        @Query("page") page: Int,
        @Query("offset") offset: Int = 30,
        @Query("type") type: Int = 1
    ): Flowable<HttpResult<List<CompanionCommentEntity>>>

    /**
     * Paged replies to one comment, 10 at a time by default.
     */
    @GET("/v1/companion/comment/replies")
    fun getCompanionCommentReplyList(
        @Query("commentId") commentId: String,
        @Query("page") page: Int,
        @Query("offset") offset: Int = 10
    ): Flowable<HttpResult<CompanionCommentReplytListEntity>?>

    /**
     * commentId has no default; a null value is left out of the form. type is 1 unless it is
     * overridden.
     */
    @FormUrlEncoded
    @POST("/v1/companion/add/comment")
    fun postCompanionComment(
        @Field("companionId") companionId: String,
        @Field("content") content: String,
        @Field("commentId") commentId: String?,
        @Field("type") type: Int = 1
    ): Flowable<HttpResultExt<String>>

    /**
     * Deletes a comment by id, and the result may be null.
     */
    @FormUrlEncoded
    @POST("/v1/companion/delete/comment")
    fun deleteCompanionComment(@Field("commentId") commentId: String): Flowable<HttpResult<BooleanEntity>?>

    /**
     * Unpin and pin both send companionId and commentId, to different paths.
     */
    @FormUrlEncoded
    @POST("/v1/companion/unpin/comment")
    fun companionCommentUnPin(
        @Field("companionId") companionId: String,
        @Field("commentId") commentId: String
    ): Flowable<HttpResult<BooleanEntity>?>

    @FormUrlEncoded
    @POST("/v1/companion/pin/comment")
    fun companionCommentPin(
        @Field("companionId") companionId: String,
        @Field("commentId") commentId: String
    ): Flowable<HttpResult<BooleanEntity>?>

    @FormUrlEncoded
    @POST("/v1/companion/invite")
    fun companionInvite(
        @Field("companionId") companionId: String,
        @Field("profId") profId: String
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * The field name is snake_case, companion_id, unlike the companionId used elsewhere.
     */
    @FormUrlEncoded
    @POST("/v1/companion/delete_companion")
    fun deleteCompanion(@Field("companion_id") companionId: String): Flowable<HttpResult<Any>?>

    @GET("/v1/std/qa/details?")
    fun getStdDetails(@Query("qid") id: String = ""): Flowable<HttpResult<StdDetailsEntity>?>

    /**
     * myQuestions and myAnswers are required. Because stdType comes first with a default, a call
     * that skips it must name the later arguments.
     */
    @GET("/v1/std/qa/list")
    fun getStdQaList(
        @Query("stdType") stdType: String = "",
        @Query("myQuestions") myQuestions: Int, @Query("myAnswers") myAnswers: Int, @Query("keywords")
        keyword: String = "",
        @Query("page") page: Int, @Query("offset") offset: Int = 30
    ): Flowable<HttpResult<StdQuestionData?>>

    /**
     * All five values go as Strings, including mailNotify and aiReplyStatus.
     */
    @FormUrlEncoded
    @POST("/v1/std/qa/add_question")
    fun stdAddQuestion(
        @Field("title") title: String,
        @Field("desc") desc: String,
        @Field("mailNotify") mailNotify: String,
        @Field("aiReplyStatus") aiReplyStatus: String,
        @Field("typeId") typeId: String
    ): Flowable<HttpResult<IntEntity?>>

    /**
     * Both like calls return a nullable IntEntity.
     */
    @FormUrlEncoded
    @POST("/v1/std/qa/like_question")
    fun stdLikeQuestion(@Field("questionId") questionId: String): Flowable<HttpResult<IntEntity?>>

    @FormUrlEncoded
    @POST("/v1/std/qa/like_answer")
    fun stdLikeAnswer(@Field("answerId") answerId: String): Flowable<HttpResult<IntEntity?>>

    /**
     * anonymously is sent as a String.
     */
    @FormUrlEncoded
    @POST("/v1/std/qa/add_answer")
    fun stdAddAnswer(
        @Field("questionId") questionId: String,
        @Field("answer") answer: String,
        @Field("anonymously") anonymously: String
    ): Flowable<HttpResult<BooleanEntity?>>

    @FormUrlEncoded
    @POST("/v1/std/qa/delete_answer")
    fun stdDeleteAnswer(@Field("answerId") answerId: String): Flowable<HttpResult<BooleanEntity?>>

    @GET("/v1/std/qa/std_types")
    fun stdTypes(): Flowable<HttpResult<MutableList<StdTypeEntity>?>>

    /**
     * My bottles and thrown bottles use the same paging, 30 per page by default.
     */
    @GET("/v1/bottle/my_bottle")
    fun myBottleList(
        @Query("page") page: Int,
        @Query("offset") offset: Int = 30
    ): Flowable<HttpResult<MutableList<DraftBottleEntity>?>?>

    @GET("/v1/bottle/i_thrown")
    fun myThrownBottleList(
        @Query("page") page: Int,
        @Query("offset") offset: Int = 30
    ): Flowable<HttpResult<MutableList<DraftBottleEntity>?>?>

    /**
     * Uses the snake_case query name relevance_id.
     */
    @GET("/v1/bottle/get_bottle_comment")
    fun getBottleCommentList(@Query("relevance_id") id: String): Flowable<HttpResult<MutableList<DraftBottleReplyEntity>?>?>

    /**
     * pick_beach and anonymous both go as 0 unless they are overridden.
     */
    @GET("/v1/bottle/search_bottle")
    fun searchBottle(
        @Query("pick_beach") fromBeach: Int = 0,
        @Query("anonymous") anonymous: Int = 0
    ): Flowable<HttpResult<DraftBottleEntity?>?>

    /**
     * attach_id has no default; a null value is left out of the form.
     */
    @FormUrlEncoded
    @POST("/v1/bottle/send_bottle")
    fun postBottle(
        @Field("descr") content: String, @Field("anonymous") anonymous: Int,
        @Field("attach_id") attachId: String?
    ): Flowable<HttpResult<Any?>>

    /**
     * Sends relevance_id with an Int anonymous flag.
     */
    @FormUrlEncoded
    @POST("/v1/bottle/change_bottle_anonymous")
    fun changeBottleAnonymous(
        @Field("relevance_id") id: String,
        @Field("anonymous") anonymous: Int
    ): Flowable<HttpResult<Any>>

    /**
     * Posts to hide_bottle_comment with relevance_id.
     */
    @FormUrlEncoded
    @POST("/v1/bottle/hide_bottle_comment")
    fun deleteBottle(@Field("relevance_id") id: String): Flowable<HttpResult<Any>>

    /**
     * Replies use HttpResultExt<String>, the same as the other comment-add calls.
     */
    @FormUrlEncoded
    @POST("/v1/bottle/comment_bottle")
    fun replyBottleComment(
        @Field("relevance_id") id: String,
        @Field("descr") content: String
    ): Flowable<HttpResultExt<String>>

    /**
     * Sends bottle_id and returns an untyped, nullable result.
     */
    @FormUrlEncoded
    @POST("/v1/bottle/lose_bottle")
    fun loseBottle(@Field("bottle_id") id: String): Flowable<HttpResult<Any?>>

    /**
     * The profId default is taken from UserManager's current user at each call and passed through
     * defaultStr, so it follows whoever is signed in when the method runs.
     */
    @GET("/v1/test/result")
    fun getBisexualTendencyResult(@Query("profId") profId: String = UserManager.getInstance().getUser()?.userId
        .defaultStr()): Flowable<HttpResult<QuestionResultEntity?>?>

    /**
     * Returns the test questions as a nullable list of QuestionEntity.
     */
    @GET("/v1/test/questions")
    fun getBisexualTendencyQuestion(): Flowable<HttpResult<MutableList<QuestionEntity>?>?>

    /**
     * Sends one questionId with one answerId per call.
     */
    @FormUrlEncoded
    @POST("/v1/test/submit")
    fun submitQuestionAnswer(
        @Field("questionId") questionId: String,
        @Field("answerId") answerId: String
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * All five fields are required, engine included.
     */
    @FormUrlEncoded
    @POST("/v1/send/greeting_cards")
    fun sendGreetingCard(
        @Field("profId") profId: String,
        @Field("attachId") attachId: String,
        @Field("cardId") cardId: String,
        @Field("message") message: String,
        @Field("engine") engine: String
    ): Flowable<HttpResult<BooleanEntity?>>

    /**
     * Sends profId, type, title and message as form fields.
     */
    @FormUrlEncoded
    @POST("/v1/test/push/message")
    fun sendTestPush(
        @Field("profId") profId: String,
        @Field("type") type: String,
        @Field("title") title: String,
        @Field("message") message: String
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * All four fields are required.
     */
    @FormUrlEncoded
    @POST("/v1/set_winked_user")
    fun sendWink(
        @Field("profId") profId: String,
        @Field("userId") userId: String,
        @Field("winkMsg") message: String,
        @Field("winkedType") winkType: String
    ): Flowable<HttpResult<BooleanEntity?>>

    /**
     * Same endpoint as sendWink, with winkedType 7 and xInfo[roomType] topic by default. For
     * example, roomId 9 and roomName x add xInfo[roomId]=9&xInfo[roomName]=x to the form.
     */
    @FormUrlEncoded
    @POST("/v1/set_winked_user")
    fun sendWinkForInviteChatRoom(
        @Field("profId") profId: String,
        @Field("userId") userId: String,
        @Field("winkMsg") message: String,
        @Field("winkedType") winkType: String = "7",
        @Field("xInfo[roomType]") roomType: String = "topic", @Field("xInfo[roomId]") roomId: String,
        @Field("xInfo[roomName]") roomName: String
    ): Flowable<HttpResult<BooleanEntity?>>

    /**
     * Fetches the wink types as a nullable list of WinkEntity.
     */
    @GET("/v1/wink/type/list")
    fun getWinkItems(): Flowable<HttpResult<MutableList<WinkEntity>?>?>

    @GET("/v1/customized/wink/list")
    fun getCustomWinkList(): Flowable<HttpResult<MutableList<CustomWinkEntity>?>?>

    /**
     * Delete, edit and add work on custom winks by id and content. Only add returns a result
     * entity.
     */
    @FormUrlEncoded
    @POST("/v1/customized/wink/delete")
    fun deleteCustomWink(@Field("id") id: String): Flowable<HttpResult<BooleanEntity?>>

    @FormUrlEncoded
    @POST("/v1/customized/wink/update")
    fun editCustomWink(
        @Field("id") id: String,
        @Field("content") content: String
    ): Flowable<HttpResult<BooleanEntity?>>

    @FormUrlEncoded
    @POST("/v1/customized/wink/add")
    fun addCustomWink(@Field("content") content: String): Flowable<HttpResult<CreateCustomWinkResultEntity?>>

    /**
     * profId goes as an Int under the bracketed name param[profId].
     */
    @GET("/v1/customized/hobby/get_hobbies")
    fun getCustomizedHobby(@Query("param[profId]") profId: Int): Flowable<HttpResult<MutableList<CustomizedHobbyEntity>>>

    /**
     * Sends param[content] and returns IntEntity.
     */
    @FormUrlEncoded
    @POST("/v1/customized/hobby/add_hobby")
    fun addCustomizedHobby(@Field("param[content]") content: String): Flowable<HttpResult<IntEntity>>

    /**
     * The argument named content is sent as param[id].
     */
    @FormUrlEncoded
    @POST("/v1/customized/hobby/del_hobby")
    fun deleteHobby(@Field("param[id]") content: String): Flowable<HttpResult<BooleanEntity>>

    @GET("/v1/fun_question/count")
    fun getFunFunQuestionCount(@Query("profId") profId: String): Flowable<HttpResult<FunQuestionCountEntity?>>

    /**
     * getAnsweredListBySelf below uses the same endpoint without profId and parses the items as
     * QuestionEntity instead of ProfileQuestionEntity.
     */
    @GET("/v1/fun_question/answered_list")
    fun getAnsweredList(@Query("profId") profId: String): Flowable<HttpResult<MutableList<ProfileQuestionEntity>?>?>

    /**
     * type goes as 0 unless it is overridden.
     */
    @GET("/v1/fun_question/un_answered_list")
    fun getQuestionList(@Query("type") type: String = "0"): Flowable<HttpResult<MutableList<QuestionEntity>?>?>

    /**
     * Save and update both send questionId and answerId; save returns a result entity.
     */
    @FormUrlEncoded
    @POST("/v1/fun_question/save")
    fun answerQuestion(
        @Field("questionId") questionId: String,
        @Field("answerId") answerId: String
    ): Flowable<HttpResult<AnswerQuestionResultEntity?>>

    @FormUrlEncoded
    @POST("/v1/fun_question/update")
    fun updateAnswerQuestion(
        @Field("questionId") questionId: String,
        @Field("answerId") answerId: String
    ): Flowable<HttpResult<BooleanEntity?>>

    /**
     * Skips a question by sending only its id.
     */
    @FormUrlEncoded
    @POST("/v1/fun_question/skip")
    fun skipQuestion(@Field("questionId") questionId: String): Flowable<HttpResult<BooleanEntity?>>

    @GET("/v1/fun_question/answered_list")
    fun getAnsweredListBySelf(): Flowable<HttpResult<MutableList<QuestionEntity>?>?>

    /**
     * Same endpoint as cancelLikeUser, but it sends all and getCount instead of userId, and reads
     * no payload back.
     */
    @FormUrlEncoded
    @POST("/v1/cancel_like_user")
    fun apiResetPasses(
        @Field("all") all: Int,
        @Field("getCount") getCount: Int
    ): Flowable<HttpResult<Void?>>

    /**
     * type is a required Int.
     */
    @GET("/v1/millionaire_test")
    fun getQuizQuesList(@Query("type") type: Int): Flowable<HttpResult<MutableList<MillionaireQuestionEntity>?>?>

    /**
     * options is one string, so its format is built by the caller.
     */
    @FormUrlEncoded
    @POST("/v1/millionaire_test/save_result")
    fun saveMillionaireResult(
        @Field("type") type: Int,
        @Field("options") options: String,
        @Field("userId") userId: String
    ): Flowable<HttpResult<QuizHistoryEntity?>?>

    /**
     * Reads the quiz history for a type and a userId.
     */
    @GET("/v1/millionaire_test/get_quiz_history_by_user_id")
    fun getQuizHistory(
        @Query("type") type: Int,
        @Query("userId") userId: String
    ): Flowable<HttpResult<QuizHistoryEntity>>

    /**
     * The boost info, results and date calls are parameterless GETs with different response types.
     */
    @GET("/v1/boosts/info")
    fun getBoostInfo(): Flowable<HttpResult<BoostInfoEntity>>

    @GET("/v1/boosts/results")
    fun getBoostResults(): Flowable<HttpResult<BoostResultEntity?>?>

    @GET("/v1/boosts/date")
    fun getBoostDate(): Flowable<HttpResult<NextBoostGetDateEntity?>?>

    /**
     * Paged boost history, 30 per page by default.
     */
    @GET("/v1/boosts/histories")
    fun getBoostRecordData(
        @Query("page") page: Int,
        @Query("offset") offset: Int = 30
    ): Flowable<HttpResult<MutableList<BoostRecordEntity>>>

    /**
     * A POST with no parameters and an empty body.
     */
    @POST("/v1/boosts/start")
    fun startBoost(): Flowable<HttpResult<BooleanEntity?>?>

    /**
     * The question text is sent under the single-letter field name q.
     */
    @FormUrlEncoded
    @POST("/v1/ai/faq/ask")
    fun getAiAnswer(@Field("q") question: String): Flowable<HttpResult<AiAnswerEntity?>?>

    /**
     * The argument named status is sent as type, which is profile by default.
     */
    @FormUrlEncoded
    @POST("/v1/ai/speech")
    fun getProfileVoice(
        @Field("profId") profId: String,
        @Field("type") status: String = "profile"
    ): Flowable<HttpResult<JSONObject>>

    /**
     * Sends a caller-built map as the music to save.
     */
    @FormUrlEncoded
    @POST("/v1/save/music")
    fun saveSpotifyMusic(@FieldMap params: Map<String, String>): Flowable<HttpResult<BooleanEntity?>>

    /**
     * getPopular is required, and keywords is dropped when it is null.
     */
    @GET("/v1/search/music")
    fun getSpotifyMusic(
        @Query("getPopular") getPopular: Int,
        @Query("keywords") keywords: String? = null
    ): Flowable<HttpResult<MutableList<SpotifyMusicEntity>?>>

    /**
     * The argument named getPopular is sent as attachId.
     */
    @GET("/v1/get/ai/suggestion")
    fun aiSuggestionMatchOrNot(@Query("attachId") getPopular: String): Flowable<HttpResult<MatchNotSugEntity?>?>

    /**
     * Adding and deleting std story comments share one endpoint. type 1 is the default here, and
     * deleteStdStoryComment sends commentId with type 2.
     */
    @FormUrlEncoded
    @POST("/v1/std/story/comment/set")
    fun addStdStoryComment(
        @Field("storyId") storyId: String,
        @Field("comment") comment: String,
        @Field("type") type: Int = 1
    ): Flowable<HttpResult<Any?>>

    /**
     * The treatment-story endpoint follows the same rule: type 1 with comment text adds, and type
     * 2 with commentId deletes.
     */
    @FormUrlEncoded
    @POST("/v1/std/treatment/story/comment/set")
    fun addTreatmentStoryComment(
        @Field("storyId") storyId: String,
        @Field("comment") comment: String,
        @Field("type") type: Int = 1
    ): Flowable<HttpResult<Any?>>

    @FormUrlEncoded
    @POST("/v1/std/story/comment/set")
    fun deleteStdStoryComment(
        @Field("storyId") storyId: String,
        @Field("commentId") id: String,
        @Field("type") type: Int = 2
    ): Flowable<HttpResult<BooleanEntity?>?>

    @FormUrlEncoded
    @POST("/v1/std/treatment/story/comment/set")
    fun deleteTreatmentStoryComment(
        @Field("storyId") storyId: String,
        @Field("commentId") id: String,
        @Field("type") type: Int = 2
    ): Flowable<HttpResult<BooleanEntity?>?>

    /**
     * The argument named stdType is sent as order. disability is dropped when it is null.
     */
    @GET("/v1/std/story/list")
    fun getStdStoryList(
        @Query("order") stdType: String = "", @Query("page") page: Int, @Query("offset") offset: Int = 20,
        @Query("disability") disability: String? = null
    ): Flowable<HttpResult<MutableList<StdInspirationalStoryEntity>?>?>

    /**
     * order defaults to an empty string, and disability is optional.
     */
    @GET("/v1/std/treatment/story/list")
    fun getStdTreatmentList(
        @Query("order") order: String = "", @Query("page") page: Int,
        @Query("offset") offset: Int = 20, @Query("disability") disability: String? = null
    ): Flowable<HttpResult<MutableList<StdTreatmentStoryEntity>>>

    /**
     * The story and treatment comment lists page 20 at a time by default, and both parse
     * StdTreatmentStoryCommentListEntity.
     */
    @GET("/v1/std/story/comment/list")
    fun getStdStoryCommentList(
        @Query("storyId") storyId: String = "",
        @Query("page") page: Int, @Query("offset") offset: Int = 20
    ): Flowable<HttpResult<StdTreatmentStoryCommentListEntity?>?>

    @GET("/v1/std/treatment/story/comment/list")
    fun getStdTreatmentCommentList(
        @Query("storyId") storyId: String = "",
        @Query("page") page: Int, @Query("offset") offset: Int = 20
    ): Flowable<HttpResult<StdTreatmentStoryCommentListEntity>>

    /**
     * Adding a story or a treatment story sends a caller-built map; the treatment variant returns
     * a nullable map.
     */
    @FormUrlEncoded
    @POST("/v1/set/std/story")
    fun addStdStory(@FieldMap params: Map<String, String>): Flowable<HttpResult<Any?>>

    @FormUrlEncoded
    @POST("/v1/set/std/treatment/story")
    fun addTreatmentStory(@FieldMap params: Map<String, String>): Flowable<HttpResult<Map<String, Any?>?>>

    /**
     * voteType goes as 1 unless it is overridden, and voteTreatmentStory below is the same.
     */
    @FormUrlEncoded
    @POST("/v1/vote/std/story")
    fun voteStdStory(
        @Field("storyId") storyId: String,
        @Field("voteType") voteType: Int = 1
    ): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("/v1/vote/std/treatment/story")
    fun voteTreatmentStory(
        @Field("storyId") storyId: String,
        @Field("voteType") voteType: Int = 1
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * questionId is dropped when it is null, so the same call can be made with or without an
     * existing id.
     */
    @FormUrlEncoded
    @POST("v1/my/question/post")
    fun addSpecificQuestion(
        @Field("question") question: String,
        @Field("questionId") questionId: String? = null
    ): Flowable<HttpResult<SpecificQuestionResultEntity?>?>

    @GET("v1/my/question/list")
    fun getSpecificQuestion(@Query("profId") profId: String): Flowable<HttpResult<MutableList<QuestionEntity>?>?>

    /**
     * The answers are returned as a Gson JsonElement tree, so the caller must walk it to read
     * them. questionIds is one string.
     */
    @GET("v1/my/question/answers")
    fun getSpecificQuestionAnswers(@Query("questionIds") questionIds: String): Flowable<HttpResult<JsonElement>?>

    /**
     * The argument named question is sent as answerId.
     */
    @FormUrlEncoded
    @POST("v1/my/question/answer/delete")
    fun delSpecificQuestionAnswers(@Field("answerId") question: String): Flowable<HttpResult<BooleanEntity>?>

    /**
     * Deletes a question through a GET.
     */
    @GET("v1/my/question/delete")
    fun delSpecificQuestion(@Query("questionId") questionId: String): Flowable<HttpResult<BooleanEntity>>

    /**
     * Sends a caller-built map as the answer.
     */
    @FormUrlEncoded
    @POST("v1/my/question/answer")
    fun addSpecificQuestionAnswer(@FieldMap params: Map<String, String>): Flowable<HttpResult<SpecificQuestionAnswerResultEntity?>?>

    /**
     * itemId is a String here, while addAppCenterReview sends it as an Int.
     */
    @GET("/v1/app_center/review/list")
    fun getAppCenterReviewList(
        @Query("itemId") itemId: String = "",
        @Query("page") page: Int, @Query("offset") offset: Int =
            30
    ): Flowable<HttpResult<AppCenterReviewDetailEntity?>?>

    /**
     * content defaults to an empty string. itemId and score are required.
     */
    @FormUrlEncoded
    @POST("/v1/app_center/review/add")
    fun addAppCenterReview(
        @Field("content") content: String = "",
        @Field("itemId") itemId: Int,
        @Field("score") score: Int
    ): Flowable<HttpResult<AppCenterReviewResultEntity?>?>

    /**
     * reviewId has a default, so the method can be called with no arguments.
     */
    @FormUrlEncoded
    @POST("/v1/app_center/review/del")
    fun deleteAppCenterReview(@Field("reviewId") reviewId: String = ""): Flowable<HttpResult<BooleanEntity?>?>

    /**
     * content defaults to an empty string. reviewId and score are required.
     */
    @FormUrlEncoded
    @POST("/v1/app_center/review/edit")
    fun editAppCenterReview(
        @Field("content") content: String = "",
        @Field("reviewId") reviewId: String,
        @Field("score") score: Int
    ): Flowable<HttpResult<BooleanEntity?>?>

    @FormUrlEncoded
    @POST("/v1/app_center/review/vote")
    fun likeAppCenterReview(@Field("reviewId") reviewId: String): Flowable<HttpResult<Void?>>

    /**
     * page defaults to 1 and offset to 30.
     */
    @GET("/v1/auto_reply_message/list")
    fun getAutoMessageList(
        @Query("page") page: Int = 1,
        @Query("offset") offset: Int = 30
    ): Flowable<HttpResult<AutoMessageEntity?>?>

    /**
     * Edit, delete, create, choose and set make up the auto-reply calls. set sends only an Int
     * status.
     */
    @FormUrlEncoded
    @POST("/v1/auto_reply_message/update")
    fun editAutoMessage(
        @Field("id") id: String,
        @Field("content") content: String
    ): Flowable<HttpResult<BooleanEntity?>?>

    @FormUrlEncoded
    @POST("/v1/auto_reply_message/delete")
    fun deleteAutoMessage(@Field("id") id: String): Flowable<HttpResult<BooleanEntity?>?>

    @FormUrlEncoded
    @POST("/v1/auto_reply_message/create")
    fun addAutoMessage(@Field("content") content: String): Flowable<HttpResult<CreateAutoMessageResultEntity>?>

    @FormUrlEncoded
    @POST("/v1/auto_reply_message/choose")
    fun chooseAutoMessage(@Field("id") id: String): Flowable<HttpResult<BooleanEntity?>?>

    @FormUrlEncoded
    @POST("/v1/auto_reply_message/set")
    fun setAutoMessage(@Field("status") status: Int): Flowable<HttpResult<BooleanEntity>>

    /**
     * v1/chatroom/topic/list is reached by five methods. This one sends showType=1, and the others
     * use self=1, self=2, a roomId, or keywords with getTotal.
     */
    @GET("v1/chatroom/topic/list")
    fun getChatRoomTopicsList(
        @Query("page") page: Int = 1,
        @Query("offset") offset: Int = 20, @Query("showType") showType: Int = 1
    ): Flowable<HttpResult<MutableList<ChatRoomTopicListEntity>?>?>

    /**
     * self=1 distinguishes this call from getJoinedChatRoomTopicsList, which sends self=2 to the
     * same endpoint.
     */
    @GET("v1/chatroom/topic/list")
    fun getSelfChatRoomTopicsList(
        @Query("page") page: Int = 1,
        @Query("offset") offset: Int = 20, @Query("self") self: Int = 1
    ): Flowable<HttpResult<List<ChatRoomTopicListEntity>>>

    @GET("v1/chatroom/topic/list")
    fun getJoinedChatRoomTopicsList(
        @Query("page") page: Int = 1,
        @Query("offset") offset: Int = 20, @Query("self") self: Int = 2
    ): Flowable<HttpResult<List<ChatRoomTopicListEntity>>>


    /**
     * Looks up one room by roomId with self=1 rather than paging.
     */
    @GET("v1/chatroom/topic/list")
    fun getCurrentSelfChatRoomTopics(
        @Query("roomId") roomId: String,
        @Query("self") self: Int = 1
    ): Flowable<HttpResult<MutableList<ChatRoomTopicListEntity>?>?>

    /**
     * self is dropped when it is null. getTotal=1 and showType=1 are sent by default, and the body
     * is parsed as SearchChatRoomTopicListEntity.
     */
    @GET("v1/chatroom/topic/list")
    fun getChatRoomSearchTopicsList(
        @Query("page") page: Int = 1,
        @Query("offset") offset: Int = 20, @Query("keywords") keywords: String = "",
        @Query("getTotal") getTotal: Int = 1, @Query("self") self: Int? = null, @Query("showType")
        showType: Int = 1
    ): Flowable<HttpResult<SearchChatRoomTopicListEntity?>?>

    /**
     * Shares the create endpoint with checkChatRoomTopics. coverId is left out when it is null.
     */
    @FormUrlEncoded
    @POST("v1/chatroom/topic/create")
    fun createChatRoomTopicsList(
        @Field("title") title: String,
        @Field("description") description: String,
        @Field("coverId") coverId: String? = null
    ): Flowable<HttpResult<ChatRoomTopicCreateEntity?>?>

    /**
     * Adds checkTitle=1 to the same create form and parses the reply as IntEntity instead of
     * ChatRoomTopicCreateEntity.
     */
    @FormUrlEncoded
    @POST("v1/chatroom/topic/create")
    fun checkChatRoomTopics(
        @Field("title") title: String,
        @Field("description") description: String,
        @Field("checkTitle") checkTitle: Int = 1
    ): Flowable<HttpResult<IntEntity?>?>

    /**
     * The argument named groupId is sent as chatroomId, and coverId is optional.
     */
    @FormUrlEncoded
    @POST("/v1/chatroom/topic/update")
    fun updateChatRoomTopics(
        @Field("chatroomId") groupId: String,
        @Field("title") title: String,
        @Field("description") description: String,
        @Field("coverId") coverId: String? = null
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * The argument named groupId is sent as topicRoomId.
     */
    @FormUrlEncoded
    @POST("v1/chatroom/topic/dismiss")
    fun dismissTopicRoom(@Field("topicRoomId") groupId: String): Flowable<HttpResult<BooleanEntity?>?>

    /**
     * quitTopicRoom and chatRoomQuite send the same chatroomId field, once with and once without a
     * leading slash, and differ in how nullable their result is.
     */
    @FormUrlEncoded
    @POST("/v1/chatroom/topic/quit")
    fun quitTopicRoom(@Field("chatroomId") topicRoomId: String): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("v1/chatroom/topic/quit")
    fun chatRoomQuite(@Field("chatroomId") topicRoomId: String): Flowable<HttpResult<BooleanEntity?>?>

    /**
     * groupId is sent as chatroomId, with an empty string by default.
     */
    @GET("v1/chatroom/members")
    fun getTopicChatRoomOnlineMembers(
        @Query("page") page: Int, @Query("offset") offset: Int = 30,
        @Query("chatroomId") groupId: String = ""
    ): Flowable<HttpResult<List<ListUserEntity>>>

    /**
     * Sends notificationId with an Int type and returns a nullable BooleanIntEntity.
     */
    @FormUrlEncoded
    @POST("v1/anonymous-chats/set-request")
    fun chatRoomAnonymousRequest(
        @Field("notificationId") notificationId: String,
        @Field("type") type: Int
    ): Flowable<HttpResult<BooleanIntEntity?>?>

    /**
     * A GET with no parameters.
     */
    @GET("v1/ins/disconnect")
    fun disconnectIns(): Flowable<HttpResult<BooleanEntity>?>

    /**
     * Save and update send a caller-built RequestBody as the whole body.
     */
    @POST("/v1/vitae_work/create")
    fun saveVitae(@Body careerStoryParameters: RequestBody): Flowable<HttpResult<BooleanEntity>>

    @GET("/v1/vitae_info")
    fun getVitaeInfo(@Query("profId") profId: String? = null): Flowable<HttpResult<MutableList<VitaeWorkEntity>>?>

    /**
     * A POST whose fields come from the map as query parameters, so the body is empty.
     */
    @POST("/v1/vitae_work/delete")
    fun deleteVitae(@QueryMap experience: Map<String, String>): Flowable<HttpResult<Any>>

    @POST("/v1/vitae_work/update")
    fun updateVitae(@Body careerStoryParameters: RequestBody): Flowable<HttpResult<Any>>

    /**
     * The TLS sign and Agora token calls are plain GETs. The Agora one sends the channel id as
     * channelName.
     */
    @GET("v1/tlssign")
    fun getTRTCTlsSign(): Flowable<HttpResult<TlsSignEntity?>?>

    @GET("v1/thidparty/agora/token/rtc")
    fun getAgoraTokenForRtc(@Query("channelName") channelId: String): Flowable<HttpResult<AgoraTokenEntity?>?>

    /**
     * Every field has a default here and in the background calls below, so each can be called with
     * no arguments and the fields are still sent.
     */
    @FormUrlEncoded
    @POST("v1/chat/new/background")
    fun setNewChatBackground(
        @Field("attachId") attachId: String = "",
        @Field("profId") profId: String = ""
    ): Flowable<HttpResult<SetNewBackgroundIntEntity?>?>

    @FormUrlEncoded
    @POST("v1/chat/set/background")
    fun setChatBackground(
        @Field("attachId") attachId: String = "",
        @Field("chatbackgroundId") chatBackgroundId: String = "",
        @Field("profId") profId: String = ""
    ): Flowable<HttpResult<BooleanEntity>?>

    @FormUrlEncoded
    @POST("v1/chat/delete/background")
    fun deleteChatBackground(
        @Field("attachId") attachId: String = "",
        @Field("chatbackgroundId") chatBackgroundId: String = ""
    ): Flowable<HttpResult<BooleanEntity>?>

    @GET("v1/chat/background/list")
    fun getChatListBackgroundList(
        @Query("profId") profId: String = "",
        @Query("attachId") attachId: String = ""
    ): Flowable<HttpResult<MutableList<ChatBackgroundListEntity>?>?>

    /**
     * Sends only profId.
     */
    @FormUrlEncoded
    @POST("v1/chat/cancel/background")
    fun cancelChatBackground(@Field("profId") profId: String = ""): Flowable<HttpResult<BooleanEntity>?>

    /**
     * page and offset are nullable and default to 1 and 10; passing null drops them from the
     * query. cityId goes as 0 unless it is overridden.
     */
    @GET("v1/wedding_company/list")
    fun getUnscaleWeddingInfo(
        @Query("page") page: Int? = 1,
        @Query("offset") offset: Int? = 10,
        @Query("cityId") id: Int = 0
    ): Flowable<HttpResult<MutableList<WeddingEntity>?>?>

    @GET("v1/wedding_company/state/list")
    fun getWeddingCityInfo(): Flowable<HttpResult<WeddingCityEntity?>?>

    @FormUrlEncoded
    @POST("v1/wedding_company/add")
    fun postWeddingCompanyInfo(@FieldMap params: Map<String, String>): Flowable<HttpResult<WeddingCompanyInfoEntity?>?>

    /**
     * stateId has no default; a null value is left out of the query.
     */
    @GET("v1/city_list")
    fun getCityList(@Query("stateId") stateId: String?): Flowable<HttpResult<MutableList<CityEntity>>>

    @GET("/v1/check/country/group")
    fun checkCountryGroup(@Query("countryId") countryId: String): Flowable<HttpResult<CheckChangeCountryEntity>>

    /**
     * Every field is nullable with a null default, so only the ones given are sent. For example,
     * updateLocation(latitude = "1.5", longitude = "2.5") posts just those two fields.
     */
    @FormUrlEncoded
    @POST("/v1/set/user/location")
    fun updateLocation(
        @Field("latitude") latitude: String? = null,
        @Field("longitude") longitude: String? = null,
        @Field("curCountryId") curCountryId: String? = null,
        @Field("curStateId") curStateId: String? = null,
        @Field("curCityId") curCityId: String? = null,
        @Field("curAddress") curAddress: String? = null
    ): Flowable<HttpResult<UpdateLocationEntity>>

    /**
     * All four fields are required, urlValue included.
     */
    @FormUrlEncoded
    @POST("/v1/valuable/idea/content")
    fun postValuableIdea(
        @Field("typeId") type: String,
        @Field("content") content: String,
        @Field("attachId") attachId: String,
        @Field("urlValue") urlValue: String
    ): Flowable<HttpResult<Any?>>

    @GET("/v1/valuable/idea/types")
    fun getValuableIdeaTypes(): Flowable<HttpResult<MutableList<ValuableIdeaTypes>?>>

    /**
     * The argument named sort is sent as status.
     */
    @GET("/v1/valuable/idea/list")
    fun getValuableIdeaList(
        @Query("status") sort: Int,
        @Query("page") page: Int,
        @Query("offset") offset: Int = 10
    ): Flowable<HttpResult<List<ValuableIdeaEntity>>>

    /**
     * The argument named cid is sent as ideaId, and the reply is a nullable map.
     */
    @FormUrlEncoded
    @POST("/v1/valuable/idea/comment")
    fun postValuableIdeaComment(
        @Field("ideaId") cid: String,
        @Field("content") content: String
    ): Flowable<HttpResult<Map<String, Any?>?>>

    @FormUrlEncoded
    @POST("/v1/valuable/idea/delcomment")
    fun deleteValuableIdeaComment(@Field("commentId") id: String): Flowable<HttpResult<Any?>>

    /**
     * Profile comments are deleted with a form POST, while the photo-comment delete below uses a
     * GET with commentId in the query.
     */
    @FormUrlEncoded
    @POST("/v1/profile/comment/delete")
    fun deleteProfileComment(@Field("commentId") cid: String): Flowable<HttpResult<BooleanEntity?>>

    @GET("/v1/photo/comment/del")
    fun deleteProfilePhotoComment(@Query("commentId") cid: String): Flowable<HttpResult<BooleanEntity?>>

    /**
     * Sends countryCode and phone as separate fields.
     */
    @FormUrlEncoded
    @POST("v1/check/phone")
    fun checkPhone(
        @Field("countryCode") countryCode: String,
        @Field("phone") phone: String
    ): Flowable<HttpResult<BooleanEntity?>>

    /**
     * Password sign-in by phone. phoneVerifySignIn below sends a key and a verifyCode instead of a
     * password.
     */
    @FormUrlEncoded
    @POST("v1/phone/signin")
    fun phoneSignIn(
        @Field("countryCode") countryCode: String,
        @Field("phone") phone: String,
        @Field("password") password: String
    ): Flowable<HttpResult<UserEntity?>>

    @FormUrlEncoded
    @POST("v1/phone/verify/signin")
    fun phoneVerifySignIn(
        @Field("countryCode") countryCode: String,
        @Field("phone") phone: String,
        @Field("key") key: String,
        @Field("verifyCode") verifyCode: String
    ): Flowable<HttpResult<UserEntity>>

    /**
     * sendType goes as 1 unless it is overridden. getPhoneCodeNoLogin sends the same three fields
     * to the with_no_login path.
     */
    @FormUrlEncoded
    @POST("v1/get/phone/code")
    fun getPhoneVerifyCode(
        @Field("countryCode") countryCode: String, @Field("phone") phone: String,
        @Field("sendType") sendType: Int = 1
    ): Flowable<HttpResult<GetPhoneVerifyCodeEntity?>?>

    @FormUrlEncoded
    @POST("v1/get/phone/code/with_no_login")
    fun getPhoneCodeNoLogin(
        @Field("countryCode") countryCode: String,
        @Field("phone") phone: String,
        @Field("sendType") sendType: Int = 1
    ): Flowable<HttpResult<GetPhoneVerifyCodeEntity?>>

    /**
     * Sends the phone, the code and the key together.
     */
    @FormUrlEncoded
    @POST("v1/verify/phone/code")
    fun verifyPhoneWithVerifyCode(
        @Field("countryCode") countryCode: String, @Field("phone") phone: String,
        @Field("code") code: String, @Field("key") key: String
    ): Flowable<HttpResult<BooleanEntity?>>

    /**
     * Sends a caller-built map as form fields.
     */
    @FormUrlEncoded
    @POST("/v1/profile/video/verify")
    fun verifyPhotoByVideo(@FieldMap params: Map<String, String>): Flowable<HttpResult<BooleanEntity?>>

    /**
     * verifyType is a nullable String that defaults to 1; passing null drops it. The argument
     * named atId is sent as incomeAttachIdString, and bs is sent as idCardAttachIdString.
     */
    @FormUrlEncoded
    @POST("/v1/profile/verify/income")
    fun verifyIncome(
        @Field("incomeAttachIdString") atId: String, @Field("idCardAttachIdString") bs: String,
        @Field("firstName") first: String, @Field("lastName") last: String, @Field("verifyType") type: String? = "1"
    ): Flowable<HttpResult<BooleanEntity?>>

    /**
     * Calls v1/verify/required and parses the body as TodayWinkCount.
     */
    @GET("v1/verify/required")
    fun getWinkCountToday(): Flowable<HttpResult<TodayWinkCount?>>

    /**
     * userHelpCenter and getUserHelpCenter post the same userId to get/user/help, once without and
     * once with a leading slash, and parse different entity types.
     */
    @FormUrlEncoded
    @POST("v1/get/user/help")
    fun userHelpCenter(@Field("userId") userId: String): Flowable<HttpResult<ItemHelpCenterEntity?>?>

    @FormUrlEncoded
    @POST("/v1/get/user/help")
    fun getUserHelpCenter(@Field("userId") userId: String): Flowable<HttpResult<HelpCenterEntity?>?>

    /**
     * Fetches the FAQ list.
     */
    @GET("/v1/faq/list")
    fun getFaq(): Flowable<HttpResult<MutableList<FaqEntity>?>>

    /**
     * Sends a caller-built map and reads no payload back.
     */
    @FormUrlEncoded
    @POST("/v1/update/user/help")
    fun updateUserHelpCenter(@FieldMap params: Map<String, String>): Flowable<HttpResult<Void?>>

    @FormUrlEncoded
    @POST("/v1/delete/user/help")
    fun deleteHelp(@Field("id") id: String): Flowable<HttpResult<BooleanEntity?>?>

    /**
     * A POST with no parameters and an empty body.
     */
    @POST("/v1/perfect/date/category")
    fun getFirstDateCategory(): Flowable<HttpResult<MutableList<FirstDateIdeaCategoryEntity>?>?>

    @FormUrlEncoded
    @POST("/v1/perfect/date/update")
    fun updateFirstIdea(@FieldMap params: Map<String, String>): Flowable<HttpResult<FirstDateIdeaResultEntity?>>

    /**
     * Shares more/info/update with updateMoreInfo. categoryName defaults to my_wish, and the text
     * goes under moreInfoData[content].
     */
    @FormUrlEncoded
    @POST("/v1/more/info/update")
    fun updateWishInfo(
        @Field("categoryName") categoryName: String = "my_wish",
        @Field("moreInfoData[content]") content: String
    ): Flowable<HttpResult<Any>>

    /**
     * The map overload sends only the caller's keys and returns StoryResultEntity.
     */
    @FormUrlEncoded
    @POST("/v1/more/info/update")
    fun updateMoreInfo(@FieldMap params: Map<String, String>): Flowable<HttpResult<StoryResultEntity?>>

    /**
     * Both defaults are evaluated per call, and profId follows the current UserManager user
     * through defaultStr.
     */
    @GET("/v1/more/info/get")
    fun getMyWishInfo(
        @Query("categoryName") categoryName: String = "my_wish",
        @Query("profId") profId: String = UserManager.getInstance().getUser()?.userId.defaultStr()
    ): Flowable<HttpResult<LifeWishEntity?>?>

    @GET("v1/social_media_badges/list")
    fun getSocialBadgesList(): Flowable<HttpResult<List<SocialMediaBadgesEntity>>>

    /**
     * The argument named url is sent as accountUrl, and the response wraps a plain Boolean.
     */
    @FormUrlEncoded
    @POST("/v1/social_media_badges/submit")
    fun submitSocialBadges(
        @Field("accountUrl") url: String,
        @Field("attachIds") attachIds: String,
        @Field("type") type: String
    ): Flowable<HttpResult<Boolean>>

    /**
     * All answers travel in one qaData string.
     */
    @FormUrlEncoded
    @POST("/v1/survey/submit_answer")
    fun submitSurveyAnswer(@Field("qaData") qaData: String): Flowable<HttpResult<BooleanEntity>>

    @GET("/v1/survey/questions")
    fun getSurveyQuestions(): Flowable<HttpResult<MutableList<SurveyUserOriginEntity>?>>

    @GET("/v1/survey/is/joined")
    fun getSurveyJoined(): Flowable<HttpResult<BooleanEntity>>

    /**
     * Reads the team channel config. Setting it sends an Int status.
     */
    @GET("/v1/team_channel/subscribe_status")
    fun getTeamChannelConfig(): Flowable<HttpResult<TeamChannelSwitchEntity>>

    @FormUrlEncoded
    @POST("/v1/team_channel/subscribe")
    fun setTeamChannelSubscribeStatus(@Field("status") status: Int): Flowable<HttpResult<BooleanEntity>>

    /**
     * profId is an Int and is dropped when it is null.
     */
    @GET("/v1/profile/comment/list")//个人主页评论列表
    fun getProfileComments(
        @Query("profId") profId: Int?,
        @Query("page") page: Int, @Query("offset") offset: Int = 30
    ): Flowable<HttpResult<MutableList<ProfileCommentEntity>?>?>

    /**
     * Sends an Int profId with the comment text.
     */
    @FormUrlEncoded
    @POST("/v1/profile/comment/add")
    fun addProfileComment(
        @Field("profId") profileId: Int,
        @Field("text") text: String
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * attachId is required, and profId is dropped when it is null.
     */
    @GET("/v1/photo/comment/list")//照片评论列表
    fun getProfilePhotoComments(
        @Query("profId") profId: Int?,
        @Query("attachId") attach: String, @Query("page") page: Int, @Query("offset") offset: Int = 30
    ): Flowable<HttpResult<MutableList<ProfilePhotoCommentEntity>?>?>

    /**
     * Sends an Int profId, the attachId and the content.
     */
    @FormUrlEncoded
    @POST("/v1/photo/comment")//发表照片评论
    fun addProfilePhotoComment(
        @Field("profId") profId: Int,
        @Field("attachId") attachId: String, @Field("content") content: String
    ): Flowable<HttpResult<ProfilePhotoCommentEntity?>?>

    /**
     * The profile variant sends a String action, while hideProfilePhotoComment below sends an Int
     * status.
     */
    @FormUrlEncoded
    @POST("/v1/profile/comment/hide")
    fun hideOrShowProfileComment(
        @Field("commentId") commentId: String,
        @Field("action") action: String
    ): Flowable<HttpResult<BooleanEntity>>

    @FormUrlEncoded
    @POST("/v1/photo/comment/hide")
    fun hideProfilePhotoComment(
        @Field("commentId") commentId: String,
        @Field("status") status: Int
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * type goes as 2 unless it is overridden. All other fields are required.
     */
    @FormUrlEncoded
    @POST("v1/profile/video/create")
    fun addProfileVideo(
        @Field("attachId") videoAttachId: String,
        @Field("coverAttachId") coverAttachId: String,
        @Field("descr") descr: String,
        @Field("type") type: Int = 2,
        @Field("tag") tag: String
    ): Flowable<HttpResult<ProfileVideoEntity>>

    /**
     * The argument named videoAttachId is sent as videoId.
     */
    @FormUrlEncoded
    @POST("v1/profile/video/delete")
    fun deleteProfileVideo(@Field("videoId") videoAttachId: String): Flowable<HttpResult<BooleanEntity>>

    /**
     * The argument named type is sent as videoId, and the argument named coins is sent as type, 2
     * by default.
     */
    @FormUrlEncoded
    @POST("/v1/visited/user/video")
    fun markVideoVisited(
        @Field("profId") profId: String,
        @Field("videoId") type: String,
        @Field("type") coins: Int = 2
    ): Flowable<HttpResult<BooleanEntity>>

    @GET("/v1/member/count")
    fun getAppMemberCount(): Flowable<HttpResult<AppMemberEntity?>?>

    /**
     * Both app status and version return doubly nullable results.
     */
    @GET("/v1/check/app/status")
    fun getAppStatus(): Flowable<HttpResult<AppStatusEntity?>?>

    @GET("/v1/app/version")
    fun getAppVersion(): Flowable<HttpResult<VersionUpgradeEntity?>?>

    /**
     * Reads the current fund record.
     */
    @GET("/v1/mm_risk_fund/get")
    fun getAngleFundResult(): Flowable<HttpResult<AngleFundResultEntity>>

    /**
     * mm_risk_fund/save is reached by four methods that share riskFund[fund_id] and
     * riskFund[newAttachId]. Only this one sends riskFund[changeStatus], 1 by default, and the
     * full set of fields.
     */
    @FormUrlEncoded
    @POST("/v1/mm_risk_fund/save")
    fun resubmitAngleFund(
        @Field("riskFund[fund_id]") fundId: String,
        @Field("riskFund[category]") category: String,
        @Field("riskFund[changeStatus]") changeStatus: Int = 1,
        @Field("riskFund[company_name]") companyName: String,
        @Field("riskFund[competitive_advantage]") competitiveAdvantage: String,
        @Field("riskFund[description]") description: String,
        @Field("riskFund[idea_selection_reason]") ideaSelectionReason: String,
        @Field("riskFund[newAttachId]") newAttachId: String,
        @Field("riskFund[product_usage]") productUsage: String,
        @Field("riskFund[progress_status]") progressStatus: String,
        @Field("riskFund[revenue_strategy]") revenueStrategy: String,
        @Field("riskFund[simple_words]") simpleWords: String,
        @Field("riskFund[top_reason]") topReason: String,
        @Field("riskFund[work_duration_fulltime]") workDurationFullTime: String
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * Sends the company-info subset of the fund fields and returns FunCompanyInfoResultEntity.
     */
    @FormUrlEncoded
    @POST("/v1/mm_risk_fund/save")
    fun saveFundCompanyInfo(
        @Field("riskFund[fund_id]") fundId: String,
        @Field("riskFund[category]") category: String,
        @Field("riskFund[company_name]") companyName: String,
        @Field("riskFund[newAttachId]") newAttachId: String,
        @Field("riskFund[simple_words]") simpleWords: String,
        @Field("riskFund[description]") description: String,
        @Field("riskFund[top_reason]") topReason: String
    ): Flowable<HttpResult<FunCompanyInfoResultEntity>>

    /**
     * Sends only the market-analysis fields plus the fund id and attachment id.
     */
    @FormUrlEncoded
    @POST("/v1/mm_risk_fund/save")
    fun saveFundMarketAnalysis(
        @Field("riskFund[fund_id]") fundId: String,
        @Field("riskFund[competitive_advantage]") competitiveAdvantage: String,
        @Field("riskFund[idea_selection_reason]") ideaSelectionReason: String,
        @Field("riskFund[revenue_strategy]") revenueStrategy: String,
        @Field("riskFund[newAttachId]") newAttachId: String
    ): Flowable<HttpResult<BooleanEntity>>

    /**
     * The only fund call that sends riskFund[revenue_status]. The argument named productStatus
     * goes out as riskFund[progress_status].
     */
    @FormUrlEncoded
    @POST("/v1/mm_risk_fund/save")
    fun saveFundProjectProgress(
        @Field("riskFund[fund_id]") fundId: String,
        @Field("riskFund[product_usage]") productUsage: String,
        @Field("riskFund[progress_status]") productStatus: String,
        @Field("riskFund[revenue_status]") revenueStatus: String,
        @Field("riskFund[work_duration_fulltime]") workDurationFullTime: String,
        @Field("riskFund[newAttachId]") newAttachId: String
    ): Flowable<HttpResult<BooleanEntity>>

    /** The connected Instagram account's media, a page of `limit`. */
    @GET("https://graph.instagram.com/me/media")
    fun getInsPhotos(
        @Query("fields") fields: String, @Query("access_token") accessToken: String, @Query("limit") limit: String
    ): Call<InsPhotoInfoEntity>

    /** The next page of Instagram media, from the `next` url of the previous page. */
    @GET
    fun getInsPhotosNextPage(@Url nextPage: String): Call<InsPhotoInfoEntity>
}
