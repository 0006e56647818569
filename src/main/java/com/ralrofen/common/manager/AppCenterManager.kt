/*
 * Maps app center function codes to the navigation each one performs, and supplies the built-in
 * list of app center entries whose ids are those same codes. A caller takes an entry's id, looks
 * it up in appCenterActions and invokes the lambda with a title string. The lambda opens a route
 * through go, sometimes after checking gold status, verification state or a resource flag. Lambdas
 * that target a tab first open the main tab and then set PageManger's mainPage and subPage values.
 * The class itself is a lazily created singleton that holds mutable per-app state next to these
 * static tables.
 */
package com.ralrofen.common.manager

import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.entity.AppCenterEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.helper.VerifyUserHelper
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.string

/**
 * One instance exists through the lazy companion property, so the mutable fields below are shared
 * by every caller that goes through instance or getInstance().
 */
class AppCenterManager {
    /**
     * App center entries held on the singleton, kept apart from the static localCenterList;
     * anything added here stays for the life of the process because the instance is never
     * replaced.
     */
    var myAppList = mutableListOf<AppCenterEntity>()

    /**
     * Blog contest id stored on the singleton; it starts as an empty string until a caller assigns
     * it.
     */
    var blogContestId = ""
    /**
     * Contest tag that goes with blogContestId; it stays null until a caller sets it, so readers
     * must handle null.
     */
    var blogContestTag: TypeEntity? = null

    companion object {
        /**
         * Renames the JVM getter of instance to instance(), which avoids a clash with the explicit
         * getInstance() below that would otherwise have the same JVM signature as the default
         * getter.
         */
        @get:JvmName("instance")
        val instance: AppCenterManager by lazy { AppCenterManager() }
        /**
         * Returns the same lazily created object as instance; Kotlin's default lazy is
         * synchronized, so concurrent first calls still produce a single AppCenterManager.
         */
        fun getInstance() = instance

        // Click actions keyed by app center function code; the argument is used as the page title where needed.
        val appCenterActions = mapOf<Int, (String) -> Unit>(
            8 to {
                // Codes 8 and 56 both open this same route.
                go("/tabAppCenter/showOffYourPics")
            },
            24 to {
                go("/tabAppCenter/unscaleWedding")
            },
            15 to {
                // The run block executes only when an active activity exists; with none, tapping
                // this entry does nothing.
                ActivityStackManager.instance.getActiveActivity()?.run {
                    go("/setting/web_page") {
                        withString("web_url", "https://www.app-site.example/game/2048")
                        withString("web_title", "2048 GAME")
                        // Asks the web page screen to require login before it shows the game.
                        withBoolean("need_login", true)
                    }
                }
            },
            47 to {
                // Same guard as code 15: the analytics event and the navigation happen only when
                // an active activity is present.
                ActivityStackManager.instance.getActiveActivity()?.run {
                    AnalysisHelper.logEvent("Clumsy_Bird_Game_Click")
                    go("/setting/bird_web_page") {
                        withString(
                            "web_url",
                            "https://static.app-site.example/v-path/202307310001/common-de4/app-center/clumsy-bird/index.html"
                        )
                        withString("web_title", "CLUMSY BIRD")
                        // Only this entry passes web_show_bird_tips, so the bird web page route is
                        // the one that receives it.
                        withBoolean("web_show_bird_tips", true)
                        withBoolean("need_login", true)
                    }
                }
            },
            17 to {
                // Opens the career stories page for the logged-in user's own profile.
                go("/tabAppCenter/my_career_stories") {
                    withString(
                        "profile_user_id",
                        UserManager.instance.user?.userId
                    )
                }
            },
            6 to {
                // Opens the main tab first, then selects the message tab as the main page; the sub
                // page is set only when the chat room flag is on, otherwise subPage keeps whatever
                // value it had before.
                go("/main/mainTab")
                PageManger.instance.mainPage.value = "/message/messageTab"
                if (R.bool.need_chat_room.boolean__4()) {
                    PageManger.instance.subPage.value = "/message/chat_room_common"
                }
            },
            11 to {
                go("/tabAppCenter/friendly_jokes") {
                    // This is the only action that uses the lambda's String argument, forwarding
                    // it as the page title.
                    withString("page_title", it)
                }
            },
            3 to {
                go("/tabAppCenter/help_center")
            },
            12 to {
                go("/tabAppCenter/business_career")
            },
            13 to {
                go("/tabAppCenter/keep_body_shape")
            },
            5 to {
                go("/setting/privacy_safe_guarder")
            },
            21 to {
                // Opens the main tab, then points it at the app center tab with the blog list as
                // its sub page.
                go("/main/mainTab")
                PageManger.instance.mainPage.value = "/tabAppCenter/appCenter"
                PageManger.instance.subPage.value = "/blog/list"
            },
            22 to {
                go("/tabAppCenter/my_experience")
            },
            23 to {
                // Same pattern as code 6, but the sub page switches to the topic room list only
                // when the chat room topics flag is on.
                go("/main/mainTab")
                PageManger.instance.mainPage.value = "/message/messageTab"
                if (R.bool.need_chat_room_topics.boolean__4()) {
                    PageManger.instance.subPage.value = "/common/chat_topic_room_list"
                }
            },
            26 to {
                val user = UserManager.instance.user
                // A null user makes the comparison false, so a guest is sent to upgrade. Example:
                // user null gives null == true, which is false, and goUpgrade runs with the
                // reverse match source tag.
                if (user?.isGold == true) {
                    go("/discover/reverseMatches")
                } else {
                    goUpgrade(from = "APP_CENTER_REVERSE_MATCH")
                }
            },
            20 to {
                go("/tabAppCenter/std")
            },
            25 to {
                go("/tabAppCenter/first_date_idea")
            },
            30 to {
                go("/user/funQuestion") {
                    // Precondition: a user must be logged in, because the non-null assertion
                    // throws otherwise; it runs inside the builder, so it is evaluated while the
                    // route is being built.
                    val user = UserManager.instance.user!!
                    // HAS_QUESTION is true only when the user's stored question text is non-empty,
                    // which lets the target page tell answering apart from creating.
                    withBoolean("HAS_QUESTION", user.question.question.isNotEmpty())
                }
            },
            APP_CENTER_DRIFT_BOTTLE to {
                // Keyed through APP_CENTER_DRIFT_BOTTLE so that this key and the drift bottle
                // entry's id come from one constant.
                go("/tabAppCenter/draftBottle")
            },
            29 to {
                go("/tabAppCenter/innovation_idea_guide")
            },
            32 to {
                val user = UserManager.instance.user
                // Gold users, or every user when free_live_support is on, go straight to chat.
                // This matches the entry's needGoldIcon, which is the negation of the same flag.
                if ((user != null && user.isGold) || R.bool.free_live_support.boolean__4()) {
                    AnalysisHelper.logEvent("live_support_play_app_center_gold_click")
                    go("/liveChat/chatPage")
                } else {
                    // The non-gold branch depends on what DateUtils reports for the user's expiry
                    // date. A missing user or date is passed as 0L. When the helper returns true,
                    // the guest path runs; otherwise the user still reaches chat and the gold
                    // event is logged.
                    if (DateUtils.isTimestampWeekOld(UserManager.instance.user?.expiredDate ?: 0L)) {
                        AnalysisHelper.logEvent("live_support_play_app_center_guest_click")
                        // currentActivity is used here rather than getActiveActivity. When it
                        // returns null, the code falls back to the upgrade page instead of showing
                        // the live support dialog.
                        val activity = ActivityStackManager.instance.currentActivity()
                        if (activity == null) {
                            goUpgrade(from = "open_from_app_center")
                        } else {
                            CustomAlertDialog.showLiveSupportDialog(activity).show()
                        }
                    } else {
                        // This branch logs the gold event name even though the user is not gold,
                        // so analytics cannot separate it from the branch above.
                        AnalysisHelper.logEvent("live_support_play_app_center_gold_click")
                        go("/liveChat/chatPage")
                    }
                }
            },
            27 to {
                go("/setting/advice")
            },
            28 to {
                go("/tabAppCenter/dating_gallery")
            },
            36 to {
                go("/tabAppCenter/discreet_icons")
            },
            34 to {
                go("/setting/customizedWink")
            },
            35 to {
                go("/tabAppCenter/std_story")
            },
            38 to {
                go("/tabAppCenter/std_inspirational_story")
            },
            9 to {
                // Opens the main tab and shows the app center tab with the event sub page.
                go("/main/mainTab")
                PageManger.instance.mainPage.value = "/tabAppCenter/appCenter"
                PageManger.instance.subPage.value = "/tabAppCenter/subEventPath"
            },
            43 to {
                // The moment_need_video_tab flag chooses between the standalone video page and the
                // moment tab inside the app center. Code 44 opens the video page with no flag
                // check.
                if (R.bool.moment_need_video_tab.boolean__4()) {
                    go("/moment/tiktokVideo")
                } else {
                    go("/main/mainTab")
                    PageManger.instance.mainPage.value = "/tabAppCenter/appCenter"
                    PageManger.instance.subPage.value = "/moment/momentTab"
                }
            },
            44 to {
                go("/moment/tiktokVideo")
            },
            39 to {
                // Code 39 has an action here but no entry in localCenterList uses that id. It
                // opens the app center tab with the companion list sub page.
                go("/main/mainTab")
                PageManger.instance.mainPage.value = "/tabAppCenter/appCenter"
                PageManger.instance.subPage.value = "/moment/companionList"
            },
            49 to {
                // Records the tap time under KEY_CURRENT_TIME before deciding the route, so the
                // time is stored whichever page opens.
                SharedPreferenceUtil.put("KEY_CURRENT_TIME", System.currentTimeMillis())
                // The stored flag defaults to false, so a user with no saved answer goes to the
                // questionnaire and a user with a saved true goes to the result page. The key
                // string is used exactly as written.
                val isAnswer = SharedPreferenceUtil.get("KEY_IS_ANSWER_BISEXUAL(user_id)", false) as Boolean
                if (isAnswer) {
                    go("/user/BisexualTendencyResult")
                } else {
                    go("/user/BisexualTendency")
                }
            },
            41 to {
                go("/tabAppCenter/lifeWishList")
            },
            19 to {
                go("/tabAppCenter/quotes_list")
            },
            50 to {
                go("/tabAppCenter/recommend_community")
            },
            51 to {
                go("/blog/help_fund")
            },
            53 to {
                go("/setting/set_auto_message")
            },
            56 to {
                // Same route as code 8; both built-in entries with these ids share the same title,
                // content and icon.
                go("/tabAppCenter/showOffYourPics")
            },
            45 to {
                // Code 45 has no built-in entry. It opens the photo manager with photo type 12,
                // while code 63 uses 15 for the same page.
                go("/user/managePhoto") {
                    withInt("photo_type", 12)
                }
            },
            42 to {
                // Codes 42 and 46 share one page and differ only in the test_type they pass (1 for
                // this entry, 2 for code 46) and in the event they log first.
                AnalysisHelper.logEvent("AppCenter_Mi_OpenButton_Click")
                go("/tabAppCenter/millionaire_test") {
                    withInt("test_type", 1)
                }
            },
            46 to {
                AnalysisHelper.logEvent("AppCenter_Bi_AddButton_Click")
                go("/tabAppCenter/millionaire_test") {
                    withInt("test_type", 2)
                }
            },
            58 to {
                // The checks run in order: verified users open the fund page, users with a pending
                // photo verification see a non-cancelable pending dialog, and everyone else gets a
                // prompt whose right button starts verification.
                if (UserManager.instance.user?.isVerified() == true) {
                    go("/tabAppCenter/angleFund")
                } else if (UserManager.instance.user?.isVerifyPhotoPending() == true) {
                    // Precondition: a current activity must exist, because the non-null assertion
                    // throws otherwise; the same holds in the else branch below.
                    val activity = ActivityStackManager.instance.currentActivity()!!
                    // setCancelable(false) keeps the pending dialog from being dismissed by back
                    // press or an outside tap, so the user must use its own buttons.
                    CustomAlertDialog.getPendingStateDialog(activity).apply { setCancelable(false) }.show()
                } else {
                    val activity = ActivityStackManager.instance.currentActivity()!!
                    CustomAlertDialog(
                        activity,
                        string(R.string.label_angle_verify_title),
                        string(R.string.label_angle_verify_content),
                        rightText = string(R.string.verify_now),
                        rightBtnColor = R.color.text_theme,
                        rightAction = {
                            VerifyUserHelper.instance.goVerify()
                        }
                    ).show()
                }
            },
            63 to {
                // Opens the photo manager with photo type 15, then logs the event. The log comes
                // after the navigation call here, while codes 42, 46 and 64 log before it.
                go("/user/managePhoto") {
                    withInt("photo_type", 15)
                }
                AnalysisHelper.logEvent("custom_photo_album_click")
            },
            16 to {
                go("/tabAppCenter/socialMediaBadges")
            },
            64 to {
                AnalysisHelper.logEvent("appCenter_matchOrNot_click")
                go("/tabAppCenter/matchOrNotImage")
            },
            55 to {
                // Precondition: a logged-in user is required because of the non-null assertion. A
                // non-empty music id opens profile editing in music selection mode; an empty one
                // opens the music picker marked as coming from the app center.
                val user = UserManager.instance.user!!
                if (user.music.id.isNotEmpty()) {
                    go("/user/editProfile") {
                        withBoolean("key_choose_music", true)
                    }
                } else {
                    go("/user/spotifyMusic") {
                        withBoolean("isFormAppCenter", true)
                    }
                }
            },
            67 to {
                // Opens the success story page; the built-in entry for code 67 reuses the
                // app_center_succeed icon that code 12 also uses.
                go("/tabAppCenter/success_story")
            },
            70 to {
                // Last action in the table; code 70 matches the pet feed entry at the end of
                // localCenterList.
                go("/tabAppCenter/petFeed")
            }
        )

        /**
         * A const val is inlined at compile time, so declaring it after the map that uses it as a
         * key causes no initialization-order problem.
         */
        const val APP_CENTER_DRIFT_BOTTLE = 31

        // Built-in app center entries.
        var localCenterList = mutableListOf(
            AppCenterEntity(
                string(R.string.app_center_moment_title),
                string(R.string.app_center_moment_content),
                isNewTip = false,
                icon = R.drawable.app_center_moments,
                id = 43
            ),
            AppCenterEntity(
                string(R.string.app_center_moment_videos_title),
                string(R.string.app_center_moment_videos_content),
                isNewTip = false,
                icon = R.drawable.app_center_moments,
                id = 44
            ),
            AppCenterEntity(
                string(R.string.app_center_wedding_title),
                string(R.string.app_center_wedding_content),
                isNewTip = false,
                icon = R.drawable.app_center_wedding,
                id = 24
            ),
            AppCenterEntity(
                string(R.string.app_center_game_title),
                string(R.string.app_center_game_content),
                isNewTip = false,
                icon = R.drawable.app_center_game,
                id = 15
            ),
            AppCenterEntity(
                string(R.string.app_center_bird_title),
                string(R.string.app_center_bird_content),
                isNewTip = false,
                icon = R.drawable.app_center_bird,
                id = 47
            ),
            AppCenterEntity(
                string(R.string.app_center_member_luxuries_title),
                string(R.string.app_center_member_luxuries_content),
                isNewTip = false,
                icon = R.drawable.app_center_icon_luxuries,
                id = 8
            ),
            AppCenterEntity(
                string(R.string.app_center_member_luxuries_title),
                string(R.string.app_center_member_luxuries_content),
                isNewTip = false,
                icon = R.drawable.app_center_icon_luxuries,
                id = 56
            ),
            AppCenterEntity(
                string(R.string.label_my_career_stories),
                string(R.string.label_add_story_hint),
                isNewTip = false,
                icon = R.drawable.app_center_career_story,
                id = 17
            ),
            AppCenterEntity(
                string(R.string.app_center_chatroom_title),
                string(R.string.app_center_chatroom_content),
                isNewTip = true,
                icon = R.drawable.app_center_chatroom,
                id = 6
            ),
            AppCenterEntity(
                string(R.string.app_center_friendly_jokes),
                string(R.string.app_center_friendly_jokes_hint),
                isNewTip = false,
                icon = R.drawable.app_center_jokes,
                id = 11
            ),
            AppCenterEntity(
                string(R.string.edit_profile_business_story),
                string(R.string.app_center_business_content),
                isNewTip = false,
                icon = R.drawable.app_center_succeed,
                id = 12
            ),
            AppCenterEntity(
                string(R.string.edit_profile_body_shape_story).uppercase(),
                string(R.string.app_center_shape_content),
                isNewTip = false,
                icon = R.drawable.app_center_body,
                id = 13
            ),
            AppCenterEntity(
                string(R.string.app_center_safeguarder_title),
                string(R.string.app_center_safeguarder_content),
                isNewTip = false,
                id = 5
            ),
            AppCenterEntity(
                string(R.string.app_center_blog_title),
                string(R.string.app_center_blog_contents),
                isNewTip = true,
                icon = R.drawable.app_center_blogs,
                id = 21
            ),
            AppCenterEntity(
                string(R.string.app_center_condition_title),
                string(R.string.app_center_condition_content),
                isNewTip = false,
                icon = R.drawable.app_center_experience,
                id = 22
            ),
            AppCenterEntity(
                string(R.string.app_center_topic_chatroom_title),
                string(R.string.app_center_topic_chatroom_content),
                isNewTip = true,
                icon = R.drawable.app_center_topic_chatroom,
                id = 23
            ),
            AppCenterEntity(
                string(R.string.app_center_reverse_match_title),
                string(R.string.app_center_reverse_match_content),
                isNewTip = false,
                needGoldIcon = true,
                icon = R.drawable.app_center_match,
                id = 26
            ),
            AppCenterEntity(
                string(R.string.label_std_q_a),
                string(R.string.label_std_q_a_tip),
                isNewTip = false,
                icon = R.drawable.app_center_std_qa,
                id = 20
            ),
            AppCenterEntity(
                string(R.string.app_center_first_idea),
                string(R.string.app_center_first_idea_content),
                isNewTip = false,
                icon = R.drawable.app_center_first_date_ideas,
                id = 25
            ),
            AppCenterEntity(
                string(R.string.app_center_dating_advice),
                string(R.string.app_center_dating_advice_content),
                isNewTip = false,
                icon = R.drawable.app_center_advice,
                id = 27
            ),
            AppCenterEntity(
                string(R.string.app_center_fun_question),
                string(R.string.app_center_question_content),
                isNewTip = false,
                icon = R.drawable.app_center_question,
                id = 30
            ),
            AppCenterEntity(
                string(R.string.app_center_drift_bottle_title),
                string(R.string.app_center_drift_bottle_content),
                isNewTip = false,
                icon = R.drawable.app_center_bottles,
                id = APP_CENTER_DRIFT_BOTTLE
            ),
            AppCenterEntity(
                string(R.string.app_center_valuable_idea_title),
                string(R.string.app_center_valuable_idea_content),
                isNewTip = false,
                needGoldIcon = true,
                icon = R.drawable.app_center_product_innovator,
                id = 29
            ),
            AppCenterEntity(
                string(R.string.app_center_live_support_title_free),
                string(R.string.app_center_live_support_content),
                isNewTip = false,
                needGoldIcon = R.bool.free_live_support.boolean__4().not(),
                icon = R.drawable.app_center_live_support,
                id = 32
            ),
            AppCenterEntity(
                string(R.string.app_center_help_center_title),
                string(R.string.app_center_help_center_content),
                isNewTip = false,
                icon = R.drawable.app_center_help_center,
                id = 3
            ),
            AppCenterEntity(
                string(R.string.app_center_dating_gallery),
                string(R.string.app_center_dating_gallery_content),
                isNewTip = false,
                icon = R.drawable.app_center_dating_gallery,
                id = 28
            ),
            AppCenterEntity(
                string(R.string.app_center_change_icon_title),
                string(R.string.app_center_change_icon_content),
                isNewTip = false,
                needGoldIcon = false,
                icon = R.drawable.app_center_ps_icon,
                id = 36
            ),
            AppCenterEntity(
                string(R.string.app_center_treatment_story_title),
                string(R.string.app_center_treatment_story_content),
                isNewTip = false,
                icon = R.drawable.app_center_treatment_story,
                id = 35
            ),
            AppCenterEntity(
                string(R.string.app_center_inspirational_story_title),
                string(R.string.app_center_inspirational_story_content),
                isNewTip = false,
                icon = R.drawable.app_center_inspirational_story,
                id = 38
            ),
            AppCenterEntity(
                string(R.string.app_center_event_title),
                string(R.string.app_center_event_content),
                isNewTip = true,
                icon = R.drawable.app_center_events,
                id = 9
            ),
            AppCenterEntity(
                string(R.string.app_center_bisexual_title),
                string(R.string.app_center_bisexual_content),
                isNewTip = false,
                needGoldIcon = true,
                icon = R.drawable.app_center_bisexual,
                id = 49
            ),
            AppCenterEntity(
                string(R.string.label_recommend_community_s),
                string(R.string.label_recommend_community_desc),
                isNewTip = false,
                icon = R.drawable.app_center_community,
                id = 50
            ),
            AppCenterEntity(
                string(R.string.app_center_my_life_wish_title),
                string(R.string.app_center_my_life_wish_content),
                isNewTip = false,
                needGoldIcon = true,
                icon = R.drawable.app_center_my_life_wish,
                id = 41
            ),
            AppCenterEntity(
                string(R.string.app_center_quotes_title),
                string(R.string.app_center_quotes_content),
                isNewTip = false,
                needGoldIcon = true,
                icon = R.drawable.app_center_quotes,
                id = 19
            ),

            AppCenterEntity(
                string(R.string.app_center_auto_reply_title),
                string(R.string.app_center_auto_reply_content),
                isNewTip = false,
                needGoldIcon = true,
                icon = R.drawable.app_center_auto_reply,
                id = 53
            ),
            AppCenterEntity(
                string(R.string.app_center_custom_wink_title),
                string(R.string.app_center_custom_wink_content),
                isNewTip = false,
                needGoldIcon = true,
                icon = R.drawable.icon_app_center_custom_winks,
                id = 34
            ),

            AppCenterEntity(
                string(R.string.app_center_help_fund_title),
                string(R.string.app_center_help_fund_content),
                isNewTip = false,
                needGoldIcon = true,
                icon = R.drawable.app_center_help_fund,
                id = 51
            ),
            AppCenterEntity(
                string(R.string.billionaire_test_title),
                string(R.string.billionaire_test_content),
                isNewTip = false,
                needGoldIcon = true,
                icon = R.drawable.icon_app_center_billionaire,
                id = 46
            ),
            AppCenterEntity(
                string(R.string.millionaire_test_title),
                string(R.string.millionaire_test_content),
                isNewTip = false,
                needGoldIcon = true,
                icon = R.drawable.icon_app_center_millionaire,
                id = 42
            ),
            AppCenterEntity(
                string(R.string.mm_angle_fund_for_single_title),
                string(R.string.mm_angle_fund_for_single_content),
                isNewTip = false,
                icon = R.drawable.icon_mm_angle_fund,
                id = 58,
                needGoldIcon = true
            ),
            AppCenterEntity(
                string(R.string.app_center_custom_album_title),
                string(R.string.app_center_custom_album_content),
                isNewTip = false,
                needGoldIcon = true,
                icon = R.drawable.app_center_custom_album,
                id = 63
            ),
            AppCenterEntity(
                string(R.string.social_media_badges_app_center_title),
                string(R.string.social_media_badges_app_center_content),
                isNewTip = false,
                icon = R.drawable.icon_app_center_badges,
                id = 16,
                needGoldIcon = true
            ),
            AppCenterEntity(
                string(R.string.label_app_center_spotify_music),
                string(R.string.label_app_center_spotify_music_desc),
                isNewTip = false,
                icon = R.drawable.icon_app_center_favorite_song,
                id = 55,
                needGoldIcon = true
            ),
            AppCenterEntity(
                string(R.string.label_match_or_not_image),
                string(R.string.label_match_or_not_image_content),
                isNewTip = false,
                icon = R.drawable.icon_app_center_match_or_not,
                id = 64,
                needGoldIcon = true
            ),
            AppCenterEntity(
                string(R.string.label_success_stories),
                string(R.string.app_center_success_story_content),
                isNewTip = false,
                icon = R.drawable.app_center_succeed,
                id = 67
            ),
            AppCenterEntity(
                string(R.string.label_pet_feed),
                string(R.string.label_pet_feed_content),
                isNewTip = false,
                icon = R.drawable.icon_app_center_pet,
                id = 70,
                needGoldIcon = true
            ),
        )

        // Sort type to its display label.
        val sortMap = mapOf(
            1 to "Newest",
            2 to "Most Popular"
        )
    }
}
