package com.angcyo.rtbs;

/**
 * 资源id常量.
 */
public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static final int refresh_layout = 2131296685;//下拉刷新

        public static final int target_url_view = 2131296786;
        public static final int download_button = 2131296497;
        public static final int web_view = 2131296890;
        public static final int tip_text_view = 2131296803;
        public static final int progress_bar = 2131296674;

        public static final int base_refresh_layout = 2131296388;
        public static final int base_title_close_view = 2131296405;

        public static final int base_web_header_view = 2131296415;
        public static final int base_x5_web_view = 2131296416;

        public static final int base_empty_view = 2131296364;

        public static final int progress_bar_view = 2131296675;
        public static final int app_ico_view = 2131296345;
        public static final int file_name_view = 2131296507;
        public static final int file_size_view = 2131296508;
        public static final int file_type_view = 2131296509;
        public static final int url_view = 2131296868;
        public static final int base_dialog_content_view = 2131296353;
        public static final int base_dialog_cancel_view = 2131296352;
        public static final int base_dialog_ok_view = 2131296355;
        public static final int base_dialog_top_content_view = 2131296358;
        public static final int base_dialog_ex_view = 2131296354;
        public static final int base_dialog_root_layout = 2131296356;
        public static final int base_dialog_title_view = 2131296357;
    }

    public static final class layout {
        private layout() {
        }

        public static final int base_view_x5_web = 2131492920;
        public static final int base_x5_web_layout = 2131492921;

        public static final int dialog_x5_file_download = 2131492952;
        public static final int base_dialog_open_app_layout = 2131492902;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int base_more = 2131230887;
        public static final int base_close = 2131230830;

    }
}
