package com.ralrofen.moment;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int bg_companion_type = 0x7f080140;

    public static final int bg_video_view_count = 0x7f0801a1;

    public static final int custom_seekbar = 0x7f0802af;

    public static final int events_badge_joined = 0x7f0803a8;

    public static final int ic_events_time_end = 0x7f08045d;

    public static final int ic_events_time_start = 0x7f08045e;

    public static final int ic_guide_tiktok = 0x7f08048a;

    public static final int ic_pin = 0x7f08054e;

    public static final int icon_choose_cover_normal = 0x7f08060f;

    public static final int icon_choose_cover_selected = 0x7f080610;

    public static final int icon_close_dialog = 0x7f080615;

    public static final int icon_play = 0x7f080695;

    public static final int icon_stop = 0x7f0806ec;

    public static final int mm_ic_tab_messages_selector_white = 0x7f0807c5;

    public static final int mm_ic_tab_messages_white = 0x7f0807c6;

    public static final int mm_indicator_selector_white = 0x7f0807ca;

    public static final int moment_picture_count_bg = 0x7f0807cb;

    public static final int moment_video_cover_bg = 0x7f0807cd;

    public static final int nav_ic_more = 0x7f080811;

    public static final int overall_ic_comments_blank = 0x7f080832;

    public static final int select_choose_cover = 0x7f0808ac;

    public static final int select_tiktok_like = 0x7f0808b6;

    public static final int selector_tab_indicator_white = 0x7f0808ea;

    public static final int selector_tab_message_white = 0x7f0808ed;

    public static final int shape_add_companion_content_bg = 0x7f080900;

    public static final int shape_companion_bg = 0x7f080946;

    public static final int shape_companion_detail_bg = 0x7f080947;

    public static final int shape_companion_move_tag_bg = 0x7f080948;

    public static final int shape_edit_moments_bg = 0x7f080956;

    public static final int shape_event_month = 0x7f08095a;

    public static final int shape_event_time = 0x7f08095b;

    public static final int shape_item_moment_add_bg = 0x7f080976;

    public static final int shape_moment_item_tag = 0x7f08098d;

    public static final int shape_search_location_bg_normal = 0x7f0809c1;

    public static final int shape_tag_moment_item = 0x7f0809df;

    public static final int shape_video_seekbar = 0x7f0809f6;

    public static final int shape_white_stoke = 0x7f080a03;

    public static final int video_top_flag = 0x7f080a7f;

    private drawable() {}
  }

  public static final class id {
    public static final int addBaseIv = 0x7f0a0083;

    public static final int addMomentViewBtn = 0x7f0a0086;

    public static final int addPollView = 0x7f0a0088;

    public static final int addTags = 0x7f0a0089;

    public static final int add_cover = 0x7f0a008a;

    public static final int add_video_tips = 0x7f0a0090;

    public static final int arrow = 0x7f0a00c5;

    public static final int askQuestionEt = 0x7f0a00cc;

    public static final int askQuestionTip = 0x7f0a00cd;

    public static final int avatar = 0x7f0a00e1;

    public static final int back = 0x7f0a00e3;

    public static final int backToTop = 0x7f0a00e4;

    public static final int back_tiny = 0x7f0a00e5;

    public static final int barrier = 0x7f0a00eb;

    public static final int bgView = 0x7f0a00fc;

    public static final int bottom_background = 0x7f0a0122;

    public static final int bottom_progressbar = 0x7f0a0127;

    public static final int btnDecline = 0x7f0a0169;

    public static final int checkbox = 0x7f0a022d;

    public static final int choiceLength = 0x7f0a022f;

    public static final int cityTv = 0x7f0a0235;

    public static final int city_ll = 0x7f0a0237;

    public static final int clAddMoment = 0x7f0a023d;

    public static final int clBasicInfo = 0x7f0a0241;

    public static final int clContent = 0x7f0a0246;

    public static final int clName = 0x7f0a0261;

    public static final int clOtherInfo = 0x7f0a0263;

    public static final int clRoot = 0x7f0a026b;

    public static final int clVideo = 0x7f0a0280;

    public static final int companionContent = 0x7f0a02ab;

    public static final int companionLocation = 0x7f0a02ad;

    public static final int companionLocationDetail = 0x7f0a02ae;

    public static final int companionSize = 0x7f0a02af;

    public static final int companionTitle = 0x7f0a02b0;

    public static final int companionType = 0x7f0a02b1;

    public static final int constraint_time = 0x7f0a02c8;

    public static final int container = 0x7f0a02cd;

    public static final int containerView = 0x7f0a02ce;

    public static final int content = 0x7f0a02d1;

    public static final int contentTip = 0x7f0a02d5;

    public static final int conversationItemRoot = 0x7f0a02de;

    public static final int countryTv = 0x7f0a02e8;

    public static final int country_ll = 0x7f0a02ea;

    public static final int cover_recycle = 0x7f0a02ed;

    public static final int cs_discuss_tip = 0x7f0a0307;

    public static final int cs_toolbar = 0x7f0a031d;

    public static final int cs_top_action = 0x7f0a031e;

    public static final int current = 0x7f0a0324;

    public static final int dataGroup = 0x7f0a033c;

    public static final int dataList = 0x7f0a033d;

    public static final int dataLoading = 0x7f0a033e;

    public static final int dayView = 0x7f0a0343;

    public static final int decorationView = 0x7f0a034b;

    public static final int delete_cache = 0x7f0a0352;

    public static final int destination = 0x7f0a0360;

    public static final int detailContainer = 0x7f0a0362;

    public static final int driverLine = 0x7f0a039f;

    public static final int edit_size = 0x7f0a03b9;

    public static final int edit_type = 0x7f0a03bb;

    public static final int endContainer = 0x7f0a03cb;

    public static final int endDate = 0x7f0a03cc;

    public static final int endDateHint = 0x7f0a03cd;

    public static final int endDateTip = 0x7f0a03ce;

    public static final int endResult = 0x7f0a03d0;

    public static final int endTime = 0x7f0a03d1;

    public static final int errorStateContentTextView = 0x7f0a03e9;

    public static final int errorStateImageView = 0x7f0a03ea;

    public static final int errorStateTitleTextView = 0x7f0a03ec;

    public static final int etChatSearch = 0x7f0a03f5;

    public static final int et_comment = 0x7f0a0420;

    public static final int et_content = 0x7f0a0423;

    public static final int et_nacho_content = 0x7f0a042f;

    public static final int et_title = 0x7f0a0444;

    public static final int eventSize = 0x7f0a0449;

    public static final int eventType = 0x7f0a044a;

    public static final int failed_tip = 0x7f0a0484;

    public static final int flMedia = 0x7f0a04b5;

    public static final int flRight = 0x7f0a04b7;

    public static final int flex_icons = 0x7f0a04d2;

    public static final int footer = 0x7f0a04de;

    public static final int fullscreen = 0x7f0a04fb;

    public static final int gpVideo = 0x7f0a0516;

    public static final int group_pin = 0x7f0a0532;

    public static final int group_switch_can_attend = 0x7f0a0537;

    public static final int guide = 0x7f0a0541;

    public static final int guideLine = 0x7f0a0542;

    public static final int hourView = 0x7f0a0562;

    public static final int ibDelete = 0x7f0a0567;

    public static final int ibMore = 0x7f0a0569;

    public static final int ib_heart_backUp = 0x7f0a056c;

    public static final int ib_item_detail_comment_more = 0x7f0a056d;

    public static final int ib_item_reply_comment_more = 0x7f0a056e;

    public static final int ib_more = 0x7f0a0572;

    public static final int imgAddCompanion = 0x7f0a05a9;

    public static final int imgAddMoment = 0x7f0a05aa;

    public static final int imgTakePicture = 0x7f0a05cc;

    public static final int include_bar = 0x7f0a05f1;

    public static final int indicatorView = 0x7f0a05f7;

    public static final int indicatorViewContainer = 0x7f0a05f8;

    public static final int indicatorViewFilter = 0x7f0a05f9;

    public static final int indicator_view = 0x7f0a05fd;

    public static final int is_host = 0x7f0a060d;

    public static final int iv = 0x7f0a061e;

    public static final int ivAvatar = 0x7f0a062d;

    public static final int ivComment = 0x7f0a0649;

    public static final int ivDelete = 0x7f0a064f;

    public static final int ivDeleteVideo = 0x7f0a0651;

    public static final int ivEmpty = 0x7f0a065d;

    public static final int ivGold = 0x7f0a0668;

    public static final int ivLike = 0x7f0a067b;

    public static final int ivNotification = 0x7f0a0695;

    public static final int ivPlayVideo = 0x7f0a069f;

    public static final int ivPremiumPlus = 0x7f0a06a1;

    public static final int ivReply = 0x7f0a06af;

    public static final int ivSelected = 0x7f0a06b7;

    public static final int ivTop = 0x7f0a06d2;

    public static final int ivVerify = 0x7f0a06dd;

    public static final int ivVerifyPhoto = 0x7f0a06df;

    public static final int ivVideo = 0x7f0a06e1;

    public static final int ivVideoPreview = 0x7f0a06e2;

    public static final int iv_add = 0x7f0a06e9;

    public static final int iv_add_cover = 0x7f0a06ec;

    public static final int iv_add_moment = 0x7f0a06ee;

    public static final int iv_add_tags = 0x7f0a06f2;

    public static final int iv_attending = 0x7f0a06fc;

    public static final int iv_avatar = 0x7f0a06fd;

    public static final int iv_back = 0x7f0a0700;

    public static final int iv_certificate = 0x7f0a0716;

    public static final int iv_choose = 0x7f0a0719;

    public static final int iv_close = 0x7f0a0725;

    public static final int iv_close_tip = 0x7f0a0727;

    public static final int iv_comment = 0x7f0a0729;

    public static final int iv_filter = 0x7f0a073e;

    public static final int iv_heart = 0x7f0a0745;

    public static final int iv_item_detail_comment_avatar = 0x7f0a074e;

    public static final int iv_item_like_me_avatar = 0x7f0a074f;

    public static final int iv_join_chatroom = 0x7f0a0751;

    public static final int iv_like = 0x7f0a0755;

    public static final int iv_message = 0x7f0a0764;

    public static final int iv_more = 0x7f0a0767;

    public static final int iv_pic = 0x7f0a077c;

    public static final int iv_pin = 0x7f0a077d;

    public static final int iv_play = 0x7f0a077e;

    public static final int iv_thumbImage = 0x7f0a07a7;

    public static final int iv_time = 0x7f0a07a8;

    public static final int iv_time_end = 0x7f0a07a9;

    public static final int iv_time_start = 0x7f0a07aa;

    public static final int joinLogo = 0x7f0a07c2;

    public static final int layout_bottom = 0x7f0a07d3;

    public static final int layout_top = 0x7f0a07f0;

    public static final int likeDivider = 0x7f0a0800;

    public static final int llBg = 0x7f0a081b;

    public static final int llEdit = 0x7f0a082a;

    public static final int llName = 0x7f0a0836;

    public static final int llRoot = 0x7f0a0845;

    public static final int llSearchInput = 0x7f0a0848;

    public static final int ll_add_cover = 0x7f0a0859;

    public static final int ll_content = 0x7f0a0864;

    public static final int ll_pinned = 0x7f0a0877;

    public static final int ll_post = 0x7f0a0878;

    public static final int ll_requestJoin = 0x7f0a0882;

    public static final int ll_top = 0x7f0a0888;

    public static final int lnlContent = 0x7f0a08a1;

    public static final int lnlEmpty = 0x7f0a08a5;

    public static final int lnlError = 0x7f0a08a6;

    public static final int load_view = 0x7f0a08c0;

    public static final int loading = 0x7f0a08c1;

    public static final int loadingView = 0x7f0a08c2;

    public static final int loading_progress = 0x7f0a08c5;

    public static final int loading_progress1 = 0x7f0a08c6;

    public static final int loading_view = 0x7f0a08c8;

    public static final int location = 0x7f0a08cb;

    public static final int locationTip = 0x7f0a08cc;

    public static final int location_detail = 0x7f0a08cd;

    public static final int lock_screen = 0x7f0a08d4;

    public static final int mark = 0x7f0a08f3;

    public static final int mask = 0x7f0a08f5;

    public static final int moment_barrier = 0x7f0a0928;

    public static final int moment_header = 0x7f0a0929;

    public static final int monthView = 0x7f0a092b;

    public static final int more = 0x7f0a0932;

    public static final int name = 0x7f0a098e;

    public static final int navigation = 0x7f0a0994;

    public static final int note_title = 0x7f0a09c6;

    public static final int ns_scroll = 0x7f0a09cf;

    public static final int photo = 0x7f0a0a41;

    public static final int photo_num = 0x7f0a0a47;

    public static final int photos = 0x7f0a0a4f;

    public static final int photos_recycle = 0x7f0a0a50;

    public static final int pollLengthTip = 0x7f0a0a5a;

    public static final int pollLengthTv = 0x7f0a0a5b;

    public static final int pollLengthView = 0x7f0a0a5c;

    public static final int poll_layout = 0x7f0a0a5d;

    public static final int poll_layout_root = 0x7f0a0a5e;

    public static final int postTime = 0x7f0a0a6a;

    public static final int progress = 0x7f0a0a83;

    public static final int progress_poll = 0x7f0a0a89;

    public static final int questionLength = 0x7f0a0a8f;

    public static final int recycler = 0x7f0a0ac9;

    public static final int recyclerReply = 0x7f0a0aca;

    public static final int recycler_comments = 0x7f0a0acc;

    public static final int refresh = 0x7f0a0ad2;

    public static final int refresh_layout = 0x7f0a0ad3;

    public static final int requestJoin = 0x7f0a0ae8;

    public static final int resend_cache = 0x7f0a0aea;

    public static final int rlRoot = 0x7f0a0b05;

    public static final int rl_root = 0x7f0a0b07;

    public static final int rvLabelChooseList = 0x7f0a0b24;

    public static final int rvLabelSourceList = 0x7f0a0b25;

    public static final int rv_attendees = 0x7f0a0b36;

    public static final int rv_list = 0x7f0a0b46;

    public static final int rv_poll_list = 0x7f0a0b4d;

    public static final int sEnd = 0x7f0a0b5c;

    public static final int scroll = 0x7f0a0b7a;

    public static final int scrollView = 0x7f0a0b7d;

    public static final int scroll_content = 0x7f0a0b7f;

    public static final int sizeTip = 0x7f0a0bcb;

    public static final int size_arrow = 0x7f0a0bcc;

    public static final int size_content = 0x7f0a0bcd;

    public static final int small_close = 0x7f0a0bd6;

    public static final int smartRefresh = 0x7f0a0bd9;

    public static final int srl_content = 0x7f0a0c04;

    public static final int start = 0x7f0a0c0e;

    public static final int startContainer = 0x7f0a0c10;

    public static final int startDate = 0x7f0a0c11;

    public static final int startDateHint = 0x7f0a0c12;

    public static final int startDateTip = 0x7f0a0c13;

    public static final int startResult = 0x7f0a0c16;

    public static final int startTime = 0x7f0a0c17;

    public static final int stateTv = 0x7f0a0c22;

    public static final int state_ll = 0x7f0a0c24;

    public static final int sub_title = 0x7f0a0c3f;

    public static final int surface_container = 0x7f0a0c48;

    public static final int thumb = 0x7f0a0c92;

    public static final int thumbImage = 0x7f0a0c93;

    public static final int timeTip = 0x7f0a0c95;

    public static final int time_view = 0x7f0a0c96;

    public static final int tip1 = 0x7f0a0c98;

    public static final int tipParentView = 0x7f0a0c9b;

    public static final int title = 0x7f0a0ca0;

    public static final int titleTip = 0x7f0a0cad;

    public static final int title_add_tags = 0x7f0a0cae;

    public static final int topTag = 0x7f0a0cc4;

    public static final int top_space = 0x7f0a0cca;

    public static final int total = 0x7f0a0ccf;

    public static final int tvAddMoment = 0x7f0a0cea;

    public static final int tvAddPhotoContent = 0x7f0a0cee;

    public static final int tvAddPhotos = 0x7f0a0cf0;

    public static final int tvAgeAndRegion = 0x7f0a0cf6;

    public static final int tvCommentCount = 0x7f0a0d3f;

    public static final int tvContent = 0x7f0a0d4a;

    public static final int tvCover = 0x7f0a0d58;

    public static final int tvDateTime = 0x7f0a0d64;

    public static final int tvEmptyContent = 0x7f0a0d83;

    public static final int tvExpand = 0x7f0a0d8c;

    public static final int tvHideReplies = 0x7f0a0db0;

    public static final int tvHint = 0x7f0a0db3;

    public static final int tvIndicatorDot = 0x7f0a0dc6;

    public static final int tvInfo = 0x7f0a0dc9;

    public static final int tvLabel = 0x7f0a0dd2;

    public static final int tvName = 0x7f0a0e05;

    public static final int tvPercent = 0x7f0a0e2e;

    public static final int tvPollContent = 0x7f0a0e36;

    public static final int tvPollContentCenter = 0x7f0a0e37;

    public static final int tvPollDot = 0x7f0a0e38;

    public static final int tvPost = 0x7f0a0e39;

    public static final int tvReply = 0x7f0a0e5f;

    public static final int tvReviewVideoTip = 0x7f0a0e6d;

    public static final int tvServiceAgreement = 0x7f0a0e88;

    public static final int tvServiceAgreement2 = 0x7f0a0e89;

    public static final int tvTag = 0x7f0a0ea3;

    public static final int tvTextLength = 0x7f0a0eab;

    public static final int tvTips = 0x7f0a0eb3;

    public static final int tvTopHint = 0x7f0a0ebd;

    public static final int tvUploadVideo = 0x7f0a0ed8;

    public static final int tvVerifyIncome = 0x7f0a0ee7;

    public static final int tvVideoEmptyTip = 0x7f0a0ef1;

    public static final int tv_add_guide_tip = 0x7f0a0f10;

    public static final int tv_add_jokes = 0x7f0a0f11;

    public static final int tv_add_moments = 0x7f0a0f12;

    public static final int tv_add_tags = 0x7f0a0f15;

    public static final int tv_age = 0x7f0a0f17;

    public static final int tv_attend_hint = 0x7f0a0f2c;

    public static final int tv_attendees_number = 0x7f0a0f2d;

    public static final int tv_black = 0x7f0a0f35;

    public static final int tv_can_attend = 0x7f0a0f57;

    public static final int tv_comment1 = 0x7f0a0f6b;

    public static final int tv_comment2 = 0x7f0a0f6c;

    public static final int tv_comment_count = 0x7f0a0f6e;

    public static final int tv_companion_host = 0x7f0a0f72;

    public static final int tv_conten_lable = 0x7f0a0f77;

    public static final int tv_content = 0x7f0a0f78;

    public static final int tv_empty_view_message = 0x7f0a0fa6;

    public static final int tv_empty_view_title = 0x7f0a0fa7;

    public static final int tv_event_past_tip = 0x7f0a0fa9;

    public static final int tv_follow = 0x7f0a0fbd;

    public static final int tv_invite_others = 0x7f0a0fe6;

    public static final int tv_item_detail_comment_content = 0x7f0a0fe9;

    public static final int tv_item_detail_comment_name = 0x7f0a0fea;

    public static final int tv_join_chatroom = 0x7f0a0fed;

    public static final int tv_label_pin = 0x7f0a0ffa;

    public static final int tv_like_count = 0x7f0a1002;

    public static final int tv_location = 0x7f0a100d;

    public static final int tv_name = 0x7f0a1030;

    public static final int tv_note = 0x7f0a1039;

    public static final int tv_poll_left = 0x7f0a1055;

    public static final int tv_post = 0x7f0a1058;

    public static final int tv_service_agreement = 0x7f0a10a7;

    public static final int tv_tiktok_video_empty = 0x7f0a10c9;

    public static final int tv_time = 0x7f0a10ca;

    public static final int tv_title = 0x7f0a10d6;

    public static final int tv_update_cover = 0x7f0a10e1;

    public static final int tv_userinfo = 0x7f0a10f2;

    public static final int tv_username = 0x7f0a10f3;

    public static final int tv_view_count = 0x7f0a10ff;

    public static final int tv_view_more_comments = 0x7f0a1100;

    public static final int typeTip = 0x7f0a110d;

    public static final int type_desc = 0x7f0a110e;

    public static final int vOnline = 0x7f0a114d;

    public static final int vVideoForeground = 0x7f0a1152;

    public static final int videoDuration = 0x7f0a117e;

    public static final int videoGroup = 0x7f0a117f;

    public static final int videoView = 0x7f0a1185;

    public static final int video_mask = 0x7f0a1189;

    public static final int video_play = 0x7f0a118a;

    public static final int video_view = 0x7f0a118e;

    public static final int viewExpandDivider = 0x7f0a1196;

    public static final int viewReplyDivider = 0x7f0a119e;

    public static final int view_count_bottom = 0x7f0a11a9;

    public static final int votingChoiceRv = 0x7f0a11c7;

    public static final int votingChoicesTip = 0x7f0a11c8;

    public static final int vp = 0x7f0a11cb;

    public static final int vp2 = 0x7f0a11cc;

    public static final int vp_content = 0x7f0a11d2;

    public static final int vp_video_page = 0x7f0a11d7;

    public static final int yearView = 0x7f0a1203;

    private id() {}
  }

  public static final class layout {
    public static final int activity_add_luxy = 0x7f0d0023;

    public static final int activity_add_moment = 0x7f0d0024;

    public static final int activity_add_moment_2 = 0x7f0d0025;

    public static final int activity_center_moment = 0x7f0d0043;

    public static final int activity_companion_add = 0x7f0d0057;

    public static final int activity_companion_comments = 0x7f0d0058;

    public static final int activity_companion_discuss = 0x7f0d0059;

    public static final int activity_companion_request = 0x7f0d005a;

    public static final int activity_hashtag_moment = 0x7f0d0094;

    public static final int activity_moment_detail = 0x7f0d00a2;

    public static final int activity_moment_liker_list = 0x7f0d00a3;

    public static final int activity_moment_poll = 0x7f0d00a4;

    public static final int activity_moment_video = 0x7f0d00a5;

    public static final int activity_tik_tok_list = 0x7f0d00f1;

    public static final int activity_tiktok_video = 0x7f0d00f3;

    public static final int activity_user_moment_list = 0x7f0d00f9;

    public static final int companion_no_more_footer = 0x7f0d0143;

    public static final int custom_event_tab = 0x7f0d014f;

    public static final int dialog_comment_companion = 0x7f0d018b;

    public static final int dialog_comment_edit = 0x7f0d018c;

    public static final int dialog_comment_tiktok = 0x7f0d018d;

    public static final int dialog_companion_date_picker = 0x7f0d018e;

    public static final int dialog_companion_location_empty = 0x7f0d018f;

    public static final int dialog_companion_location_select = 0x7f0d0190;

    public static final int dialog_companion_type_select = 0x7f0d0191;

    public static final int dialog_companion_user = 0x7f0d0192;

    public static final int fragment_all2video_moment = 0x7f0d01fc;

    public static final int fragment_companion = 0x7f0d0214;

    public static final int fragment_luxury = 0x7f0d0224;

    public static final int fragment_mine_fun_event = 0x7f0d022f;

    public static final int fragment_moments = 0x7f0d0231;

    public static final int fragment_video = 0x7f0d025b;

    public static final int frg_tab_moment = 0x7f0d028a;

    public static final int item_add_friendly_jokes = 0x7f0d02a3;

    public static final int item_add_moment_photo = 0x7f0d02a4;

    public static final int item_companion = 0x7f0d02de;

    public static final int item_companion_attendees_cover = 0x7f0d02df;

    public static final int item_companion_cover = 0x7f0d02e0;

    public static final int item_companion_date_field = 0x7f0d02e1;

    public static final int item_companion_detail_comment = 0x7f0d02e2;

    public static final int item_companion_detail_reply = 0x7f0d02e3;

    public static final int item_companion_discuss = 0x7f0d02e4;

    public static final int item_companion_location = 0x7f0d02e5;

    public static final int item_companion_picture = 0x7f0d02e6;

    public static final int item_companion_user = 0x7f0d02e8;

    public static final int item_liker_item = 0x7f0d0367;

    public static final int item_moment_add = 0x7f0d0375;

    public static final int item_moment_album_add = 0x7f0d0376;

    public static final int item_moment_certificate_picture = 0x7f0d0378;

    public static final int item_moment_detail_comment = 0x7f0d0379;

    public static final int item_moment_like_me_user = 0x7f0d037a;

    public static final int item_moment_picture = 0x7f0d037b;

    public static final int item_moment_poll = 0x7f0d037c;

    public static final int item_moment_poll_option = 0x7f0d037d;

    public static final int item_moment_reply = 0x7f0d037e;

    public static final int item_moments = 0x7f0d037f;

    public static final int item_tag_moment = 0x7f0d0431;

    public static final int item_tiktok_moment_reply = 0x7f0d0433;

    public static final int item_tiktok_video = 0x7f0d0434;

    public static final int item_tiltok_comment = 0x7f0d0435;

    public static final int layout_comment_count = 0x7f0d0475;

    public static final int layout_comment_empty_view = 0x7f0d0476;

    public static final int layout_companion_comment_empty = 0x7f0d0478;

    public static final int layout_companion_datechoose_view = 0x7f0d0479;

    public static final int layout_companion_discuss_empty = 0x7f0d047a;

    public static final int layout_companion_empty = 0x7f0d047b;

    public static final int layout_companion_tiktok_view = 0x7f0d047c;

    public static final int layout_moment_add_more_view = 0x7f0d04da;

    public static final int layout_moment_filter = 0x7f0d04dc;

    public static final int layout_moment_poll = 0x7f0d04dd;

    public static final int layout_moment_tab_badge = 0x7f0d04de;

    public static final int layout_search_app_center_empty = 0x7f0d04fd;

    public static final int layout_tiktok_add_guide = 0x7f0d0509;

    public static final int layout_tiktok_comment_empty = 0x7f0d050a;

    public static final int layout_tiktok_loading_empty = 0x7f0d050b;

    public static final int layout_tiktok_loading_error = 0x7f0d050c;

    public static final int layout_tiktok_swipe_guide = 0x7f0d050d;

    public static final int layout_tiktok_video_cust = 0x7f0d050e;

    public static final int layout_video_fragment_empty = 0x7f0d0514;

    public static final int moment_cache_header = 0x7f0d0534;

    public static final int moment_cache_header_item = 0x7f0d0535;

    private layout() {}
  }

  public static final class string {
    public static final int add_video_moment = 0x7f1400a2;

    public static final int content_no_followed_video = 0x7f1402ff;

    public static final int content_no_video = 0x7f140300;

    public static final int delete_blog_videos_comments_tips = 0x7f140340;

    public static final int delete_moment_dialog_content = 0x7f140343;

    public static final int delete_moment_video_dialog_content = 0x7f140344;

    public static final int event_discuss_no_comment = 0x7f140426;

    public static final int event_list_no_more = 0x7f140427;

    public static final int event_removed_tip = 0x7f140428;

    public static final int fun_event_no_comment = 0x7f1404ab;

    public static final int label_add_cover = 0x7f140591;

    public static final int label_add_luxury_hint = 0x7f140599;

    public static final int label_add_moment_item_tips = 0x7f14059b;

    public static final int label_all_moment = 0x7f1405c1;

    public static final int label_anyone_can_attend = 0x7f1405d9;

    public static final int label_attendees_number = 0x7f1405eb;

    public static final int label_companion_discuss_room_tip = 0x7f1406af;

    public static final int label_companion_discussion = 0x7f1406b0;

    public static final int label_companion_discussions = 0x7f1406b1;

    public static final int label_discard_event = 0x7f140702;

    public static final int label_event_description = 0x7f140738;

    public static final int label_event_title = 0x7f14073a;

    public static final int label_event_type = 0x7f14073b;

    public static final int label_hint_add_discuss = 0x7f1407b7;

    public static final int label_host = 0x7f1407bc;

    public static final int label_luxury_title = 0x7f14081c;

    public static final int label_note = 0x7f14088b;

    public static final int label_pin_companion_discuss_tip = 0x7f1408cf;

    public static final int label_pin_companion_discuss_title = 0x7f1408d0;

    public static final int label_post_luxury_title = 0x7f1408df;

    public static final int label_suggest_an_app = 0x7f1409f6;

    public static final int label_unfollow_tip = 0x7f140a16;

    public static final int label_unpin_companion_discuss = 0x7f140a1d;

    public static final int label_videos = 0x7f140aba;

    public static final int str_pinned_post = 0x7f140f37;

    public static final int update_friendly_tips = 0x7f1410ce;

    public static final int upload_video_moment = 0x7f1410f7;

    private string() {}
  }
}
