/*
 * Holds static UI constants for the account screens, grouped into nested classes: ARGB color
 * strings that callers pass to Color.parseColor, two integer sizes, and asset paths for images
 * loaded through ImgLoader. Every value is a compile-time constant, so readers such as
 * IBackContentView get it inlined and none of these classes ever needs creating.
 */
package com.obterex.sdk.account.view;

import kg.sdk.obterex_account.res_std.Version;

public class Constant {
    static {
        // Runs once, when Constant itself is initialized; reading a nested constant does not
        // trigger it, because nested classes initialize on their own and constant fields are
        // inlined at the use site.
        Version.print();
    }

    /**
     * Each value is an #AARRGGBB string whose first hex pair is alpha, so COLOR_SHADOW's 05 gives
     * black at about 2% opacity while the FF entries are fully opaque.
     */
    public static class color {
        public static final String COLOR_GREY = "#FFF2F2F2";//背景色
        public static final String COLOR_NO_FOCUS = "#FFE7E7E7";//输入框未选中背景色
        public static final String COLOR_TITLE = "#FF001111";//标题色
        public static final String COLOR_TEXT_DESC = "#FF111111";//正文灰黑色
        public static final String COLOR_MORE_GREY = "#FF666666";//更多灰色色
        public static final String COLOR_HINT = "#FF999999";//提示色
        public static final String COLOR_CLICK_TEXT = "#FF668ECE";//可点击文字色
        public static final String COLOR_ORANGE = "#FFFE6917";//橘黄色：
        public static final String COLOR_BUTTON_FALSE = "#FFFFAD80";//弱橘黄色：
        public static final String COLOR_FORGET = "#FFFE6918";//忘记密码色
        public static final String COLOR_WHITE = "#FFFFFFFF";//白色
        public static final String COLOR_SHADOW = "#05000000";//阴影色
        public static final String COLOR_LINE = "#FFE1E1E1";//分割线
        public static final String COLOR_BIND_LINE = "#FFCCCCCC";//分割线
        public static final String COLOR_OR_TEXT = "#FFC3C3C5";//or 文字
    }


    public static class size {
        public static final int WIDTH = 1332;
        public static final int HEIGHT = 750;
    }


    /**
     * Entries are path strings, not loaded resources; each load happens at the call site through
     * ImgLoader, as IBackContentView does with IMG_BACKGROUND and IMG_ICON.
     */
    public static class image {
        private static final String IMAGE_HEADER = "android_asset://fp_res";

        public static final String IMG_TOAST_ICON = IMAGE_HEADER + "/fp__toast_icon.png";


        public static final String IMG_LOADING = IMAGE_HEADER + "/fp__loading.png";


        public static final String IMG_NETWORK_EMPTY = IMAGE_HEADER + "/fp__network_empty.png";

        public static final String IMG_NETWORK_ERR = IMAGE_HEADER + "/fp__network_err.png";


        public static final String IMG_BAR_CLOSE = IMAGE_HEADER + "/fp__toolbar_close.png";


        public static final String IMG_CHECKED_FALSE = IMAGE_HEADER + "/fp__checked_false.png";

        public static final String IMG_CHECKED_TRUE = IMAGE_HEADER + "/fp__checked_true.png";


        public static final String IMG_DOWN = IMAGE_HEADER + "/fp__down.png";


        public static final String IMG_LOGIN_TYPE_FACEBOOK = IMAGE_HEADER + "/fp__login_type_facebook.png";

        public static final String IMG_LOGIN_TYPE_GOOGLE = IMAGE_HEADER + "/fp__login_type_google.png";

        public static final String IMG_LOGIN_TYPE_TW = IMAGE_HEADER + "/fp__login_type_tw.png";


        public static final String IMG_CLOSE = IMAGE_HEADER + "/fp__close.png";

        public static final String IMG_BACK = IMAGE_HEADER + "/fp__back.png";

        /**
         * IBackContentView places this logo over the landscape background only when the game area
         * is not CN.
         */
        public static final String IMG_ICON = IMAGE_HEADER + "/fp__logo.png";
        public static final String IMG_ICON_CN = IMAGE_HEADER + "/fp__logo_cn.png";

        public static final String IMG_ID = IMAGE_HEADER + "/fp__id.png";

        public static final String IMG_DEFAULT_AVATAR = IMAGE_HEADER + "/fp__default_avatar.png";

        public static final String IMG_VALID = IMAGE_HEADER + "/fp__valid.png";

        public static final String IMG_EYE_FALSE = IMAGE_HEADER + "/fp__login_eye_false.png";
        public static final String IMG_EYE_TRUE = IMAGE_HEADER + "/fp__login_eye_true.png";

        public static final String IMG_LOADING_GREY = IMAGE_HEADER + "/fp__loading_grey.png";

        public static final String IMG_FORGET_PWD = IMAGE_HEADER + "/fp__forget_pwd.png";


        //bind
        //背景图
        public static final String IMG_BIND_ROLE_ICON = IMAGE_HEADER + "/fp__bind_role_icon.png";
        public static final String IMG_BACKGROUND = IMAGE_HEADER + "/fp__background.png";
        /**
         * Chosen over IMG_BACKGROUND by IBackContentView when the SDK reports gameArea CN, and in
         * that case no logo is drawn over it.
         */
        public static final String IMG_BACKGROUND_CN = IMAGE_HEADER + "/fp__background_cn.png";
        public static final String IMG_SLOGAN = IMAGE_HEADER + "/test.png";


        //login type
        public static final String IMG_LOGIN_TYPE_PWD = IMAGE_HEADER + "/fp__login_type_pwd.png";//pwd 正常
        public static final String IMG_LOGIN_TYPE_PHONE = IMAGE_HEADER + "/fp__login_type_phone.png";//手机号
        public static final String IMG_LOGIN_TYPE_EMAIL = IMAGE_HEADER + "/fp__login_type_email.png";//email
        public static final String IMG_LOGIN_TYPE_WX = IMAGE_HEADER + "/fp__login_type_wx.png";//微信

        public static final String IMG_TOAST_ERROR_ICON = IMAGE_HEADER + "/fp__toast_closed.png";

        public static final String IMG_BUTTON = IMAGE_HEADER + "/fp__button.png";

        public static final String IMG_QUICK_LOGIN_DOWN = IMAGE_HEADER + "/fp__quick_login_down.png";


    }


}
