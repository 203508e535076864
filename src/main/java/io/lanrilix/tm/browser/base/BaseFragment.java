/*
 * Base for the app's content fragments. onCreate copies the application's shared controllers into
 * fields. The final onCreateView inflates getLayoutId, keeps the result as rootView and then calls
 * the abstract onCreateView(Bundle) hook, where subclasses find their views with fv. The remaining
 * members are default Api.ApiListener answers, helpers that pass getFragmentManager to Util, and
 * logging tagged with the subclass name.
 */
package io.lanrilix.tm.browser.base;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.lanrilix.tm.browser.BaseApplication;
import io.lanrilix.tm.browser.common.DBController;
import io.lanrilix.tm.browser.common.LogUtil;
import io.lanrilix.tm.browser.common.SPController;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.network.Api;

public abstract class BaseFragment extends Fragment implements Api.ApiListener {
    protected BaseApplication app;
    protected SPController sp;
    protected DBController db;
    protected BaseApplication.ResourceWrapper r;

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity is available here because onCreate follows attachment. The cast requires the
        // application class to be BaseApplication.
        app = (BaseApplication) getActivity().getApplication();
        sp = app.getSPController();
        db = app.getDBController();
        r = app.getResourceWrapper();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);

        onCreateView(savedInstanceState);

        return rootView;
    }

    /**
     * These defaults report no activity and no fragment manager and ignore messages. Subclasses
     * override them to give Api real values.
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

    public abstract int getLayoutId();

    public abstract void onCreateView(Bundle savedInstanceState);

    protected <T extends BaseFragment> T ff(String name) {
        return Util.ff(getFragmentManager(), name);
    }

    protected <T extends BaseDialogFragment> T fdf(String name) {
        return Util.fdf(getFragmentManager(), name);
    }

    protected void hdf(String name) {
        Util.hdf(getFragmentManager(), name);
    }

    protected void sdf(BaseDialogFragment baseDialogFragment) {
        Util.sdf(getFragmentManager(), baseDialogFragment);
    }

    /**
     * Searches rootView, so it works only from the hook onward. A failed cast is logged and
     * returns null.
     */
    protected <T extends View> T fv(int id) {
        try {
            return (T) rootView.findViewById(id);
        } catch (ClassCastException e) {
            log(e.getMessage());
            return null;
        }
    }

    protected void log(String msg) {
        LogUtil.log(getClass().getSimpleName(), msg);
    }

    protected void log(Throwable e) {
        LogUtil.log(getClass().getSimpleName(), e);
    }

    /**
     * A creator that supplies a frame id and a new fragment. BaseActivity.addf takes one and
     * passes it to Util.addf.
     */
    public interface BaseFragmentCreator<T extends BaseFragment> {
        int getFrameId();
        T create();
    }
}
