package io.lanrilix.tm.browser.ui.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.adapter.ReAdapter;
import io.lanrilix.tm.browser.adapter.UrlAdapter;
import io.lanrilix.tm.browser.base.BaseFragment;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.data.HistoryItem;

import java.util.ArrayList;

public class UrlFragment extends BaseFragment {
    /**
     * newInstance() returns a new fragment every time, and initView() binds every view field on
     * each onCreateView.
     */
    public static UrlFragment newInstance() {
        return new UrlFragment();
    }

    ImageButton urlBackButton;
    EditText urlEdit;
    ImageButton urlSearchButton;

    LinearLayout urlListLayout;
    RecyclerView urlLv;
    LinearLayoutManager urlManager;
    UrlAdapter urlAdapter;
    ArrayList<HistoryItem> urlList;

    LinearLayout emptyLayout;
    LinearLayout recentLayout;
    RecyclerView recentLv;
    LinearLayoutManager recentManager;
    UrlAdapter recentAdapter;
    ArrayList<HistoryItem> recentList;

    ArrayList<HistoryItem> historyList;
    /**
     * A Handler built with no Looper runs on the thread that created the fragment, so filtering
     * touches the views on that thread. Message 0 is the only kind it handles.
     */
    private final Handler urlSearchHandler = new Handler(){
        @Override
        public void handleMessage(final Message msg) {
            if(msg.what == 0){
                if(urlList == null) urlList = new ArrayList<>();
                // urlList is the list handed to urlAdapter, so it is cleared and refilled in place
                // rather than replaced.
                urlList.clear();
                final String keyword = urlEdit.getText().toString();
                for(final HistoryItem item : historyList){
                    // contains() is case-sensitive, and an entry is kept when either its URL or
                    // its title holds the keyword. For example, "map" keeps a title "Google maps"
                    // but not "Maps".
                    if(item.getHistoryUrl().contains(keyword) || item.getHistoryTitle().contains(keyword)){
                        urlList.add(item);
                    }
                }
                // The keyword is passed to the adapter so its rows can use the current text.
                urlAdapter.setKeyword(keyword);
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.fragment_url;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void handleApiMessage(Message msg) {

    }

    private void initView() {
        urlBackButton = fv(R.id.button_url_back);
        urlBackButton.setOnClickListener((v)->{
            if(listener != null) listener.visibleUrlLayout(false, "");
        });

        urlEdit = fv(R.id.edit_url);
        // Selecting everything on focus lets the next keystroke replace the whole address.
        urlEdit.setOnFocusChangeListener((v, hasFocus) -> urlEdit.selectAll());
        urlEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Dropping queued messages on every change means only the message sent after the
                // latest edit runs the filter.
                urlSearchHandler.removeCallbacksAndMessages(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean isEmpty = TextUtils.isEmpty(s.toString());
                // The suggestion panel shows only while there is text. Clearing the field hides it
                // without running a filter.
                urlListLayout.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                if(!isEmpty) urlSearchHandler.sendEmptyMessage(0);
            }
        });
        urlEdit.setOnEditorActionListener((v,actionid,event)-> {
            // Only the IME search action with non-blank text navigates. Returning false lets the
            // default editor handling run as well.
            if (actionid == EditorInfo.IME_ACTION_SEARCH && !urlEdit.getText().toString().trim().isEmpty()) {

                Util.hideKeyBoard(getActivity());
                String url = urlEdit.getText().toString().trim();
                // The address ends at the first path, port, query or fragment mark.
                String host = url.split("[/:?#]", 2)[0];

                //#### 검색엔진에 따라서 결정되어야함
                if(url.matches("[0-9|a-z|A-Z|\u3131-\u314e|\u314f-\u3163|\uac00-\ud79d]*") || url.matches(".* .*")){
                    // Uri.encode escapes the whole text, spaces included, so it can be appended
                    // after the engine's query parameter.
                    sp.setBrowserUrl(getSearchEnging()+Uri.encode(url));
                }else if( url.matches("http.*")){
                    sp.setBrowserUrl(url);
                }else if(!(host.matches(".*.com") || host.matches(".*.net")|| host.matches(".*.kr")|| host.matches(".*.co.kr")|| host.matches(".*.co")|| host.matches(".*.io")|| host.matches(".*.tech")||
                        host.matches(".*.org")|| host.matches(".*.or.kr")|| host.matches(".*.cn")|| host.matches(".*.in")|| host.matches(".*.us")|| host.matches(".*.me")||
                        host.matches(".*.jp")|| host.matches(".*.fr")|| host.matches(".*.id")|| host.matches(".*.biz")|| host.matches(".*.tv")|| host.matches(".*.eu")|| host.matches(".*.in")|| host.matches(".*.pk"))){
                    sp.setBrowserUrl(getSearchEnging()+Uri.encode(url));
                }else{
                    sp.setBrowserUrl("http://"+url);
                }

                Util.hideKeyBoard(urlEdit);
                // The URL is read back from sp, so the listener gets the value that was just
                // stored.
                if(listener != null) listener.goToBrowser(sp.getBrowserUrl());
            }
            return false;
        });

        urlSearchButton = fv(R.id.button_url_search);
        urlSearchButton.setOnClickListener((v)->{
            // The emptiness check runs after trim(), so "   " searches nothing.
            if(!urlEdit.getText().toString().trim().isEmpty()){
                Util.hideKeyBoard(getActivity());
                String url = urlEdit.getText().toString().trim();
                // The address ends at the first path, port, query or fragment mark.
                String host = url.split("[/:?#]", 2)[0];

                //#### 검색엔진에 따라서 결정되어야함
                if(url.matches("[0-9|a-z|A-Z|\u3131-\u314e|\u314f-\u3163|\uac00-\ud79d]*") || url.matches(".* .*")){
                    sp.setBrowserUrl(getSearchEnging()+Uri.encode(url));
                }else if( url.matches("http.*")){
                    sp.setBrowserUrl(url);
                }else if(!(host.matches(".*.com") || host.matches(".*.net")|| host.matches(".*.kr")|| host.matches(".*.co.kr")|| host.matches(".*.co")|| host.matches(".*.io")|| host.matches(".*.tech")||
                        host.matches(".*.org")|| host.matches(".*.or.kr")|| host.matches(".*.cn")|| host.matches(".*.in")|| host.matches(".*.us")|| host.matches(".*.me")||
                        host.matches(".*.jp")|| host.matches(".*.fr")|| host.matches(".*.id")|| host.matches(".*.biz")|| host.matches(".*.tv")|| host.matches(".*.eu")|| host.matches(".*.in")|| host.matches(".*.pk"))){
                    sp.setBrowserUrl(getSearchEnging()+Uri.encode(url));
                }else{
                    sp.setBrowserUrl("http://"+url);
                }

                Util.hideKeyBoard(urlEdit);
                if(listener != null) listener.goToBrowser(sp.getBrowserUrl());
            }
        });

        emptyLayout = fv(R.id.layout_url_empty);
        recentLayout = fv(R.id.layout_url_history);
        urlListLayout = fv(R.id.layout_url_list);
        urlListLayout.setVisibility(View.GONE);

        //recent list
        recentLv = fv(R.id.lv_url_history);
        // A one-column GridLayoutManager gives a plain vertical list.
        recentManager = new GridLayoutManager(getActivity(),1);
        recentLv.setLayoutManager(recentManager);
        recentList = new ArrayList<>();
        recentAdapter = new UrlAdapter(getActivity(), R.layout.item_url, recentList, new ReAdapter.ReOnItemClickListener() {
            @Override
            public void OnItemClick(int position, Object data) {
                HistoryItem item = ((HistoryItem) data);
                Util.hideKeyBoard(urlEdit);
                // Tapping a recent entry opens its stored URL directly, without the rules used for
                // typed text.
                if(listener != null) listener.goToBrowser(item.getHistoryUrl());
            }

            @Override
            public void OnItemLongClick(int position, Object data) {

            }
        });
        recentLv.setAdapter(recentAdapter);

        //search url list
        urlLv = fv(R.id.lv_url);
        urlManager = new GridLayoutManager(getActivity(),1);
        urlLv.setLayoutManager(urlManager);
        urlList = new ArrayList<>();
        // The adapter keeps urlList, and urlSearchHandler refills that list.
        urlAdapter = new UrlAdapter(getActivity(), R.layout.item_url, urlList, new ReAdapter.ReOnItemClickListener() {
            @Override
            public void OnItemClick(int position, Object data) {
                HistoryItem item = ((HistoryItem) data);
                Util.hideKeyBoard(urlEdit);
                if(listener != null) listener.goToBrowser(item.getHistoryUrl());
            }

            @Override
            public void OnItemLongClick(int position, Object data) {

            }
        });
        urlLv.setAdapter(urlAdapter);
        // The lists are filled here, so suggestions are ready on the first edit.
        refreshHistoryList();
    }

    /**
     * historyList holds every history item from db and is the source for suggestions. recentList
     * holds only the current team's items.
     */
    private void refreshHistoryList(){
        if(historyList == null) historyList = new ArrayList<>();
        historyList.clear();
        historyList.addAll(db.getHistoryItems());

        recentList.clear();
        recentList.addAll(db.getHistoryItemsByTeam(sp.getCurrentTeamId()));
        recentAdapter.notifyDataSetChanged();
        // The recent section and the empty placeholder are shown exclusively: exactly one of them
        // is visible.
        recentLayout.setVisibility(recentList.size() > 0 ? View.VISIBLE : View.GONE);
        emptyLayout.setVisibility(recentList.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * The value from sp.getSearchEngine picks the query prefix: 0 for Google, 1 for Naver, 2 for
     * Bing. Any other value keeps the Google default from the declaration.
     */
    private String getSearchEnging(){
        String searchEnging = "http://www.google.com/m?q=";

        switch (sp.getSearchEngine()){
            case 0:
                searchEnging = "http://www.google.com/m?q=";
                break;
            case 1:
                searchEnging = "http://m.search.naver.com/search.naver?query=";
                break;
            case 2:
                searchEnging = "http://www.bing.com/search?q=";
                break;
        }

        return searchEnging;
    }

    public void visible(boolean isVisible, String url){
        if(isVisible) {
            // Pages visited since the view was made show among the suggestions too.
            if(urlEdit != null) refreshHistoryList();
            if(url != null  && !TextUtils.isEmpty(url)) {
                urlEdit.setText(url);
                // Selecting the whole URL makes typing replace it.
                urlEdit.setSelection(0, url.length());
            }
            if(urlEdit != null) Util.showKeyBoard(urlEdit);
        }else{
            Util.hideKeyBoard(getActivity());
        }
    }

    public String getCurrentUrl(){
        // Before the view exists this returns an empty string, not null.
        return urlEdit != null ? urlEdit.getText().toString() : "";
    }

    UrlFragmentListener listener;
    public void setListener(UrlFragmentListener listener){
        this.listener = listener;
    }
    public interface UrlFragmentListener{
        void visibleUrlLayout(boolean isVisible, String url);
        void goToBrowser(String url);
    }
}
