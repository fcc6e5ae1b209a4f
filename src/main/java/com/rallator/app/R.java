package com.rallator.app;

/**
 * 资源常量。
 */
public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int tab_home    = 0x7f0d0055;
        public static int tab_browser = 0x7f0d0054;
        public static int tab_market  = 0x7f0d0056;

        // 浏览器
        public static int browser_hint        = 0x7f0d0021;
        public static int browser_go          = 0x7f0d0020;
        public static int browser_refresh     = 0x7f0d0023;
        public static int browser_back        = 0x7f0d001d;
        public static int browser_back_top    = 0x7f0d001e;
        public static int browser_home       = 0x7f0d0022;
        public static int browser_empty_url   = 0x7f0d001f;
        public static int browser_search_url  = 0x7f0d0024;

        // 应用中心
        public static int market_title        = 0x7f0d0047;
        public static int market_loading      = 0x7f0d0043;
        public static int market_loaded_fmt   = 0x7f0d0042;
        public static int market_btn_install  = 0x7f0d003c;
        public static int market_btn_forgot   = 0x7f0d003b;
        public static int market_forgot_hint  = 0x7f0d0040;
        public static int market_btn_webpage  = 0x7f0d003d;
        public static int market_page_hint    = 0x7f0d0044;
        public static int market_btn_downloaded = 0x7f0d003a;
        public static int market_icon_desc    = 0x7f0d0041;
        public static int market_error_title  = 0x7f0d003f;
        public static int market_retry        = 0x7f0d0046;
        public static int market_refresh      = 0x7f0d0045;
        public static int market_empty        = 0x7f0d003e;

        // 下载进度框
        public static int dl_cancel           = 0x7f0d002c;
        public static int dl_preparing        = 0x7f0d0032;
        public static int dl_progress_fmt     = 0x7f0d0033;
        public static int dl_speed_fmt        = 0x7f0d0035;
        public static int dl_done_title       = 0x7f0d002e;
        public static int dl_done_message     = 0x7f0d002d;
        public static int dl_failed_title     = 0x7f0d0031;
        public static int dl_failed_message   = 0x7f0d0030;
        public static int dl_retry            = 0x7f0d0034;
        public static int dl_downloading      = 0x7f0d002f;

        // 已下载提示
        public static int exists_title        = 0x7f0d0039;
        public static int exists_message      = 0x7f0d0038;
        public static int exists_btn_open     = 0x7f0d0036;
        public static int exists_btn_redownload = 0x7f0d0037;

        // 网络异常
        public static int offline_title       = 0x7f0d004c;
        public static int offline_message     = 0x7f0d004b;
        public static int offline_btn_wifi    = 0x7f0d004a;
        public static int offline_btn_exit    = 0x7f0d0049;
        public static int net_restored        = 0x7f0d0048;

        // 时间异常
        public static int time_title          = 0x7f0d005a;
        public static int time_message        = 0x7f0d0059;
        public static int time_btn_settings   = 0x7f0d0058;
        public static int time_btn_ignore     = 0x7f0d0057;

        // 安装权限
        public static int perm_install_title   = 0x7f0d0050;
        public static int perm_install_message = 0x7f0d004f;
        public static int perm_install_denied  = 0x7f0d004e;
        public static int perm_install_btn     = 0x7f0d004d;

        // 站点
        public static int site_url            = 0x7f0d0052;
    }

    public static final class id {
        private id() {}
        // 主 Activity
        public static int root            = 0x7f080093;
        public static int content_area    = 0x7f080055;
        public static int tab_bar         = 0x7f0800b1;
        public static int tab_home        = 0x7f0800b3;
        public static int tab_browser     = 0x7f0800b2;
        public static int tab_market      = 0x7f0800b4;

        public static int webview         = 0x7f0800d5;

        // 浏览器面板
        public static int browser_panel   = 0x7f080049;
        public static int browser_input   = 0x7f080048;
        public static int browser_go      = 0x7f080047;
        public static int browser_webview = 0x7f08004c;
        public static int browser_refresh = 0x7f08004b;
        public static int browser_back    = 0x7f080046;
        public static int browser_progress = 0x7f08004a;

        // 应用中心
        public static int market_panel    = 0x7f08007c;
        public static int market_loading  = 0x7f08007b;
        public static int market_list     = 0x7f08007a;
        public static int market_error    = 0x7f080078;
        public static int market_error_text = 0x7f080079;
        public static int market_retry    = 0x7f08007e;
        public static int market_refresh  = 0x7f08007d;
        public static int market_title    = 0x7f08007f;

        public static int app_icon        = 0x7f08003f;
        public static int app_name        = 0x7f080040;
        public static int app_subtitle    = 0x7f080041;
        public static int app_action      = 0x7f08003d;
        public static int app_forgot      = 0x7f08003e;
        public static int section_title   = 0x7f0800a2;

        // 下载进度框
        public static int dl_title        = 0x7f080061;
        public static int dl_percent      = 0x7f08005f;
        public static int dl_progress     = 0x7f080060;
        public static int dl_bytes        = 0x7f08005c;
        public static int dl_filename     = 0x7f08005e;
        public static int dl_cancel       = 0x7f08005d;

        // 加载中
        public static int loading_box     = 0x7f080077;
        public static int page_progress   = 0x7f08008b;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main     = 0x7f0b001c;
        public static int dialog_progress   = 0x7f0b001e;
        public static int item_market_app   = 0x7f0b0021;
        public static int item_market_header = 0x7f0b0022;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_tab_home       = 0x7f070060;
        public static int ic_tab_browser    = 0x7f07005f;
        public static int ic_tab_market     = 0x7f070061;
        public static int dialog_bg         = 0x7f070058;
        public static int progress_drawable = 0x7f070073;
        public static int page_progress_drawable = 0x7f070072;
        public static int row_selector      = 0x7f070074;
        public static int browser_input_bg  = 0x7f07004f;
        public static int market_btn_bg     = 0x7f070062;
        public static int market_btn_bg_done = 0x7f070063;
        public static int market_btn_forgot_bg = 0x7f070064;
    }

    public static final class color {
        private color() {}
        public static int primary          = 0x7f050046;
        public static int primary_dark     = 0x7f050047;
        public static int secondary        = 0x7f050053;
        public static int bg               = 0x7f050021;
        public static int surface          = 0x7f050059;
        public static int surface_dialog   = 0x7f05005a;
        public static int text_primary     = 0x7f050062;
        public static int text_secondary   = 0x7f050063;
        public static int divider          = 0x7f050031;
        public static int success          = 0x7f050058;
        public static int danger           = 0x7f05002c;
        public static int tab_tint         = 0x7f050061;
        public static int row_pressed      = 0x7f050052;
    }

    public static final class style {
        private style() {}
        public static int AppTheme         = 0x7f0e0005;
        public static int DarkDialog       = 0x7f0e00a2;
        public static int DialogBtn        = 0x7f0e00a3;
    }
}
