package io.dcloud.feature.nativeObj.preview;

public final class R {

    private R() {
    }

    public static final class anim {
        public static int uni_app_image_dialog_enter = 2130772013;
        public static int uni_app_image_dialog_exit = 2130772014;
        public static int uni_app_image_fade_in = 2130772015;
        public static int uni_app_image_fade_out = 2130772016;

        private anim() {
        }
    }

    public static final class attr {
        public static int image_color = 2130903627;
        public static int image_gallery_select_shade = 2130903628;
        public static int image_gallery_span_count = 2130903629;
        public static int image_stroke_color = 2130903630;

        private attr() {
        }
    }

    public static final class color {
        public static int image_color_accent = 2131034218;
        public static int image_color_black = 2131034219;
        public static int image_color_blue = 2131034220;
        public static int image_color_cyan = 2131034221;
        public static int image_color_green = 2131034222;
        public static int image_color_primary = 2131034223;
        public static int image_color_purple = 2131034224;
        public static int image_color_red = 2131034225;
        public static int image_color_white = 2131034226;
        public static int image_color_yellow = 2131034227;
        public static int uni_app_dcloud_gallery_default_text_color = 2131034878;
        public static int uni_app_image_color_backgroud = 2131034879;
        public static int uni_app_image_color_text = 2131034880;

        private color() {
        }
    }

    public static final class dimen {
        public static int image_color = 2131099802;
        public static int image_color_margin = 2131099803;
        public static int image_mode_space = 2131099804;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int uni_app_dcloud_circle_white_progress = 2131165470;
        public static int uni_app_dcloud_dialog_loading = 2131165471;
        public static int uni_app_dcloud_gallery_action_btn = 2131165472;
        public static int uni_app_dcloud_gallery_btn_selected = 2131165473;
        public static int uni_app_dcloud_gallery_btn_selected_drawable = 2131165474;
        public static int uni_app_dcloud_gallery_btn_unselected = 2131165475;
        public static int uni_app_dcloud_gallery_default_check = 2131165476;
        public static int uni_app_dcloud_gallery_default_image = 2131165477;
        public static int uni_app_dcloud_gallery_ic_back = 2131165478;
        public static int uni_app_dcloud_gallery_text_indicator = 2131165479;
        public static int uni_app_dcloud_gallery_video = 2131165480;
        public static int uni_app_dcloud_snow_white = 2131165481;
        public static int uni_app_dcloud_snow_white_progress = 2131165482;
        public static int uni_app_image_bg_bottom = 2131165483;
        public static int uni_app_image_bg_edit_check = 2131165484;
        public static int uni_app_image_bg_top = 2131165485;
        public static int uni_app_image_btn_finish = 2131165486;
        public static int uni_app_image_btn_undo = 2131165487;
        public static int uni_app_image_edit_cursor = 2131165488;
        public static int uni_app_image_edit_trans_background = 2131165489;

        private drawable() {
        }
    }

    public static final class id {
        public static int bar_title = 2131230830;
        public static int bg = 2131230837;
        public static int bottom = 2131230840;
        public static int btn_back = 2131230845;
        public static int btn_clip = 2131230846;
        public static int btn_text = 2131230847;
        public static int btn_undo = 2131230848;
        public static int category_btn = 2131230855;
        public static int cb_box = 2131230856;
        public static int cb_original = 2131230857;
        public static int cg_colors = 2131230863;
        public static int check_image = 2131230867;
        public static int check_layout = 2131230868;
        public static int check_origin_image = 2131230869;
        public static int check_origin_image_layout = 2131230870;
        public static int cover = 2131230894;
        public static int cr_red = 2131230895;
        public static int cr_white = 2131230896;
        public static int dcloud_image_edit_foot = 2131230904;
        public static int dcloud_image_edit_head = 2131230905;
        public static int dialog_title = 2131230923;
        public static int done = 2131230931;
        public static int et_text = 2131230956;
        public static int footer = 2131230978;
        public static int gallery_preview_edit = 2131230983;
        public static int gif_info = 2131230986;
        public static int ib_clip_cancel = 2131231002;
        public static int ib_clip_done = 2131231003;
        public static int ib_clip_rotate = 2131231004;
        public static int image_btn_enable = 2131231013;
        public static int image_canvas = 2131231014;
        public static int image_menu_done = 2131231015;
        public static int image_rv_menu = 2131231016;
        public static int indicator = 2131231021;
        public static int layout_footer = 2131231033;
        public static int layout_op_sub = 2131231034;
        public static int loading = 2131231049;
        public static int loading_background = 2131231050;
        public static int mask_view = 2131231053;
        public static int media_image = 2131231079;
        public static int name = 2131231115;
        public static int path = 2131231161;
        public static int photoview = 2131231166;
        public static int play_view = 2131231168;
        public static int preview = 2131231177;
        public static int progressBar = 2131231178;
        public static int rb_doodle = 2131231183;
        public static int rb_mosaic = 2131231184;
        public static int rb_select = 2131231185;
        public static int recycler_view = 2131231187;
        public static int rg_modes = 2131231190;
        public static int root = 2131231195;
        public static int rv_images = 2131231199;
        public static int select_origin_image_text = 2131231228;
        public static int select_text = 2131231229;
        public static int size = 2131231239;
        public static int textView_gif = 2131231297;
        public static int textView_size = 2131231298;
        public static int textview_1 = 2131231310;
        public static int title = 2131231312;
        public static int top = 2131231316;
        public static int tv_album_folder = 2131231331;
        public static int tv_cancel = 2131231332;
        public static int tv_clip_reset = 2131231333;
        public static int tv_done = 2131231335;
        public static int tv_name = 2131231336;
        public static int tv_preview = 2131231337;
        public static int video_info = 2131231355;
        public static int viewpager = 2131231364;
        public static int vs_op = 2131231367;
        public static int vs_op_sub = 2131231368;
        public static int vs_tips_stub = 2131231369;

        private id() {
        }
    }

    public static final class layout {
        public static int uni_app_dcloud_dialog_loading = 2131427447;
        public static int uni_app_dcloud_gallery_folders_view_item = 2131427448;
        public static int uni_app_dcloud_gallery_media_view_item = 2131427449;
        public static int uni_app_dcloud_gallery_picker_actionbar = 2131427450;
        public static int uni_app_dcloud_gallery_picker_main = 2131427451;
        public static int uni_app_dcloud_gallery_preview_actionbar = 2131427452;
        public static int uni_app_dcloud_gallery_preview_bottombar = 2131427453;
        public static int uni_app_dcloud_gallery_preview_fragment_item = 2131427454;
        public static int uni_app_dcloud_gallery_preview_main = 2131427455;
        public static int uni_app_dcloud_gallery_system_pick_activity = 2131427456;
        public static int uni_app_dcloud_snow_white_progress = 2131427457;
        public static int uni_app_image_color_layout = 2131427458;
        public static int uni_app_image_edit_activity = 2131427459;
        public static int uni_app_image_edit_clip_layout = 2131427460;
        public static int uni_app_image_edit_opt_layout = 2131427461;
        public static int uni_app_image_gallery_activity = 2131427462;
        public static int uni_app_image_inc_gallery_request_permission = 2131427463;
        public static int uni_app_image_layout_gallery_menu_item = 2131427464;
        public static int uni_app_image_layout_gallery_pop = 2131427465;
        public static int uni_app_image_layout_image = 2131427466;
        public static int uni_app_image_text_dialog = 2131427467;

        private layout() {
        }
    }

    public static final class menu {
        public static int uni_app_image_menu_gallery = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int uni_app_dcloud_gallery_edit_back = 2131623937;
        public static int uni_app_dcloud_gallery_edit_cancel = 2131623938;
        public static int uni_app_dcloud_gallery_edit_clip = 2131623939;
        public static int uni_app_dcloud_gallery_edit_doodle = 2131623940;
        public static int uni_app_dcloud_gallery_edit_mosaic = 2131623941;
        public static int uni_app_dcloud_gallery_edit_ok = 2131623942;
        public static int uni_app_dcloud_gallery_edit_revert = 2131623943;
        public static int uni_app_dcloud_gallery_edit_rotate = 2131623944;
        public static int uni_app_dcloud_gallery_edit_text = 2131623945;
        public static int uni_app_image_ic_adjust = 2131623946;
        public static int uni_app_image_ic_delete = 2131623947;
        public static int uni_app_image_ic_undo = 2131623948;
        public static int uni_app_image_ic_undo_disable = 2131623949;

        private mipmap() {
        }
    }

    public static final class string {
        public static int dcloud_dialog_loading = 2131820621;
        public static int dcloud_gallery_Next = 2131820623;
        public static int dcloud_gallery_all_dir_name = 2131820624;
        public static int dcloud_gallery_all_image = 2131820625;
        public static int dcloud_gallery_all_video = 2131820626;
        public static int dcloud_gallery_cant_play_video = 2131820627;
        public static int dcloud_gallery_count_string = 2131820628;
        public static int dcloud_gallery_done = 2131820629;
        public static int dcloud_gallery_edit = 2131820630;
        public static int dcloud_gallery_edit_image_all_photo = 2131820631;
        public static int dcloud_gallery_edit_image_cancel = 2131820632;
        public static int dcloud_gallery_edit_image_clip = 2131820633;
        public static int dcloud_gallery_edit_image_done = 2131820634;
        public static int dcloud_gallery_edit_image_doodle = 2131820635;
        public static int dcloud_gallery_edit_image_enable_storage_permission = 2131820636;
        public static int dcloud_gallery_edit_image_enable_storage_tips = 2131820637;
        public static int dcloud_gallery_edit_image_mosaic = 2131820638;
        public static int dcloud_gallery_edit_image_mosaic_tip = 2131820639;
        public static int dcloud_gallery_edit_image_original = 2131820640;
        public static int dcloud_gallery_edit_image_preview = 2131820641;
        public static int dcloud_gallery_edit_image_reset = 2131820642;
        public static int dcloud_gallery_edit_image_rotate = 2131820643;
        public static int dcloud_gallery_edit_image_text = 2131820644;
        public static int dcloud_gallery_edit_image_undo = 2131820645;
        public static int dcloud_gallery_library_name = 2131820646;
        public static int dcloud_gallery_msg_amount_limit = 2131820647;
        public static int dcloud_gallery_msg_size_limit = 2131820648;
        public static int dcloud_gallery_permission_explainer = 2131820649;
        public static int dcloud_gallery_permission_grant_button = 2131820650;
        public static int dcloud_gallery_preview = 2131820651;
        public static int dcloud_gallery_read_external_storage = 2131820652;
        public static int dcloud_gallery_select = 2131820653;
        public static int dcloud_gallery_select_image_title = 2131820654;
        public static int dcloud_gallery_select_null = 2131820655;
        public static int dcloud_gallery_select_title = 2131820656;
        public static int dcloud_gallery_select_video_title = 2131820657;
        public static int dcloud_gallery_video = 2131820658;
        public static int dcloud_gallery_video_dir_name = 2131820659;

        private string() {
        }
    }

    public static final class style {
        public static int Default_Light = 2131886370;
        public static int ImageDialogAnimation = 2131886371;
        public static int ImageEditTheme = 2131886372;
        public static int ImageGalleryTheme = 2131886373;
        public static int ImageTextDialog = 2131886374;
        public static int SystemPickTheme = 2131886490;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] IMGColorRadio = {2130903627, 2130903630};
        public static int IMGColorRadio_image_color = 0;
        public static int IMGColorRadio_image_stroke_color = 1;

        private styleable() {
        }
    }
}
