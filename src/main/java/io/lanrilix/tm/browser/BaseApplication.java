/*
 * Holds one process-wide Application instance, reachable through getInstance, that owns the shared
 * preference and database controllers, a resource accessor and device facts read once in onCreate.
 * These facts are the app version, model, language and country of the first configured locale, the
 * SIM country and a SHA-256 hash of the MAC address. It also caches the user's team list in
 * memory. setMyTeams asks the database for each team's browsers and records the most recently used
 * one, and setMyTeamBrowserIdx later updates that choice. Getters for values filled in onCreate
 * return null until onCreate has run.
 */
package io.lanrilix.tm.browser;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import io.lanrilix.tm.browser.common.DBController;
import io.lanrilix.tm.browser.common.SPController;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.data.BrowserItem;
import io.lanrilix.tm.browser.data.MemberItem;
import io.lanrilix.tm.browser.data.TeamItem;

import java.util.ArrayList;

public class BaseApplication extends Application {

    private SPController sp = null;
    private DBController db = null;
    private ResourceWrapper r = null;

    private String os = "Android "+ Build.VERSION.RELEASE;
    private String version;
    private String deviceName;
    private String deviceIdentifier;
    private String modelName = Build.MODEL;

    private String contry;
    private String locale;
    private String simContry;

    private TeamItem myTeam;
    private ArrayList<TeamItem> myTeams;
    private MemberItem myMember;
    private TelephonyManager tManager;

    private static BaseApplication sInstance;


    public BaseApplication(){
        // The framework builds the Application before any component runs, so the static field is
        // set early. Its controllers stay null until onCreate finishes.
        sInstance = this;


    }

    public static synchronized BaseApplication getInstance() {
        return sInstance;
    }


    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();

        // The application context outlives every activity, so the controllers can be kept for the
        // whole process.
        sp = new SPController(getApplicationContext());
        db = new DBController(getApplicationContext());
        r = new ResourceWrapper(getResources());

        version = Util.getVersion(getApplicationContext());

        deviceName = Build.MODEL;

        // getLocales only exists from API 24, and older releases expose the single locale field.
        // For the locale en_US, locale becomes "en" and contry becomes "US".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0).getLanguage();
            contry = getResources().getConfiguration().getLocales().get(0).getCountry();

        }else {
            locale = getResources().getConfiguration().locale.getLanguage();
            contry = getResources().getConfiguration().locale.getCountry();

        }

        tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // getSimCountryIso gives a lower-case ISO country code such as "us".
        simContry = tManager.getSimCountryIso();



        // Only the digest from Util.sha256 is kept; the MAC address string itself is not stored.
        deviceIdentifier = Util.sha256(Util.getMACAddress());

    }

    public SPController getSPController(){
        return sp;
    }
    public DBController getDBController(){
        return db;
    }

    public ResourceWrapper getResourceWrapper(){
        return r;
    }

    public String getOS(){
        return os;
    }
    public String getOSName(){
        return "Android";
    }
    public String getOSVersion(){return Build.VERSION.RELEASE;}
    public String getVersion(){
        return version;
    }
    public String getDeviceName(){
        return deviceName;
    }

    public String getLocale(){
        return locale;
    }

    /**
     * Replaces the pair read in onCreate; getLocale and getContry return the new values
     * afterwards.
     */
    public void setConfiguration(String locale, String contry){
        this.locale = locale;
        this.contry = contry;
    }
    public String getContry(){
        return contry;
    }
    public String getSimContry(){
        return simContry;
    }
    public void setSimContry(String simContry){
        this.simContry = simContry;
    }
    public String getModelName(){
        return modelName;
    }
    public String getDeviceIdentifier(){
        return deviceIdentifier;
    }


    public ArrayList<TeamItem> getMyTeams(){
        return myTeams;
    }

    /**
     * The existing list object is reused, so a list already returned by getMyTeams sees the new
     * content. The same TeamItem references are added, not copies.
     */
    public void setMyTeams(ArrayList<TeamItem> teams){
        if(myTeams == null){
            myTeams = new ArrayList<>();
        }else{
            myTeams.clear();
        }
        myTeams.addAll(teams);
        String idx = "";
        ArrayList<BrowserItem> arrBrowsers = new ArrayList<>();
        // each team remembers its most recently used browser
        for(int i = 0; i < myTeams.size(); i++) {
            arrBrowsers.clear();
            arrBrowsers.addAll(db.getBrowserItemsByTeam(myTeams.get(i).getTeamId()));
            // Starting at -1 lets any browser with a non-negative browserAt win. The strict
            // comparison keeps the first item on ties: times 100, 300, 300 pick the first 300. A
            // team with no browsers gets "".
            long compareValue = -1;
            idx = "";
            if (arrBrowsers.size() > 0) {
                for (BrowserItem item : arrBrowsers) {
                    if (compareValue < item.getBrowserAt()) {
                        compareValue = item.getBrowserAt();
                        idx = item.getBrowserId();
                    }
                }
            }
            myTeams.get(i).setBrowserIdx(idx);
        }
    }

    /**
     * The team id match ignores case. Returns the first match, or null when the list is unset,
     * empty or has no match.
     */
    public TeamItem getMyTeam(String teamIdx){
        if(myTeams != null && myTeams.size() > 0){
            for(TeamItem item : myTeams){
                if(item.getTeamId().equalsIgnoreCase(teamIdx)){
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Every team whose id matches is updated, not just the first. myTeams must already have been
     * set by setMyTeams.
     */
    public void setMyTeamBrowserIdx(String teamIdx, String browserIdx){
        for(int i = 0; i < myTeams.size(); i++){
            if(myTeams.get(i).getTeamId().equalsIgnoreCase(teamIdx)){
                myTeams.get(i).setBrowserIdx(browserIdx);
            }
        }
    }



    /**
     * Short-named lookups over the Resources object captured in onCreate.
     */
    public static class ResourceWrapper{

        private Resources r = null;
        public ResourceWrapper(Resources r){
            this.r = r;
        }

        public int px(int id){
            return r.getDimensionPixelSize(id);
        }
        public String s(int id){
            return r.getString(id);
        }
        public String[] sa(int id){
            return r.getStringArray(id);
        }

        /**
         * Colors and drawables are resolved through a Context by ContextCompat. A null context
         * gives 0 or null instead of a lookup.
         */
        public int c(Context context, int id){
            if (context == null) {
                return 0;
            }
            return ContextCompat.getColor(context, id);
        }

        public Drawable d(Context context, int id){
            if (context == null) {
                return null;
            }
            return ContextCompat.getDrawable(context, id);
        }

        public boolean b(int id){
            return r.getBoolean(id);
        }

        public int i(int id){
            return r.getInteger(id);
        }
        public long l(int id){
            // The value is stored as a string resource and parsed here; text that is not a whole
            // number throws NumberFormatException.
            return Long.parseLong(s(id));
        }
    }


}
