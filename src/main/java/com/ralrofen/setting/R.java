package com.ralrofen.setting;

public final class R {
    private R() {
    }

    public static final class color {

        public static final int chang_delete_text_color = 2131099761;

        public static final int chang_phone_text_color = 2131099762;

        public static final int wink_setting_text_color = 2131100804;

        private color() {
        }
    }

    public static final class drawable {

        public static final int ai_loading_left = 2131230854;

        public static final int ai_loading_right = 2131230855;

        public static final int back_dating_assistant = 2131231000;

        public static final int back_setting_millionaire = 2131231004;

        public static final int customer_service_avatar = 2131231408;

        public static final int dating_tips_type_pop_bg = 2131231410;

        public static final int ic_empty_note = 2131231835;

        public static final int ic_note_delete = 2131232069;

        public static final int ic_note_edit = 2131232070;

        public static final int icon_auto_message_more = 2131232186;

        public static final int icon_open_notifications = 2131232384;

        public static final int shadow_open_notifications = 2131233015;

        public static final int shape_add_auto_message_content_bg = 2131233020;

        public static final int shape_add_customized_winks = 2131233025;

        public static final int shape_add_dating_tips_content_bg = 2131233026;

        public static final int shape_app_center_filter = 2131233038;

        public static final int shape_bird_button_bg = 2131233052;

        public static final int shape_change_password_bg = 2131233085;

        public static final int shape_faq_search_bg = 2131233117;

        public static final int shape_font_text_left = 2131233121;

        public static final int shape_font_text_right = 2131233122;

        public static final int shape_hide_info_bg = 2131233129;

        public static final int shape_leaving_reason_comment = 2131233147;

        public static final int shape_lock_small_circle_normal = 2131233153;

        public static final int shape_lock_small_circle_selected = 2131233154;

        public static final int shape_see_who_i_hide = 2131233220;

        public static final int suspend_feedback_edit_border = 2131233303;

        public static final int suspend_feedback_edit_border_radius = 2131233304;

        private drawable() {
        }
    }

    public static final class id {

        public static final int activities = 2131361909;

        public static final int activity_recycler = 2131361911;

        public static final int add_photo_tips = 2131361933;

        public static final int add_photo_title = 2131361934;

        public static final int advice_tips = 2131361944;

        public static final int agreement = 2131361946;

        public static final int already_certified = 2131361956;

        public static final int appbar_layout = 2131361987;

        public static final int arrow = 2131361989;

        public static final int avatar = 2131362017;

        public static final int back = 2131362019;

        public static final int barrier = 2131362027;

        public static final int birdTips = 2131362050;

        public static final int blankView = 2131362051;

        public static final int blockUser = 2131362054;

        public static final int btUnblock = 2131362121;

        public static final int bt_un_hide = 2131362135;

        public static final int btnAdd = 2131362140;

        public static final int btnBackToProfile = 2131362144;

        public static final int btnCancel = 2131362146;

        public static final int btnChangeAccount = 2131362147;

        public static final int btnCleanPattern = 2131362150;

        public static final int btnConfirm = 2131362151;

        public static final int btnForgotPattern = 2131362157;

        public static final int btnLater = 2131362158;

        public static final int btnNext = 2131362159;

        public static final int btnSetNow = 2131362172;

        public static final int btnUpgrade = 2131362182;

        public static final int btnVerify = 2131362184;

        public static final int btn_no = 2131362213;

        public static final int btn_not_resolved = 2131362214;

        public static final int btn_resolved = 2131362220;

        public static final int btn_send_report = 2131362226;

        public static final int btn_to_profile = 2131362229;

        public static final int btn_un_hide = 2131362231;

        public static final int btn_who_i_hide = 2131362242;

        public static final int btn_yes = 2131362245;

        public static final int cancel = 2131362265;

        public static final int captcha = 2131362270;

        public static final int captcha_code = 2131362271;

        public static final int captcha_title = 2131362273;

        public static final int cbAgreement = 2131362307;

        public static final int cb_check = 2131362310;

        public static final int change_email = 2131362328;

        public static final int change_password = 2131362329;

        public static final int change_phone_number = 2131362330;

        public static final int change_wink = 2131362331;

        public static final int chat_title = 2131362340;

        public static final int chats = 2131362341;

        public static final int chats_tips = 2131362342;

        public static final int check_item = 2131362345;

        public static final int check_item_sync_moment = 2131362346;

        public static final int checkbox = 2131362349;

        public static final int choose_topic = 2131362352;

        public static final int clPhoneNumber = 2131362404;

        public static final int clReason = 2131362409;

        public static final int clVerifyCode = 2131362429;

        public static final int cn_code = 2131362466;

        public static final int communityGuidelines = 2131362474;

        public static final int confirm = 2131362488;

        public static final int confirm_email_title = 2131362491;

        public static final int confirm_password = 2131362492;

        public static final int confirm_password_clear = 2131362493;

        public static final int confirm_password_tips = 2131362494;

        public static final int confirm_password_title = 2131362495;

        public static final int conform_password_see = 2131362496;

        public static final int connections = 2131362497;

        public static final int constraint = 2131362500;

        public static final int constraintStd = 2131362501;

        public static final int constraint_dating_assistant = 2131362503;

        public static final int contact_title = 2131362507;

        public static final int contact_us = 2131362508;

        public static final int container = 2131362509;

        public static final int content = 2131362513;

        public static final int contentTip = 2131362517;

        public static final int content_count = 2131362519;

        public static final int content_tips = 2131362521;

        public static final int copyRight = 2131362531;

        public static final int cs_info = 2131362571;

        public static final int cs_root = 2131362586;

        public static final int current = 2131362596;

        public static final int current_email = 2131362600;

        public static final int current_password = 2131362601;

        public static final int current_phone = 2131362602;

        public static final int customWink = 2131362605;

        public static final int dataLoading = 2131362622;

        public static final int dating_tip = 2131362625;

        public static final int deleteAccount = 2131362639;

        public static final int delete_account = 2131362641;

        public static final int delete_tip = 2131362643;

        public static final int detail = 2131362657;

        public static final int detail_title = 2131362659;

        public static final int details = 2131362660;

        public static final int disable_account = 2131362681;

        public static final int disable_my_count_tip = 2131362682;

        public static final int disable_or_delete_account = 2131362683;

        public static final int discreet_icon = 2131362690;

        public static final int driverLine = 2131362719;

        public static final int edit_type = 2131362747;

        public static final int email_tips = 2131362751;

        public static final int email_title = 2131362752;

        public static final int etContent = 2131362808;

        public static final int etOtherReason = 2131362823;

        public static final int etPhoneNumber = 2131362825;

        public static final int etSearch = 2131362829;

        public static final int et_confirm_email = 2131362850;

        public static final int et_content = 2131362851;

        public static final int et_email = 2131362854;

        public static final int et_new_email = 2131362866;

        public static final int et_password = 2131362868;

        public static final int et_tell_more = 2131362881;

        public static final int et_title = 2131362884;

        public static final int et_verify_code = 2131362886;

        public static final int faq = 2131362949;

        public static final int feedback = 2131362950;

        public static final int feedback_new_title = 2131362952;

        public static final int fab = 2131362945;

        public static final int first = 2131362969;

        public static final int fontSize = 2131363037;

        public static final int forget = 2131363040;

        public static final int fsv_font_size = 2131363065;

        public static final int gpLiveSupport = 2131363089;

        public static final int group_category = 2131363111;

        public static final int group_loading = 2131363117;

        public static final int guideLineReceive = 2131363139;

        public static final int guideLineSend = 2131363140;

        public static final int hideMember = 2131363154;

        public static final int hideMessage = 2131363155;

        public static final int hide_layout = 2131363158;

        public static final int hide_name = 2131363159;

        public static final int hide_time = 2131363160;

        public static final int icon_assistant = 2131363206;

        public static final int idMain = 2131363218;

        public static final int imgLiveSupport = 2131363263;

        public static final int imgReceiveAvatar = 2131363270;

        public static final int imgReceiveAvatarEnable = 2131363271;

        public static final int imgSelfAvatar = 2131363274;

        public static final int imgTakePicture = 2131363276;

        public static final int item_container = 2131363346;

        public static final int item_tips = 2131363355;

        public static final int item_tips_sync_moment = 2131363356;

        public static final int ivAddPhoto = 2131363363;

        public static final int ivClose = 2131363397;

        public static final int ivCode = 2131363399;

        public static final int ivDelete = 2131363407;

        public static final int ivEmpty = 2131363421;

        public static final int ivIcon = 2131363445;

        public static final int ivMore = 2131363469;

        public static final int ivPatternShow = 2131363479;

        public static final int ivPhoneClear = 2131363483;

        public static final int ivPicture = 2131363486;

        public static final int ivSelect = 2131363510;

        public static final int ivTop = 2131363538;

        public static final int iv_avatar = 2131363581;

        public static final int iv_back = 2131363584;

        public static final int iv_clear = 2131363611;

        public static final int iv_clear_confirm_email = 2131363612;

        public static final int iv_clear_new_email = 2131363615;

        public static final int iv_clear_pwd = 2131363618;

        public static final int iv_delete = 2131363629;

        public static final int iv_edit = 2131363634;

        public static final int iv_loading_left = 2131363671;

        public static final int iv_loading_right = 2131363672;

        public static final int iv_note = 2131363699;

        public static final int iv_open = 2131363700;

        public static final int iv_see = 2131363734;

        public static final int iv_see_password = 2131363735;

        public static final int iv_share = 2131363737;

        public static final int likeRecycler = 2131363841;

        public static final int llEnd = 2131363883;

        public static final int llLiveSupport = 2131363892;

        public static final int llNotShareInformation = 2131363897;

        public static final int llRoot = 2131363909;

        public static final int ll_content = 2131363940;

        public static final int ll_try = 2131363980;

        public static final int ll_upgrade = 2131363983;

        public static final int lnlEmpty = 2131364005;

        public static final int lnlError = 2131364006;

        public static final int lnlExpired = 2131364007;

        public static final int lnlRenew = 2131364017;

        public static final int lnlSearch = 2131364019;

        public static final int loadingView = 2131364034;

        public static final int message = 2131364123;

        public static final int name = 2131364238;

        public static final int name_title = 2131364239;

        public static final int new_email_title = 2131364274;

        public static final int new_password = 2131364275;

        public static final int new_password_clear = 2131364276;

        public static final int new_password_see = 2131364277;

        public static final int new_password_title = 2131364278;

        public static final int next = 2131364279;

        public static final int no_verified_phone_number = 2131364286;

        public static final int noteTip = 2131364293;

        public static final int noticeCollection = 2131364295;

        public static final int nsContent = 2131364301;

        public static final int nsv_root = 2131364305;

        public static final int open_notifications = 2131364318;

        public static final int otherPlatforms = 2131364340;

        public static final int page_view = 2131364345;

        public static final int password = 2131364353;

        public static final int password_title = 2131364355;

        public static final int payment_detail_info = 2131364361;

        public static final int payment_detail_info_bottom = 2131364362;

        public static final int payment_detail_info_bottom_1 = 2131364363;

        public static final int payment_detail_info_click = 2131364364;

        public static final int payment_detail_info_content = 2131364365;

        public static final int payment_detail_info_lab = 2131364366;

        public static final int payment_detail_info_top = 2131364367;

        public static final int payments = 2131364368;

        public static final int phoneNumber = 2131364414;

        public static final int phone_title = 2131364416;

        public static final int photo_tip = 2131364427;

        public static final int policy = 2131364441;

        public static final int privacy = 2131364467;

        public static final int privacySafeguarder = 2131364468;

        public static final int privateNote = 2131364469;

        public static final int profile_recycler = 2131364477;

        public static final int raChangePattern = 2131364502;

        public static final int raInAppNotification = 2131364505;

        public static final int raPushNotification = 2131364507;

        public static final int raiGoogle = 2131364509;

        public static final int rank_list = 2131364511;

        public static final int rate = 2131364512;

        public static final int rcAutoReply = 2131364518;

        public static final int rcBlogComment = 2131364519;

        public static final int rcBlogLike = 2131364520;

        public static final int rcDriftBottle = 2131364521;

        public static final int rcEventComment = 2131364522;

        public static final int rcEventLike = 2131364523;

        public static final int rcLikesYou = 2131364524;

        public static final int rcMatches = 2131364525;

        public static final int rcMessage = 2131364526;

        public static final int rcMomentComment = 2131364527;

        public static final int rcMomentLike = 2131364528;

        public static final int rcNewMsg = 2131364529;

        public static final int rcPatternLock = 2131364530;

        public static final int rcPhotoRequest = 2131364531;

        public static final int rcPrivatePhotoRequest = 2131364532;

        public static final int rcProfileComment = 2131364533;

        public static final int rcProfileLike = 2131364534;

        public static final int rcSharePrivatePhoto = 2131364535;

        public static final int rcTeamChannel = 2131364536;

        public static final int rcViewedYou = 2131364537;

        public static final int rcVisitor = 2131364538;

        public static final int rcWinks = 2131364539;

        public static final int recycler = 2131364553;

        public static final int recycler_picture = 2131364559;

        public static final int recycler_reason = 2131364560;

        public static final int reason_arrow = 2131364544;

        public static final int reason_title = 2131364545;

        public static final int renewPremium = 2131364569;

        public static final int renew_on_tips = 2131364570;

        public static final int report_header = 2131364579;

        public static final int reset = 2131364587;

        public static final int resetPasses = 2131364588;

        public static final int rlRoot = 2131364613;

        public static final int rl_verify_id = 2131364617;

        public static final int root_layout = 2131364621;

        public static final int rvAutoMessageList = 2131364633;

        public static final int rvCodeData = 2131364635;

        public static final int rvCustomWinkList = 2131364639;

        public static final int rvShowPattern = 2131364651;

        public static final int rv_category = 2131364667;

        public static final int rv_list = 2131364678;

        public static final int sb_block = 2131364725;

        public static final int scroll = 2131364730;

        public static final int scrollView = 2131364733;

        public static final int second = 2131364759;

        public static final int select_email = 2131364770;

        public static final int select_phone = 2131364772;

        public static final int send = 2131364776;

        public static final int send_button = 2131364778;

        public static final int share_game = 2131364786;

        public static final int show_fail_code = 2131364800;

        public static final int sign_out = 2131364806;

        public static final int space_bottom = 2131364839;

        public static final int split = 2131364849;

        public static final int srl_content = 2131364868;

        public static final int sub_content = 2131364926;

        public static final int sub_title = 2131364927;

        public static final int sv_root = 2131364944;

        public static final int tell_more_title = 2131364978;

        public static final int thumb = 2131365010;

        public static final int tips = 2131365021;

        public static final int title = 2131365024;

        public static final int titleTip = 2131365037;

        public static final int title_count = 2131365039;

        public static final int toll_phone = 2131365044;

        public static final int toll_phone_second = 2131365045;

        public static final int tool_bar = 2131365046;

        public static final int top_part = 2131365065;

        public static final int topic = 2131365067;

        public static final int topic_title = 2131365069;

        public static final int tvAddPhotos = 2131365104;

        public static final int tvAgeAndRegion = 2131365110;

        public static final int tvBlogCommentTip = 2131365137;

        public static final int tvBlogLikeTip = 2131365138;

        public static final int tvCode = 2131365176;

        public static final int tvCommentCount = 2131365183;

        public static final int tvContent = 2131365194;

        public static final int tvContentOne = 2131365195;

        public static final int tvContentThree = 2131365196;

        public static final int tvContentTwo = 2131365198;

        public static final int tvDeleteAccount = 2131365225;

        public static final int tvDeleteMyAccount = 2131365226;

        public static final int tvDesRequire = 2131365230;

        public static final int tvDriftBottleTip = 2131365238;

        public static final int tvEditPhone = 2131365242;

        public static final int tvEmptyContent = 2131365251;

        public static final int tvEmptyTitle = 2131365254;

        public static final int tvError = 2131365256;

        public static final int tvEventCommentTip = 2131365258;

        public static final int tvEventLikeTip = 2131365259;

        public static final int tvFeedback = 2131365267;

        public static final int tvFootTip = 2131365271;

        public static final int tvHeaderTip = 2131365291;

        public static final int tvIndicator = 2131365317;

        public static final int tvLimit = 2131365345;

        public static final int tvLiveSupport = 2131365347;

        public static final int tvMaxTip = 2131365356;

        public static final int tvNotGetMessage = 2131365396;

        public static final int tvNote = 2131365400;

        public static final int tvOpenAutoRenew = 2131365414;

        public static final int tvOtherTitle = 2131365418;

        public static final int tvPending = 2131365421;

        public static final int tvPermanentlyDelete = 2131365423;

        public static final int tvPrompt = 2131365448;

        public static final int tvPwdStrengthTips = 2131365451;

        public static final int tvReason = 2131365458;

        public static final int tvReasonTitle = 2131365459;

        public static final int tvReceiveConversation = 2131365461;

        public static final int tvReceiveConversationEnable = 2131365462;

        public static final int tvRenew = 2131365469;

        public static final int tvRequire = 2131365477;

        public static final int tvSearchTip = 2131365498;

        public static final int tvSelectedStd = 2131365504;

        public static final int tvSenderConversation = 2131365510;

        public static final int tvSentVerify = 2131365511;

        public static final int tvSetLockTitle = 2131365515;

        public static final int tvTip = 2131365551;

        public static final int tvTipOne = 2131365553;

        public static final int tvTipTwo = 2131365554;

        public static final int tvTips = 2131365555;

        public static final int tvTipsConfirm = 2131365556;

        public static final int tvTitle = 2131365557;

        public static final int tvTitleDe = 2131365558;

        public static final int tvTry = 2131365573;

        public static final int tvTryPhoneCall = 2131365574;

        public static final int tvUpgrade = 2131365581;

        public static final int tvUpgradeToPremium = 2131365587;

        public static final int tvUserName = 2131365594;

        public static final int tvVerifyError = 2131365606;

        public static final int tvVerifyTips = 2131365615;

        public static final int tv_add = 2131365645;

        public static final int tv_age_and_region = 2131365656;

        public static final int tv_ai_answer = 2131365658;

        public static final int tv_answering = 2131365672;

        public static final int tv_block_label = 2131365687;

        public static final int tv_cancel = 2131365720;

        public static final int tv_category_title = 2131365729;

        public static final int tv_copy_right = 2131365759;

        public static final int tv_count_tip = 2131365762;

        public static final int tv_dating_assistant_advantage = 2131365773;

        public static final int tv_delete_tips = 2131365775;

        public static final int tv_disable_sub_title = 2131365780;

        public static final int tv_disable_tip1 = 2131365781;

        public static final int tv_disable_tip2 = 2131365782;

        public static final int tv_disable_tip3 = 2131365783;

        public static final int tv_disable_tip4 = 2131365784;

        public static final int tv_email_address = 2131365795;

        public static final int tv_email_title = 2131365796;

        public static final int tv_footer_tip = 2131365822;

        public static final int tv_invalid_confirm_email = 2131365859;

        public static final int tv_invalid_new_email = 2131365860;

        public static final int tv_invalid_password = 2131365861;

        public static final int tv_itemize_count = 2131365868;

        public static final int tv_keep_notifications = 2131365870;

        public static final int tv_label = 2131365873;

        public static final int tv_like_me_header = 2131365891;

        public static final int tv_location = 2131365901;

        public static final int tv_login_tips = 2131365908;

        public static final int tv_name = 2131365936;

        public static final int tv_note_content = 2131365946;

        public static final int tv_notification_tip = 2131365949;

        public static final int tv_number = 2131365952;

        public static final int tv_private_note__header = 2131365983;

        public static final int tv_protocol = 2131365995;

        public static final int tv_read_answer = 2131366015;

        public static final int tv_renew_tip = 2131366029;

        public static final int tv_send = 2131366053;

        public static final int tv_tips = 2131366098;

        public static final int tv_title = 2131366102;

        public static final int tv_update_time = 2131366116;

        public static final int tv_user_name = 2131366128;

        public static final int tv_username = 2131366131;

        public static final int tv_version = 2131366141;

        public static final int tv_what_included = 2131366150;

        public static final int typeTip = 2131366157;

        public static final int upRightTriangle = 2131366172;

        public static final int vCode = 2131366208;

        public static final int vLockPatternItem = 2131366220;

        public static final int version = 2131366261;

        public static final int version_update = 2131366262;

        public static final int view = 2131366287;

        public static final int viewAddBackground = 2131366290;

        public static final int vp_content = 2131366354;

        public static final int vei_divider = 2131366245;

        public static final int webview = 2131366364;

        public static final int your_email = 2131366404;

        private id() {
        }
    }

    public static final class layout {

        public static final int activity_about = 2131558428;

        public static final int activity_add_dating_tip = 2131558432;

        public static final int activity_advice = 2131558441;

        public static final int activity_bird_rank_list_webview = 2131558450;

        public static final int activity_bird_webview = 2131558451;

        public static final int activity_blocked_list = 2131558456;

        public static final int activity_cancel_subcription = 2131558466;

        public static final int activity_choose_notification_setting = 2131558484;

        public static final int activity_customized_wink = 2131558495;

        public static final int activity_dating_assistant = 2131558496;

        public static final int activity_delete_account = 2131558498;

        public static final int activity_delete_account_confirm = 2131558499;

        public static final int activity_delete_account_other = 2131558500;

        public static final int activity_disable_account = 2131558505;

        public static final int activity_feeabck_ai_answer_result = 2131558531;

        public static final int activity_feedback = 2131558532;

        public static final int activity_framelayout = 2131558537;

        public static final int activity_help_faq = 2131558550;

        public static final int activity_in_app_notification = 2131558551;

        public static final int activity_other_platforms = 2131558574;

        public static final int activity_pattern_lock = 2131558575;

        public static final int activity_pattern_lock_guide = 2131558576;

        public static final int activity_payment_history = 2131558578;

        public static final int activity_privacy_safe_guarder = 2131558589;

        public static final int activity_push_notification = 2131558594;

        public static final int activity_report = 2131558605;

        public static final int activity_report_chat_room = 2131558606;

        public static final int activity_reset_passes = 2131558615;

        public static final int activity_set_auto_message = 2131558620;

        public static final int activity_set_pattern_lock = 2131558621;

        public static final int activity_setting = 2131558622;

        public static final int activity_suspend_feedback_acivity = 2131558640;

        public static final int activity_usert_set_font_size = 2131558651;

        public static final int activity_webview = 2131558675;

        public static final int app_center_popwindow_filter = 2131558681;

        public static final int auto_message_footer_view = 2131558683;

        public static final int auto_message_header_view = 2131558684;

        public static final int block_list_empty_view = 2131558685;

        public static final int custom_wink_footer_view = 2131558743;

        public static final int dialog_add_auto_message = 2131558764;

        public static final int dialog_add_custom_wink = 2131558766;

        public static final int dialog_ai_answer = 2131558772;

        public static final int dialog_delete_account = 2131558813;

        public static final int dialog_disable_account = 2131558814;

        public static final int dialog_edit_auto_message = 2131558815;

        public static final int dialog_edit_custom_wink = 2131558817;

        public static final int fragment_new_notification = 2131558963;

        public static final int frg_setting = 2131559035;

        public static final int frg_setting_about = 2131559036;

        public static final int frg_setting_advice = 2131559037;

        public static final int frg_setting_change_email = 2131559038;

        public static final int frg_setting_change_password = 2131559039;

        public static final int frg_setting_change_phone_number = 2131559040;

        public static final int frg_setting_faq = 2131559041;

        public static final int frg_setting_filter_advice = 2131559042;

        public static final int frg_setting_notification = 2131559043;

        public static final int frg_setting_payment_history = 2131559044;

        public static final int frg_setting_privacy = 2131559045;

        public static final int frg_setting_wink = 2131559046;

        public static final int header_block_list = 2131559057;

        public static final int header_hidden_top_tips = 2131559060;

        public static final int header_private_note = 2131559061;

        public static final int item_advice_second_title_item = 2131559078;

        public static final int item_auto_message = 2131559094;

        public static final int item_choose_advice_type = 2131559129;

        public static final int item_choose_advice_type_title = 2131559130;

        public static final int item_custom_wink = 2131559227;

        public static final int item_feedback_album_add = 2131559240;

        public static final int item_feedback_photo = 2131559241;

        public static final int item_history_payment = 2131559260;

        public static final int item_lock_pattern_show = 2131559272;

        public static final int item_photo_album_add = 2131559324;

        public static final int item_private_note = 2131559344;

        public static final int item_report_reason = 2131559410;

        public static final int item_setting_advice_category_title = 2131559427;

        public static final int item_setting_advice_item = 2131559428;

        public static final int item_setting_advice_title = 2131559429;

        public static final int item_setting_block_item = 2131559430;

        public static final int item_setting_faq_item = 2131559431;

        public static final int item_setting_faq_title = 2131559432;

        public static final int item_setting_hide_from_message = 2131559433;

        public static final int item_setting_hide_from_search_item = 2131559434;

        public static final int item_setting_premium = 2131559435;

        public static final int item_setting_privacy = 2131559436;

        public static final int item_setting_privacy_selected_std = 2131559437;

        public static final int item_setting_sync_moment = 2131559438;

        public static final int item_setting_wink = 2131559439;

        public static final int item_tab_title = 2131559466;

        public static final int layout_comment_count = 2131559541;

        public static final int layout_comment_empty_view = 2131559542;

        public static final int layout_custom_wink_empty = 2131559551;

        public static final int layout_faq_search_empty = 2131559605;

        public static final int layout_hide_from_message_empty = 2131559613;

        public static final int layout_hide_from_search = 2131559614;

        public static final int layout_hide_from_search_empty = 2131559615;

        public static final int payment_empty_view = 2131559798;

        public static final int pop_dating_tips_type_select = 2131559800;

        public static final int private_note_empty_view = 2131559813;

        public static final int toolbar_report = 2131559831;

        private layout() {
        }
    }

    public static final class string {

        public static final int add_an_auto_reply_message = 2132017268;

        public static final int add_dating_tips = 2132017274;

        public static final int add_dating_tips_content = 2132017275;

        public static final int advice_filter_content = 2132017320;

        public static final int advice_filter_title = 2132017321;

        public static final int advice_to_other_members_tip = 2132017325;

        public static final int all_rights_reserved = 2132017336;

        public static final int auto_message_discard_edit = 2132017555;

        public static final int auto_message_enable_text = 2132017556;

        public static final int auto_message_footer_text = 2132017557;

        public static final int auto_message_header_text = 2132017558;

        public static final int auto_message_more_than_tip = 2132017559;

        public static final int cancel_subscription_one_tip = 2132017706;

        public static final int cancel_subscription_two_tip = 2132017707;

        public static final int change_phone_number_tips = 2132017774;

        public static final int custom_wink_desc_tip = 2132017961;

        public static final int custom_wink_footer_text = 2132017963;

        public static final int custom_wink_more_than_tip = 2132017964;

        public static final int dating_assistant_advantage = 2132017968;

        public static final int dating_assistant_tips = 2132017969;

        public static final int delete_auto_message_tip = 2132017982;

        public static final int delete_custom_wink_tip = 2132017985;

        public static final int details_of_condition_tip = 2132018008;

        public static final int drugs_take_dosages_tip = 2132018074;

        public static final int efficacy_tip = 2132018170;

        public static final int email_address_does_not_match = 2132018171;

        public static final int enable_current_travel_location_tip = 2132018203;

        public static final int hide_from_all_member_tip = 2132018409;

        public static final int label_Notifications = 2132018540;

        public static final int label_account_and_security = 2132018562;

        public static final int label_add_phone_number = 2132018592;

        public static final int label_advice_content = 2132018613;

        public static final int label_advice_headline = 2132018614;

        public static final int label_ai_answer = 2132018619;

        public static final int label_ai_answer_title = 2132018620;

        public static final int label_ai_answer_useful = 2132018621;

        public static final int label_all_app_empty_tip = 2132018624;

        public static final int label_answering = 2132018647;

        public static final int label_ask_anonymously = 2132018661;

        public static final int label_asked_by_anonymous_in = 2132018663;

        public static final int label_close_notification_tip = 2132018850;

        public static final int label_continue_cancellation = 2132018880;

        public static final int label_custom_wink_pending = 2132018902;

        public static final int label_customer_support = 2132018904;

        public static final int label_delete_account_tip_one = 2132018914;

        public static final int label_delete_account_tip_two = 2132018915;

        public static final int label_details = 2132018929;

        public static final int label_feedback_verify_email = 2132019016;

        public static final int label_general_preference = 2132019070;

        public static final int label_in_app_notifications = 2132019141;

        public static final int label_include_chat_messages = 2132019142;

        public static final int label_initiate_contact_only_content = 2132019152;

        public static final int label_initiate_contact_only_title = 2132019153;

        public static final int label_is_hidden_open_profile_content = 2132019168;

        public static final int label_is_hidden_open_profile_title = 2132019169;

        public static final int label_likes_you = 2132019204;

        public static final int label_likes_you_notification_tip = 2132019205;

        public static final int label_new_msg = 2132019312;

        public static final int label_new_phone_number = 2132019313;

        public static final int label_no_phone = 2132019324;

        public static final int label_not_resolved = 2132019338;

        public static final int label_notification_new_msg_tip = 2132019343;

        public static final int label_notify_me = 2132019345;

        public static final int label_other_platforms_tips = 2132019364;

        public static final int label_other_platforms_title = 2132019365;

        public static final int label_permanently_delete = 2132019387;

        public static final int label_push_notifications = 2132019466;

        public static final int label_rank_list = 2132019484;

        public static final int label_report_continue = 2132019527;

        public static final int label_resolved = 2132019538;

        public static final int label_select_category = 2132019590;

        public static final int label_share_the_game = 2132019609;

        public static final int label_sort_by = 2132019663;

        public static final int label_std_Counselor = 2132019684;

        public static final int label_std_comment_hint = 2132019685;

        public static final int label_std_details_comment_num = 2132019686;

        public static final int label_std_details_comments_num = 2132019687;

        public static final int label_submit = 2132019696;

        public static final int label_submit_anonymously = 2132019697;

        public static final int label_subscriptions = 2132019699;

        public static final int label_viewed_you = 2132019907;

        public static final int label_viewed_you_notification_tip = 2132019908;

        public static final int label_what_included = 2132019923;

        public static final int last_updated = 2132019982;

        public static final int leave_page_content = 2132019985;

        public static final int leave_page_title = 2132019986;

        public static final int leave_report_page_content = 2132019988;

        public static final int more_information = 2132020217;

        public static final int more_information_login = 2132020218;

        public static final int my_favorite_notes = 2132020322;

        public static final int other_types_of_treatments_tip = 2132020458;

        public static final int provide_payment_receipt = 2132020612;

        public static final int read_ai_answer = 2132020656;

        public static final int report_title = 2132020711;

        public static final int reset_passes = 2132020725;

        public static final int setting_keep_notification_on = 2132020830;

        public static final int setting_open_notification_title_tips = 2132020874;

        public static final int setting_title_customized_winks = 2132020911;

        public static final int setting_title_my_customized_winks = 2132020920;

        public static final int side_effects_tip = 2132020953;

        public static final int str_attachments = 2132021038;

        public static final int str_characters_minimum = 2132021039;

        public static final int string_current_phone_number = 2132021077;

        public static final int string_no_set = 2132021093;

        public static final int suspend_feedback_detail_tip = 2132021144;

        public static final int suspend_feedback_verified_tip = 2132021150;

        public static final int text_size_contact_us = 2132021187;

        public static final int tip_check_new_email_same_original = 2132021218;

        public static final int tips_itemize_count = 2132021287;

        public static final int title_of_story_tip = 2132021352;

        public static final int type_of_dating_advice = 2132021425;

        public static final int upgrade_to_edit_or_delete_customized_winks = 2132021470;

        private string() {
        }
    }

    public static final class style {

        public static final int setting_module_title = 2132084031;

        public static final int style_font_text = 2132084040;

        private style() {
        }
    }
}
