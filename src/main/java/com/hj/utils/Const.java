/*
 * Holds the app's shared settings: server endpoints built on one base address, menu item ids,
 * storage paths under external storage, broadcast action and extra keys, preference keys, and
 * several static flags that other classes read and write. FileUtil builds every storage path from
 * APP_ROOT_PATH plus a folder name such as APP_MEDIA_DIRNAME or IMAGES_DIRNAME. The path, flag and
 * action fields are not final, so any class can reassign them at runtime and every reader sees the
 * new value. SDPATH and APP_ROOT_PATH are computed once when the class loads, so reassigning
 * SDPATH later does not change APP_ROOT_PATH.
 */
package com.hj.utils;

import android.os.Environment;

import java.io.File;

public class Const {
    // 环境地址
    private static final String BASE_URL = "http://api.listenapp.example/listen/api/Mobile.ashx";
    // 扩展功能地址
    public static final boolean IS_GOOGLE_PLAY = false;
    /**
     * Each op endpoint adds its query to BASE_URL with a slash before the question mark; the three
     * asmx endpoints below are written out in full rather than built from BASE_URL.
     */
    public static final String GET_LATEST_LISTEN_LIST = BASE_URL + "/?op=GetListenList";
    public static final String GET_USER_LISTEN_LIST = BASE_URL + "/?op=GetUserListenList";
    public static final String GET_LISTEN_LIST_FROM_PRO = BASE_URL + "/?op=GetMenuListenList2";
    public static final String GET_LISTEN_DETAIL = BASE_URL + "/?op=GetListen";
    public static final String SEARCH_JSON = BASE_URL + "/?op=SearchListenList";
    public static final String GET_MENU_LIST = BASE_URL + "/?op=GetMenuList";
    public static final String GET_MY_PRO_LIST = BASE_URL + "/?op=GetMyMenuList";
    public static final String GET_IS_SUB = "http://api.listenapp.example/listen/api/Mobile.asmx/MenuIsSub";
    public static final String DISSUB_PRO = "http://api.listenapp.example/listen/api/Mobile.asmx/DisSubMenu";
    public static final String SUB_PRO = "http://api.listenapp.example/listen/api/Mobile.asmx/SubMenu";
    // 用户反馈地址
    public static final String FEEDBACK_URL = "http://m.listenapp.example/feedback/?alias=a_txk_news";
    // 客户端升级请求
    public static final String UPGRADEURL = "http://apps.listenapp.example/app/api/mobile_Update.ashx?action=update&appname=a_txk_news";
    // 客户端统计请求
    public static final String TONGJI_URL = "http://apps.listenapp.example/app/api/client_Utility.ashx";
    /**
     * SOURCE is the same value as the alias and appname parameters already embedded in
     * FEEDBACK_URL and UPGRADEURL, so changing it does not update those two addresses.
     */
    public static final String APPTYPE = "57";
    public static final String SOURCE = "a_txk_news";

    // 菜单项
    public static final int MENU_LOGIN = 2;
    /**
     * The ids are distinct from each other, so a menu handler can switch on them directly.
     */
    public static final int MENU_CLEAR = 3;
    public static final int MENU_EXIT = 4;
    public static final int MENU_SHARE = 5;
    public static final int MENU_MORE = 6;
    public static final int MENU_ABOUT = 7;
    public static final int MENU_FEEDBACK = 8;

    // SDCard存放路径
    public static String SDPATH = Environment.getExternalStorageDirectory()
            + File.separator;
    // 应用存放路径
    public static String APP_ROOT_PATH = SDPATH + "HJApp" + File.separator
            + "dictation" + File.separator;
    // 文件存放路径
    public static String APP_MEDIA_DIRNAME = "mediaRes";
    // 图片存放路径
    public static String IMAGES_DIRNAME = "images";
    // 应用下载地址
    public static String APKURL = "";
    // 语言常量设置
    public static final String EN = "en";
    public static final String JP = "jp";
    public static final String FR = "fr";
    public static final String KR = "kr";
    public static final String ALL = "all";
    /**
     * isLoading, NEED_HELP, isRefresh and the search fields below are plain mutable statics shared
     * process-wide with no accessor.
     */
    public static boolean isLoading = false;
    public static boolean NEED_HELP = false;
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String FLAG_NONE = "no_flag";
    public static final String FLAG_DISENABLED = "disabled";
    public static final String FLAG_ONE = "only_flag_a";
    public static final String FLAG_TWO = "two_flag";

    /**
     * PREFS_APP_FLAG is built from APP_NAME when the class initializes, so reassigning APP_NAME
     * later leaves that preference key unchanged.
     */
    public static String APP_NAME = "dictation";

    public static final String JSON_NAME = "data.json";

    /**
     * 语音列表当前语种
     */
    public static String currLang = ALL;

    /**
     * Holds the same values as EN, JP, FR, KR and ALL, in that order, but as separate literals, so
     * editing one of those constants does not update this array.
     */
    public static String[] langParams = { "en", "jp", "fr", "kr", "all" };

    // 应用内广播
    public static String ACTION_DOWNACTION = "com.hj.dictation.downaction";
    /**
     * Receivers must match these action strings exactly; ACTION_REFRESH and ACTION_RELOAD use a
     * different prefix from the other actions.
     */
    public static String ACTION_LANGS_CHANGE = "com.hj.dictation.changeLangs";
    public static String ACTION_DOWNLOAD_EXTRA_NAME = "download_result";
    public static String ACTION_DOWNLOAD_EXTRA_ID = "download_id";
    public static String ACTION_GET_LISTEN_DETAIL = "com.hj.dictation.get_listen_detail";
    public static String ACTION_START_LOGIN = "com.hj.dictation.start_login";
    public static String ACTION_LOGIN = "com.hj.dictation.action_login";
    public static String ACTION_REFRESH = "com.hj.dictationnew.Refresh";
    public static String ACTION_EXIT = "com.hj.dictation.exit";
    public static String ACTION_TOAST = "com.hj.dictation.toast";
    public static String ACTION_RELOAD = "com.hj.dictationnew.Reload";
    public static String ACTION_NEXTPAGE = "com.hj.dictation.nextpage";
    public static String ACTION_ONMYDOWNLOADITEMLONGCLICK = "com.hj.dictation.onmydownloaditemlongclick";
    public static String ACTION_MYDOWNLOADDELETE = "com.hj.dictation.mydownloaddelete";

    public static String LANGS_CHANGE_EXTRA_LANGS = "langs_change_langs";
    public static String LANGS_CHANGE_EXTRA_LEVEL = "langs_change_level";
    public static String BUNDLE_ITEM_DETAIL = "bundle_item_detail";
    public static String BUNDLE_ITEM_BITMAP = "bundle_item_bitmap";
    public static String BUNDLE_ITEM_SHOWINDEX = "bundle_item_showindex";
    public static String DURATION = "duration";
    public static String MESSAGEID = "messageId";
    public static String POSITON = "position";
    // 语言偏好键
    public static final String PREFS_LANG = "dictation_lang";
    // 内容显示辅助
    public static final String PREFS_NEED_HELP = "dictation_need_help";
    // 应用标志偏好键
    public static final String PREFS_APP_FLAG = APP_NAME + "_flag";

    public static boolean isRefresh = false;
    // 搜索相关常量
    public static String SEARCH_LEVEL = "-1";
    /**
     * SEARCH_LEVEL holds -1 as a String while SEARCH_LANG and SEARCH_LEVEL_FROMINDEX hold it as an
     * int, so comparisons must use the matching type.
     */
    public static int SEARCH_LANG = -1;
    // 记录从哪一个科目的索引过来的
    public static int SEARCH_LEVEL_FROMINDEX = -1;
}
