/*
 * Static helpers shared across screens: JSON and HTML text, toasts and a progress dialog, the soft
 * keyboard, adding and finding fragments by tag, dates, device and package queries, hashing and
 * Uri paths. The date helpers convert between the server's "yyyy-MM-dd HH:mm:ss" and the app's
 * "yyyy.MM.dd" and "HH:mm", creating a new Locale.US SimpleDateFormat in the device time zone on
 * every call. The fragment helpers work through tags: sdf adds a dialog under its own tag, and fdf
 * and hdf find or dismiss it by that tag.
 */
package io.lanrilix.tm.browser.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import io.lanrilix.tm.browser.base.BaseDialogFragment;
import io.lanrilix.tm.browser.base.BaseFragment;

import java.math.BigInteger;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class Util {

    private static final String SERVER_DATE = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE = "yyyy.MM.dd";
    private static final String TIME = "HH:mm";
    private static final Pattern YT_ID = Pattern.compile("(?:youtu\\.be/|youtube(?:-nocookie)?\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/|shorts/))([\\w-]{11})");

    private Util() {
    }

    /**
     * Never null: a missing key gives "" and a JSON null gives "null".
     */
    public static String optString(JSONObject json, String key) {
        return json.optString(key, "");
    }

    /**
     * longer: show for Toast.LENGTH_LONG.
     */
    public static void showToast(Context ctx, Object message, boolean longer) {
        // String.valueOf lets message be a String, a number or any other object, and turns null
        // into "null"; a null context shows nothing.
        if (ctx != null)
            Toast.makeText(ctx, String.valueOf(message), longer ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Built but not shown; the caller shows and dismisses it.
     */
    public static Dialog Progress(Context ctx, String title, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(ctx);
        dialog.setTitle(title);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public static boolean isTablet(Context ctx) {
        // Masks the size bits of screenLayout; both LARGE and XLARGE count as tablet.
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void hideKeyBoard(Activity activity) {
        if (activity == null) return;
        View v = activity.getCurrentFocus();
        // With no focused view, the decor view's window token is used instead; it belongs to the
        // same window, so the keyboard still closes.
        hideKeyBoard(v != null ? v : activity.getWindow().getDecorView());
    }

    public static void hideKeyBoard(View v) {
        ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void showKeyBoard(View v) {
        // Focus comes first, because showSoftInput acts only on a view that has focus.
        v.requestFocus();
        ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    public static float convertDpToPixel(float dp, Context ctx) {
        // density is the dp-to-pixel factor, so 16 dp at density 2.0 gives 32.0 px; the result is
        // not rounded.
        return dp * ctx.getResources().getDisplayMetrics().density;
    }

    public static boolean emailvalidate(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The 11-character video id of a YouTube page, embed or short link, or null.
     */
    public static String extractYTId(String url) {
        Matcher m = YT_ID.matcher(url == null ? "" : url);
        // find returns the first match anywhere in the text; a null url is searched as "" and
        // gives null.
        return m.find() ? m.group(1) : null;
    }

    /**
     * Returns the fragment tagged name, first adding the creator's fragment under that tag when
     * there is none.
     */
    public static <T extends BaseFragment> T addf(FragmentManager fm, String name, BaseFragment.BaseFragmentCreator<T> creator) {
        T f = ff(fm, name);
        if (f == null) {
            f = creator.create();
            // The commit runs later and also after state save, so ff cannot see this fragment
            // until the transaction runs; the returned f is the instance to use.
            fm.beginTransaction().add(creator.getFrameId(), f, name).commitAllowingStateLoss();
        }
        return f;
    }

    @SuppressWarnings("unchecked")
    public static <T extends BaseFragment> T ff(FragmentManager fm, String name) {
        // Unchecked cast: a fragment of another type under this tag fails with ClassCastException
        // where the result is assigned.
        return (T) fm.findFragmentByTag(name);
    }

    @SuppressWarnings("unchecked")
    public static <T extends BaseDialogFragment> T fdf(FragmentManager fm, String name) {
        return (T) fm.findFragmentByTag(name);
    }

    public static void hdf(FragmentManager fm, String name) {
        BaseDialogFragment d = fdf(fm, name);
        // A missing tag does nothing; dismissAllowingStateLoss also works after state save.
        if (d != null) d.dismissAllowingStateLoss();
    }

    /**
     * Shown under its own dialog tag, so fdf(tag) finds it.
     */
    public static void sdf(FragmentManager fm, BaseDialogFragment dialog) {
        fm.beginTransaction().add(dialog, dialog.getDialogTag()).commitAllowingStateLoss();
    }

    private static String format(String pattern, long millis) {
        // A new format on each call, because SimpleDateFormat is not thread-safe; Locale.US keeps
        // the digits ASCII.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    private static long parse(String serverDate) throws Exception {
        // Parsed in the device's default time zone. Text that does not begin in this pattern
        // throws, and so does null; callers catch both.
        return new SimpleDateFormat(SERVER_DATE, Locale.US).parse(serverDate).getTime();
    }

    /**
     * Server dates ("yyyy-MM-dd HH:mm:ss") as "yyyy.MM.dd"; text in another form is kept as is.
     */
    public static String formatDate(String serverDate) {
        try {
            return format(DATE, parse(serverDate));
        } catch (Exception e) {
            return serverDate;
        }
    }

    /**
     * The time for today's entries, the date for older ones.
     */
    public static String getDay(long millis) {
        // isToday compares day strings, so today means the same local calendar day, not the last
        // 24 hours.
        return isToday(getDateString(millis)) ? getTimeString(millis) : getDateString(millis);
    }

    public static String getDay(String serverDate) {
        try {
            return getDay(parse(serverDate));
        } catch (Exception e) {
            // As in formatDate, text that doesn't parse comes back unchanged.
            return serverDate;
        }
    }

    public static String getDateString(long millis) {
        return format(DATE, millis);
    }

    public static String getTimeString(long millis) {
        return format(TIME, millis);
    }

    public static String getFullDateString(long millis) {
        return format(DATE + " " + TIME, millis);
    }

    /**
     * Takes a getDateString value.
     */
    public static boolean isToday(String date) {
        return getDateString(System.currentTimeMillis()).equals(date);
    }

    public static boolean isYesterday(String date) {
        Calendar c = Calendar.getInstance();
        // Calendar steps back across month and year boundaries; the comparison is on "yyyy.MM.dd"
        // text, the same as isToday.
        c.add(Calendar.DAY_OF_MONTH, -1);
        return getDateString(c.getTimeInMillis()).equals(date);
    }

    /**
     * Takes a server date.
     */
    public static boolean isServerDateToday(String serverDate) {
        // Compares the "yyyy-MM-dd" prefix of the server text with today's local date; null gives
        // false.
        return serverDate != null && serverDate.startsWith(format("yyyy-MM-dd", System.currentTimeMillis()));
    }

    public static String getVersion(Context ctx) {
        try {
            String v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            // versionName can be null, and that gives "".
            return v == null ? "" : v;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The Wi-Fi hardware address, or "" when there is none.
     */
    public static String getMACAddress() {
        try {
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = n.getHardwareAddress();
                // Only the interface named wlan0 that has a hardware address is used; each byte
                // becomes two uppercase hex digits joined by colons, so six bytes give 17
                // characters.
                if (mac == null || !n.getName().equalsIgnoreCase("wlan0")) continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
                return sb.toString();
            }
        } catch (Exception e) {
            // Any failure is logged and the method falls through to "".
            LogUtil.log(e);
        }
        return "";
    }

    public static String sha256(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            // BigInteger(1, d) reads the digest as a positive number, and %064x adds back the
            // leading zeros so the result is always 64 hex characters; a null text throws inside
            // the try and gives "".
            return String.format("%064x", new BigInteger(1, d));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Whether the package is installed.
     */
    public static boolean isPackageInstalled(Context ctx, String packageName) {
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the app, or its store page when it is not installed.
     */
    public static void launchApp(Context ctx, String packageName) {
        // This is null when the package is not installed or has no launcher activity, and in both
        // cases the store page opens; NEW_TASK lets a non-Activity context start it.
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
        if (i == null)
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Throws when the Uri has no file path behind it.
     */
    public static String getRealPathFromURI(Context ctx, Uri uri) {
        // A file Uri already holds the path; any other Uri is looked up in the DATA column of the
        // content resolver.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        try (Cursor c = ctx.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        }
    }

    public static String getStorageSaveFileFolderPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
    }

    /**
     * Decodes HTML entities such as &amp;amp; or &amp;#39;.
     */
    @SuppressWarnings("deprecation")
    public static String parseSpacial(String text) {
        // fromHtml also drops tags and keeps only their text; null gives "".
        return text == null ? "" : Html.fromHtml(text).toString();
    }
}
