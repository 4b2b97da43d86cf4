package github.nisrulz.optimushttp;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int font = 2130903411;
        public static final int fontProviderAuthority = 2130903413;
        public static final int fontProviderCerts = 2130903414;
        public static final int fontProviderFetchStrategy = 2130903415;
        public static final int fontProviderFetchTimeout = 2130903416;
        public static final int fontProviderPackage = 2130903417;
        public static final int fontProviderQuery = 2130903418;
        public static final int fontStyle = 2130903420;
        public static final int fontWeight = 2130903422;

        private attr() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130968576;

        private bool() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034314;
        public static final int notification_icon_bg_color = 2131034315;
        public static final int ripple_material_light = 2131034331;
        public static final int secondary_text_default_material_light = 2131034333;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099735;
        public static final int compat_button_inset_vertical_material = 2131099736;
        public static final int compat_button_padding_horizontal_material = 2131099737;
        public static final int compat_button_padding_vertical_material = 2131099738;
        public static final int compat_control_corner_material = 2131099739;
        public static final int notification_action_icon_size = 2131100035;
        public static final int notification_action_text_size = 2131100036;
        public static final int notification_big_circle_margin = 2131100037;
        public static final int notification_content_margin_start = 2131100038;
        public static final int notification_large_icon_height = 2131100039;
        public static final int notification_large_icon_width = 2131100040;
        public static final int notification_main_column_padding_top = 2131100041;
        public static final int notification_media_narrow_margin = 2131100042;
        public static final int notification_right_icon_size = 2131100043;
        public static final int notification_right_side_padding_top = 2131100044;
        public static final int notification_small_icon_background_padding = 2131100045;
        public static final int notification_small_icon_size_as_large = 2131100046;
        public static final int notification_subtext_size = 2131100047;
        public static final int notification_top_pad = 2131100048;
        public static final int notification_top_pad_large_text = 2131100049;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165355;
        public static final int notification_bg = 2131165356;
        public static final int notification_bg_low = 2131165357;
        public static final int notification_bg_low_normal = 2131165358;
        public static final int notification_bg_low_pressed = 2131165359;
        public static final int notification_bg_normal = 2131165360;
        public static final int notification_bg_normal_pressed = 2131165361;
        public static final int notification_icon_background = 2131165362;
        public static final int notification_template_icon_bg = 2131165363;
        public static final int notification_template_icon_low_bg = 2131165364;
        public static final int notification_tile_bg = 2131165365;
        public static final int notify_panel_notification_icon_bg = 2131165366;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131230776;
        public static final int action_divider = 2131230778;
        public static final int action_image = 2131230779;
        public static final int action_text = 2131230785;
        public static final int actions = 2131230786;
        public static final int async = 2131230799;
        public static final int blocking = 2131230810;
        public static final int chronometer = 2131230846;
        public static final int forever = 2131231038;
        public static final int icon = 2131231061;
        public static final int icon_group = 2131231062;
        public static final int info = 2131231079;
        public static final int italic = 2131231095;
        public static final int line1 = 2131231123;
        public static final int line3 = 2131231124;
        public static final int normal = 2131231213;
        public static final int notification_background = 2131231214;
        public static final int notification_main_column = 2131231215;
        public static final int notification_main_column_container = 2131231216;
        public static final int right_icon = 2131231298;
        public static final int right_side = 2131231299;
        public static final int tag_transition_group = 2131231398;
        public static final int text = 2131231420;
        public static final int text2 = 2131231421;
        public static final int time = 2131231480;
        public static final int title = 2131231481;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131296284;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131427465;
        public static final int notification_action_tombstone = 2131427466;
        public static final int notification_template_custom_big = 2131427473;
        public static final int notification_template_icon_group = 2131427474;
        public static final int notification_template_part_chronometer = 2131427478;
        public static final int notification_template_part_time = 2131427479;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131689605;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131755362;
        public static final int TextAppearance_Compat_Notification_Info = 2131755363;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755365;
        public static final int TextAppearance_Compat_Notification_Time = 2131755368;
        public static final int TextAppearance_Compat_Notification_Title = 2131755370;
        public static final int Widget_Compat_NotificationActionContainer = 2131755602;
        public static final int Widget_Compat_NotificationActionText = 2131755603;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] FontFamily = {2130903413, 2130903414, 2130903415, 2130903416, 2130903417, 2130903418, 2130903419};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int FontFamily_fontProviderSystemFontFamily = 6;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903411, 2130903420, 2130903421, 2130903422, 2130903938};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;

        private styleable() {
        }
    }
}
