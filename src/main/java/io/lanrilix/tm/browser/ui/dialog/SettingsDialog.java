/*
 * Presents up to six string options as radio buttons under a title and reports which one is
 * chosen. newInstance sets title, list and curr (the preselected index) directly on the instance;
 * they go into the saved state and are read back in onCreate. onCreateView fills the radio buttons
 * from list, checks the one at curr, and wires the two buttons. OK passes the checked option's
 * string to the positive listener as its second argument, Cancel passes tag to the negative
 * listener, and both dismiss.
 */
package io.lanrilix.tm.browser.ui.dialog;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.base.BaseDialogFragment;
import io.lanrilix.tm.browser.common.Util;

import java.util.ArrayList;

public class SettingsDialog extends BaseDialogFragment {
    public static final String TAG = SettingsDialog.class.getSimpleName();

    /**
     * Index into list of the option checked when the dialog opens; a value past the end falls back
     * to 0.
     */
    int curr;
    ArrayList<String> list;
    String title;

    TextView titleText;

    RadioGroup radioGroup;
    RadioButton radioButton1;
    RadioButton radioButton2;
    RadioButton radioButton3;
    RadioButton radioButton4;
    RadioButton radioButton5;
    RadioButton radioButton6;

    Button cancelButton;
    Button okButton;

    /**
     * title, list and curr are held in fields and kept in the saved state.
     */
    public static SettingsDialog newInstance(String reqDialogId,String title,ArrayList<String> list,int curr) {

        SettingsDialog d = new SettingsDialog();
        d.createArguments(reqDialogId);
        d.title = title;
        d.list = list;
        d.curr = curr;
        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            list = savedInstanceState.getStringArrayList("list");
            curr = savedInstanceState.getInt("curr");
        }
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        titleText = fv(R.id.text_dlg_title);
        setTitle();

        cancelButton = fv(R.id.btn_negative);
        okButton = fv(R.id.btn_positive);

        radioGroup = fv(R.id.radio_group);

        // Six fixed buttons; getIdByIndex and getIndexById map between these ids and list
        // positions 0 to 5.
        radioButton1 = fv(R.id.radio_1);
        radioButton2 = fv(R.id.radio_2);
        radioButton3 = fv(R.id.radio_3);
        radioButton4 = fv(R.id.radio_4);
        radioButton5 = fv(R.id.radio_5);
        radioButton6 = fv(R.id.radio_6);

        setContents();

        okButton.setOnClickListener((v)->{
            if (positiveListener != null) {
                // The second argument here is the option text, not tag, so the listener receives
                // the chosen value itself.
                positiveListener.onDialogPositive(this, list.get(getIndexById(radioGroup.getCheckedRadioButtonId())));
            }
            SettingsDialog.this.dismiss();
        });

        cancelButton.setOnClickListener((v) -> {
            if (negativeListener != null) {
                negativeListener.onDialogNegative(this, tag);
            }
            SettingsDialog.this.dismiss();
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_settings;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!Util.isTablet(getActivity())) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = (int) (metrics.widthPixels * 0.8f);
            getDialog().getWindow().setAttributes(params);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putStringArrayList("list", list);
        outState.putInt("curr", curr);
    }

    public void setTitle(){
        // The null check allows calling this before onCreateView; it then does nothing, and
        // onCreateView applies the title later.
        if(titleText!=null) titleText.setText(title);
    }

    public void setContents(){
        // With no list, nothing is labelled or checked, because the early return also skips
        // radioGroup.check.
        if(list==null) return;

        // Only buttons that have an entry are made visible and labelled. Entries past the sixth
        // are never shown, and buttons past the list size keep whatever visibility the layout
        // gives them.
        if(list.size()>=1) {
            if(radioButton1!=null) {
                radioButton1.setVisibility(View.VISIBLE);
                radioButton1.setText(list.get(0));
            }
        }

        if(list.size()>=2){
            if(radioButton2!=null) {
                radioButton2.setVisibility(View.VISIBLE);
                radioButton2.setText(list.get(1));
            }
        }

        if(list.size()>=3){
            if(radioButton3!=null) {
                radioButton3.setVisibility(View.VISIBLE);
                radioButton3.setText(list.get(2));
            }
        }

        if(list.size()>=4){
            if(radioButton4!=null) {
                radioButton4.setVisibility(View.VISIBLE);
                radioButton4.setText(list.get(3));
            }
        }

        if(list.size()>=5){
            if(radioButton5!=null) {
                radioButton5.setVisibility(View.VISIBLE);
                radioButton5.setText(list.get(4));
            }
        }

        if(list.size()>=6){
            if(radioButton6!=null) {
                radioButton6.setVisibility(View.VISIBLE);
                radioButton6.setText(list.get(5));
            }
        }

        // Falls back to the first option when curr is past the end. A list of 3 with curr 5 gives
        // 3 <= 5, so index 0 and radio_1 is checked; curr 2 checks radio_3.
        int index = list.size()<=curr?0:curr;
        radioGroup.check(getIdByIndex(index));
    }

    private int getIdByIndex(int index){
        // Any index outside 0 to 5 maps to radio_1.
        switch(index){
            case 0: return R.id.radio_1;
            case 1: return R.id.radio_2;
            case 2: return R.id.radio_3;
            case 3: return R.id.radio_4;
            case 4: return R.id.radio_5;
            case 5: return R.id.radio_6;
            default: return R.id.radio_1;
        }
    }

    private int getIndexById(int id){
        // Any unknown id, including the -1 RadioGroup returns when nothing is checked, maps to
        // index 0.
        switch(id){
            case R.id.radio_1: return 0;
            case R.id.radio_2: return 1;
            case R.id.radio_3: return 2;
            case R.id.radio_4: return 3;
            case R.id.radio_5: return 4;
            case R.id.radio_6: return 5;
            default: return 0;
        }
    }
}
