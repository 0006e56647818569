package com.ralrofen.user;

public final class R {
    public static final class string {
        public static final int me_fragment_banner_upgrade=2132020147;

        public static final int label_why_need_do_this;

        public static final int label_why_verify_annual_income_title;

        public static final int label_why_verify_content_five;

        public static final int label_why_verify_content_five_according;

        public static final int label_why_verify_content_five_url;

        public static final int label_why_verify_content_four;

        public static final int label_why_verify_content_more_recognition;

        public static final int label_why_verify_content_one;

        public static final int label_why_verify_content_three;

        public static final int label_why_verify_content_two;

        public static final int label_why_verify_multimillionaire_content_five;

        public static final int label_why_verify_multimillionaire_content_four;

        public static final int label_why_verify_multimillionaire_content_one;

        public static final int label_why_verify_multimillionaire_content_six;

        public static final int label_why_verify_multimillionaire_content_three;

        public static final int label_why_verify_multimillionaire_content_two;

        public static final int label_why_verify_multimillionaire_title;

        public static final int label_why_verify_multimillionaire_title_five;

        public static final int label_why_verify_multimillionaire_title_four;

        public static final int label_why_verify_multimillionaire_title_one;

        public static final int label_why_verify_multimillionaire_title_six;

        public static final int label_why_verify_multimillionaire_title_three;

        public static final int label_why_verify_multimillionaire_title_two;

        public static final int label_why_verify_title;

        public static final int label_why_verify_title_five;

        public static final int label_why_verify_title_four;

        public static final int label_why_verify_title_more_recognition;

        public static final int label_why_verify_title_one;

        public static final int label_why_verify_title_three;

        public static final int label_why_verify_title_two;

        public static final int label_within_this_country=2132019963;

        public static final int label_yes_continue=2132019967;

        public static final int label_you_are_probably_straight=2132019969;

        public static final int label_you_might_be_bisexual=2132019971;

        public static final int label_you_might_be_questioning=2132019972;

        public static final int label_your_email_address=2132019973;

        public static final int label_your_phone_number=2132019976;

        public static final int label_your_photo=2132019977;

        public static final int label_your_video=2132019978;

        public static final int lable_kinks1=2132019979;

        public static final int leave_page_content;

        public static final int leave_page_title;

        public static final int leave_question_page_content;

        public static final int limit_count_volunteer_work=2132019995;

        public static final int looking_for_required=2132020022;

        public static final int looking_for_upper;

        public static final int luxury_album;

        public static final int make_private;

        public static final int make_public;

        public static final int manage_access;

        public static final int manage_access_request_empty=2132020101;

        public static final int manage_access_request_empty_flame;

        public static final int manage_access_request_empty_sub=2132020103;

        public static final int manage_access_request_time;

        public static final int manage_access_request_to_search;

        public static final int manage_photo_request_empty_sub;

        public static final int mobile_number_verified;

        public static final int more;

        public static final int msg_profile_stuff_tips;

        public static final int my_boost_page_tip=2132020317;

        public static final int my_favorite_music;

        public static final int my_hobbies_interests;

        public static final int my_personality;

        public static final int my_premium_privileges=2132020330;

        public static final int my_topic_chatrooms;

        public static final int new_tips_info_millionaire_verify;

        public static final int new_tips_info_verfy_id_1;

        public static final int new_tips_info_verify_id_1;

        public static final int new_tips_info_verify_id_2;

        public static final int new_tips_info_verify_id_3=2132020360;

        public static final int new_tips_info_verify_id_4;

        public static final int new_tips_info_verify_id_quality_single;

        public static final int next_get_boost_date_plural;

        public static final int next_get_boost_date_singular;

        public static final int no_photo_comments=2132020394;

        public static final int non_compliance=2132020406;

        public static final int note_info_verify_id=2132020416;

        public static final int pending;

        public static final int pending_photo_as_main_photo_tips=2132020501;

        public static final int permission_request=2132020516;

        public static final int pet_album;

        public static final int photo_verified;

        public static final int photos_album_tile;

        public static final int please_choose_a_primary_photo=2132020535;

        public static final int post_a_profile_comment=2132020541;

        public static final int private_album;

        public static final int private_album_requests=2132020571;

        public static final int private_album_requests_size_change;

        public static final int privileges_for_premium_members_only;

        public static final int profile_author=2132020583;

        public static final int profile_boost_banner_content=2132020586;

        public static final int profile_boost_banner_title=2132020587;

        public static final int profile_only_complete_rate;

        public static final int profile_school=2132020603;

        public static final int profile_school_hint=2132020604;

        public static final int profile_score_complete_rate;

        public static final int profile_score_complete_rate_te=2132020606;

        public static final int public_album;

        public static final int public_album_requests=2132020614;

        public static final int public_album_requests_size_change;

        public static final int question_blank_answer=2132020620;

        public static final int question_blank_answer_detail=2132020621;

        public static final int question_blank_answer_tips=2132020622;

        public static final int question_blank_unanswered=2132020623;

        public static final int question_btn_answer=2132020624;

        public static final int question_btn_answer_questions=2132020625;

        public static final int question_btn_skip=2132020626;

        public static final int question_btn_unSKip=2132020627;

        public static final int question_button_answer_questions=2132020628;

        public static final int question_categories;

        public static final int question_game_title;

        public static final int question_tips_answer=2132020631;

        public static final int question_tips_answer_again=2132020632;

        public static final int question_title;

        public static final int question_title_answer;

        public static final int question_title_unanswer;

        public static final int re_upload_photo=2132020651;

        public static final int record=2132020665;

        public static final int record_boost_left_one_time;

        public static final int record_boost_left_times;

        public static final int record_boost_left_zero_time;

        public static final int record_video_guide_note=2132020669;

        public static final int record_video_guide_one=2132020670;

        public static final int record_video_guide_tip=2132020671;

        public static final int record_video_guide_tip_man=2132020672;

        public static final int record_video_guide_tip_woman=2132020673;

        public static final int record_video_guide_two=2132020674;

        public static final int record_video_step_one=2132020675;

        public static final int record_video_step_three=2132020676;

        public static final int record_video_step_two=2132020677;

        public static final int request_upload_tips;

        public static final int resend_code_enable=2132020723;

        public static final int resend_code_enable_normal;

        public static final int share_and_invite_others_to_answer;

        public static final int shared_photo_empty_sub;

        public static final int shared_photo_request_empty=2132020949;

        public static final int sub_no_photo=2132021102;

        public static final int text_photo_verified=2132021186;

        public static final int there_will_be_brand_new_premium_features_soon=2132021199;

        public static final int title_play_fun_question=2132021353;

        public static final int upload_failed=2132021475;

        public static final int upload_from_gallery=2132021476;

        public static final int upload_luxury_photos=2132021477;

        public static final int upload_photos=2132021488;

        public static final int upload_successfully=2132021494;

        public static final int uploaded_photo_successfully=2132021497;

        public static final int uploaded_successfully;

        public static final int uploading_photos=2132021499;

        public static final int verification_tip=2132021524;

        public static final int verify_email_send=2132021533;

        public static final int verify_email_tip=2132021534;

        public static final int verify_income;

        public static final int verify_income_content=2132021537;

        public static final int verify_income_step_1=2132021538;

        public static final int verify_income_step_2=2132021539;

        public static final int verify_photo_title=2132021544;

        public static final int verify_video_submit_success=2132021549;

        public static final int verify_video_success_tip=2132021550;

        public static final int video_retry=2132021564;

        public static final int video_review_tip=2132021565;

        public static final int video_submit=2132021566;

        public static final int video_upload=2132021568;

        public static final int website_home=2132021597;

        public static final int your_current_username=2132021648;

        public static final int your_new_username=2132021650;

        public static final int tip_album_content=2132021211;

        public static final int tip_manage_photos=2132021231;

        public static final int title_spent_record;

        public static final int title_record_permission_dialog;

        public static final int video_record_to_begin;

        public static final int verify_video;

        public static final int video_record_saying;

        public static final int video_record_no_face;

        public static final int string_my_upscale_wedding=2132021092;

        public static final int verify_photo;

        public static final int title_volunteer_work_photos;

        public static final int upload_proof_of_net_assets;

        public static final int upload_proof_of_annual_income;

        public static final int verify_failed;

        public static final int verify_email_by_code;

        public static final int upload_s;

        public static final int verify_annual_income_step_2;

        public static final int verify_annual_income_steps;

        public static final int tips_single_photo_count=2132021327;

        public static final int upload_pet_photos;

        public static final int tips_pet_count;

        public static final int tips_single_private_count;

        public static final int tips_luxury_count;

        public static final int tips_limit_volunteer_work=2132021290;

        public static final int tips_single_pet_count;

        public static final int tips_single_luxury_count;

        public static final int tips_private_count;

        public static final int tips_all_photo_count;

        public static final int string_categories=2132021074;

        public static final int string_annual_income_tip_second;

        public static final int string_annual_income_tip_first;

        public static final int string_who_fave=2132021101;

        public static final int string_verify_reason=2132021099;

        public static final int string_verifications=2132021098;

        public static final int string_my_premium=2132021089;

        public static final int string_answered_questions_no_count=2132021068;

        public static final int string_answer_now_no_count=2132021065;

        public static final int tips_resend_code;

        public static final int tips_upgrade_for_add_tags;

        public static final int video_action_tip_turn_right;

        public static final int video_action_tip_turn_left;

        public static final int video_action_tip_look;

        public static final int string_answered_questions;

        public static final int string_my_premium_for_gold;

        public static final int string_my_premium_title;

        public static final int string_my_answered;

        public static final int string_view_answered_question;

        public static final int string_answer_now;

        public static final int string_answer_tips=2132021066;

        public static final int tips_consult_advisor=2132021263;

        public static final int tips_clear_answered_question=2132021256;

        public static final int stop=2132021037;

        public static final int string_coins=2132021076;

        public static final int string_million_tip_first=2132021079;

        public static final int string_million_tip_second=2132021080;

        public static final int string_million_tip_third=2132021081;

        public static final int tips_info_kept_confidential=2132021279;

        public static final int tips_info_verify_id_1=2132021280;

        public static final int tips_info_verify_id_2=2132021281;

        public static final int tips_info_verify_id_3=2132021282;

        public static final int tips_nickname_length_requested;

        public static final int tips_verify_code_request;

        public static final int update_your_email_address=2132021461;
    }
}
