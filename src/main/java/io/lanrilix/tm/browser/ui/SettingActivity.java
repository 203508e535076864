/*
 * Settings screen for the search engine choice, the saved-password switch, clearing cached
 * records, opening the terms and privacy pages, and showing the app version. Each choice is
 * written to preferences through sp as soon as the user makes it. Clearing first asks for
 * confirmation in a MessageDialog. ClearRecordTask then deletes the files under the app cache
 * directory off the main thread and shows a toast when done.
 */
package io.lanrilix.tm.browser.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.base.BaseActivity;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.ui.dialog.MessageDialog;
import io.lanrilix.tm.browser.ui.dialog.SettingsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class SettingActivity extends BaseActivity {

    ImageButton backButton;

    TextView titleText;

    LinearLayout searchEngineLayout;

    TextView textEngine;

    Switch savePwdSwitch;

    Button delRecordButton;

    LinearLayout termsLayout;

    LinearLayout privacyLayout;

    TextView textVersion;



    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // clear FLAG_TRANSLUCENT_STATUS flag:
        if (Build.VERSION.SDK_INT > 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.main));
        }

        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);
        initView();
    }

    private void initView() {
        backButton = fv(R.id.button_back);
        backButton.setOnClickListener(v -> onBackPressed());
        backButton.setVisibility(View.VISIBLE);

        titleText = fv(R.id.text_title);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(r.s(R.string.menu_setting));

        textEngine = fv(R.id.text_search_engine);
        // The stored search engine is an index into the settings_search_engine array, so the label
        // is looked up by that position.
        textEngine.setText(r.sa(R.array.settings_search_engine)[sp.getSearchEngine()]);
        searchEngineLayout = fv(R.id.layout_search_engine);
        searchEngineLayout.setOnClickListener(v -> {
            // Opens the dialog only when fdf finds nothing under SettingsDialog.TAG, so a quick
            // second tap does not open a second copy.
            if (fdf(SettingsDialog.TAG) == null) {
                ArrayList<String> data = new ArrayList<>();
                data.addAll(Arrays.asList(r.sa(R.array.settings_search_engine)));
                SettingsDialog dialog = SettingsDialog.newInstance(SettingsDialog.TAG, r.s(R.string.setting_search_engine),
                        data, sp.getSearchEngine());
                dialog.setPositiveListener((fragment, value) -> {
                    // The dialog returns the chosen label, and indexOf maps it back to the
                    // position that is stored. The preference changes only when the label is found
                    // in the list.
                    int findIndex = data.indexOf(value);
                    if (findIndex > -1) sp.setSearchEngine(findIndex);
                    textEngine.setText(value);
                });
                sdf(dialog);
            }
        });

        savePwdSwitch = fv(R.id.switch_save_password);
        savePwdSwitch.setChecked(sp.isSavePasswords());
        // Every toggle is persisted immediately.
        savePwdSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> sp.setSetUseSavePasswords(isChecked));

        delRecordButton = fv(R.id.btn_del_records);
        delRecordButton.setOnClickListener(v -> {
            if (fdf(MessageDialog.TAG) == null) {
                MessageDialog messageDialog = MessageDialog.newInstance(MessageDialog.TAG)
                        .setMessage(r.s(R.string.message_delete_records))
                        .setTitle(r.s(R.string.dlg_delete_title))
                        .setNegativeLabel(r.s(R.string.cancel))
                        .setPositiveLabel(r.s(R.string.delete));
                // Confirming starts ClearRecordTask. Cancelling leaves the files untouched.
                messageDialog.setPositiveListener((fragment, value) -> new ClearRecordTask().execute());
                sdf(messageDialog);
            }
        });

        termsLayout = fv(R.id.layout_terms);
        termsLayout.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/terms/"))));

        privacyLayout = fv(R.id.layout_privacy);
        privacyLayout.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/privacy/"))));

        textVersion = fv(R.id.version);
        try {
            // The version name comes from this package's own PackageInfo. If the lookup fails, the
            // label keeps its layout text.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            textVersion.setText("Team Browser Version : " + version);
        } catch (PackageManager.NameNotFoundException e) {
        }

    }

    /**
     * A null dir starts at the app cache directory. The method recurses into subdirectories and
     * deletes only files, so folders remain. For example, cache/a.txt and cache/img/b.png are both
     * deleted, while cache/img stays. If listFiles returns null, the resulting exception is caught
     * and printed.
     */
    private void clearApplicationCache(File dir) {
        if (dir == null) dir = app.getCacheDir();
        if (dir == null) return;

        File[] children = dir.listFiles();
        try {
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory())
                    clearApplicationCache(children[i]);
                else children[i].delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * doInBackground runs the file deletion on a worker thread. onPostExecute shows the completion
     * toast back on the main thread.
     */
    class ClearRecordTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            clearApplicationCache(null);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Util.showToast(SettingActivity.this, r.s(R.string.message_delete_complete), false);
            super.onPostExecute(aVoid);
        }
    }
}
