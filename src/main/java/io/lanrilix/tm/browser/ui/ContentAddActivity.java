/*
 * Creates one new item, either a bookmark, a memo or a bookmark folder, chosen by the
 * "content_type" intent extra (1, 3 or 4). onCreate reads the extras and resolves the team,
 * initView wires the input fields, and changeType shows only the fields that type needs. Tapping
 * save runs checkEmpty and then saveContent. Private-team bookmarks and folders are written
 * straight to the local db and the screen finishes at once. Other teams' items, and every memo, go
 * through Api, whose reply reaches handleApiMessage, which closes the progress dialog and finishes
 * with RESULT_OK on success.
 */
package io.lanrilix.tm.browser.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.base.BaseActivity;
import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.data.BookmarkItem;
import io.lanrilix.tm.browser.data.MemberItem;
import io.lanrilix.tm.browser.data.MemoItem;
import io.lanrilix.tm.browser.data.TeamItem;
import io.lanrilix.tm.browser.network.Api;

import java.util.UUID;

public class ContentAddActivity extends BaseActivity {

    /**
     * Non-null only while the dialog is showing: showProgress creates it once and dismissProgress
     * nulls it, so repeated calls never stack a second dialog.
     */
    Dialog progress;
    Api api;

    TextView titleText;
    ImageButton backButton;
    Button saveButton;

    FrameLayout nameLayout;
    TextView nameText;
    View nameLine;
    EditText nameEdit;
    ImageButton nameDelButton;
    FrameLayout webLayout;
    TextView webText;
    View webLine;
    EditText webEdit;
    ImageButton webDelButton;
    FrameLayout memoLayout;
    TextView memoText;
    View memoLine;
    EditText memoEdit;
    ImageButton memoDelButton;

    // 1: bookmark, 3: memo, 4: bookmark folder
    int currentType = 1;
    TeamItem currentTeam;
    String parentIdx = Common.TMBR_BOOKMARK_FOLDER_ROOT_ID;
    /**
     * Both defaults are replaced in onCreate whenever an intent is present; a missing or empty
     * team extra then still falls back to the private team.
     */
    String teamIdx = Common.TMBR_PRIVATE_TEAM_ID;
    /**
     * Copied onto a new bookmark's quick flag; folders always get false.
     */
    boolean quick = false;

    BookmarkItem bookmarkItem = null;
    MemoItem memoItem = null;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paints the status bar in the main color; the SuppressLint on onCreate silences lint's
        // API-level check for these window calls.
        if (Build.VERSION.SDK_INT > 19) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.main));
        }

        setContentView(R.layout.activity_content_add);

        // The Api posts its replies back to this activity, which receives them in
        // handleApiMessage.
        if (api == null) {
            api = new Api(app, this);
        } else {
            api.setTarget(this);
        }

        if (getIntent() != null) {

            currentType = getIntent().getIntExtra("content_type", 1);
            parentIdx = getIntent().getStringExtra("parent_idx");
            teamIdx = getIntent().getStringExtra("team_idx");
            quick = getIntent().getBooleanExtra("add_quick", false);

            // The private team is built locally with the leader role, so it needs no lookup. Any
            // other id is resolved through app.getMyTeam.
            if (TextUtils.isEmpty(teamIdx) || teamIdx.equalsIgnoreCase(Common.TMBR_PRIVATE_TEAM_ID)) {
                currentTeam = new TeamItem().setName("me (private)").setMyRole("leader").setTeamId(Common.TMBR_PRIVATE_TEAM_ID);
            } else {
                currentTeam = app.getMyTeam(teamIdx);
            }
        }

        initView();
    }

    /**
     * Each code is paired with the save call that produces it: 10001 gets the bookmark toast,
     * 10002 the folder toast and 10005 the memo toast. The progress dialog is dismissed for any
     * code. On a false result nothing else happens, so the form stays open and the user can tap
     * save again.
     */
    @Override
    public void handleApiMessage(Message msg) {
        dismissProgress();
        boolean result = msg.getData().getBoolean("result");
        if (msg.what == 10001) {
            if (result) {
                Util.showToast(ContentAddActivity.this, r.s(R.string.toast_message_added_bookmark), false);
                setResult(RESULT_OK, new Intent());
                finish();
            }
        } else if (msg.what == 10002) {
            if (result) {
                Util.showToast(ContentAddActivity.this, r.s(R.string.toast_message_added_bookmark_folder), false);
                setResult(RESULT_OK, new Intent());
                finish();
            }
        } else if (msg.what == 10005) {
            if (result) {
                Util.showToast(ContentAddActivity.this, r.s(R.string.toast_message_added_memo), false);
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }
    }

    private void initView() {

        backButton = fv(R.id.button_back);
        backButton.setOnClickListener(v -> onBackPressed());

        titleText = fv(R.id.text_title);

        saveButton = fv(R.id.button_save);
        // checkEmpty returns true when a required field is blank; in that case nothing is saved.
        saveButton.setOnClickListener(v -> {
            if (checkEmpty())
                return;
            saveContent();
        });
        saveButton.setVisibility(View.VISIBLE);

        nameLayout = fv(R.id.layout_name);
        nameText = fv(R.id.text_name);
        nameLine = fv(R.id.view_name_line);
        nameEdit = fv(R.id.edit_name);
        // On focus the label turns the main color and the underline appears. The delete button
        // shows only while the field is focused and not empty; losing focus hides all three cues.
        nameEdit.setOnFocusChangeListener((view, b) -> {
            nameText.setTextColor(r.c(this, b ? R.color.main : R.color.main_tm));
            nameLine.setVisibility(b ? View.VISIBLE : View.GONE);
            nameDelButton.setVisibility(b && !TextUtils.isEmpty(nameEdit.getText().toString()) ? View.VISIBLE : View.GONE);
        });
        // Unlike the focus listener, this shows the delete button whenever there is text, whether
        // or not the field has focus.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean isEmpty = TextUtils.isEmpty(editable.toString());
                nameDelButton.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            }
        });

        // Assigned after the listeners above; they read the field when they run, not when they are
        // registered.
        nameDelButton = fv(R.id.button_name_del);
        nameDelButton.setOnClickListener(v -> {
            if (nameEdit != null) {
                // Clearing fires afterTextChanged with empty text, which hides this button again.
                nameEdit.setText("");
            }
        });

        webLayout = fv(R.id.layout_web);
        webText = fv(R.id.text_web);
        webLine = fv(R.id.view_web_line);
        webEdit = fv(R.id.edit_web);
        webEdit.setOnFocusChangeListener((view, b) -> {
            webText.setTextColor(r.c(this, b ? R.color.main : R.color.main_tm));
            webLine.setVisibility(b ? View.VISIBLE : View.GONE);
            webDelButton.setVisibility(b && !TextUtils.isEmpty(webEdit.getText().toString()) ? View.VISIBLE : View.GONE);
        });
        webEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean isEmpty = TextUtils.isEmpty(editable.toString());
                webDelButton.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            }
        });

        webDelButton = fv(R.id.button_web_del);
        webDelButton.setOnClickListener(v -> {
            if (webEdit != null) {
                webEdit.setText("");
            }
        });

        memoLayout = fv(R.id.layout_memo);
        memoText = fv(R.id.text_memo);
        memoLine = fv(R.id.view_memo_line);
        memoEdit = fv(R.id.edit_memo);
        memoEdit.setOnFocusChangeListener((view, b) -> {
            memoText.setTextColor(r.c(this, b ? R.color.main : R.color.main_tm));
            memoLine.setVisibility(b ? View.VISIBLE : View.GONE);
            memoDelButton.setVisibility(b && !TextUtils.isEmpty(memoEdit.getText().toString()) ? View.VISIBLE : View.GONE);
        });
        memoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean isEmpty = TextUtils.isEmpty(editable.toString());
                memoDelButton.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            }
        });
        memoDelButton = fv(R.id.button_memo_del);
        memoDelButton.setOnClickListener(v -> {
            if (memoEdit != null) {
                memoEdit.setText("");
            }
        });

        // Must run after every field above is bound, because it sets hints and visibility on them.
        changeType();
    }

    /**
     * Sets the title, the name hint and which of the three field groups are visible from
     * currentType. For example, type 4 shows only the name field with the folder hint, and type 3
     * shows only the memo field. Any other type keeps the generic add title and the layout's own
     * hint.
     */
    private void changeType() {

        String title = r.s(R.string.menu_add_app);
        switch (currentType) {
            case 1:
                nameEdit.setHint(r.s(R.string.hint_bookmark_name));
                title = r.s(R.string.menu_add_bookmark);
                break;
            case 3:
                title = r.s(R.string.menu_add_memo);
                break;
            case 4:
                nameEdit.setHint(r.s(R.string.hint_bookmark_folder_name));
                title = r.s(R.string.menu_new_folder);
                break;
        }
        titleText.setText(title);
        // Visibility is tied to the same type checks that checkEmpty and saveContent use, so a
        // hidden field is never required.
        nameLayout.setVisibility(currentType != 3 ? View.VISIBLE : View.GONE);
        webLayout.setVisibility(currentType == 1 ? View.VISIBLE : View.GONE);
        memoLayout.setVisibility(currentType == 3 ? View.VISIBLE : View.GONE);
    }

    private void showProgress() {
        if (progress == null) {
            // The dialog reuses the screen title, such as the folder title for type 4.
            progress = Util.Progress(ContentAddActivity.this, titleText.getText().toString(), false);
            progress.show();
        }
    }

    private void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * Returns true when a required field is blank, which blocks the save. The result starts true;
     * each blank-field branch breaks out with it still true, after showing a toast and reopening
     * the keyboard on that field. Only a complete form sets it to false. For example, a bookmark
     * with a name but no URL gets the URL toast, focuses webEdit and returns true. Unknown types
     * pass.
     */
    private boolean checkEmpty() {

        boolean result = true;
        // The keyboard is hidden first, so only the offending field's keyboard is reopened below.
        Util.hideKeyBoard(ContentAddActivity.this);

        switch (currentType) {
            case 1:
                if (TextUtils.isEmpty(nameEdit.getText().toString())) {
                    Util.showToast(ContentAddActivity.this, r.s(R.string.message_empty_bookmark_name), false);
                    Util.showKeyBoard(nameEdit);
                    break;
                }
                if (TextUtils.isEmpty(webEdit.getText().toString())) {
                    Util.showToast(ContentAddActivity.this, r.s(R.string.message_empty_bookmark_url), false);
                    Util.showKeyBoard(webEdit);
                    break;
                }
                result = false;
                break;
            case 3:
                if (TextUtils.isEmpty(memoEdit.getText().toString())) {
                    Util.showToast(ContentAddActivity.this, r.s(R.string.message_empty_memo), false);
                    Util.showKeyBoard(memoEdit);
                    break;
                }
                result = false;
                break;
            case 4:
                if (TextUtils.isEmpty(nameEdit.getText().toString())) {
                    Util.showToast(ContentAddActivity.this, r.s(R.string.message_empty_bookmark_folder_name), false);
                    Util.showKeyBoard(nameEdit);
                    break;
                }
                result = false;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Builds the item for the current type and either stores it locally or sends it through the
     * Api. The progress dialog opens first. Local writes close it straight away, because the
     * insert finishes inside this call. API sends leave it open until handleApiMessage.
     */
    private void saveContent() {

        showProgress();

        MemberItem me = db.getMyInfo();

        switch (currentType) {
            case 1:
                BookmarkItem bookmarkItem = new BookmarkItem();
                bookmarkItem.setName(nameEdit.getText().toString());
                bookmarkItem.setUrl(webEdit.getText().toString());
                bookmarkItem.setTeamId(currentTeam.getTeamId());
                bookmarkItem.setFolder(false);
                bookmarkItem.setQuick(quick);
                // The registration date is stored as the current epoch milliseconds written as a
                // decimal string.
                bookmarkItem.setRegDate(System.currentTimeMillis() + "");

                if (currentTeam.getTeamId().equalsIgnoreCase(Common.TMBR_PRIVATE_TEAM_ID)) {
                    // Closed before the synchronous insert. If the insert returns false, nothing
                    // is shown and the screen stays open.
                    dismissProgress();
                    String thumbUrl = bookmarkItem.getUrl() + "/favicon.ico";
                    if (Uri.parse(bookmarkItem.getUrl()).getHost() != null) {
                        thumbUrl = Uri.parse(bookmarkItem.getUrl()).getHost() + "/favicon.ico";
                    }
                    if (!thumbUrl.contains("http://") && !thumbUrl.contains("https://")) {
                        thumbUrl = "http://" + thumbUrl;
                    }
                    bookmarkItem.setThumbnailUrl(thumbUrl);
                    // A random UUID with its four dashes removed and uppercased gives a
                    // 32-character hex id, since a local item gets no server-assigned id.
                    bookmarkItem.setBookmarkId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
                    bookmarkItem.setParentIdx(parentIdx);
                    if (db.insertOrUpdateBookmarkItem(bookmarkItem)) {
                        Util.showToast(ContentAddActivity.this, r.s(R.string.toast_message_added_bookmark), false);
                        setResult(RESULT_OK, new Intent());
                        finish();
                    }
                } else {
                    // Team items also carry the team name and the sender's email, name and, for
                    // memos, profile URL, all taken from the stored member record.
                    bookmarkItem.setTeamName(currentTeam.getName());
                    bookmarkItem.setUserId(me.getEmail());
                    bookmarkItem.setUserName(me.getName());
                    this.bookmarkItem = bookmarkItem;
                    api.addOrEditBookmark(bookmarkItem, parentIdx, false);
                }
                break;
            case 3:
                MemoItem memoItem = new MemoItem();
                memoItem.setMemo(memoEdit.getText().toString());
                memoItem.setTeamId(currentTeam.getTeamId());
                memoItem.setTeamName(currentTeam.getName());
                memoItem.setUserId(me.getEmail());
                memoItem.setUserName(me.getName());
                memoItem.setUserProfile(me.getProfileUrl());
                this.memoItem = memoItem;
                // Memos have no local branch, so even a private-team memo is sent through the Api.
                api.addOrEditMemo(memoItem);
                break;
            case 4:
                // A folder is a BookmarkItem with the folder flag set and no URL or thumbnail.
                BookmarkItem bookmarkFolderItem = new BookmarkItem();
                bookmarkFolderItem.setName(nameEdit.getText().toString());
                bookmarkFolderItem.setTeamId(currentTeam.getTeamId());
                bookmarkFolderItem.setFolder(true);
                bookmarkFolderItem.setQuick(false);
                bookmarkFolderItem.setRegDate(System.currentTimeMillis() + "");
                if (currentTeam.getTeamId().equalsIgnoreCase(Common.TMBR_PRIVATE_TEAM_ID)) {
                    dismissProgress();
                    bookmarkFolderItem.setBookmarkId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
                    bookmarkFolderItem.setParentIdx(parentIdx);
                    if (db.insertOrUpdateBookmarkItem(bookmarkFolderItem)) {
                        Util.showToast(ContentAddActivity.this, r.s(R.string.toast_message_added_bookmark_folder), false);
                        setResult(RESULT_OK, new Intent());
                        finish();
                    }
                } else {
                    bookmarkFolderItem.setTeamName(currentTeam.getName());
                    bookmarkFolderItem.setUserId(me.getEmail());
                    bookmarkFolderItem.setUserName(me.getName());
                    this.bookmarkItem = bookmarkFolderItem;
                    // Folders use their own Api call; its reply is the code that handleApiMessage
                    // pairs with the folder toast.
                    api.addOrEditBookmarkFolder(bookmarkFolderItem, parentIdx);
                }
                break;
        }

    }
}
