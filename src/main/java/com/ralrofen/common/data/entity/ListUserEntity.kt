/*
 * Holds one user's profile as read from JSON by Gson. Some fields, such as avatar and
 * newMessageCnt, accept either of two JSON keys. Every constructor parameter has a default, so
 * Kotlin emits a no-argument constructor, and fields missing from the JSON keep these defaults.
 * Four free-text fields are copied from plain parameters into properties whose getters clean the
 * text on every read. Most methods turn 0/1 integer flags into booleans. The visibility checks
 * read the signed-in user from UserManager at call time, so their results follow whoever is signed
 * in.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.extend.string
import java.io.Serializable

/**
 * 用户实体类。
 */
open class ListUserEntity(
    var blockedMe: Int = 0,

    var created: Long = 0,

    var distance: Float = 0f,

    var haveKids: Int = 0,

    var intervalTime: String = "",

    var lastActiveTime: Long = 0,

    var registerTime: Long = 0,

    var photoCnt: Int = 0,

    var roomId: String = "",

    var isUserNameGroupVisible: Boolean = true,

    var visitedMeCnt: Int = 0,

    @SerializedName("isNew")
    var isNew: Int = 0,

    @SerializedName("isLiked")
    var isLiked: Boolean = false,

    @SerializedName(value = "newNumber", alternate = ["newMessageCnt"])
    var newMessageCnt: Int = 0,

    var showVerify:Boolean =false,

    @SerializedName("matchedExpired")
    var matchedExpired: Int = 0,

    @SerializedName("matchedExpiredTime")
    var matchedExpiredTime: Long = 0,

    /**
     * 用户是否已删除
     */
    var deleted: Boolean = false,

    var ext: String = "", // 临时存储可能需要改动类似用户基础信息，拓展性基础类型；如用户封面状态/用户基础信息上传修改状态等

    about: String = "",

    @SerializedName("age")
    var age: Int = 0,

    @SerializedName("autoRenew")
    var autoRenew: Int = 0,

    @SerializedName(value = "avatar", alternate = ["avatarUrl"])
    var avatar: String = "",

    @SerializedName("birthday")
    var birthday: String = "",

    @SerializedName("body")
    var body: Long = 0,

    @SerializedName("drink")
    var drink: Long = 0,

    @SerializedName("education")
    var education: Long = 0,

    @SerializedName("email")
    var email: String = "",//用户邮箱地址

    @SerializedName("emailUnsubscribe")
    var emailUnsubscribe: Int = 0,

    @SerializedName("emailVerified")
    var emailVerified: Int = 0,

    @SerializedName("needVerifyPhone")
    var needVerifyPhone: Int = 0,//是否需要手机验证

    @SerializedName("canSkipVerifyPhone")
    var canSkipVerifyPhone: Int = 0,//是否可以跳过手机验证

    @SerializedName("ethnicity")
    var ethnicity: Long = 0,

    @SerializedName("expiredDate")
    var expiredDate: Long = 0,

    @SerializedName("facebookUid")
    var facebookUid: String = "",

    var googleUid: String = "",

    @SerializedName("gender")
    var gender: Int = 0,

    @SerializedName("changedGender")
    var changedGender: Int = 0,

    @SerializedName("haveChildren")
    var haveChildren: Int = 0,

    headline: String = "",

    @SerializedName("height")
    var height: Int = 0,

    @SerializedName("hidden")
    var hidden: Int = 0,

    @SerializedName("hiddenLogin")
    var hiddenLogin: Int = 0,

    @SerializedName("hiddenOnline")
    var hiddenOnline: Int = 0,

    @SerializedName("hiddenView")
    var hiddenView: Int = 0,

    @SerializedName("hiddenGender")
    var hiddenGender: Int = 0,

    @SerializedName("hiddenCurrentLocation")
    var hiddenCurrentLocation: Int = 0,

    @SerializedName("language")
    var language: Long = 0,

    @SerializedName("liked")
    var liked: Int = 0,

    @SerializedName("likedCntToday")
    var likedCntToday: Int = 0,

    @SerializedName("likedMe")
    var likedMe: Int = 0,

    @SerializedName("cropInfo")
    var cropInfo: CropInfoEntity? = CropInfoEntity(),

    @SerializedName("location")
    var location: LocationEntity = LocationEntity(),

    @SerializedName("curLocation")
    var curLocation: LocationEntity? = LocationEntity(),

    @SerializedName("marital")
    var marital: Int = 0,

    matchAbout: String = "",

    @SerializedName("matchAge")
    var matchAge: MatchAgeEntity = MatchAgeEntity(),

    @SerializedName("matchAgeMax")
    var matchAgeMax: Int = 99,

    @SerializedName("matchAgeMin")
    var matchAgeMin: Int = 18,

    @SerializedName("matchAnywhere")
    var matchAnywhere: String = "",

    @SerializedName("matchCityId")
    var matchCityId: String = "",

    @SerializedName("matchCountryId")
    var matchCountryId: String = "",

    @SerializedName("matchDistance")
    var matchDistance: Long = 0,

    @SerializedName("matchGender")
    var matchGender: Int = 0,

    @SerializedName("matchStateId")
    var matchStateId: String = "",

    @SerializedName("member")
    var member: Int = 0,

    @SerializedName("noticeLike")
    var noticeLike: Int = 0,

    @SerializedName("noticeMessage")
    var noticeMessage: Int = 0,

    @SerializedName("noticeView")
    var noticeView: Int = 0,

    @SerializedName("occupation")
    var occupation: Long = 0,

    @SerializedName("online")
    var online: Int = -1,

    @SerializedName("insPhotos")
    var insPhotos: List<PhotoEntity> = ArrayList(),//ins图片

    @SerializedName("photos")
    var photos: ArrayList<PhotoEntity> = ArrayList(),

    @SerializedName("profileVideo")
    var profileVideo: List<ProfileVideoEntity> = ArrayList(),

    @SerializedName("privateAlbum")
    var privateAlbum: List<PhotoEntity> = ArrayList(),

    @SerializedName("privateAlbumCnt")
    var privateAlbumCnt: Int = 0,//私密相片数量

    @SerializedName("relation")
    var relation: Long = 0,

    @SerializedName("religion")
    var religion: Long = 0,

    @SerializedName("disability")
    var disability: Long = 0,

    @SerializedName("remainingDay")
    var remainingDay: Int = 0,

    @SerializedName("smoke")
    var smoke: Long = 0,

    @SerializedName("userId")
    var userId: String = "-1",

    username: String = "",

    @SerializedName("verified")
    var verified: Int = 0,

    @SerializedName("verifiedIncome")
    var verifiedIncome: Int = 0,   //vip 收入认证情况

    @SerializedName("verifiedIncomeType")
    var verifiedIncomeType: Int = 0,   //vip 收入认证情况

    @SerializedName("verifyIngMultiMillionaire")
    var verifyIngMultiMillionaire: String? = "0", //审核中的

    @SerializedName("verifiedMultimillionaireAttach")
    var verifiedMultimillionaireAttach: String? = "",  //审核成功的

    @SerializedName("verifiedIncomeAttach")
    var verifiedIncomeAttach: String = "",

    @SerializedName("wantChildren")
    var wantChildren: Int = 0,

    @SerializedName("income")
    var income: Long = 0,

    @SerializedName("eyes")
    var eyes: Int = 0,

    @SerializedName("hair")
    var hair: Int = 0,

    @SerializedName("sign")
    var sign: Int = 0,

    @SerializedName("hobby")
    var hobby: Long = 0,

    @SerializedName("favoriteMusic")
    var favoriteMusic: Long = 0,

    @SerializedName("personality")
    var personality: Long = 0,

    @SerializedName("politicalBelief")
    var politicalBelief: Long = 0,

    @SerializedName("matchRelationship")
    var matchRelationship: Int = 0,

    @SerializedName("pet")
    var pet: Long = 0,

    @SerializedName("canWink")
    var canWink: Int = 0,  //是否有Wink次数

    @SerializedName("hasRequestedPhoto")
    var hasRequestedPhoto: Int = 0,  //是否已请求私密相册

    @SerializedName("canAccessMyPrivate")
    var canAccessMyPrivate: Int = 0,

    @SerializedName("privateAlbumStatus")
    var privateAlbumStatus: Int = 0,  //对方取消或者同意请求

    @SerializedName("blocked")
    var blocked: Int = 0,  //拉黑状态

    @SerializedName("profilePending")
    var profilePending: Int = 0,//个人资料

    @SerializedName("profileCommentNumber")
    var profileCommentNumber: Int = 0,

    @SerializedName("lastProfileComment")
    var lastProfileComment: List<ProfileCommentEntity> = ArrayList(),

    @SerializedName("uidList")
    var uidList: List<String> = ArrayList(),
    
    @SerializedName("perfectDate")
    var perfectDate: List<PerfectDateEntity> = ArrayList(),
    
    @SerializedName("question")
    var question: ProfileQuestionEntity = ProfileQuestionEntity(),
    
    @SerializedName("realChat")
    var realChat: Int = 0,  //1-Can Real Chat  :0-Can't Real Chat

    @SerializedName("chatroomOnlineStatus")
    var chatroomOnlineStatus: Int = 0,  //在线状态

    @SerializedName("status")
    var status: Int = -1,  //状态

    @SerializedName("usedCoin")
    var usedCoin: Int = 0,

    @SerializedName("backgroundAttachId")
    var backgroundAttachId: String = "",  //背景id

    @SerializedName("backgroundUrl")
    var backgroundUrl: String = "",     //背景

    var gotPrideBadge: Int = 0,     //是否拥有pride标志  0:没有  1:拥有

    var hasApprovedIdea: Int = 0,   //是否拥有认可的idea 情况  0:没有  1:拥有

    var isOwner: Boolean = false,

    var school: String = "",     //学校

    @SerializedName("verifiedAdvanced")
    var verifiedAdvanced: Int = 0,     //是否高级认证 0-普通认证 1-高级认证

    @SerializedName("displayCertifiedIncomeIcon")
    var displayCertifiedIncomeIcon: Int = 1,     //是否认证收入图标展示 0-不展示 1-展示

    @SerializedName("topTime")
    var topTime: Long = 0,

    @SerializedName("relocationPreference")
    var relocationPreference: Long = 0   //对搬家的态度
    )

:
    Serializable {

    // The constructor parameter only seeds this property, and Gson fills it under its own key. The
    // setter stores input unchanged, so each read runs StringUtils.deleteSugar again. An empty
    // value returns at once without calling StringUtils.
    @SerializedName("username")
    var username: String = username
        get() = if (field.isEmpty()) "" else StringUtils.deleteSugar(field)

    // Cleans in two steps: deleteSugar runs first and deleteEmoji runs on its result. matchAbout
    // and about use the same chain, while username skips the emoji step.
    @SerializedName("headline")
    var headline: String = headline
        get() = if (field.isEmpty()) "" else StringUtils.deleteEmoji(StringUtils.deleteSugar(field))

    @SerializedName("matchAbout")
    var matchAbout: String = matchAbout
        get() = if (field.isEmpty()) "" else StringUtils.deleteEmoji(StringUtils.deleteSugar(field))

    @SerializedName("about")
    var about: String = about
        get() = if (field.isEmpty()) "" else StringUtils.deleteEmoji(StringUtils.deleteSugar(field))

    // The JvmName renames this getter to goldValue. Without it, the getter would get the same JVM
    // signature as the isGold() function below and clash with it.
    @get:JvmName("goldValue")
    val isGold: Boolean get() = isGold()

    fun isGold(): Boolean {
        // Any member level of 1 or more counts, so a profile with member 2 (premium plus) is also
        // gold.
        return member >= 1
    }

    /**
     * 隐藏在线等详情,直接基于接口返回进行判断
     */
    fun hideOnline(): Boolean {
        return 1 == hiddenOnline
    }

    /**
     * 是不是在线
     */
    fun isOnline(): Boolean {
        // Hiding wins over the flag: hiddenOnline 1 with online 1 gives false. The default online
        // of -1 also gives false.
        return !hideOnline() && online == 1
    }

    // Reads lastActiveTime rather than the online flag, so a profile with online 0 can still count
    // as recently active. Hidden online status still forces false.
    fun isOnLineRecently(): Boolean {
        //没隐藏在线状态，并且3天内在线
        return !hideOnline() && DateUtils.isInXDays(lastActiveTime, 3)
    }

    /**
     * 判断是否为验证用户
     */
    @get:JvmName("verifiedValue")
    val isVerified: Boolean get() = isVerified()

    fun isVerified(): Boolean {
        return 1 == verified
    }

    /**
     * 判断是否为收入验证用户
     */
    fun incomeVerified(): Boolean {
        return 1 == verifiedIncome
    }

    /**
     * 判断是否为百万富翁收入验证用户
     */
    fun multiMillionaireVerified(): Boolean {
        // Needs both income verification and type 2. verifiedIncome 1 with type 1 passes
        // incomeVerified() but not this check.
        return verifiedIncome == 1 && verifiedIncomeType == 2
    }

    /**
     * 隐藏资料用户
     * ###需要隐藏 3:只展示对我show like的用户
     * ###需要隐藏 4:只展示对我show like的用户 + Premium用户
     */
    @get:JvmName("hideProfileValue")
    val isHideProfile: Boolean get() = isHideProfile()

    // The profile hides when any rule matches, but the trailing && !isSelf() keeps the signed-in
    // user's own profile visible. Example: hidden 3 with likedMe 0 gives true; the same profile
    // with likedMe 1 falls through to the remaining rules.
    fun isHideProfile(): Boolean {
        // True only when hiddenGender is non-zero and equals the signed-in user's gender exactly.
        // With nobody signed in it is false.
        val isHideFemale = hiddenGender != 0 && null != UserManager.getInstance().user
                && UserManager.getInstance().user!!.gender == hiddenGender

        // Under hidden 4 the profile stays visible if they liked me or the signed-in user is gold.
        // A missing signed-in user counts as not gold, so the profile hides. Under hidden 5 a
        // missing user passes 0 as the disability.
        return (1 == hidden || isHideFemale
                ||
                (isShowLikeOnly() && likedMe != 1)
                || (
                isShowLikeAndPremium() && likedMe != 1 &&
                        (null != UserManager.getInstance().user && UserManager.getInstance().user!!.isGold
                                ).not()
                )
                || (
                isShowSameSTD() &&
                        !isHideSameSTD(UserManager.getInstance().user?.disability ?: 0)
                )
                || isHideBiMerge()
                ) && !isSelf()
    }

    /**
     * 是否自己
     */
    fun isSelf(): Boolean {
        val user = UserManager.getInstance().user
        // With nobody signed in, null is compared with the non-null userId, so the result is
        // false.
        return user?.userId == userId
    }

    /**
     * 对方的 disability 与本资料的有交集时返回 true
     */
    private fun isHideSameSTD(otherDisability: Long): Boolean {
        // Splits this profile's disability sum into its single keys through TypeConfig, then tests
        // each key against the other value. The first key that shares a bit returns true.
        TypeConfig.getInstance().typeDisability.getKeyListByKeySum(disability).forEach {
            // The infix and binds tighter than >, so this reads (it and otherDisability) > 0.
            // Example: key 4 against 6 gives 4, which is a match. Against 0 (nobody signed in)
            // every test fails, and the hidden 5 rule then hides the profile.
            if (it and otherDisability > 0) {
                return true
            }
        }
        return false
    }

    /**
     * 只展示对我show like的用户
     */
    fun isShowLikeOnly(): Boolean {
        return 3 == hidden
    }

    /**
     * 只展示对我show like的用户 + Premium用户
     */
    fun isShowLikeAndPremium(): Boolean {
        return 4 == hidden
    }

    // hidden values 1, 3, 4 and 5 each select a different rule in isHideProfile. The default 0
    // selects none of them.
    fun isShowSameSTD(): Boolean {
        return 5 == hidden
    }

    /**
     * 是否互相喜欢
     */
    fun isMatch(): Boolean {
        // Unlike isMatched, this also requires that the match has not expired.
        return liked == 1 && likedMe == 1 && !matchedExpired()
    }

    /**
     * 是隐藏地址
     */
    fun hideCurrentLocation(): Boolean {
        return 1 == hiddenCurrentLocation
    }

    fun isBlocked(): Boolean {
        return 1 == blocked
    }

    /**
     * 私密照片有图片
     */
    fun hasPrivatePhoto(): Boolean {
        // Either source is enough. A count of 0 with a non-empty privateAlbum list still gives
        // true.
        return privateAlbumCnt > 0 || privateAlbum.size > 0
    }

    /**
     * 拉黑用户状态，1：拉黑
     */
    fun isBlockedMe(): Boolean {
        return 1 == blockedMe
    }

    /**
     * MatchedExpired
     */
    fun matchedExpired(): Boolean {
        // The expired flag is ignored when realChat is 1, so that pair still passes isMatch.
        return 1 == matchedExpired && realChat != 1
    }

    fun isNew(): Boolean {
        return 1 == isNew
    }

    //我喜欢了对方 并且对方也喜欢了我
    fun isMatched(): Boolean {
        // Ignores expiry; use isMatch when an expired match must not count.
        return (1 == liked) && likedMe == 1
    }

    fun canAccessMyPrivate(): Boolean {
        return 1 == canAccessMyPrivate
    }

    //对方喜欢了我
    fun isLikedMe(): Boolean {
        return 1 == likedMe
    }

    //是否隐藏资料

    fun isHideBiMerge(): Boolean {
        // Only hiddenGender values 50 and 60 can hide here. This check doesn't exempt the user's
        // own profile itself; isHideProfile applies !isSelf() afterwards.
        val user = UserManager.getInstance().user
        // Each check repeats the null test, so with nobody signed in no branch returns and the
        // result is false.
        if (hiddenGender == 50) {
            if (null != user && user.gender == 2) return true
            if (null != user && user.gender == 1024) return true
            if (null != user && user.gender == 2048) return true
        }
        // 60 hides from every gender that 50 does, plus 4096.
        if (hiddenGender == 60) {
            if (null != user && user.gender == 2) return true
            if (null != user && user.gender == 1024) return true
            if (null != user && user.gender == 2048) return true
            if (null != user && user.gender == 4096) return true
        }
        return false
    }

    // Same getter renaming as goldValue, avoiding a clash with isApprovedIdea().
    @get:JvmName("approvedIdeaValue")
    val isApprovedIdea: Boolean get() = isApprovedIdea()

    fun isApprovedIdea(): Boolean {
        return 1 == hasApprovedIdea
    }


    /**
     * 是否具有高级会员权利
     */
    fun isPremiumPlus(): Boolean {
        // Only the exact value 2 counts. Any other member level of 1 or more is gold but not
        // premium plus.
        return member == 2
    }

    fun isVerifiedAdvanced(): Boolean {
        return verifiedAdvanced == 1
    }

    /**
     * 非会员且自己不在 237/42 国家时，不能对这两个国家的用户发送 wink
     */
    fun isCanSendWink(): Boolean {
        // False when nobody is signed in. Otherwise a wink is refused only when the signed-in user
        // is not gold, that user's country is neither "237" nor "42", and this profile's country
        // is one of them. Example: a non-gold user in "100" may wink at a profile in "100" but not
        // at one in "237".
        val user = UserManager.getInstance().user
        return null != user &&
                (user.isGold ||
                        user.location.countryId == "237" || user.location.countryId == "42" || (location.countryId != "237" && location.countryId != "42"))
    }

    fun lightLgbtLogo(): Boolean {
        val user = UserManager.getInstance().user
        // Needs both the signed-in user's isLgbtMonth() and this profile's gotPrideBadge equal to
        // exactly 1. With nobody signed in it is false.
        return null != user && user.isLgbtMonth() && gotPrideBadge == 1
    }

    /**
     * 是否是官方团队账号
     */
    fun isSupport(): Boolean {
        // Compares the cleaned username from its getter against four string resources, ignoring
        // case. Any one match makes the account count as support.
        return string(R.string.support_username).equals(username, true)
                || string(R.string.live_support_username).equals(username, true)
                || string(R.string.support_millionairematch).equals(username, true)
                || string(R.string.support_positivesingles).equals(username, true)
    }

    /**
     * 是否是team channel
     */
    fun isTeamChannel(): Boolean {
        // Same case-insensitive comparison against one resource, using the cleaned username.
        return string(R.string.team_channel).equals(username, true)
    }

    fun isBlockedByMe(): Boolean {
        return false
    }
}
