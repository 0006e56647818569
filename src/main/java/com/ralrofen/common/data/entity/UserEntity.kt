/*
 * Holds one user's profile, mapped to JSON keys through Gson annotations, plus checks that turn
 * its integer and string flags into booleans. Constructor parameters with defaults seed mutable
 * properties. Several getters do work on every read: they filter text, replace a missing value, or
 * stamp type codes onto photos. Visibility, match and wink checks compare this profile with the
 * user returned by UserManager.getInstance().getUser(), so their answer depends on who is logged
 * in when they run. Some checks also read boolean resources, so the same data can give different
 * results in different builds.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.extend.myIsDigitsOnly
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.json.GsonIgnore
import com.ralrofen.libs.utils.json.JsonUtil
import java.io.Serializable
import java.math.BigDecimal

/**
 * Every parameter has a default, so on the JVM Kotlin also generates a parameterless constructor.
 * A deserializer can build the object through it, and any key missing from the JSON keeps the
 * default shown here. The parameters are not properties themselves. Each one seeds a same-named
 * var in the body, which carries the JSON key and any custom getter. Non-zero defaults to keep in
 * mind are userId "999999999", displayCertifiedIncomeIcon 1, status 1, isOpenUserSendingWinks "1",
 * enableMomentSync "1", isBoost "1" and receivedGardasilVaccine "-2".
 */
open class UserEntity(
        /// base info
        about: String = "",
        age: Int = 0,
        autoRenew: Int = 0,
        avatar: String = "",
        birthday: String = "",
        changedBirthday: Int = 0,
        body: Long = 0,
        drink: Long = 0,
        education: Long = 0,
        email: String = "",
        emailUnsubscribe: Int = 0,
        emailVerified: Int = 0,
        needVerifyPhone: Int = 0,
        canSkipVerifyPhone: Int = 0,
        ethnicity: Long = 0,
        expiredDate: Long = 0,
        facebookUid: String = "",
        googleUid: String = "",
        googleEmail: String = "",
        gender: Int = 0,
        changedGender: Int = 0,
        haveChildren: Int = 0,
        headline: String = "",
        height: Int = 0,
        hidden: Int = 0,
        hiddenLogin: Int = 0,
        hiddenActivity: Int = 0,
        hiddenOnline: Int = 0,
        hiddenView: Int = 0,
        hiddenGender: Int = 0,
        hiddenCurrentLocation: Int = 0,
        hideFromSearch: Int = 0,
        isOpenProfile: Int = 0,
        initiateContactOnly: Int = 0,
        language: Long = 0,
        lastTimeline: List<TimeLineEntity> = emptyList(),
        liked: Int = 0,
        likedCntToday: Int = 0,
        likedMe: Int = 0,
        location: LocationEntity = LocationEntity(),
        curLocation: LocationEntity = LocationEntity(),
        marital: Int = 0,
        matchAbout: String = "",
        learnedFromExperience: String = "",
        matchAge: MatchAgeEntity = MatchAgeEntity(),
        storyOfCharity: StoryOfCharityEntity = StoryOfCharityEntity(),
        matchAnywhere: String = "",
        matchCityId: String = "",
        matchCountryId: String = "",
        matchDistance: Long = 0L,
        matchGender: Long = 0,
        matchStateId: String = "",
        member: Int = 0,
        noticeLike: Int = 0,
        noticeMessage: Int = 0,
        noticeView: Int = 0,
        occupation: Long = 0,
        detailOccupation: String? = "",
        online: Int = 0,
        insPhotos: List<PhotoEntity> = ArrayList(),
        photos: MutableList<PhotoEntity> = ArrayList(),
        profileVideo: List<ProfileVideoEntity> = ArrayList(),
        privateAlbum: MutableList<PhotoEntity> = ArrayList(),
        petAlbum: MutableList<PhotoEntity> = ArrayList(),
        privateAlbumCnt: Int = 0,
        luxuryAlbum: MutableList<PhotoEntity> = ArrayList(),
        privateSample: PhotoEntity? = null,
        relation: Long = 0,
        religion: Long = 0,
        disability: Long = 0,
        matchDisability: Long = 0L,
        disabilityPreferences: Long = 0L,
        remainingDay: Int = 0,
        smoke: Long = 0,
        userId: String = "999999999",
        username: String = "",
        verified: Int = 0,
        verifiedAdvanced: Int = 0,
        verifiedAdvancedAttach: String = "",
        advancedDisplayType: Int = 0,
        advancedRealName: String = "",
        verifiedIncome: Int = 0,
        verifiedIncomeType: Int = 0,
        lastMultiMillionaireStatus: String = "",
        verifyIngMultiMillionaire: Int = 0,
        verifiedMultimillionaireAttach: String? = "",
        verifiedIncomeAttach: String = "",
        phoneVerified: Int = 0,
        wantChildren: Int = 0,
        income: Long = 0,
        netWorth: Long = 0,
        eyes: Int = 0,
        hair: Int = 0,
        sign: Int = 0,
        hobby: Long = 0,
        favoriteMusic: Long = 0L,
        personality: Long = 0,
        personalityDesc: String = "",
        politicalBelief: Long = 0,
        matchRelationship: Int = 0,
        pet: Long = 0,
        /// others
        /**
         * 1 => a wink can be sent
         */

        canWink: Int = 0,
        /**
         * Have I sent a photo request to him?  0 no, 1 yes
         */
        hasRequestedPhoto: Int = 0,
        /**
         * Whether my private photo album can be viewed  0 no, 1 yes
         */
        canAccessMyPrivate: Int = 0,
        /**
         * My private photo album status  0 hasn't applied, 1 applied, 2 agreed,
         */
        privateAlbumStatus: Int = 0,
        /**
         * 0 not blocked, 1 blocked
         */
        blocked: Int = 0,

        isHiddenByRegion: Int = 0,
        /**
         * 0 profile page is not visible
         * 1 profile page can be opened
         */
        profilePending: Int = 0,
        displayCertifiedIncomeIcon: Int = 1, /// if show certified income

        /**
         * profile comment count
         */
        profileCommentNumber: Int = 0,

        /**
         * last profile comment
         */
        lastProfileComment: List<ProfileCommentEntity> = ArrayList(),

        /**
         * User's business verification status： 0：No applications for business verification this time； 1：successful； 2：Currently being reviewed； 3：Rejected； 99：overdue
         */
        realChat: Int = 0,

        /**
         * room_id
         */
        roomId: String = "",

        /**
         * if show verify photo upload
         */
        canSendVerifyPhoto: Int = 0,

        /**
         * If the user enables Google Play notifications： 0：No； 1：Yes
         */
        googlePlayNotifyStatus: Int = 0,

        /**
         * The user recently received payment through： 0：Google Play； 1：WeChat； 2：PayPal； 3：Stripe； 4：Apply
         */
        lastPayWay: Int = 0,

        /**
         * Pushed appsflyer userID
         */
        pushedAppsflyerUserId: String = "",

        /**
         * notification config
         */
        notificationConfig: NotificationConfigEntity? = null,

        /**
         * pay start date
         */
        paymentStartDate: String = "",

        /**
         * profile question
         */
        question: ProfileQuestionEntity = ProfileQuestionEntity(),

        agreePpsa: String = "",
        agreeTenorPrivacyPolicy: Int = 0,

        /**
         * agreePpsaId
         */
        agreedPpsaID: String? = null,

        /**
         * if not null:
         * 0x0000000000000001 So I can't talk to the other person, he can only talk to me
         * 0x0000000000000002 I can't talk to this person, this person can talk to me
         * 0x0000000000000004 Men can parent women
         * 0x0000000000000008 Can only exchange information with this person
         */
        help: String = "",
        sexuality: Long = 0,

        note: String = "",
        noteDate: String = "",
        receivedGardasilVaccine : String ="-2", // 0 means no, 1 means yes -2 means the geoip did't support this feature
        //extend
        /**
         * 0 Invalid user
         * 1 effective user
         */
        status: Int = 1,

        matchedExpired: Int = 0,
        /**
         * 1 blocked by this user
         * 0 not blocked
         */
        blockedMe: Int = 0,
        //Whether a photo request can be sent again (only valid when there is a photo request record)
        rejectedCanReRequest: Boolean = false,
        tlsSig: String = "",
        /** for perfect date**/
        perfectDate: MutableList<PerfectDateEntity> = ArrayList(),

        /** for user list**/
        perfectLikeList: MutableList<BaseUserStatusEntity> = ArrayList(),

        perfectLikeStatus: String = "0",
        canVideoChat : Boolean = false,
        // 1 means has signed the guidelines
        agreeGuidelines: Int = 0,
        //1: Verified enterprise accounts
        check: Int = 0,
        //Verification key of google otp
        twoFactorKey: String = "",
        // google captcha site key
        siteKey: String = "",
        sentMessageStatus: Int = 0,
        // for android
        sentMessageToUserStatus: Int = 0,

        //Last active time
        lastActiveTime: Long = 0,
        created: Long = 0,
        photoCnt: Int = 0,

        /**
         * 1 Determine mandatory verification
         */
        mandatoryVerificationFlag: Int = 0,
        /**
         * Positive Feedback (Newly Registered Members) For Work
         */
        positiveSince: Long = 0L,

        //Whether to enable blogging
        existBlog: Int = 0,
        //Whether the user is bound to the blogger
        hasBlog: Int = 0,
        /**
         *The number of userWvinks videos published by the user
         */
        shortVideoCnt: Int = 0,

        isStaff: Int = 0,

        lgbtMonth: LgbtMonthEntity? = null,
        school: String = "",

        /**
         * the coins number of the l1 gift
         */
        coins: Int = 0,
        //Whether you can request a coin and a gift
        isCanUseCoin: Int = 0,
        //about funny Q&A
        funQuestionAnswer: QuestionEntity? = null,
        sameQuestionCount: Int = 0,
        friendlyJokeCnt: Int = 0,

        myQuestion: SpecificQuestionEntity? = null,
        // business story
        businessStory: MoreInfoStoryEntity = MoreInfoStoryEntity(),
        //Details of your posture
        bodyShapeStory: MoreInfoStoryEntity = MoreInfoStoryEntity(),

        myFavoriteDailyQuotes: MoreInfoStoryEntity = MoreInfoStoryEntity(),
        //customersFavorites
        userFavorites: MoreInfoStoryEntity = MoreInfoStoryEntity(),
        //Community recommendations
        thingsRecommendToCommunity: MoreInfoStoryEntity = MoreInfoStoryEntity(),
        favoriteThings: String = "",
        // "0" limits sending winks to premium or verified users
        isOpenUserSendingWinks: String = "1",
        enableMomentSync: String = "1",
        // "1" shows boost
        isBoost: String = "1",
        // 1. Restriction area 2. Permanent baning 3. Investigate
        restoreId: String = "",
        // 0 = normal，1 = impersonate
        impersonate: Int = 0,

        friendlyJoke: String = "",
        phone: String = "",

        phoneCountry: String = "",

        // Whether to reply to the enterprise automatically
        openAutoReplyMsg: Int = 0,
        /**
         * has the user approved ideal
         */
        hasApprovedIdea: Int = 0,

        /**
         * Photo authentication Fails to be reviewed. Sexy photos, pornography, sanguinity, obscenity, violence, yellow theft
         * Show tags 1 2 3 4 5 6
         */
        verifyPhotoRejectReason: String = "",

        /**
         * Last payment is several months -7 is week plan
         */
        lastPayMonths: Int = 0,

        /**
         * 1 hide validation video
         */
        hiddenVerifyVideo: Int = 0,
        /**
         * 1 Show avatar required maps Verifiers, users, risk control, dating system, boost
         */
        noMainPhoto: Int = 0,
        //There are articles for friends
        hasMoment: Int = 0,
        //Is there a new acquaintance?
        hasCompanionEvent: Int = 0,
        /**
         * user's wish target
         */
        wishGoal: LifeWishEntity? = null,
        /**
         * hobby Tags
         */
        customizedHobbyList: List<CustomizedHobbyEntity> = ArrayList(),
        //0=class1，1=class2
        countryGroup: Int = 0,
        /**
         * album
         */
        customAlbum: MutableList<CustomAlbumEntity> = ArrayList(),
        /** social media badges **/
        socialMediaBadges: List<SocialMediaBadgesUserEntity>? = ArrayList(),
        hiddenFromGender: Int = 0,
        /**音乐信息**/
        music: SpotifyMusicEntity = SpotifyMusicEntity(),
        verifiedAnnualIncome: VerifiedAnnualIncomeEntity? = null,
        /** Jokes attachment */
        jokesAttachment: TimeLineEntity? = null,
        showGlobalProfile: Int = 0,
        myBusiness: MoreInfoStoryEntity? = null,
        // business album
        myBusinessAlbum: MutableList<PhotoEntity>? = null,
        relocationPreference: Long = 0L,
) : Serializable {
    // A property without SerializedName is still mapped by Gson under its field name with the
    // default naming policy. The annotation therefore matters only where the key differs from the
    // name or an alternate is listed.
    @SerializedName("age")
    var age: Int = age

    @SerializedName("autoRenew")
    var autoRenew: Int = autoRenew

    // When reading, Gson accepts either "avatar" or "avatarUrl" for this property. When writing,
    // it uses "avatar".
    @SerializedName(value = "avatar", alternate = ["avatarUrl"])
    var avatar: String = avatar

    @SerializedName("changedBirthday")
    var changedBirthday: Int = changedBirthday

    @SerializedName("body")
    var body: Long = body

    @SerializedName("drink")
    var drink: Long = drink

    @SerializedName("education")
    var education: Long = education

    @SerializedName("email")
    var email: String = email

    @SerializedName("emailUnsubscribe")
    var emailUnsubscribe: Int = emailUnsubscribe

    @SerializedName("emailVerified")
    var emailVerified: Int = emailVerified

    // showLgbtMonthDialog checks this flag on the current user from UserManager, not on this
    // profile.
    @SerializedName("needVerifyPhone")
    var needVerifyPhone: Int = needVerifyPhone

    @SerializedName("canSkipVerifyPhone")
    var canSkipVerifyPhone: Int = canSkipVerifyPhone

    @SerializedName("ethnicity")
    var ethnicity: Long = ethnicity

    @SerializedName("expiredDate")
    var expiredDate: Long = expiredDate

    @SerializedName("facebookUid")
    var facebookUid: String = facebookUid

    var googleUid: String = googleUid

    var googleEmail: String = googleEmail

    @SerializedName("gender")
    var gender: Int = gender

    @SerializedName("changedGender")
    var changedGender: Int = changedGender

    @SerializedName("haveChildren")
    var haveChildren: Int = haveChildren

    // Each read passes the stored text through StringUtils.deleteSugar and then deleteEmoji. Empty
    // text returns "" without calling either. The backing field is never rewritten. Gson reads and
    // writes fields directly, not through getters, so serialized output keeps the unfiltered text
    // while Kotlin callers see the filtered one.
    @SerializedName("headline")
    var headline: String = headline
        get() = if (field.isEmpty()) "" else (StringUtils.deleteEmoji(StringUtils.deleteSugar(field)))

    @SerializedName("height")
    var height: Int = height

    // The helpers treat this as a mode. 1 hides from everyone (hideAll). 3, 4, 5 and 6 select
    // isShowLikeOnly, isShowLikeAndPremium, isShowSameSTD and isShowSelectedSTD.
    @SerializedName("hidden")
    var hidden: Int = hidden

    @SerializedName("hiddenLogin")
    var hiddenLogin: Int = hiddenLogin

    @SerializedName("hiddenActivity")
    var hiddenActivity: Int = hiddenActivity

    @SerializedName("hiddenOnline")
    var hiddenOnline: Int = hiddenOnline

    @SerializedName("hiddenView")
    var hiddenView: Int = hiddenView

    // How this is used depends on the app_privacy_gender_merge flag in isPrivacyGenderHide. 50 and
    // 60 select gender groups, 0 hides from nobody, and any other value must equal the viewer's
    // gender exactly.
    @SerializedName("hiddenGender")
    var hiddenGender: Int = hiddenGender

    @SerializedName("hiddenCurrentLocation")
    var hiddenCurrentLocation: Int = hiddenCurrentLocation

    var hideFromSearch: Int = hideFromSearch

    var isOpenProfile: Int = isOpenProfile

    var initiateContactOnly: Int = initiateContactOnly

    @SerializedName("language")
    var language: Long = language

    @SerializedName("lastTimeline")
    var lastTimeline: List<TimeLineEntity> = lastTimeline

    // isMatch needs both liked and likedMe to be 1. isHideProfile reads likedMe from this profile,
    // while isHideProfileForUser reads liked from the other user it is given.
    @SerializedName("liked")
    var liked: Int = liked

    @SerializedName("likedCntToday")
    var likedCntToday: Int = likedCntToday

    @SerializedName("likedMe")
    var likedMe: Int = likedMe

    @SerializedName("location")
    var location: LocationEntity = location

    @SerializedName("curLocation")
    var curLocation: LocationEntity = curLocation

    @SerializedName("marital")
    var marital: Int = marital

    // Same filtering as headline: sugar and then emoji removal on every read, "" for empty input,
    // and the raw value kept in the field.
    @SerializedName("matchAbout")
    var matchAbout: String = matchAbout
        get() = if (field.isEmpty()) "" else (StringUtils.deleteEmoji(StringUtils.deleteSugar(field)))

    // Filtered the same way as headline and matchAbout on every read; the field keeps the text as
    // received.
    @SerializedName("learnedFromExperience")
    var learnedFromExperience: String = learnedFromExperience
        get() = if (field.isEmpty()) "" else (StringUtils.deleteEmoji(StringUtils.deleteSugar(field)))

    // Filtered like headline. toString's debug dump shows this filtered form, not the raw field.
    @SerializedName("about")
    var about: String = about
        get() = if (field.isEmpty()) "" else (StringUtils.deleteEmoji(StringUtils.deleteSugar(field)))

    @SerializedName("matchAge")
    var matchAge: MatchAgeEntity = matchAge

    @SerializedName("matchAnywhere")
    var matchAnywhere: String = matchAnywhere

    @SerializedName("matchCityId")
    var matchCityId: String = matchCityId

    @SerializedName("matchCountryId")
    var matchCountryId: String = matchCountryId

    @SerializedName("matchDistance")
    var matchDistance: Long = matchDistance

    @SerializedName("matchGender")
    var matchGender: Long = matchGender

    @SerializedName("matchStateId")
    var matchStateId: String = matchStateId

    // isGold accepts any value of 1 or more, and isPremiumPlus accepts only exactly 2, so a member
    // value of 2 is both.
    @SerializedName("member")
    var member: Int = member

    @SerializedName("noticeLike")
    var noticeLike: Int = noticeLike

    @SerializedName("noticeMessage")
    var noticeMessage: Int = noticeMessage

    @SerializedName("noticeView")
    var noticeView: Int = noticeView

    @SerializedName("occupation")
    var occupation: Long = occupation

    @SerializedName("detailOccupation")
    var detailOccupation: String? = detailOccupation

    @SerializedName("online")
    var online: Int = online

    @SerializedName("insPhotos")
    var insPhotos: List<PhotoEntity> = insPhotos

    @SerializedName("profileVideo")
    var profileVideo: List<ProfileVideoEntity> = profileVideo

    // hasPrivatePhoto treats a positive count here as having private photos even when the
    // privateAlbum list arrived empty.
    @SerializedName("privateAlbumCnt")
    var privateAlbumCnt: Int = privateAlbumCnt

    @SerializedName("privateSample")
    var privateSample: PhotoEntity? = privateSample

    @SerializedName("relation")
    var relation: Long = relation

    @SerializedName("religion")
    var religion: Long = religion

    @SerializedName("disability")
    var disability: Long = disability

    @SerializedName("matchDisability")
    var matchDisability: Long = matchDisability

    @SerializedName("disabilityPreferences")
    var disabilityPreferences: Long = disabilityPreferences

    @SerializedName("remainingDay")
    var remainingDay: Int = remainingDay

    @SerializedName("smoke")
    var smoke: Long = smoke

    // The getter passes the value through only when myIsDigitsOnly accepts it. Otherwise it reads
    // back as "999999999", the same string as the constructor default. The field keeps the
    // original, so Gson still writes it unchanged. isSelf compares ids through this getter.
    @SerializedName("userId")
    var userId: String = userId
        get() = if (field.myIsDigitsOnly()) field else "999999999"

    // Only sugar removal applies here, not emoji removal. isSupport and isTeamChannel compare
    // against this filtered value.
    @SerializedName("username")
    var username: String = username
        get() = if (field.isEmpty()) "" else StringUtils.deleteSugar(field)

    @SerializedName("verified")
    var verified: Int = verified

    @SerializedName("verifiedAdvanced")
    var verifiedAdvanced: Int = verifiedAdvanced
    @SerializedName("verifiedAdvancedAttach")
    var verifiedAdvancedAttach: String = verifiedAdvancedAttach
    @SerializedName("advancedDisplayType")
    var advancedDisplayType: Int = advancedDisplayType
    @SerializedName("advancedRealName")
    var advancedRealName: String = advancedRealName

    // Read by incomeVerified, multiMillionaireVerified, incomeVerifiedOrPending and
    // showCerMillionsChatRoom. 1 counts as verified, and incomeVerifiedOrPending also accepts 2.
    @SerializedName("verifiedIncome")
    var verifiedIncome: Int = verifiedIncome

    // Combined with verifiedIncome 1, type 2 makes multiMillionaireVerified true, and type 1 or 2
    // makes showCerMillionsChatRoom true.
    @SerializedName("verifiedIncomeType")
    var verifiedIncomeType: Int = verifiedIncomeType

    @SerializedName("lastMultiMillionaireStatus")
    var lastMultiMillionaireStatus: String = lastMultiMillionaireStatus

    @SerializedName("verifyIngMultiMillionaire")
    var verifyIngMultiMillionaire: Int = verifyIngMultiMillionaire

    @SerializedName("verifiedMultimillionaireAttach")
    var verifiedMultimillionaireAttach: String? = verifiedMultimillionaireAttach

    @SerializedName("verifiedIncomeAttach")
    var verifiedIncomeAttach: String = verifiedIncomeAttach

    @SerializedName("phoneVerified")
    var phoneVerified: Int = phoneVerified

    @SerializedName("wantChildren")
    var wantChildren: Int = wantChildren

    @SerializedName("income")
    var income: Long = income

    @SerializedName("netWorth")
    var netWorth: Long = netWorth

    @SerializedName("eyes")
    var eyes: Int = eyes

    @SerializedName("hair")
    var hair: Int = hair

    @SerializedName("sign")
    var sign: Int = sign

    @SerializedName("hobby")
    var hobby: Long = hobby

    @SerializedName("favoriteMusic")
    var favoriteMusic: Long = favoriteMusic

    @SerializedName("personality")
    var personality: Long = personality

    @SerializedName("personalityDesc")
    var personalityDesc: String = personalityDesc

    @SerializedName("politicalBelief")
    var politicalBelief: Long = politicalBelief

    @SerializedName("matchRelationship")
    var matchRelationship: Int = matchRelationship

    @SerializedName("pet")
    var pet: Long = pet

    //============= detail part ====================//

    @SerializedName("birthday")
    var birthday: String = birthday
        get() = if (field.myIsDigitsOnly()) {
            // When myIsDigitsOnly accepts the stored text, it is reparsed as a BigDecimal and
            // printed with toPlainString. That form has no exponent and drops leading zeros, so
            // "00123" reads back as "123". Text the check rejects is returned as stored.
            BigDecimal(field).toPlainString()
        } else {
            field
        }

    @SerializedName("canWink")
    var canWink: Int = canWink

    @SerializedName("hasRequestedPhoto")
    var hasRequestedPhoto: Int = hasRequestedPhoto

    @SerializedName("canAccessMyPrivate")
    var canAccessMyPrivate: Int = canAccessMyPrivate

    @SerializedName("privateAlbumStatus")
    var privateAlbumStatus: Int = privateAlbumStatus

    @SerializedName("blocked")
    var blocked: Int = blocked // 0 - not blocked, 1 - blocked

    @SerializedName("isHiddenByRegion")
    var isHiddenByRegion: Int = isHiddenByRegion

    @SerializedName("profilePending")
    var profilePending: Int = profilePending

    @SerializedName("displayCertifiedIncomeIcon")
    var displayCertifiedIncomeIcon: Int = displayCertifiedIncomeIcon

    @SerializedName("profileCommentNumber")
    var profileCommentNumber: Int = profileCommentNumber

    @SerializedName("lastProfileComment")
    var lastProfileComment: List<ProfileCommentEntity> = lastProfileComment

    // matchedExpired() does not report an expired match while this is 1.
    @SerializedName("realChat")
    var realChat: Int = realChat

    var roomId: String = roomId

    var canSendVerifyPhoto: Int = canSendVerifyPhoto

    var googlePlayNotifyStatus: Int = googlePlayNotifyStatus

    var lastPayWay: Int = lastPayWay

    var pushedAppsflyerUserId: String = pushedAppsflyerUserId

    @GsonIgnore
    var notificationConfig: NotificationConfigEntity? = notificationConfig

    @SerializedName("paymentStartDate")
    var paymentStartDate: String = paymentStartDate

    // Every read walks the list and sets type 1001 on each photo, mutating the PhotoEntity objects
    // themselves. A photo object shared with another list therefore carries whichever code was
    // stamped last. The walk runs on each access, including a plain .size call.
    @SerializedName("photos")
    var photos: MutableList<PhotoEntity> = photos
        get() {
            field.forEach {
                it.type = 1001
            }
            return field
        }

    @SerializedName("question")
    var question: ProfileQuestionEntity = question

    @SerializedName("agreePpsa")
    var agreePpsa: String = agreePpsa

    @SerializedName("agreeTenorPrivacyPolicy")
    var agreeTenorPrivacyPolicy: Int = agreeTenorPrivacyPolicy

    // The JSON key is "agreedPpsaId", while the property name ends in "ID". If either side is
    // renamed, keep the annotation in step.
    @SerializedName("agreedPpsaId")
    var agreedPpsaID: String? = agreedPpsaID

    @SerializedName("help")
    var help: String = help

    @SerializedName("sexuality")
    var sexuality: Long = sexuality

    @SerializedName("note")
    var note: String = note

    @SerializedName("noteDate")
    var noteDate: String = noteDate

    // isNullOrBlank also covers a null written into this non-null property by reflection, and
    // whitespace-only text. Both read back as "-2", the same as the constructor default. The field
    // itself is left as received.
    @SerializedName("receivedGardasilVaccine")
    var receivedGardasilVaccine: String = receivedGardasilVaccine // 0 means no, 1 means yes -2 means the geoip did't support this feature
        get() = if (field.isNullOrBlank()) "-2" else field


    // Stamps 1002 on each photo at every read, like photos. Both hasPrivatePhoto and toString
    // trigger it.
    @SerializedName("privateAlbum")
    var privateAlbum: MutableList<PhotoEntity> = privateAlbum
        get() {
            field.forEach {
                it.type = 1002
            }
            return field
        }

    // This getter first replaces a null backing field with a new empty list and stores it. Later
    // reads and writes then share that one list. Every photo in it is then given type 1007. There
    // is no SerializedName, so the JSON key is the field name.
    var petAlbum: MutableList<PhotoEntity> = petAlbum
        get() {
            if (field == null) {
                field = ArrayList()
            }
            field.forEach {
                it.type = 1007
            }
            return field
        }

    // A null field becomes a stored empty list. Then each photo in each album gets type 1008 and
    // the id of the album that holds it. A photo passed around alone still carries its album: a
    // photo in the album whose id is X ends up with albumId X.
    var customAlbum: MutableList<CustomAlbumEntity> = customAlbum
        get() {
            if (field == null) {
                field = ArrayList()
            }
            field.forEach { album ->
                album.photos.forEach { photo ->
                    photo.type = 1008
                    photo.albumId = album.id
                }
            }
            return field
        }

    // If deserialization left this null, the getter stores a new StoryOfCharityEntity and returns
    // it. Callers can then read nested values without a null check.
    @SerializedName("storyOfCharity")
    var storyOfCharity: StoryOfCharityEntity = storyOfCharity
        get() {
            if (field == null) {
                field = StoryOfCharityEntity()
            }
            return field
        }

    // Stamps 1003 on each photo at every read, mutating the shared PhotoEntity objects the same
    // way as photos.
    @SerializedName("luxuryAlbum")
    var luxuryAlbum: MutableList<PhotoEntity> = luxuryAlbum
        get() {
            field.forEach {
                it.type = 1003
            }
            return field
        }

    var tlsSig: String = tlsSig

    // accountApproved() is true only for 1. That is also the constructor default, so a response
    // without this key counts as approved.
    var status: Int = status

    var matchedExpired: Int = matchedExpired

    var blockedMe: Int = blockedMe

    // extend //
    /**
     * Is it the current user
     */
    fun isSelf(): Boolean {
        // Both sides go through the userId getter. With no current user the left side is null and
        // the comparison is false.
        return UserManager.getInstance().getUser()?.userId == userId
    }

    fun isCanUseCoins(): Boolean {
        return this.isCanUseCoin == 1
    }

    // The property's JVM getter would be named isGold(), which clashes with the function below.
    // JvmName renames it to gold() so both can exist. Both always return the same value.
    @get:JvmName("gold")
    val isGold: Boolean get() = isGold()

    // Any member level of 1 or above counts, so isPremiumPlus users (member 2) are gold too.
    fun isGold(): Boolean {
        return member >= 1
    }

    fun profilePending(): Boolean {
        return 1 == profilePending
    }

    fun accountApproved(): Boolean {
        return 1 == status
    }

    // only used when cupid one user
    var perfectDate: MutableList<PerfectDateEntity> = perfectDate

    var perfectLikeList: MutableList<BaseUserStatusEntity> = perfectLikeList

    var perfectLikeStatus: String = perfectLikeStatus

    var rejectedCanReRequest: Boolean = rejectedCanReRequest

    var canVideoChat: Boolean = canVideoChat

    var agreeGuidelines: Int = agreeGuidelines

    var check: Int = check

    var twoFactorKey: String = twoFactorKey
    var siteKey: String = siteKey// google capture site key

    var sentMessageStatus: Int = sentMessageStatus
    var sentMessageToUserStatus: Int = sentMessageToUserStatus

    var lastActiveTime: Long = lastActiveTime

    var created: Long = created

    var photoCnt: Int = photoCnt

    var mandatoryVerificationFlag: Int = mandatoryVerificationFlag

    var positiveSince: Long = positiveSince

    var existBlog: Int = existBlog

    var hasBlog: Int = hasBlog

    var shortVideoCnt: Int = shortVideoCnt

    var isStaff: Int = isStaff

    // A verified value of 2 counts as pending here. isVerified wants exactly 1, so a pending user
    // is not verified.
    fun isVerifyPhotoPending(): Boolean {
        return verified == 2
    }

    // Example: liked 1, likedMe 1, matchedExpired 1 and realChat 0 give false because the match
    // has expired. Setting realChat to 1 makes the same data give true.
    fun isMatch(): Boolean {
        return liked == 1 && likedMe == 1 && !matchedExpired()
    }

    fun matchedExpired(): Boolean
    {
        return matchedExpired == 1 && realChat != 1// no upgrade
    }

    // Same JvmName renaming as isGold: this property compiles to verifiedValue() so it does not
    // clash with isVerified().
    @get:JvmName("verifiedValue")
    val isVerified: Boolean get() = isVerified()

    fun isVerified(): Boolean {
        return verified == 1
    }

    fun emailVerified(): Boolean {
        return emailVerified == 1
    }

    fun phoneVerified(): Boolean {
        return phoneVerified == 1
    }

    // Needs both the flag and an attachment. verifiedIncome 1 with an empty verifiedIncomeAttach
    // gives false.
    fun incomeVerified(): Boolean {
        return verifiedIncome == 1 && verifiedIncomeAttach.isNotEmpty()
    }

    fun multiMillionaireVerified(): Boolean {
        return verifiedIncome == 1 && verifiedIncomeType == 2
    }

    fun incomeVerifiedOrPending(): Boolean {
        return verifiedIncome == 1 || verifiedIncome == 2
    }

    fun showCerMillionsChatRoom(): Boolean {
        // certified income or multi millionaire type, and the income verification is approved
        return (verifiedIncomeType == 1 || verifiedIncomeType == 2) && verifiedIncome == 1
    }

    // Each of these one-line checks compares a single flag with one fixed value. Any other value,
    // including codes not listed in the field docs, gives false.
    fun hideOnline() = hiddenOnline == 1

    fun hideAll() = hidden == 1

    fun isShowLikeOnly() = hidden == 3

    fun isShowLikeAndPremium() = hidden == 4

    fun isShowSameSTD() = hidden == 5

    fun isShowSelectedSTD() = hidden == 6

    fun hideCurrentLocation() = hiddenCurrentLocation == 1

    fun isOpenGlobalProfile() = isOpenProfile == 1

    fun anonymous() = hiddenView == 1

    fun hiddenLogin() = hiddenLogin == 1

    fun hiddenActivity() = hiddenActivity == 1

    fun isHideFromSearch() = hideFromSearch == 1

    fun isInitiateContactOnly() = initiateContactOnly == 1

    fun canWink() = canWink == 1

    fun canAccessMyPrivate() = canAccessMyPrivate == 1

    fun isBlocked() = blocked == 1

    fun isBlockedMe() = blockedMe == 1

    // A request is allowed for statuses 0, 3, 4 and 5. Statuses 1 and 2, and any other code, block
    // it.
    fun canRequestedPrivateAlbum() = privateAlbumStatus == 0
            || privateAlbumStatus == 3
            || privateAlbumStatus == 4
            || privateAlbumStatus == 5

    fun hasRequestedPhoto() = hasRequestedPhoto == 1

    /*
    * private album cnt > 0 or private album userList > 0
    * */
    fun hasPrivatePhoto(): Boolean {
        // Reads privateAlbum through its getter, so this check also stamps type 1002 on every
        // private photo.
        return privateAlbumCnt > 0 || privateAlbum.size > 0
    }

    // Matches three spellings, ignoring case, against the sugar-filtered username. "SUPPORT" and
    // "live support" match; "Live-Support" does not.
    fun isSupport(): Boolean {
        return ("support".equals(this.username, true)
                || "LiveSupport".equals(this.username, true)
                || "Live Support".equals(this.username, true))
    }

    // Looks up the team_channel string resource on each call and compares it with username,
    // ignoring case.
    fun isTeamChannel() = string(R.string.team_channel).equals(
            this.username, true
    )

    // hiddenOnline takes priority over the online flag. With hiddenOnline 1 the user reads as
    // offline even when online is 1.
    fun isOnline(): Boolean {
        return !hideOnline() && 1 == online
    }

    // A hidden online status again gives false. Otherwise the answer comes from
    // DateUtils.isInXDays with lastActiveTime and a window of 3.
    fun isOnLineRecently(): Boolean {
        return when {
            hideOnline() -> false
            else -> DateUtils.isInXDays(this.lastActiveTime, 3)
        }
    }

    fun isPremiumPlus(): Boolean {
        return member == 2
    }

    // Judges only this profile's own settings, with no viewer involved. It counts as hidden if
    // hidden is 1, 3, 4 or 5, or if hiddenGender or hiddenFromGender is non-zero. Mode 6 is not
    // among the tested values.
    fun isMyProfileHidden(): Boolean {
        return (1 == this.hidden
                || (hiddenGender != 0)
                || isShowLikeOnly()
                || isShowLikeAndPremium()
                || isShowSameSTD()
                || (hiddenFromGender != 0))
    }

    // Renamed to hideProfileValue() for the same JVM name clash as isGold.
    @get:JvmName("hideProfileValue")
    val isHideProfile: Boolean get() = isHideProfile()

    // Viewer-dependent check against the user from UserManager. The profile is hidden when any of
    // these holds: hidden is 1; hiddenGender is set and equals the viewer's gender; mode 3 with
    // likedMe not 1; mode 4 with likedMe not 1 and a viewer who is not gold; mode 5 with no shared
    // disability key; or isHideBiMerge or isHiddenMultiGender fires. With no current user, mode 4
    // treats the viewer as not gold, and mode 5 uses disability 0, which shares nothing, so both
    // hide.
    fun isHideProfile(): Boolean {
        return (1 == this.hidden
                || (hiddenGender != 0 && UserManager.getInstance().getUser()?.gender == hiddenGender)
                || (isShowLikeOnly() && likedMe != 1)
                || (isShowLikeAndPremium() && (likedMe != 1 && (UserManager.getInstance().getUser()?.isGold() != true))) // 只允许链接和白金
                || (isShowSameSTD() && !isHideSameSTD(UserManager.getInstance().getUser()?.disability
                ?: 0L))
                || isHideBiMerge()
                || isHiddenMultiGender()
                )
    }

    // Splits this user's disability value into keys through TypeConfig's
    // typeDisability.getKeyListByKeySum. It returns true at the first key whose bits overlap the
    // given value. Example: keys 1 and 4 against 6 give true, because 4 and 6 is 4; against 2 they
    // give false. A value of 0 never overlaps. Callers negate the result, so no overlap means
    // hide.
    private fun isHideSameSTD(disability: Long): Boolean {
        // true if any disability key of this user is also set in the given value
        val keys = TypeConfig.getInstance().typeDisability.getKeyListByKeySum(this.disability)
        for (key in keys) {
            if ((key.toLong() and disability) > 0L) {
                return true
            }
        }
        return false
    }

    /**
     * user 脱水User 或者ListUser
     */
    fun isHideProfileForUser(user: Any): Boolean {
        // Handles three input shapes. UserEntity and ListUserEntity are read directly, using the
        // other user's liked flag and isGold(). Any other object goes through JSON into
        // UserHideAnalysisInfo, where member below 1 stands for not gold. Unlike isHideProfile,
        // gender rules here go through isPrivacyGenderHide and therefore follow the
        // app_privacy_gender_merge flag.
        if (user is UserEntity) {
            return (hideAll() || isPrivacyGenderHide(user.gender)
                    || (isShowLikeOnly() && user.liked != 1)
                    || (isShowLikeAndPremium() && (user.liked != 1 && (!user.isGold())))
                    || (isShowSameSTD() && !isHideSameSTD(user.disability))
                    )
        } else if (user is ListUserEntity) {
            return (hideAll() || isPrivacyGenderHide(user.gender)
                    || (isShowLikeOnly() && user.liked != 1)
                    || (isShowLikeAndPremium() && (user.liked != 1 && (!user.isGold())))
                    || (isShowSameSTD() && !isHideSameSTD(user.disability))
                    )
        } else {
            try {
                // Serializing and then parsing lets any object whose JSON carries matching keys be
                // judged. An exception from either toJson or fromJson lands in the catch below.
                val info = JsonUtil.fromJson<UserHideAnalysisInfo>(JsonUtil.toJson(user), UserHideAnalysisInfo::class.java)
                return (hideAll() || isPrivacyGenderHide(info.gender)
                        || (isShowLikeOnly() && info.liked != 1)
                        || (isShowLikeAndPremium() && (info.liked != 1 && (info.member < 1)))
                        || (isShowSameSTD() && !isHideSameSTD(info.disability)))
            } catch (e: Exception) {
                // unparseable user: treated as not hidden
            }
            return false
        }
    }

    // With the app_privacy_gender_merge resource flag on, hiddenGender alone decides: 50 hides
    // genders 2, 1024 and 2048; 60 adds 4096; 0 hides nobody; any other value hides exactly that
    // gender. With the flag off, the profile is hidden if hiddenGender matches exactly, or if the
    // gender shares a bit with hiddenFromGender. Example with the flag off: hiddenFromGender 3 and
    // gender 2 give 2 and 3 = 2, so hidden.
    private fun isPrivacyGenderHide(gender: Int): Boolean {
        return if (boolean__4(R.bool.app_privacy_gender_merge)) {//merge env use new code
            when (hiddenGender) {
                50 -> {//no bi
                    (gender == 2 || gender == 1024 || gender == 2048)
                }
                60 -> { // only straight
                    (gender == 2 || gender == 1024 || gender == 2048 || gender == 4096)
                }
                0 -> {
                    false
                }
                else -> hiddenGender == gender
            }
        } else {//old code
            (hiddenGender != 0 && hiddenGender == gender) || (hiddenFromGender != 0 && ((gender and hiddenFromGender) > 0))
        }
    }

    // Produces the full field dump only when AppUtil.isDebug() is true. Otherwise it returns
    // Object's default class-and-hash text. Building the dump reads photos and privateAlbum
    // through their getters, so it stamps photo types as a side effect. headline, about and
    // matchAbout appear in filtered form.
    override fun toString(): String {
        return if (AppUtil.isDebug()) {
            "UserEntity(about='$about', age=$age, autoRenew=$autoRenew, avatar='$avatar', " +
                    "birthday='$birthday', body=$body, drink=$drink, education=$education, email='$email', emailUnsubscribe=$emailUnsubscribe, emailVerified=$emailVerified, ethnicity=$ethnicity, expiredDate='$expiredDate', " +
                    "facebookUid='$facebookUid', gender=$gender, haveChildren=$haveChildren, headline='$headline', height=$height, hidden=$hidden, hiddenLogin=$hiddenLogin, hiddenOnline=$hiddenOnline, hiddenView=$hiddenView, hiddenGender=$hiddenGender, language=$language,  " +
                    "liked=$liked, likedCntToday=$likedCntToday, likedMe=$likedMe, location=$location, marital=$marital, matchAbout='$matchAbout', matchAge=$matchAge, matchAnywhere='$matchAnywhere', matchCityId='$matchCityId', matchCountryId='$matchCountryId', matchDistance=$matchDistance, " +
                    "matchGender=$matchGender, matchStateId='$matchStateId', member=$member, noticeLike=$noticeLike, noticeMessage=$noticeMessage, noticeView=$noticeView, occupation=$occupation, online=$online, " +
                    "photos=$photos, privateAlbum=$privateAlbum, privateAlbumCnt=$privateAlbumCnt, relation=$relation, religion=$religion, remainingDay=$remainingDay, smoke=$smoke, userId='$userId', username='$username', " +
                    "verified=$verified, wantChildren=$wantChildren, income=$income, eyes=$eyes, hair=$hair, sign=$sign, hobby=$hobby, favoriteMusic=$favoriteMusic, personality=$personality,  politicalBelief=$politicalBelief, matchRelationship=$matchRelationship, pet=$pet, " +
                    "canSendVerifyPhoto=$canSendVerifyPhoto, paymentStartDate=$paymentStartDate, perfectDate=$perfectDate" + "tlsSig=$tlsSig" + "lastActiveTime=$lastActiveTime" + ")"
        } else super.toString()
    }

    //return true if the user got the pride badge during LGBT month
    fun lightLgbtLogo(): Boolean {
        // Returns false whenever the open_lgbt_month flag is off, before lgbtMonth is read.
        if (!boolean__4(R.bool.open_lgbt_month)) {
            return false
        }
        return if (isLgbtMonth()) {
            // isLgbtMonth() only returns true after finding lgbtMonth non-null, which is what the
            // !! depends on.
            val lgbtMonth = lgbtMonth!!
            // gotPrideBadge is nullable, and only exactly 1 lights the logo.
            return lgbtMonth.gotPrideBadge != null && lgbtMonth.gotPrideBadge == 1
        } else {
            false
        }
    }

    @get:JvmName("lgbtMonthValue")
    val isLgbtMonth: Boolean get() = isLgbtMonth()

    // Active only when the flag is on, lgbtMonth exists with both times set, and the current
    // second lies strictly between startTime and endTime.
    fun isLgbtMonth(): Boolean {
        if (!boolean__4(R.bool.open_lgbt_month)) {
            return false
        }
        val lgbtMonth = lgbtMonth
        if (lgbtMonth != null) {
            if (lgbtMonth.startTime != null && lgbtMonth.endTime != null) {
                // Dividing milliseconds by 1000 gives whole epoch seconds, which are compared with
                // startTime and endTime.
                val now = System.currentTimeMillis() / 1000
                val startTime = lgbtMonth.startTime!!.toLong()
                val endTime = lgbtMonth.endTime!!.toLong()
                // The range (startTime + 1) until endTime excludes both ends. With start 100 and
                // end 200, now values 101 to 199 are inside; 100 and 200 are not.
                if (now in (startTime + 1) until endTime) {
                    return true
                }
            }
        }
        return false
    }

    fun showLgbtMonthDialog(): Boolean {
        // No dialog while this profile is flagged for mandatory verification or the current user
        // still needs phone verification.
        if (mandatoryVerificationFlag == 1 || (UserManager.getInstance().getUser()?.needVerifyPhone == 1)) {
            return false
        }
        return if (!isLgbtMonth()) {
            false
        } else {
            val lgbtMonth = lgbtMonth!!
            // Once the badge is earned (gotPrideBadge 1), the dialog is never offered.
            if (lgbtMonth.gotPrideBadge == null || lgbtMonth.gotPrideBadge != 1) {
                if (lgbtMonth.lastPrideBadgePopupTime == null) {
                    true
                } else {
                    // Shows again when the last popup came before the current window's start.
                    // Start 1000 with a last popup at 900 gives true; a last popup at 1500 gives
                    // false. A null popup time counts as never shown.
                    val popupTime: Int = lgbtMonth.lastPrideBadgePopupTime!!.toInt()
                    popupTime < lgbtMonth.startTime!!
                }
            } else {
                false
            }
        }
    }

    //Whether to show boost
    fun isShowBoost(): Boolean {
        // Only the exact string "1" counts. The constructor default is "1", so a missing key shows
        // boost.
        return isBoost == "1"
    }

    // Applies the viewer's gender to the same groups as isPrivacyGenderHide's merge mode. With
    // hiddenGender 50, a viewer gender of 2, 1024 or 2048 hides; with 60, 4096 also hides. It does
    // not read the app_privacy_gender_merge flag. No current user gives false.
    fun isHideBiMerge(): Boolean {
        if (hiddenGender == 50) {//no bi
            if (UserManager.getInstance().getUser()?.gender == 2) {
                return true
            }
            if (UserManager.getInstance().getUser()?.gender == 1024) {
                return true
            }
            if (UserManager.getInstance().getUser()?.gender == 2048) {
                return true
            }
        }
        if (hiddenGender == 60) {//60 only straight
            if (UserManager.getInstance().getUser()?.gender == 2) {
                return true
            }
            if (UserManager.getInstance().getUser()?.gender == 1024) {
                return true
            }
            if (UserManager.getInstance().getUser()?.gender == 2048) {
                return true
            }
            if (UserManager.getInstance().getUser()?.gender == 4096) {
                return true
            }
        }
        return false
    }

    fun lastPaymentIsWeek(): Boolean {
        return lastPayMonths == -7
    }

    @get:JvmName("approvedIdeaValue")
    val isApprovedIdea: Boolean get() = isApprovedIdea()

    fun isApprovedIdea(): Boolean {
        return 1 == hasApprovedIdea
    }

    fun hiddenVideo(): Boolean {
        return hiddenVerifyVideo == 1
    }

    // Any one source is enough. Short videos count only when the moment_need_video_tab flag is on,
    // and blogs only when app_has_blog is on. A user with shortVideoCnt 3 and nothing else has no
    // post in a build without the video tab.
    fun hasAnyPost(): Boolean {
        return hasMoment == 1
                || hasCompanionEvent == 1
                || (boolean__4(R.bool.moment_need_video_tab) && shortVideoCnt > 0)
                || (boolean__4(R.bool.app_has_blog) && hasBlog == 1)
    }

    fun isVerifiedAdvanced(): Boolean {
        return verifiedAdvanced == 1
    }

    // Same null replacement as storyOfCharity. bodyShapeStory and myFavoriteDailyQuotes below
    // follow the same pattern. userFavorites and thingsRecommendToCommunity have no such getter.
    @SerializedName("businessStory")
    var businessStory: MoreInfoStoryEntity = businessStory
        get() {
            if (field == null) {
                field = MoreInfoStoryEntity()
            }
            return field
        }

    var myQuestion: SpecificQuestionEntity? = myQuestion

    @SerializedName("bodyShapeStory")
    var bodyShapeStory: MoreInfoStoryEntity = bodyShapeStory
        get() {
            if (field == null) {
                field = MoreInfoStoryEntity()
            }
            return field
        }

    @SerializedName("myFavoriteDailyQuotes")
    var myFavoriteDailyQuotes: MoreInfoStoryEntity = myFavoriteDailyQuotes
        get() {
            if (field == null) {
                field = MoreInfoStoryEntity()
            }
            return field
        }

    // Mapped to the JSON key "userCustomizedFavorites", not to the property name.
    @SerializedName("userCustomizedFavorites")
    var userFavorites: MoreInfoStoryEntity = userFavorites

    @SerializedName("thingsRecommendToCommunity")
    var thingsRecommendToCommunity: MoreInfoStoryEntity = thingsRecommendToCommunity

    @SerializedName("favoriteThings")
    var favoriteThings: String = favoriteThings

    // Read by limitPremiumAndVerifyWinkOnly, where only "0" turns the limit on.
    @SerializedName("isOpenUserSendingWinks")
    var isOpenUserSendingWinks: String = isOpenUserSendingWinks

    @SerializedName("enableMomentSync")
    var enableMomentSync: String = enableMomentSync

    // Read by isLgbtMonth, lightLgbtLogo and showLgbtMonthDialog. null makes all three false.
    var lgbtMonth: LgbtMonthEntity? = lgbtMonth
    var school: String = school
    var isCanUseCoin: Int = isCanUseCoin
    var coins: Int = coins

    // Bitwise test of the current user's gender against hiddenFromGender. hiddenFromGender 6 hides
    // viewers whose gender has bit 2 or bit 4 set. A value of 0 hides nobody, and no current user
    // gives false.
    fun isHiddenMultiGender(): Boolean {
        if (UserManager.getInstance().getUser()?.gender != null) {
            if ((UserManager.getInstance().getUser()?.gender!! and hiddenFromGender) > 0) {
                return true
            }
        }
        return false
    }

    var funQuestionAnswer: QuestionEntity? = funQuestionAnswer
    var sameQuestionCount: Int = sameQuestionCount

    var isBoost: String = isBoost

    var restoreId: String = restoreId

    var impersonate: Int = impersonate

    @SerializedName("friendlyJokeCnt")
    var friendlyJokeCnt: Int = friendlyJokeCnt
    var friendlyJoke: String = friendlyJoke
    var phone: String = phone
    var phoneCountry: String = phoneCountry
    var openAutoReplyMsg: Int = openAutoReplyMsg
    var hasApprovedIdea: Int = hasApprovedIdea

    var verifyPhotoRejectReason: String = verifyPhotoRejectReason
    // -7 means week plan
    var lastPayMonths: Int = lastPayMonths
    var hiddenVerifyVideo: Int = hiddenVerifyVideo
    var noMainPhoto: Int = noMainPhoto
    var hasMoment: Int = hasMoment
    var hasCompanionEvent: Int = hasCompanionEvent
    var wishGoal: LifeWishEntity? = wishGoal
    var customizedHobbyList: List<CustomizedHobbyEntity> = customizedHobbyList
    var countryGroup: Int = countryGroup
    var socialMediaBadges: List<SocialMediaBadgesUserEntity>? = socialMediaBadges
    // A bit mask of viewer genders. It is used by isHiddenMultiGender, by the flag-off path of
    // isPrivacyGenderHide, and by isMyProfileHidden.
    @SerializedName("hiddenFromGender")
    var hiddenFromGender: Int = hiddenFromGender
    var music: SpotifyMusicEntity = music
    @SerializedName("verifiedAnnualIncome")
    var verifiedAnnualIncome: VerifiedAnnualIncomeEntity? = verifiedAnnualIncome
    var jokesAttachment: TimeLineEntity? = jokesAttachment
    var showGlobalProfile: Int = showGlobalProfile
    var myBusiness: MoreInfoStoryEntity? = myBusiness
    var myBusinessAlbum: MutableList<PhotoEntity>? = myBusinessAlbum
    @SerializedName("relocationPreference")
    var relocationPreference: Long = relocationPreference
    // No current user gives false. Otherwise it is true if the viewer is gold, if the viewer's
    // location countryId is "237" or "42", or if this user's countryId is neither. It is false
    // only for a non-gold viewer outside those two ids looking at a user inside one of them.
    fun isCanSendWink(): Boolean {
        UserManager.getInstance().getUser()?.let {
            return it.isGold()
                    || it.location.countryId == "237"
                    || it.location.countryId == "42"
                    || (location.countryId != "237"
                    && location.countryId != "42")
        }
        return false
    }

    // True only when winks are limited ("0"), a current user exists, that user is not gold, and
    // that user is not verified. With no current user, isGold() == false compares null with false
    // and yields false, so the method returns false.
    fun limitPremiumAndVerifyWinkOnly(): Boolean {
        return "0" == isOpenUserSendingWinks
                && UserManager.getInstance().getUser()?.isGold() == false
                && UserManager.getInstance().getUser()?.verified != 1
    }

    companion object {
        /**
         * Fixes the Java serialization id, so instances serialized earlier stay readable after
         * fields change. Changing this value makes those stored instances fail to deserialize.
         */
        private const val serialVersionUID = 1003468030927589562L

    }
}
