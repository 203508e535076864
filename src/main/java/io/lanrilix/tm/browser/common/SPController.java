/*
 * Wraps the app's default SharedPreferences with typed getters and setters for the login session,
 * current team, browser tabs, search engine, ad timing and player modes. Each setter goes through
 * a protected put overload that commits synchronously, so the value is persisted by the time the
 * setter returns. Getters fall back to the matching DEFAULT_ constant when a key is absent. The
 * password is stored encoded through AES256Chiper and decoded on read.
 */
package io.lanrilix.tm.browser.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Set;

/**
 * Description  : 설정 파일을 제어하기 위한 클래스
 */
public class SPController {

    /**
     * Keys into the shared preference file. Renaming one makes values already stored under the old
     * name unreachable.
     */
    private final static String CURRENT_TEAM_ID = "current_team_id";
    private final static String CURRENT_BROWSER_INDEX = "current_browser_index";
    private final static String BROWSER_TAB_COUNT = "browser_tab_count";
    private final static String LOGIN_EMAIL = "login_email";
    private final static String LOGIN_NAME = "login_name";
    private final static String LOGIN_PASSWORD = "login_password";
    private final static String LOGIN_TOKEN = "login_token";
    private final static String LOGIN_PROVIDER_TYPE = "login_provider_type";
    private final static String REMEMBER_LOGIN_EMAIL = "remember_login_email";
    private final static String BROWSER_URL = "browser_url";
    private final static String SET_USE_SAVE_PASSWORDS = "set_use_save_passwords";
    private final static String AUTO_LOGIN = "auto_login";
    private final static String SET_SEARCH_ENGINE = "set_search_engine";
    private final static String DELAY_SHOW_AD_TMFM = "delay_show_ad_tmfm";
    private final static String PLAYER_SHUFFLE_MODE = "player_shuffle_mode";
    private final static String PLAYER_REPEAT_MODE = "player_repeat_mode";

    /**
     * Returned when a key is absent; clearLoginUser also writes some of them back.
     */
    private static final String DEFAULT_LOGIN_TOKEN = "";
    private static final String DEFAULT_LOGIN_EMAIL = "";
    private static final String DEFAULT_LOGIN_PASSWORD = "";
    private static final String DEFAULT_LOGIN_NAME = "";
    private static final String DEFAULT_LOGIN_PROVIDER_TYPE = Common.PROVIDER_TM;
    private static final boolean DEFAULT_REMEMBER_LOGIN_EMAIL = true;
    private final static String DEFAULT_CURRENT_TEAM_ID = Common.TMBR_PRIVATE_TEAM_ID;
    private static final int DEFAULT_CURRENT_BROWSER_INDEX = -1;
    private static final int DEFAULT_BROWSER_TAB_COUNT = 1;
    private static final boolean DEFAULT_USE_SAVE_PASSWORDS = true;
    private static final String DEFAULT_BROWSER_URL = "";
    private final static int DEFAULT_SEARCH_ENGINE = 0;
    private final static int DEFAULT_DELAY_SHOW_AD_TMFM = -1;
    private final static int DEFAULT_PLAYER_SHUFFLE_MODE = 0;
    private final static int DEFAULT_PLAYER_REPEAT_MODE = 0;
    private static final boolean DEFAULT_AUTO_LOGIN = true;
    /**
     * Protected so subclasses can read it and reuse the put helpers.
     */
    protected SharedPreferences sp;

    public SPController(Context context) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * SPController 클래스에 저장된 모든 데이터를 삭제하는 함수.(로그인한 사용자 정보 삭제)
     */
    public void clearSP() {
        // Removes every key in the default preference file, including any written by other code
        // that shares that file.
        sp.edit().clear().commit();
    }

    // Clears used token, disconnect the current user.
    public void clearLoginUser(final boolean clearSavedLoginEmail) {

        // Clearing the token alone makes isLogined false. The email is cleared only when the
        // caller asks or remembering is off, and the team goes back to the private id. The
        // password, provider type and auto-login flag are left as stored.
        setLoginName(DEFAULT_LOGIN_NAME);
        setLoginToken(DEFAULT_LOGIN_TOKEN);

        if (clearSavedLoginEmail || !isRememberLoginEmail()) {
            setLoginEmail(DEFAULT_LOGIN_EMAIL);
        }

        setCurrentTeamId(Common.TMBR_PRIVATE_TEAM_ID);
    }

    public String getLoginToken() {
        return sp.getString(LOGIN_TOKEN, DEFAULT_LOGIN_TOKEN);
    }

    public void setLoginToken(final String loginToken) {
        put(LOGIN_TOKEN, loginToken);
    }

    public boolean isLogined() {
        // Logged in means the stored token is neither null nor empty.
        return !TextUtils.isEmpty(getLoginToken());
    }

    public String getLoginEmail() {
        return sp.getString(LOGIN_EMAIL, DEFAULT_LOGIN_EMAIL);
    }

    public void setLoginEmail(final String loginEmail) {
        put(LOGIN_EMAIL, loginEmail);
    }

    public String getLoginPassword() {
        String password = DEFAULT_LOGIN_PASSWORD;
        try {
            String encodedPassword = sp.getString(LOGIN_PASSWORD, DEFAULT_LOGIN_PASSWORD);
            if (!TextUtils.isEmpty(encodedPassword)) {
                // If decoding throws, the message is logged and the empty default is returned.
                password = AES256Chiper.AES_Decode(encodedPassword);
            }
        } catch (Exception e) {
            LogUtil.log(e.getMessage());
        }
        return password;
    }

    public void setLoginPassword(final String loginPassword) {
        // A null or empty password is stored as "" without encoding. If encoding throws, nothing
        // is written and the earlier value stays.
        if (!TextUtils.isEmpty(loginPassword)) {
            try {
                String encodedPassword = AES256Chiper.AES_Encode(loginPassword);
                put(LOGIN_PASSWORD, encodedPassword);
            } catch (Exception e) {
                LogUtil.log(e.getMessage());
            }
        } else {
            put(LOGIN_PASSWORD, "");
        }
    }

    public String getLoginProviderType() {
        return sp.getString(LOGIN_PROVIDER_TYPE, DEFAULT_LOGIN_PROVIDER_TYPE);
    }

    public void setLoginProviderType(final String loginProviderType) {
        put(LOGIN_PROVIDER_TYPE, loginProviderType);
    }

    public boolean isRememberLoginEmail() {
        return sp.getBoolean(REMEMBER_LOGIN_EMAIL, DEFAULT_REMEMBER_LOGIN_EMAIL);
    }

    public void setRememberLoginEmail(final boolean rememberLoginEmail) {
        put(REMEMBER_LOGIN_EMAIL, rememberLoginEmail);
    }

    public String getLoginName() {
        return sp.getString(LOGIN_NAME, DEFAULT_LOGIN_NAME);
    }

    public void setLoginName(final String loginName) {
        put(LOGIN_NAME, loginName);
    }

    public boolean isAutoLogin() {
        return sp.getBoolean(AUTO_LOGIN, DEFAULT_AUTO_LOGIN);
    }

    public void setAutoLogin(final boolean autoLogin) {
        put(AUTO_LOGIN, autoLogin);
    }

    public String getCurrentTeamId() {
        return sp.getString(CURRENT_TEAM_ID, DEFAULT_CURRENT_TEAM_ID);
    }

    public void setCurrentTeamId(final String teamId) {
        put(CURRENT_TEAM_ID, teamId);
    }

    public boolean isPrivateMode() {
        String teamId = getCurrentTeamId();
        // Private when the team id is empty or matches the private team id, compared ignoring
        // case.
        if (!TextUtils.isEmpty(teamId) && !teamId.equalsIgnoreCase(Common.TMBR_PRIVATE_TEAM_ID)) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isSavePasswords() {
        return sp.getBoolean(SET_USE_SAVE_PASSWORDS, DEFAULT_USE_SAVE_PASSWORDS);
    }

    public void setSetUseSavePasswords(final boolean saved) {
        put(SET_USE_SAVE_PASSWORDS, saved);
    }

    public String getBrowserUrl() {
        return sp.getString(BROWSER_URL, DEFAULT_BROWSER_URL);
    }

    public void setBrowserUrl(final String url) {
        put(BROWSER_URL, url);
    }

    public int getSearchEngine() {
        return sp.getInt(SET_SEARCH_ENGINE, DEFAULT_SEARCH_ENGINE);
    }

    public void setSearchEngine(final int pos) {
        put(SET_SEARCH_ENGINE, pos);
    }

    public int getCurrentBrowserIndex() {
        return sp.getInt(CURRENT_BROWSER_INDEX, DEFAULT_CURRENT_BROWSER_INDEX);
    }

    public void setCurrentBrowserIndex(final int index) {
        put(CURRENT_BROWSER_INDEX, index);
    }

    public int getBrowserTabCount() {
        return sp.getInt(BROWSER_TAB_COUNT, DEFAULT_BROWSER_TAB_COUNT);
    }

    public void setBrowserTabCount(final int count) {
        put(BROWSER_TAB_COUNT, count);
    }

    public void setDelayShowAdTMFileManager() {
        long curTime = System.currentTimeMillis();
        // Stored as a long in milliseconds; the int default of -1 is widened when read back.
        put(DELAY_SHOW_AD_TMFM, curTime);
    }

    public boolean isDelayedShowADTMFileManager() {
        // The value 3600*1000*24 = 86,400,000 fits in an int before it is widened to long.
        long time24Hours = 3600 * 1000 * 24;

        // 디버그 모드에서는 30초 간격
        if (LogUtil.DEBUG_MODE) {
            time24Hours = 30 * 1000;
        }

        long getADTime = sp.getLong(DELAY_SHOW_AD_TMFM, DEFAULT_DELAY_SHOW_AD_TMFM);

        long curTime = System.currentTimeMillis();

        // The -1 sentinel means no timestamp was ever stored, so the ad may show.
        if (getADTime == DEFAULT_DELAY_SHOW_AD_TMFM) {
            return true;
        } else {
            // Math.abs also counts a clock moved backwards by more than the interval. For example,
            // a stamp at t checked at t+86,400,001 ms returns true.
            if (Math.abs(curTime - getADTime) > time24Hours) {
                return true;
            }

        }

        return false;

    }


    /*플레이어 셔플모드 가져오기*/
    public int getPlayerShuffleMode() {
        return sp.getInt(PLAYER_SHUFFLE_MODE, DEFAULT_PLAYER_SHUFFLE_MODE);
    }

    /*플레이어 셔플모드 저장하기*/
    public void setPlayerShuffleMode(final int shuffleMode) {
        put(PLAYER_SHUFFLE_MODE, shuffleMode);
    }

    /*플레이어 반복모드 가져오기*/
    public int getPlayerRepeatMode() {
        return sp.getInt(PLAYER_REPEAT_MODE, DEFAULT_PLAYER_REPEAT_MODE);
    }

    /*플레이어 반복모드 저장하기*/
    public void setPlayerRepeatMode(final int repeatMode) {
        put(PLAYER_REPEAT_MODE, repeatMode);
    }


    /**
     * commit writes synchronously; its success flag is discarded in every put overload.
     */
    protected void put(final String key, final boolean value) {
        sp.edit().putBoolean(key, value).commit();
    }

    protected void put(final String key, final int value) {
        sp.edit().putInt(key, value).commit();
    }

    protected void put(final String key, final float value) {
        sp.edit().putFloat(key, value).commit();
    }

    protected void put(final String key, final long value) {
        sp.edit().putLong(key, value).commit();
    }

    protected void put(final String key, final String value) {
        sp.edit().putString(key, value).commit();
    }

    protected void put(final String key, final Set<String> value) {
        sp.edit().putStringSet(key, value).commit();
    }
}
