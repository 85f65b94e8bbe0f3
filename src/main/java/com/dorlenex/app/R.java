package com.dorlenex.app;

public final class R {
    public static final class color {
        public static int failure = 2131099795;
        public static int ic_launcher_background = 2131099813;
        public static int primary = 2131100535;
        public static int proceed_button_background = 2131100544;
        public static int splash_background = 2131100683;
        public static int success = 2131100686;
    }

    public static final class drawable {
        public static int __node_modules_pnpm_reactnativecountrypickermodal200_reactart16131_react1900__reactdom1831_reac_yxqcbu5xesrsvcarysrxqbtaxy_node_modules_reactnativecountrypickermodal_lib_assets_images_close = 2131230760;
        public static int __node_modules_pnpm_reactnativecountrypickermodal200_reactart16131_react1900__reactdom1831_reac_yxqcbu5xesrsvcarysrxqbtaxy_node_modules_reactnativecountrypickermodal_lib_assets_images_closeios = 2131230761;
        public static int __node_modules_pnpm_reactnativepaper5141_reactnativesafeareacontext541_reactnative0793_babelcor_yhz3lxeqevdke3kvv7xgxs2tvq_node_modules_reactnativepaper_lib_module_assets_backchevron = 2131230762;
        public static int __node_modules_pnpm_reactnavigationelements1331_reactnavigationnative6118_reactnative0793_babel_jnwccrrbbie7ypleexf7du7mje_node_modules_reactnavigation_elements_src_assets_backicon = 2131230763;
        public static int __node_modules_pnpm_reactnavigationelements1331_reactnavigationnative6118_reactnative0793_babel_jnwccrrbbie7ypleexf7du7mje_node_modules_reactnavigation_elements_src_assets_backiconmask = 2131230764;
        public static int assets_images_app_curve = 2131230844;
        public static int ic_launcher_foreground = 2131230900;
        public static int ic_notification = 2131230908;
        public static int ic_splash_logo = 2131230914;
        public static int packages_uikitnative_components_content_gradientbackground = 2131231001;
        public static int splashscreen = 2131231371;
        public static int src_modules_wealth_components_pricealertsmodal_pricealertsimage = 2131231372;
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131361859;
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class raw {
        public static int __node_modules_pnpm_expovectoricons1404_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131755008;
    }

    public static final class string {
        public static int app_name = 2131820575;
        public static int build_config_package = 2131820583;
        public static int gcm_defaultSenderId = 2131820660;
        public static int google_api_key = 2131820664;
        public static int google_app_id = 2131820665;
        public static int google_crash_reporting_api_key = 2131820666;
        public static int google_storage_bucket = 2131820667;
        public static int project_id = 2131820797;
    }

    public static final class style {
        public static int AppTheme = 2131886093;
        public static int Dialog_DorlenexTheme = 2131886377;
        public static int SplashTheme = 2131886516;
    }
}
