package com.ralnorex.BazarKG;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
        public static final int baseText=0x7f010000;
        public static final int isPassword=0x7f010001;
        public static final int specFont=0x7f010002;
    }
    public static final class string {
        public static final int about_note_0=0x7f090012;
        public static final int about_note_1=0x7f090013;
        public static final int about_note_10=0x7f09001c;
        public static final int about_note_11=0x7f09001d;
        public static final int about_note_12=0x7f09001e;
        public static final int about_note_13=0x7f09001f;
        public static final int about_note_14=0x7f090020;
        public static final int about_note_15=0x7f090021;
        public static final int about_note_16=0x7f090022;
        public static final int about_note_17=0x7f090023;
        public static final int about_note_18=0x7f090024;
        public static final int about_note_19=0x7f090026;
        public static final int about_note_2=0x7f090014;
        public static final int about_note_20=0x7f090025;
        public static final int about_note_3=0x7f090015;
        public static final int about_note_4=0x7f090016;
        public static final int about_note_5=0x7f090017;
        public static final int about_note_6=0x7f090018;
        public static final int about_note_7=0x7f090019;
        public static final int about_note_8=0x7f09001a;
        public static final int about_note_9=0x7f09001b;
        public static final int action_sign_in_force=0x7f090028;
        public static final int action_sign_in_short=0x7f090027;
        public static final int app_id=0x7f090010;
        public static final int app_name=0x7f090000;
        public static final int cancelled=0x7f090003;
        public static final int captcha_force=0x7f09002b;
        public static final int continue_using_app=0x7f090030;
        public static final int error=0x7f090009;
        public static final int exception=0x7f090011;
        public static final int friends_get=0x7f09002a;
        public static final int hello_user=0x7f090006;
        public static final int logout=0x7f090031;
        public static final int no_friends_selected=0x7f09000d;
        public static final int no_place_selected=0x7f09000e;
        public static final int ok=0x7f090005;
        public static final int permission_not_granted=0x7f090004;
        public static final int photo_post=0x7f09000b;
        public static final int pick_seattle_place=0x7f09000f;
        public static final int status_update=0x7f09000a;
        public static final int success=0x7f090007;
        public static final int successfully_posted_post=0x7f090008;
        public static final int upload_photo=0x7f09002d;
        public static final int upload_photo_to_wall=0x7f09002e;
        public static final int upload_several_photos_to_wall=0x7f09002f;
        public static final int users_get=0x7f090029;
        public static final int vk_enter_captcha_text=0x7f090001;
        public static final int vk_retry=0x7f090002;
        public static final int wall_post=0x7f09002c;
        public static final int you_picked=0x7f09000c;
    }
    public static final class raw {
        public static final int building=0x7f050000;
        public static final int house=0x7f050001;
        public static final int human=0x7f050002;
        public static final int loading_icon=0x7f050003;
        public static final int misc=0x7f050004;
        public static final int spares=0x7f050005;
        public static final int techs=0x7f050006;
        public static final int transparent=0x7f050007;
    }
    public static final class drawable {
        public static final int arrow=0x7f020000;
        public static final int arrow_tiny=0x7f020001;
        public static final int arrow_tiny_with_space=0x7f020002;
        public static final int avatar_icon=0x7f020003;
        public static final int background=0x7f020004;
        public static final int bazar_kg=0x7f020005;
        public static final int bazar_logo=0x7f020006;
        public static final int btn_dropdown=0x7f020007;
        public static final int button_shape=0x7f020008;
        public static final int checkbox_false=0x7f020009;
        public static final int checkbox_true=0x7f02000a;
        public static final int default_button=0x7f02000b;
        public static final int default_button_gray=0x7f02000c;
        public static final int default_button_rect=0x7f02000d;
        public static final int default_button_rect_gray=0x7f02000e;
        public static final int default_button_round_left=0x7f02000f;
        public static final int default_button_round_left_gray=0x7f020010;
        public static final int default_button_round_right=0x7f020011;
        public static final int default_button_round_right_gray=0x7f020012;
        public static final int dots=0x7f020013;
        public static final int empty_image=0x7f020014;
        public static final int exit=0x7f020015;
        public static final int facebook=0x7f020016;
        public static final int filter=0x7f020017;
        public static final int findme=0x7f020018;
        public static final int gradient_fill_shape=0x7f020019;
        public static final int gray_frame_shape=0x7f02001a;
        public static final int header=0x7f02001b;
        public static final int header_bg=0x7f02001c;
        public static final int ic_android=0x7f02001d;
        public static final int ic_launcher=0x7f02001e;
        public static final int image001=0x7f02001f;
        public static final int image002=0x7f020020;
        public static final int image003=0x7f020021;
        public static final int image004=0x7f020022;
        public static final int image005=0x7f020023;
        public static final int image006=0x7f020024;
        public static final int image007=0x7f020025;
        public static final int image008=0x7f020026;
        public static final int image009=0x7f020027;
        public static final int image010=0x7f020028;
        public static final int image012=0x7f020029;
        public static final int image013=0x7f02002a;
        public static final int image014=0x7f02002b;
        public static final int image015=0x7f02002c;
        public static final int image016=0x7f02002d;
        public static final int image017=0x7f02002e;
        public static final int image018=0x7f02002f;
        public static final int info=0x7f020030;
        public static final int loading=0x7f020031;
        public static final int lupa=0x7f020032;
        public static final int m_hight_price=0x7f020033;
        public static final int m_low_price=0x7f020034;
        public static final int m_middle_price=0x7f020035;
        public static final int map_mark=0x7f020036;
        public static final int mark_off=0x7f020037;
        public static final int mark_on=0x7f020038;
        public static final int marker=0x7f020039;
        public static final int markon_large=0x7f02003a;
        public static final int my_checkbox=0x7f02003b;
        public static final int my_large_rating_bar_full=0x7f02003c;
        public static final int my_mark=0x7f02003d;
        public static final int my_rating_bar_full=0x7f02003e;
        public static final int my_rating_bar_medium_full=0x7f02003f;
        public static final int navigate=0x7f020040;
        public static final int ok=0x7f020041;
        public static final int path=0x7f020042;
        public static final int quickcontact_drop_shadow=0x7f020043;
        public static final int round=0x7f020044;
        public static final int setings=0x7f020045;
        public static final int shadow_gradient=0x7f020046;
        public static final int shape=0x7f020047;
        public static final int small_arrow=0x7f020048;
        public static final int spinner_arrow=0x7f020049;
        public static final int spinner_shape=0x7f02004a;
        public static final int star_empty=0x7f02004b;
        public static final int star_full=0x7f02004c;
        public static final int star_large_empty=0x7f02004d;
        public static final int star_large_full=0x7f02004e;
        public static final int star_medium_empty=0x7f02004f;
        public static final int star_medium_full=0x7f020050;
        public static final int textview_shape=0x7f020051;
        public static final int textview_shape_gray=0x7f020052;
        public static final int textview_shape_rect=0x7f020053;
        public static final int textview_shape_rect_gray=0x7f020054;
        public static final int textview_shape_roundleft=0x7f020055;
        public static final int textview_shape_roundleft_gray=0x7f020056;
        public static final int textview_shape_roundright=0x7f020057;
        public static final int textview_shape_roundright_gray=0x7f020058;
        public static final int tooltip_arrow_down=0x7f020059;
        public static final int tooltip_arrow_up=0x7f02005a;
        public static final int tooltip_bottom_frame=0x7f02005b;
        public static final int tooltip_top_frame=0x7f02005c;
        public static final int twitter=0x7f02005d;
        public static final int vk=0x7f02005e;
    }
    public static final class id {
        public static final int Bold=0x7f060001;
        public static final int Light=0x7f060002;
        public static final int Regular=0x7f060000;
        public static final int ac_llButtons=0x7f06000d;
        public static final int bLogin=0x7f06006c;
        public static final int bg_shape=0x7f0600a8;
        public static final int captchaAnswer=0x7f060046;
        public static final int captcha_container=0x7f060044;
        public static final int captcha_force=0x7f06005e;
        public static final int cd_ivFindMe=0x7f060013;
        public static final int cd_ivMark=0x7f060022;
        public static final int cd_ivPricePolicy=0x7f060020;
        public static final int cd_ivR1=0x7f06002e;
        public static final int cd_ivR2=0x7f06002f;
        public static final int cd_ivR3=0x7f060030;
        public static final int cd_llConDet=0x7f060011;
        public static final int cd_llRate=0x7f06002d;
        public static final int cd_lvAvPriceLabel=0x7f060027;
        public static final int cd_lvComments=0x7f06002c;
        public static final int cd_lvCountryLabel=0x7f060029;
        public static final int cd_lvThumbs=0x7f060021;
        public static final int cd_rbRatingBarNoneActive=0x7f06001c;
        public static final int cd_svMap=0x7f060012;
        public static final int cd_tvAvaragePrice=0x7f060028;
        public static final int cd_tvContacts=0x7f060019;
        public static final int cd_tvContainer=0x7f060017;
        public static final int cd_tvCountries=0x7f06002a;
        public static final int cd_tvDistance=0x7f06001f;
        public static final int cd_tvDistrict=0x7f060018;
        public static final int cd_tvGoodCategories=0x7f060025;
        public static final int cd_tvRating=0x7f06001b;
        public static final int cd_tvWorkTime=0x7f060026;
        public static final int ci_ivPricePolicy=0x7f06003b;
        public static final int ci_lvThumbs=0x7f06003c;
        public static final int ci_rbRatingBar=0x7f060033;
        public static final int ci_tvContainer=0x7f060035;
        public static final int ci_tvDescription=0x7f060024;
        public static final int ci_tvDistance=0x7f06003a;
        public static final int ci_tvEmpty=0x7f060038;
        public static final int ci_tvGoodCategories=0x7f060036;
        public static final int ci_tvGoodCountry=0x7f060037;
        public static final int ci_tvMark=0x7f060023;
        public static final int ci_tvRating=0x7f060032;
        public static final int com_ivMorda=0x7f06000e;
        public static final int com_tvMessage=0x7f060010;
        public static final int com_tvUserName=0x7f06000f;
        public static final int container=0x7f060009;
        public static final int continue_button=0x7f06005a;
        public static final int df_bDist0=0x7f060047;
        public static final int df_bDist1=0x7f06004a;
        public static final int df_bDist2=0x7f060049;
        public static final int df_bDist3=0x7f060048;
        public static final int df_bSetup=0x7f06004b;
        public static final int dl_pbProgress=0x7f060042;
        public static final int dl_tvMessage=0x7f060043;
        public static final int etEmail=0x7f06006a;
        public static final int etPassword=0x7f06006b;
        public static final int f_bByDistance=0x7f060050;
        public static final int f_bByRate=0x7f06004f;
        public static final int f_bSetup=0x7f060055;
        public static final int f_ibHiPrice=0x7f060052;
        public static final int f_ibLowPrice=0x7f060051;
        public static final int f_ibMidPrice=0x7f060053;
        public static final int f_sp_Countries=0x7f060054;
        public static final int fcl_lvList=0x7f060057;
        public static final int flFrgContOrgList=0x7f06003d;
        public static final int flLayout=0x7f06004e;
        public static final int fl_FragmentContainer=0x7f06002b;
        public static final int force_oauth_button=0x7f060059;
        public static final int friends_get=0x7f06005d;
        public static final int g_bFilter=0x7f0600a1;
        public static final int g_bGoUserPage=0x7f0600a2;
        public static final int g_etSearch=0x7f0600a5;
        public static final int g_ivHeader=0x7f06000c;
        public static final int g_ivMorda=0x7f06000b;
        public static final int g_ivSearch=0x7f0600a6;
        public static final int image=0x7f060067;
        public static final int imageView=0x7f06001e;
        public static final int imageView1=0x7f06007d;
        public static final int imageView2=0x7f060041;
        public static final int it_ivItem=0x7f060063;
        public static final int ivBackground=0x7f060004;
        public static final int ivFb=0x7f060070;
        public static final int ivLogo=0x7f060005;
        public static final int ivOk=0x7f06006e;
        public static final int ivSocialIcon=0x7f060069;
        public static final int ivTwit=0x7f060071;
        public static final int ivVk=0x7f06006f;
        public static final int iv_ivImage=0x7f060066;
        public static final int iv_tvLoading=0x7f060065;
        public static final int l_flLayout=0x7f06003e;
        public static final int l_ivArrow=0x7f060040;
        public static final int l_ivRound=0x7f06003f;
        public static final int linearLayout=0x7f060031;
        public static final int linearLayout1=0x7f060034;
        public static final int linearLayout2=0x7f060039;
        public static final int llDet=0x7f060016;
        public static final int llDist=0x7f06001d;
        public static final int llRate=0x7f06001a;
        public static final int llSocials=0x7f06006d;
        public static final int ll_Socials=0x7f060085;
        public static final int loading=0x7f060068;
        public static final int login_button=0x7f06004d;
        public static final int logout=0x7f06005b;
        public static final int mb_ivImage=0x7f06007e;
        public static final int mb_tvCaption=0x7f06007f;
        public static final int ml_flLayout=0x7f06000a;
        public static final int ml_ivBackground=0x7f060064;
        public static final int mm_ivFindMe=0x7f06007a;
        public static final int mm_llMarksPanel=0x7f06007b;
        public static final int mm_svMap=0x7f060079;
        public static final int mm_tvDistance=0x7f06007c;
        public static final int mn_ivGalka=0x7f060075;
        public static final int pager=0x7f060008;
        public static final int progressBar=0x7f060045;
        public static final int r_bRegister=0x7f060091;
        public static final int r_etEmail=0x7f06008e;
        public static final int r_etName=0x7f06008d;
        public static final int r_etPassword=0x7f06008f;
        public static final int r_etPasswordRepeat=0x7f060090;
        public static final int r_ivAvatar=0x7f060088;
        public static final int r_ivExit=0x7f06008c;
        public static final int r_ivInfo=0x7f06008b;
        public static final int r_llSettingsButtons=0x7f06008a;
        public static final int r_tvNotification=0x7f060089;
        public static final int rc_Comment=0x7f060078;
        public static final int rc_bSend=0x7f060087;
        public static final int rc_cbShowComment=0x7f060083;
        public static final int rc_ivR1=0x7f060080;
        public static final int rc_ivR2=0x7f060081;
        public static final int rc_ivR3=0x7f060082;
        public static final int rc_llComment=0x7f060084;
        public static final int rc_llml=0x7f060074;
        public static final int relativeLayout=0x7f060015;
        public static final int response=0x7f060056;
        public static final int rlLayout=0x7f060003;
        public static final int rp_bReset=0x7f060093;
        public static final int rp_etEmail=0x7f060092;
        public static final int scrollView=0x7f060006;
        public static final int sign_in_button=0x7f060058;
        public static final int textView=0x7f060014;
        public static final int textView1=0x7f0600a0;
        public static final int textView3=0x7f06004c;
        public static final int textView7=0x7f060086;
        public static final int tooltip_bottomframe=0x7f060099;
        public static final int tooltip_contentholder=0x7f060096;
        public static final int tooltip_contenttv=0x7f060097;
        public static final int tooltip_pointer_down=0x7f06009a;
        public static final int tooltip_pointer_up=0x7f060095;
        public static final int tooltip_shadow=0x7f060098;
        public static final int tooltip_topframe=0x7f060094;
        public static final int tvAut=0x7f060007;
        public static final int tvLostPassword=0x7f060073;
        public static final int tvRegister=0x7f060072;
        public static final int tv_mnContainer=0x7f060076;
        public static final int tv_mnDiscont=0x7f060077;
        public static final int upload_photo=0x7f060060;
        public static final int upload_photo_to_wall=0x7f060061;
        public static final int upload_several_photos_to_wall=0x7f060062;
        public static final int us_ivExit=0x7f06009e;
        public static final int us_ivInfo=0x7f06009d;
        public static final int us_ivMorda=0x7f06009b;
        public static final int us_ivSettings=0x7f06009f;
        public static final int us_tvUserName=0x7f06009c;
        public static final int users_get=0x7f06005c;
        public static final int vh_flSearch=0x7f0600a4;
        public static final int vh_rlSearch=0x7f0600a3;
        public static final int wall_post=0x7f06005f;
        public static final int webView=0x7f0600a7;
    }
    public static final class anim {
        public static final int inner_rotate=0x7f040000;
        public static final int outer_rotate=0x7f040001;
    }
    public static final class color {
        public static final int about_text_color=0x7f070005;
        public static final int textViewColor=0x7f070006;
        public static final int textViewColorGray=0x7f070007;
        public static final int vk_color=0x7f070000;
        public static final int vk_grey_color=0x7f070001;
        public static final int vk_light_color=0x7f070004;
        public static final int vk_smoke_white=0x7f070003;
        public static final int vk_white=0x7f070002;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080000;
        public static final int activity_vertical_margin=0x7f080001;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int ac_image_pager=0x7f030001;
        public static final int activity_api_call=0x7f030002;
        public static final int activity_categories=0x7f030003;
        public static final int activity_start=0x7f030004;
        public static final int activity_test=0x7f030005;
        public static final int comment_item=0x7f030006;
        public static final int container_datails_view=0x7f030007;
        public static final int container_details=0x7f030008;
        public static final int container_item=0x7f030009;
        public static final int container_list=0x7f03000a;
        public static final int custom_tooltip=0x7f03000b;
        public static final int default_loading_view=0x7f03000c;
        public static final int dialog_loading=0x7f03000d;
        public static final int dialog_vkcaptcha=0x7f03000e;
        public static final int distance_filter=0x7f03000f;
        public static final int fb_loginbutton_view=0x7f030010;
        public static final int filter=0x7f030011;
        public static final int fragment_api_call=0x7f030012;
        public static final int fragment_container_list=0x7f030013;
        public static final int fragment_login=0x7f030014;
        public static final int fragment_logout=0x7f030015;
        public static final int fragment_test=0x7f030016;
        public static final int image_thumb=0x7f030017;
        public static final int image_viewer=0x7f030018;
        public static final int item_pager_image=0x7f030019;
        public static final int main=0x7f03001a;
        public static final int marked_notify=0x7f03001b;
        public static final int market_map=0x7f03001c;
        public static final int ml_marketbutton=0x7f03001d;
        public static final int ml_tablerow=0x7f03001e;
        public static final int rate_comment=0x7f03001f;
        public static final int register=0x7f030020;
        public static final int reset_password=0x7f030021;
        public static final int tooltip=0x7f030022;
        public static final int user_screen=0x7f030023;
        public static final int view_header=0x7f030024;
        public static final int webview=0x7f030025;
    }
    public static final class styleable {
        /** Attributes that can be used with a MyEditText.
           @see #MyEditText_baseText
           @see #MyEditText_isPassword
         */
        public static final int[] MyEditText = {
            0x7f010000, 0x7f010001
        };
        /**
          <p>This symbol is the offset where the {@link com.ralnorex.BazarKG.R.attr#baseText}
          attribute's value can be found in the {@link #MyEditText} array.
        */
        public static final int MyEditText_baseText = 0;
        /**
          <p>This symbol is the offset where the {@link com.ralnorex.BazarKG.R.attr#isPassword}
          attribute's value can be found in the {@link #MyEditText} array.
        */
        public static final int MyEditText_isPassword = 1;
        /** Attributes that can be used with a MyTextView.
           @see #MyTextView_specFont
         */
        public static final int[] MyTextView = {
            0x7f010002
        };
        /**
          <p>This symbol is the offset where the {@link com.ralnorex.BazarKG.R.attr#specFont}
          attribute's value can be found in the {@link #MyTextView} array.
        */
        public static final int MyTextView_specFont = 0;
    };
    public static final class style {
        public static final int LoginFormContainer=0x7f0a0000;
        public static final int MySpinnerStyle=0x7f0a0014;
        public static final int buttonStyle=0x7f0a0007;
        public static final int button_defaultStyle=0x7f0a0008;
        public static final int button_defaultStyle_gray=0x7f0a000f;
        public static final int button_defaultStyle_rect=0x7f0a000b;
        public static final int button_defaultStyle_rect_gray=0x7f0a000e;
        public static final int button_defaultStyle_round_left=0x7f0a0009;
        public static final int button_defaultStyle_round_left_gray=0x7f0a000c;
        public static final int button_defaultStyle_round_right=0x7f0a000a;
        public static final int button_defaultStyle_round_right_gray=0x7f0a000d;
        public static final int frameGrayStyle=0x7f0a0002;
        public static final int frameStyle=0x7f0a0001;
        public static final int gradientFill=0x7f0a0013;
        public static final int innerRotateAnimation=0x7f0a0005;
        public static final int myRatingBarLarge=0x7f0a0011;
        public static final int myRatingBarMediun=0x7f0a0012;
        public static final int myRatingBarSmall=0x7f0a0010;
        public static final int outerRotateAnimation=0x7f0a0006;
        public static final int textViewStyle=0x7f0a0003;
        public static final int textViewStyleGray=0x7f0a0004;
    };
}
