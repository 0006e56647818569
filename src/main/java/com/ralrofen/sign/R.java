package com.ralrofen.sign;

public final class R {
  private R() {
  }

  public static final class bool {
    public static final int SplashStatusBarIsLight = 2131034112;

    private bool() {
    }
  }

  public static final class drawable {
    public static final int add_owd_photo_bottom_bg = 2131230841;

    public static final int add_photo_bottom_bg = 2131230847;

    public static final int bg_add_photo = 2131231005;

    public static final int bg_input_shape = 2131231061;

    public static final int fb_login = 2131231752;

    public static final int google_login = 2131231770;

    public static final int icon_owd_sign_up_add_photo = 2131232386;

    public static final int icon_sign_photo_delete = 2131232480;

    public static final int icon_sign_update_photo = 2131232481;

    public static final int icon_sign_verify_email = 2131232482;

    public static final int icon_sign_verify_phone = 2131232483;

    public static final int icon_sugar_tips = 2131232493;

    public static final int no_sugar_tips = 2131232797;

    public static final int photo_icon_delete = 2131232826;

    public static final int register_edit_bg = 2131232927;

    public static final int register_edit_focused = 2131232928;

    public static final int register_edit_normal = 2131232929;

    public static final int selector_register_design_gender = 2131232990;

    public static final int shape_ad_btn_bg = 2131233018;

    public static final int shape_ad_skip_bg = 2131233019;

    public static final int shape_complete_input_bg = 2131233097;

    public static final int shape_enter_code_bg = 2131233113;

    public static final int shape_not_robot_bg = 2131233174;

    public static final int shape_owd_add_photo_bg = 2131233180;

    public static final int shape_verify_identity_type_bg = 2131233268;

    public static final int shape_verify_phone_input_bg = 2131233269;

    public static final int sign_edit_bg = 2131233287;

    public static final int sign_edit_error = 2131233288;

    public static final int sign_edit_focused = 2131233289;

    public static final int sign_edit_normal = 2131233290;

    public static final int splash_bottom_bg = 2131233300;

    private drawable() {
    }
  }

  public static final class id {
    public static final int about_match = 2131361834;

    public static final int about_match_input = 2131361835;

    public static final int about_match_title = 2131361836;

    public static final int about_me = 2131361837;

    public static final int about_me_input = 2131361838;

    public static final int about_title = 2131361839;

    public static final int addBg = 2131361924;

    public static final int addPhoto = 2131361927;

    public static final int age_title = 2131361945;

    public static final int am_title = 2131361961;

    public static final int back = 2131362019;

    public static final int barrier = 2131362027;

    public static final int bg_step = 2131362047;

    public static final int btnContinue = 2131362152;

    public static final int btnNext = 2131362159;

    public static final int btnSave = 2131362169;

    public static final int btn_return = 2131362221;

    public static final int cbAgreement = 2131362307;

    public static final int cbOption = 2131362308;

    public static final int clRoot = 2131362411;

    public static final int clStepOne = 2131362415;

    public static final int clStepTwo = 2131362416;

    public static final int cl_root = 2131362452;

    public static final int da_age = 2131362610;

    public static final int da_annual_income = 2131362611;

    public static final int da_ethnicity = 2131362612;

    public static final int da_height = 2131362613;

    public static final int da_live_with = 2131362614;

    public static final int da_positive_since = 2131362615;

    public static final int da_sexuality = 2131362616;

    public static final int done_step = 2131362704;

    public static final int edit_email = 2131362741;

    public static final int edit_name = 2131362742;

    public static final int edit_password = 2131362743;

    public static final int email_title = 2131362752;

    public static final int etEmail = 2131362814;

    public static final int etPhoneNumber = 2131362825;

    public static final int etReferral = 2131362828;

    public static final int etVerifyCode1 = 2131362836;

    public static final int etVerifyCode2 = 2131362837;

    public static final int etVerifyCode3 = 2131362838;

    public static final int etVerifyCode4 = 2131362839;

    public static final int etVerifyCode5 = 2131362840;

    public static final int etVerifyCode6 = 2131362841;

    public static final int et_email = 2131362854;

    public static final int et_name = 2131362864;

    public static final int et_password = 2131362868;

    public static final int et_phone_num = 2131362869;

    public static final int et_verify_code = 2131362886;

    public static final int flAd = 2131362986;

    public static final int flContent = 2131362990;

    public static final int flEditPhoto = 2131362992;

    public static final int fl_add = 2131363006;

    public static final int forget = 2131363040;

    public static final int fragment_container = 2131363043;

    public static final int genderContainer = 2131363073;

    public static final int gender_flow = 2131363075;

    public static final int gender_recycler = 2131363076;

    public static final int gpFb = 2131363088;

    public static final int gp_primary = 2131363099;

    public static final int group_or = 2131363121;

    public static final int group_relocate = 2131363123;

    public static final int guideLine = 2131363138;

    public static final int headline = 2131363149;

    public static final int headline_input = 2131363150;

    public static final int headline_title = 2131363151;

    public static final int ic_delete = 2131363191;

    public static final int icon_search = 2131363211;

    public static final int icon_title = 2131363214;

    public static final int ivAdBg = 2131363360;

    public static final int ivAddPhoto = 2131363363;

    public static final int ivBg = 2131363381;

    public static final int ivClear = 2131363396;

    public static final int ivCode = 2131363399;

    public static final int ivDelete = 2131363407;

    public static final int ivLottieAdBg = 2131363460;

    public static final int ivPhoneClear = 2131363483;

    public static final int ivTemp = 2131363531;

    public static final int iv_clear = 2131363611;

    public static final int iv_clear_password = 2131363616;

    public static final int iv_code = 2131363624;

    public static final int iv_phone_clear = 2131363702;

    public static final int iv_photo = 2131363703;

    public static final int iv_see = 2131363734;

    public static final int llFb = 2131363884;

    public static final int llGoogle = 2131363885;

    public static final int ll_mask_bottom = 2131363952;

    public static final int ll_register = 2131363967;

    public static final int lnlGender = 2131364009;

    public static final int lnlSignUp = 2131364021;

    public static final int location = 2131364043;

    public static final int location_icon = 2131364047;

    public static final int location_view = 2131364048;

    public static final int login = 2131364053;

    public static final int logined_slogon = 2131364054;

    public static final int looking_recycler = 2131364058;

    public static final int looking_title = 2131364059;

    public static final int masked = 2131364090;

    public static final int maxAge = 2131364117;

    public static final int minAge = 2131364131;

    public static final int name_title = 2131364239;

    public static final int next = 2131364279;

    public static final int no_sugar_tips = 2131364285;

    public static final int password_clear = 2131364354;

    public static final int password_title = 2131364355;

    public static final int reLocation = 2131364540;

    public static final int register = 2131364565;

    public static final int register_tips = 2131364566;

    public static final int relocate_recycler = 2131364567;

    public static final int relocate_title = 2131364568;

    public static final int rootContainer = 2131364619;

    public static final int rvCodeData = 2131364635;

    public static final int rvEditProfilePhoto = 2131364640;

    public static final int rv_code_data = 2131364668;

    public static final int rv_code_list = 2131364669;

    public static final int rv_photos = 2131364684;

    public static final int sCenter = 2131364699;

    public static final int sMask0 = 2131364703;

    public static final int sc_about = 2131364726;

    public static final int sc_info = 2131364727;

    public static final int scrollView = 2131364733;

    public static final int search = 2131364742;

    public static final int search_layout = 2131364752;

    public static final int seeking_recycler = 2131364766;

    public static final int select_age = 2131364767;

    public static final int select_email = 2131364770;

    public static final int sign_in = 2131364803;

    public static final int sign_in_with_google = 2131364804;

    public static final int sign_in_with_phone = 2131364805;

    public static final int sign_up = 2131364807;

    public static final int slogon = 2131364821;

    public static final int split = 2131364849;

    public static final int split_1 = 2131364850;

    public static final int split_end = 2131364852;

    public static final int split_start = 2131364853;

    public static final int textView = 2131364990;

    public static final int tips = 2131365021;

    public static final int title = 2131365024;

    public static final int tvAdActionBtn = 2131365095;

    public static final int tvAlready = 2131365114;

    public static final int tvChooseType = 2131365171;

    public static final int tvCode = 2131365176;

    public static final int tvEmail = 2131365247;

    public static final int tvEmailErrorTip = 2131365248;

    public static final int tvError = 2131365256;

    public static final int tvFbTip = 2131365266;

    public static final int tvForgotEmail = 2131365272;

    public static final int tvMyInfo = 2131365376;

    public static final int tvOr = 2131365416;

    public static final int tvPasswordErrorTip = 2131365420;

    public static final int tvPrivacyControls = 2131365441;

    public static final int tvPwdStrength = 2131365450;

    public static final int tvReferralTitle = 2131365466;

    public static final int tvRequireTip = 2131365478;

    public static final int tvReturn = 2131365484;

    public static final int tvRobot = 2131365486;

    public static final int tvSignInTip = 2131365520;

    public static final int tvSignUp = 2131365521;

    public static final int tvSkip = 2131365522;

    public static final int tvTip = 2131365551;

    public static final int tvTips = 2131365555;

    public static final int tvTitle = 2131365557;

    public static final int tvTitleDe = 2131365558;

    public static final int tvTitleTwo = 2131365561;

    public static final int tvTry = 2131365573;

    public static final int tvTryPhoneCall = 2131365574;

    public static final int tvVerifyEmail = 2131365605;

    public static final int tvVerifyError = 2131365606;

    public static final int tvVerifyPhoneNumber = 2131365613;

    public static final int tv_age = 2131365655;

    public static final int tv_app_title = 2131365673;

    public static final int tv_birthday = 2131365684;

    public static final int tv_bottom = 2131365700;

    public static final int tv_code = 2131365736;

    public static final int tv_code_login = 2131365737;

    public static final int tv_current_email = 2131365766;

    public static final int tv_error_tip = 2131365800;

    public static final int tv_forgot_success_content = 2131365823;

    public static final int tv_forgot_success_content_1 = 2131365824;

    public static final int tv_forgot_success_content_2 = 2131365825;

    public static final int tv_forgot_success_title = 2131365826;

    public static final int tv_gender_title = 2131365830;

    public static final int tv_income = 2131365850;

    public static final int tv_living_with = 2131365899;

    public static final int tv_password = 2131365961;

    public static final int tv_password_login = 2131365962;

    public static final int tv_phone_number = 2131365964;

    public static final int tv_phone_title = 2131365965;

    public static final int tv_primary = 2131365981;

    public static final int tv_protocol = 2131365995;

    public static final int tv_resend = 2131366036;

    public static final int tv_sign_in = 2131366060;

    public static final int tv_tip_invalid = 2131366096;

    public static final int tv_tips = 2131366098;

    public static final int tv_verify_code = 2131366137;

    public static final int under_line = 2131366163;

    public static final int username_clear = 2131366200;

    public static final int vCode = 2131366208;

    public static final int v_country_code = 2131366233;

    public static final int v_divide = 2131366234;

    public static final int v_phone_bg = 2131366240;

    public static final int viewPager = 2131366300;

    public static final int vp_forgot_password = 2131366355;

    public static final int vs_launch_screen = 2131366361;

    private id() {
    }
  }

  public static final class integer {
    public static final int minimum_income_upload_three_photos = 2131427404;

    private integer() {
    }
  }

  public static final class layout {
    public static final int activity_forgotpassword = 2131558536;

    public static final int activity_login = 2131558555;

    public static final int activity_login_with_phone = 2131558556;

    public static final int activity_register = 2131558602;

    public static final int activity_register_design = 2131558603;

    public static final int activity_register_verify_phone = 2131558604;

    public static final int activity_splash = 2131558630;

    public static final int activity_tiktok_entry = 2131558642;

    public static final int activity_verify_identity = 2131558664;

    public static final int dialog_country_limit_tip = 2131558805;

    public static final int fragment_forgotpassword = 2131558942;

    public static final int fragment_forgotpassword_success = 2131558943;

    public static final int fragment_register_photo_for_mm = 2131558975;

    public static final int frg_login_phone = 2131559011;

    public static final int frg_login_verify_phone_code = 2131559012;

    public static final int frg_register_age = 2131559016;

    public static final int frg_register_birthday = 2131559017;

    public static final int frg_register_design_five = 2131559018;

    public static final int frg_register_design_five_for_mm = 2131559019;

    public static final int frg_register_design_four = 2131559020;

    public static final int frg_register_design_one = 2131559021;

    public static final int frg_register_design_three = 2131559022;

    public static final int frg_register_design_two = 2131559023;

    public static final int frg_register_email = 2131559024;

    public static final int frg_register_gender = 2131559025;

    public static final int frg_register_income = 2131559026;

    public static final int frg_register_living_with = 2131559027;

    public static final int frg_register_location = 2131559028;

    public static final int frg_register_lookfor_gender = 2131559029;

    public static final int frg_register_name = 2131559030;

    public static final int frg_register_owd_upload_photo = 2131559031;

    public static final int frg_register_password = 2131559032;

    public static final int frg_register_photo = 2131559033;

    public static final int item_photos = 2131559337;

    public static final int item_register_design_gender = 2131559394;

    public static final int item_register_gender = 2131559395;

    public static final int item_sign_gender = 2131559443;

    public static final int item_sign_gender_flow = 2131559444;

    public static final int item_upload_photos_mm_album = 2131559482;

    public static final int item_upload_photos_owd_album = 2131559483;

    public static final int layout_splash_logined_slogon = 2131559684;

    public static final int layout_splash_slogon = 2131559685;

    private layout() {
    }
  }

  public static final class string {
    public static final int already_a_member_q = 2132017338;

    public static final int continue_with_email = 2132017938;

    public static final int create_a_new_account = 2132017952;

    public static final int dont_worry_facebook = 2132018066;

    public static final int enter_code = 2132018206;

    public static final int hello_blank_fragment = 2132018396;

    public static final int label_VERIFY = 2132018556;

    public static final int label_already_a_member = 2132018627;

    public static final int label_country_limit_tip = 2132018884;

    public static final int label_email_me = 2132018989;

    public static final int label_emulator_tip = 2132018994;

    public static final int label_invalid_username = 2132019159;

    public static final int label_let_go = 2132019198;

    public static final int label_log_in = 2132019221;

    public static final int label_my_information = 2132019301;

    public static final int label_owd_upload_photo_require_tip = 2132019367;

    public static final int label_privacy_controls = 2132019444;

    public static final int label_referral_code_hint = 2132019500;

    public static final int label_referral_code_title = 2132019501;

    public static final int label_register_owd_upload_photo_tips = 2132019504;

    public static final int label_register_tips = 2132019505;

    public static final int label_sign_up_has_account_tip = 2132019653;

    public static final int label_skip_ad = 2132019658;

    public static final int label_skip_no_second = 2132019659;

    public static final int label_text_me = 2132019713;

    public static final int label_update = 2132019745;

    public static final int label_upload_photo_require_tip = 2132019788;

    public static final int label_upload_photo_tip = 2132019789;

    public static final int label_verify_identity_select_type = 2132019846;

    public static final int label_verify_identity_tip = 2132019847;

    public static final int label_verify_step_change_phone_number = 2132019881;

    public static final int label_verify_step_two_tip = 2132019882;

    public static final int label_verify_your_identity = 2132019891;

    public static final int login_with_email = 2132020018;

    public static final int not_a_member_q = 2132020407;

    public static final int not_robot = 2132020411;

    public static final int register_drag_tips = 2132020678;

    public static final int register_drag_tips_one = 2132020679;

    public static final int register_sugar_tips = 2132020687;

    public static final int register_tips = 2132020688;

    public static final int security_code_error = 2132020766;

    public static final int sign_in = 2132020956;

    public static final int tips_register_information = 2132021317;

    public static final int tips_verify_code_request = 2132021335;

    private string() {
    }
  }

  public static final class style {
    public static final int Register_ItemTitle = 2132083131;

    private style() {
    }
  }
}
