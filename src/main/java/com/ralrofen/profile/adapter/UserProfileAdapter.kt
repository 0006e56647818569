/*
 * Builds a scrolling profile page whose rows are type keys, each drawn by a provider registered in
 * init. initAdapterData clears and refills typeList from the shown user entity, the logged-in user
 * in UserManager and resource booleans. It then inserts again any rows recorded in
 * requestTypeList, pushes page state into providers and hands the list to setList. The update
 * methods change fields on the entity from getUserEntity, pass new values to the matching provider
 * and refresh one row found by its key in data. Constructor callbacks reach providers either as
 * values captured when init first touches a lazy provider, or through lambdas that read the
 * property at click time.
 */
package com.ralrofen.profile.adapter

import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.BaseUserStatusEntity
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.event.ProfileCommentEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goPlayVideo
import com.ralrofen.libs.extend.boolean
import kotlin.text.toIntOrNull

/**
 * pageFrom, isPreview and isMyProfile are read when init forces the lazy providers, so a later
 * assignment reaches a provider only where a method here copies it again, as setPageFrom and
 * initAdapterData do for pageFrom and isPreview.
 */
class UserProfileAdapter(
    private val lifecycleOwner: LifecycleOwner,
    private var pageFrom: String? = null,
    var isPreview: Boolean = false,
    var requestProfileSuccess: Boolean = false,
    var shareMyPrivateAlbum: (() -> Unit)? = null,
    var unblock: ((() -> Unit) -> Unit)? = null,
    var firstIdeaLike: ((String, Boolean) -> Unit),
    var showPhotoAlbum: ((albumTypeCode: Int) -> Unit)? = null,

    // 是否是自己的资料
    var isMyProfile: Boolean = false,

    var privateNote: (() -> Unit)? = null

) : UserProfileBaseAdapter() {

    val viewAllStatusMap = hashMapOf<String, Boolean>()

    /**
     * Row keys in display order; initAdapterData clears and refills it before setList, and
     * insertTypeByIndex may add to it while the page is shown.
     */
    private val typeList = arrayListOf<Any>()

    /**
     * Rows added after the first build, kept as index and key pairs so that each rebuild in
     * initAdapterData inserts them again at the same positions.
     */
    private val requestTypeList = arrayListOf<Pair<Int, String>>()

    private val userProfileTopSpaceProvider by lazy { UserProfileTopSpaceProvider() }

    /**
     * Created during init, so it receives the constructor values of pageFrom and isPreview; newer
     * values are copied onto it by setPageFrom and initAdapterData.
     */
    private val userProfileIdentityInfoProvider by lazy {
        UserProfileIdentityInfoProvider(
            pageFrom, isPreview
        )
    }

    private val userProfileSocialMediaProvider by lazy {
        UserProfileSocialMediaProvider()
    }

    private val userProfileBasicInfoProvider by lazy { UserProfileBasicInfoProvider() }

    private val userProfileAboutMeProvider by lazy { UserProfileAboutMeProvider() }

    private val userProfileFriendlyJokesProvider by lazy {
        // unblock is passed as a value here, so assigning a new unblock after construction does
        // not reach this provider, unlike the click listener in init, which reads the property on
        // each click.
        UserProfileFriendlyJokesProvider().apply {
            setUnblockCallback(unblock)
        }
    }

    private val userProfileUserinfoListProvider by lazy {
        UserInfoListProvider()
    }

    private val userProfileBusinessStoryProvider by lazy { UserProfileBusinessStoryProvider() }

    private val userRecommendCommunityProvider by lazy { UserRecommendCommunityProvider() }

    private val userProfileFlowAndContentProvider by lazy {
        // isMyProfile is read when init creates this provider, so setting it later does not change
        // the provider.
        UserProfileFlowAndContentProvider(isMyProfile)
    }

    // userProfile Flow 布局
    private val userProfileFlowProvider by lazy { UserProfileFlowProvider(isMyProfile) }

    // userProfile Spotify Music 布局
    private val userProfileSpotifyMusicProvider by lazy {
        UserProfileSpotifyMusicProvider(lifecycleOwner)
    }

    // 我的偏好
    private val userProfileMyPreferencesProvider by lazy { UserProfileMyPreferencesProvider() }

    // 我的收藏
    private val userProfileFavoriteThingsProvider by lazy {
        UserProfileFavoriteThingsProvider()
    }

    // userProfile help center 布局
    private val userProfileHelpCenterProvider by lazy { UserProfileHelpCenterProvider() }

    // 我的第一想法
    private val userProfileFirstIdeaProvider by lazy {
        UserProfileFirstIdeaProvider(firstIdeaLike)
    }

    // userProfile 志愿者 布局
    private val userProfileVolunteerWorkProvider by lazy { UserProfileVolunteerProvider() }

    private val userProfileFunQuestionsProvider by lazy {
        UserProfileFunQuestionsProvider().apply {
            setUnblockCallback(unblock)
        }
    }

    private val userProfileMyCareerStoryProvider by lazy { UserProfileCareerStoryProvider() }

    private val userProfilePrivateNoteProvider by lazy {
        UserProfilePrivateNoteProvider().apply {
            // The lambda reads privateNote when the item is clicked, so a callback assigned after
            // construction is still used.
            setItemClick { privateNote?.invoke() }
        }
    }

    private val selfProfileHiddenProvider by lazy {
        // When its action runs it passes the logged-in user from UserManager to setUserEntity. It
        // is created and registered only if isMyProfile was true during init.
        SelfProfileHiddenProvider(lifecycleOwner) { setUserEntity(UserManager.getInstance().getUser()) }
    }

    /**
     * The isPreview passed here is the value at init; initAdapterData sets it again through
     * setPreview together with the comment list, count and pageFrom.
     */
    val userProfilePostCommentProvider by lazy { UserProfilePostCommentProvider(isPreview) }

    //体型信息
    private val userProfileBodyShapeProvider by lazy { UserProfileBodyShapeProvider() }

    // 分享私相册
    private val userProfileSharePrivateAlbumProvider by lazy {
        UserProfileSharePrivateAlbumProvider(isPreview)
    }

    private val userProfileVideosProvider by lazy {
        // A tap plays the video with the shown user's id and logs a view event; the second lambda
        // argument is ignored. Init never touches this provider, so it is first created when
        // initAdapterData or updateVideos sets its videos.
        UserProfileVideosProvider { video, _ ->
            goPlayVideo(video, getUserEntity()?.userId)
            AnalysisHelper.logEvent("User_Profile_Video_View_Large_Mode")
        }
    }

    private val userProfileAlbumSectionProvider by lazy {
        // Forwards the album type code to showPhotoAlbum, read at tap time, so a null callback
        // makes the tap do nothing.
        UserProfilePhotoAlbumSectionProvider { albumTypeCode: Int ->
            showPhotoAlbum?.invoke(albumTypeCode)
        }
    }

    private val userProfilePostsProvider by lazy {
        UserProfilePostProvider().apply {
            setUnblockCallback(unblock)
        }
    }

    // 经商之道
    private val userProfileBusinessOwnProvider by lazy {
        UserProfileBusinessOwnProvider()
    }

    /**
     * Each resource-flag check here runs once; initAdapterData checks several of the same flags
     * again when it chooses which row keys to add.
     */
    init {
        addItemProvider(userProfileTopSpaceProvider)
        addItemProvider(userProfileAlbumSectionProvider)
        // This is checked once, at construction. The TYPE_SELF_PROFILE_HIDDEN row in
        // initAdapterData is only added under the matching hidden-profile condition for the current
        // user.
        if (isMyProfile) {
            addItemProvider(selfProfileHiddenProvider)
        }
        addItemProvider(userProfileIdentityInfoProvider)
        if (R.bool.need_social_media_badges.boolean()) {
            addItemProvider(userProfileSocialMediaProvider)
        }
        addItemProvider(userProfileBasicInfoProvider)
        addItemProvider(userProfileUserinfoListProvider)

        //个人商业故事
        addItemProvider(userProfileBusinessStoryProvider)
        // 推荐的社区
        addItemProvider(userRecommendCommunityProvider)

        addItemProvider(userProfileFlowAndContentProvider)
        addItemProvider(userProfileAboutMeProvider)
        addItemProvider(userProfileFriendlyJokesProvider)
        addItemProvider(userProfileFlowProvider)

        if (R.bool.has_spotify_music.boolean()) {
            addItemProvider(userProfileSpotifyMusicProvider)
        }

        // 我的偏好
        addItemProvider(userProfileMyPreferencesProvider)

        // 我的收藏
        addItemProvider(userProfileFavoriteThingsProvider)

        // 我的第一想法
        addItemProvider(userProfileFirstIdeaProvider)

        // 志愿服务
        if (R.bool.need_volunteer_work.boolean()) {
            addItemProvider(userProfileVolunteerWorkProvider)
        }

        // 帮助中心
        if (R.bool.has_help_center.boolean()) {
            addItemProvider(userProfileHelpCenterProvider)
        }

        if (R.bool.has_business_own.boolean()) {
            addItemProvider(userProfileBusinessOwnProvider)
        }

        // 趣味问答
        addItemProvider(userProfileFunQuestionsProvider)

        // 我的个人故事
        addItemProvider(userProfileMyCareerStoryProvider)

        //资料留言
        addItemProvider(userProfilePostCommentProvider)
        addItemProvider(userProfilePrivateNoteProvider)
        //分享私相册
        addItemProvider(userProfileSharePrivateAlbumProvider)

        addItemProvider(userProfilePostsProvider)

        //体型照片需要判断
        if (R.bool.has_business_info.boolean() || R.bool.has_body_shape_info.boolean()) {
            addItemProvider(userProfileBodyShapeProvider)
        }

        // Only views with these ids report clicks to the listener below; ids without a branch
        // there, such as iv_profile_photo, get no action from it.
        addChildClickViewIds(
                com.ralrofen.profile.R.id.iv_profile_photo,
                com.ralrofen.profile.R.id.btn_fill_in_your_info,
                com.ralrofen.profile.R.id.llViewCommentProfile,
                com.ralrofen.profile.R.id.tv_ins_connect,
                com.ralrofen.profile.R.id.item_moments,
                com.ralrofen.profile.R.id.tv_share_private_photos,
                com.ralrofen.profile.R.id.tv_user_profile_upgrade,
                com.ralrofen.profile.R.id.group_block_report,
                com.ralrofen.profile.R.id.storyCompanyName
        )

        setOnItemChildClickListener { _, view, _ ->
            when (view.id) {
                com.ralrofen.profile.R.id.btn_fill_in_your_info -> {
                    go("/user/editProfile")
                }

                com.ralrofen.profile.R.id.llViewCommentProfile -> {
                    // A blocked user gets the unblock flow with an empty follow-up, and the return
                    // means this tap does not open the comment page.
                    if (getUserEntity()?.isBlocked() == true) {
                        unblock?.invoke { }
                        return@setOnItemChildClickListener
                    }
                    go(
                            "/user/profileComment"
                    ) {
                        // With no shown entity the id and count fall back to 0 and the name is
                        // passed as null.
                        withInt(
                                "key_profile_id", getUserEntity()?.userId?.toInt() ?: 0
                        )
                        withString("key_profile_name", getUserEntity()?.username)
                        withInt(
                                "key_profile_comment_count",
                                getUserEntity()?.profileCommentNumber ?: 0
                        )
                    }
                }
                com.ralrofen.profile.R.id.item_moments -> {
                    if (getUserEntity()?.isBlocked() == true) {
                        unblock?.invoke { }
                        return@setOnItemChildClickListener
                    }
                    // Unlike the comment route, this call passes the adapter context to go.
                    go("/moment/userMoment", context) {
                        withInt("key_profile_id", getUserEntity()?.userId?.toInt() ?: 0)
                        withString("key_title_name", getUserEntity()?.username)
                    }
                }
                com.ralrofen.profile.R.id.tv_share_private_photos -> {
                    shareMyPrivateAlbum?.invoke()
                }
                com.ralrofen.profile.R.id.tv_ins_connect -> {
                    go("/user/editProfile")
                }
            }
        }
    }

    fun setRequestPrivateAccess() {
    }

    fun insertTypeByTypeBefore(type: String, insert: String) {
        // If type is absent, indexOf gives -1, so nothing is recorded.
        insertTypeByIndex(typeList.indexOf(type), insert)
    }

    fun insertTypeByTypeAfter(type: String, insert: String) {
        // An absent type gives indexOf -1, so the index becomes 0: the row may be recorded and, on
        // request pages, inserted at the top rather than skipped.
        insertTypeByIndex(typeList.indexOf(type) + 1, insert)
    }

    /**
     * The type is recorded only once by name, only at a non-negative index, and only after the
     * first build. It is recorded whether or not the page is a request, so a later
     * initAdapterData() replays it. The row is added to the live list only when isFromRequest() is
     * true and the index is non-negative, and that insert does not depend on the duplicate check.
     */
    fun insertTypeByIndex(index: Int, insert: String) {
        if (requestTypeList.none { it.second == insert } && typeList.isNotEmpty() && index >= 0) {
            requestTypeList.add(index to insert)
        }
        if (isFromRequest && index >= 0) {
            // ArrayList.add throws IndexOutOfBoundsException when index is greater than
            // typeList.size, so callers must pass an index within 0 to size.
            typeList.add(index, insert)
            notifyItemInserted(index)
        }
    }

    fun setPageFrom(from: String) {
        // Equal values are skipped; a new value is stored both here and on the identity provider,
        // so the next initAdapterData keeps it.
        if (pageFrom != from) {
            pageFrom = from
            userProfileIdentityInfoProvider.pageFrom = from
            notifyItemChanged(data.indexOfFirst { it == TYPE_IDENTITY })
        }
    }

    fun setSharePrivateAlbum(can: Boolean) {
        // The flag is stored as 1 or 0 on the shown entity, and the share row is refreshed so it
        // can read the new value.
        getUserEntity()?.canAccessMyPrivate = if (can) 1 else 0
        notifyItemChanged(data.indexOfFirst { it == TYPE_SHARE_PRIVATE_ALBUM })
    }

    fun updateVideos(videos: MutableList<ProfileVideoEntity>?) {
        // A null or empty list returns early, so this method never clears videos already on the
        // entity.
        if (videos.isNullOrEmpty()) return
        getUserEntity()?.profileVideo = videos
        userProfileVideosProvider.videos = getUserEntity()?.profileVideo
        notifyItemChanged(data.indexOfFirst { it == TYPE_VIDEOS })
    }

    fun updateCommentState(commentEvent: ProfileCommentEvent) {
        // Three guards: the event must be for the shown user, the shown user must be the logged-in
        // user, and the event must carry a comment id and a state.
        if (getUserEntity()?.userId != commentEvent.userId) return
        if (getUserEntity()?.userId != UserManager.getInstance().getUser()?.userId) return
        if (commentEvent.commentId.isNullOrEmpty() || commentEvent.state == null) return
        var needUpdate = false
        getUserEntity()?.lastProfileComment?.forEach {
            if (it.commentId == commentEvent.commentId) {
                // Every comment with the matching id gets the new status, not just the first.
                it.commentStatus = commentEvent.state ?: 1
                needUpdate = true
            }
        }
        // The changed entity is written back to UserManager only when a comment matched, so the
        // stored user carries the new status.
        if (needUpdate) {
            UserManager.getInstance().user = getUserEntity()
        }
        // The provider list and the row are refreshed even when no comment matched.
        userProfilePostCommentProvider.setCommentEntityList(getUserEntity()?.lastProfileComment)
        notifyItemChanged(data.indexOfFirst { it == TYPE_POST_COMMENT })
    }

    fun updateFirstIdea(state: Boolean) {
        // 第一想法
        if (state) {
            // A true state removes the viewer's like: the entry at index 0 is dropped, which is
            // where the else branch puts the viewer, and the list must not be empty or removeAt
            // throws.
            getUserEntity()?.perfectLikeList?.removeAt(0)
            getUserEntity()!!.perfectLikeStatus = "0"
        } else {
            // Liking puts the logged-in user's id and avatar at the front of the list and needs a
            // logged-in user.
            val userEntity = UserManager.getInstance().getUser()
            getUserEntity()?.perfectLikeList
                    ?.add(0, BaseUserStatusEntity(userId = userEntity!!.userId, avatar = userEntity.avatar))
            getUserEntity()!!.perfectLikeStatus = "1"
        }
        // 点赞数
        if (!getUserEntity()?.perfectDate.isNullOrEmpty()) {
            // Only the first perfectDate entry changes. A count of "3" becomes "2" on unlike and
            // "4" on like; "0" stays "0" on unlike; an unparsable count is read as 0 and becomes
            // "1" on like.
            var likeCnt = getUserEntity()!!.perfectDate[0].likeCnt.toIntOrNull() ?: 0
            likeCnt = if (state) {
                (likeCnt - 1).coerceAtLeast(0)
            } else {
                likeCnt + 1
            }
            getUserEntity()!!.perfectDate[0].likeCnt = likeCnt.toString()
        }
        // The payload 1 asks for a partial rebind of the TYPE_FIRST_DATE row rather than a full one.
        notifyItemChanged(data.indexOfFirst { it == TYPE_FIRST_DATE }, 1)
    }

    override fun initAdapterData() {
        // The base setup runs before the row keys are rebuilt from scratch.
        super.initAdapterData()

        typeList.run {
            clear()
            add(TYPE_TOP_SPACE)
            // The hidden row needs both conditions: the shown user is the logged-in user, and that
            // user's profile is hidden. Two null ids compare equal and count as the same user.
            if (getUserEntity()?.userId == UserManager.getInstance().getUser()?.userId) {
                if (UserManager.getInstance().getUser()?.isMyProfileHidden() == true) {
                    add(TYPE_SELF_PROFILE_HIDDEN)
                }
            }
            add(TYPE_PHOTO_SECTION)
            add("2")
            add(TYPE_ABOUT_ME)
            add("8")
            add(TYPE_BASIC_INFO)
            add("17")
            add(TYPE_QUOTE)
            // TYPE_MY_FAVORITE_MUSIC and TYPE_USER_HOBBIES_INFO are mutually exclusive with
            // TYPE_FAVORITE_THINGS and TYPE_MY_FAVORITE_IS, based on has_favorite_things_feature.
            if (!R.bool.has_favorite_things_feature.boolean()) {
                add(TYPE_MY_FAVORITE_MUSIC)
                add("6")
            }
            if (R.bool.has_spotify_music.boolean()) {
                add(TYPE_SPOTIFY_MUSIC)
            }
            add(TYPE_PERSON_POSTS)
            if (R.bool.need_my_life_goal.boolean()) {
                add(TYPE_WISH_GOAL)
            }
            if (R.bool.has_business_own.boolean()) {
                add(TYPE_BUSINESS_OWN)
            }
            if (R.bool.has_friendly_joke.boolean()) {
                add(TYPE_FRIENDLY_JOKE)
            }
            add(TYPE_SPECIFIC_QUESTIONS)
            if (R.bool.has_business_info.boolean()) {
                add(TYPE_BUSINESS_STORY)
            }
            if (R.bool.has_body_shape_info.boolean()) {
                add(TYPE_BODY_SHAPE_STORY)
            }
            if (R.bool.experience_condition.boolean()) {
                add(TYPE_EXPERIENCE_CONDITION)
            }
            if (R.bool.has_favorite_things_feature.boolean()) {
                add(TYPE_FAVORITE_THINGS)
            } else {
                // TYPE_MY_FAVORITE_IS appears only when has_favorite_things_feature is false and
                // has_my_favorite_feature is true.
                if (R.bool.has_my_favorite_feature.boolean()) {
                    add(TYPE_MY_FAVORITE_IS)
                }
            }
            add(TYPE_FIRST_DATE)
            if (R.bool.has_recommend_community.boolean()) {
                add(TYPE_RECOMMEND_COMMUNITY)
            }
            if (R.bool.need_volunteer_work.boolean()) {
                add(TYPE_VOLUNTEER_WORK)
            }
            add(TYPE_FUN_QUESTIONS)
            if (R.bool.need_ins_photo.boolean()) {
                add(TYPE_INS_PHOTOS)
            }
            // When both user ids are null they compare equal, so the private note row after this
            // one is left out.
            add(TYPE_POST_COMMENT)
            // Another member's profile: my private note on them.
            if (getUserEntity()?.userId != UserManager.getInstance().getUser()?.userId) add(TYPE_PRIVATE_NOTE)
            if (R.bool.need_social_media_badges.boolean()) {
                add(TYPE_SOCIAL_MEDIA_BADGES)
            }
            add(TYPE_SHARE_PRIVATE_ALBUM)
            // Recorded rows go in in the order they were recorded, each at its stored position in
            // the rebuilt list. So with [A, H, B] and a row X recorded at 2, a rebuild without H
            // gives [A, B, X] instead of [A, H, X, B].
            requestTypeList.forEach {
                add(it.first, it.second)
            }
        }

        // Copies the current page state onto the identity provider before setList, including
        // isFromRequest from the base adapter.
        userProfileIdentityInfoProvider.run {
            pageFrom = this@UserProfileAdapter.pageFrom
            isPreview = this@UserProfileAdapter.isPreview
            isFromRequest = this@UserProfileAdapter.isFromRequest
        }

        // The video list, comments, comment count and preview flags are set on their providers
        // before the keys are handed to setList.
        userProfileVideosProvider.videos = getUserEntity()?.profileVideo
        userProfilePostCommentProvider.run {
            setCommentEntityList(getUserEntity()?.lastProfileComment)
            setProfileCommentNumber(getUserEntity()?.profileCommentNumber ?: 0)
            setPageFrom(this@UserProfileAdapter.pageFrom)
            setPreview(this@UserProfileAdapter.isPreview)
        }
        userProfileSharePrivateAlbumProvider.isPreview = isPreview
        // The rebuilt keys are handed over last, after every provider holds its new state.
        setList(typeList)
    }

    fun updateProfilePhotoSection(photoType: Int) {
        userProfileAlbumSectionProvider.updateSelectType(photoType)
    }

    fun notifyPhotoSection() {
        userProfileAlbumSectionProvider.notifyPhotoSection()
    }

    fun notifyFunQuestion() {
        userProfileFunQuestionsProvider.notifyFunQuestion()
    }

    fun notifyHobby() {
        userProfileFlowProvider.notifyHobby()
    }

    fun notifyJokeSection() {
        userProfileFriendlyJokesProvider.notifyFriendlyJoke()
    }

    fun notifyPrivateNote() {
        userProfilePrivateNoteProvider.notifyPrivateNote()
    }

    fun stopSpotifyMusic() {
        // Reading the lazy property creates the provider if it was never used, so this call also
        // creates it when has_spotify_music is false and it was never registered.
        userProfileSpotifyMusicProvider.stopMusic()
    }
}
