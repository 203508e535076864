/*
 * Base for the app's activities. onCreate colours the status bar white on newer Android versions,
 * then copies the application's preference controller, database controller and resource wrapper
 * into fields for subclasses. It also supplies default Api.ApiListener answers, short helpers that
 * pass the support fragment manager to Util, view lookup, and logging tagged with the subclass's
 * name.
 */
package io.lanrilix.tm.browser.base;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import io.lanrilix.tm.browser.BaseApplication;
import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.common.DBController;
import io.lanrilix.tm.browser.common.LogUtil;
import io.lanrilix.tm.browser.common.SPController;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.network.Api;

public class BaseActivity extends FragmentActivity implements Api.ApiListener {
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    public BaseApplication app;
    public DBController db;
    public SPController sp;

    protected BaseApplication.ResourceWrapper r;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        // Versions above KITKAT start at API 21, where setStatusBarColor exists; the NewApi
        // suppression covers that call. The colour shows only with system-bar backgrounds drawn
        // and translucent status cleared.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.white));
        }

        super.onCreate(savedInstanceState);

        // The cast requires the application class in the manifest to be BaseApplication. The three
        // fields stay null until onCreate has run.
        app = (BaseApplication) getApplication();
        sp = app.getSPController();
        db = app.getDBController();
        r = app.getResourceWrapper();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The default listener reports no activity and no fragment manager and ignores messages. A
     * subclass must override these to give Api non-null values.
     */
    @Override
    public BaseActivity getApiActivity() {
        return null;
    }

    @Override
    public FragmentManager getApiFragmentManager() {
        return null;
    }

    @Override
    public void handleApiMessage(Message msg) {}

    /**
     * Passes the creator and name to Util.addf together with this activity's support fragment
     * manager, and returns the typed fragment.
     */
    protected <T extends BaseFragment> T addf(String name, BaseFragment.BaseFragmentCreator<T> fc) {
        return Util.addf(getSupportFragmentManager(), name, fc);
    }

    protected <T extends BaseFragment> T ff(String name) {
        return Util.ff(getSupportFragmentManager(), name);
    }

    public <T extends BaseDialogFragment> T fdf(String name) {
        return Util.fdf(getSupportFragmentManager(), name);
    }

    protected void hdf(String name) {
        Util.hdf(getSupportFragmentManager(), name);
    }

    public void sdf(BaseDialogFragment baseDialogFragment) {
        Util.sdf(getSupportFragmentManager(), baseDialogFragment);
    }

    /**
     * Looks up a view in the activity's content by id and returns it as the type the caller
     * expects.
     */
    protected <T extends View> T fv(int id) {
        try {
            return (T) findViewById(id);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * The log tag is the simple name of the runtime subclass, so each activity logs under its own
     * name.
     */
    protected void log(String msg) {
        LogUtil.log(getClass().getSimpleName(), msg);
    }

    protected void log(Throwable e) {
        LogUtil.log(getClass().getSimpleName(), e);
    }
}
