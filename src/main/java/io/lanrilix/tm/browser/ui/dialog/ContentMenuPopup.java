/*
 * Shows a menu dialog of content actions, sized each time it resumes to 90% of the screen in both
 * directions. Which rows are visible depends on the integer type, on private mode and on the
 * current team's leader flag. A tap on any row calls the matching method of the static listener,
 * when one is set, and then dismisses the dialog. type and editMode are written to the saved-state
 * bundle and read back in onCreate, so they survive recreation of the fragment.
 */
package io.lanrilix.tm.browser.ui.dialog;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.base.BaseDialogFragment;
import io.lanrilix.tm.browser.data.TeamItem;

public class ContentMenuPopup extends BaseDialogFragment {

    public static final String TAG = ContentMenuPopup.class.getSimpleName();

    LinearLayout newMemoLayout;
    LinearLayout newBookmarkLayout;
    LinearLayout newFolderLayout;
    LinearLayout editLayout;
    LinearLayout selDeleteLayout;
    LinearLayout allDeleteLayout;
    LinearLayout allReadLayout;
    LinearLayout allUnreadLayout;

    /**
     * Decides which rows initView shows: 1 and 5 show the bookmark and folder rows, 2 shows
     * read/unread in private mode, 3 shows the memo row, and 5 hides selection delete.
     */
    int type;
    boolean editMode;

    /**
     * type and editMode are plain fields, kept in the saved state. They must be set before the
     * view is built, because initView reads type.
     */
    public static ContentMenuPopup newInstance(String text, int type, boolean editMode) {
        ContentMenuPopup fragment = new ContentMenuPopup();
        fragment.createArguments(text);
        fragment.type = type;
        fragment.editMode = editMode;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh start, so the values set by newInstance stay. After
        // recreation the fields hold their defaults and are restored here from the keys written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            type = savedInstanceState.getInt("type");
            editMode = savedInstanceState.getBoolean("editMode");
        }
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Width and height are each 90% of the default display's pixels, so a 1080x1920 screen
        // gives a 972x1728 window. This is reapplied on every resume.
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager) getActivity().getSystemService(getActivity().WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = (int) (metrics.widthPixels * 0.9f);
        params.height = (int) (metrics.heightPixels * 0.9f);
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate, or restored values fall back to 0 and
        // false.
        outState.putInt("type", type);
        outState.putBoolean("editMode", editMode);
    }

    private void initView() {
        // 메모 생성
        newMemoLayout = fv(R.id.layout_new_memo);
        newMemoLayout.setOnClickListener(view -> {
            if (listener != null) {
                listener.onNewMemoButtonClicked();
            }
            dismiss();
        });
        // Only type 3 shows the memo row. For example, type 1 hides it and shows the two bookmark
        // rows instead.
        newMemoLayout.setVisibility(this.type == 3 ? View.VISIBLE : View.GONE);

        // 북마크 생성
        newBookmarkLayout = fv(R.id.layout_new_bookmark);
        newBookmarkLayout.setOnClickListener(view -> {
            if (listener != null) {
                listener.onNewBookmarkButtonClicked();
            }
            dismiss();
        });
        newBookmarkLayout.setVisibility(this.type == 1 || this.type == 5 ? View.VISIBLE : View.GONE);

        // 북마크 폴더 생성
        newFolderLayout = fv(R.id.layout_new_folder);
        newFolderLayout.setOnClickListener(view -> {
            if (listener != null) {
                listener.onNewFolderButtonClicked();
            }
            dismiss();
        });
        newFolderLayout.setVisibility(this.type == 1 || this.type == 5 ? View.VISIBLE : View.GONE);

        // 편집
        editLayout = fv(R.id.layout_edit_content);
        editLayout.setOnClickListener(view -> {
            if (listener != null) {
                listener.onEditButtonClicked();
            }
            dismiss();
        });
        // The edit and delete-all rows are hidden for every type, although their click handlers
        // are still wired.
        editLayout.setVisibility(View.GONE);

        // isTeamLeader is evaluated below only when private mode is off, because || stops at the
        // first true operand.
        TeamItem team = app.getMyTeam(sp.getCurrentTeamId());

        // 선택 삭제 (개인/팀)
        selDeleteLayout = fv(R.id.layout_sel_delete);
        selDeleteLayout.setOnClickListener(view -> {
            if (listener != null) {
                listener.onSelectDeleteButtonClicked();
            }
            dismiss();
        });
        // Shown in private mode or to a team leader, but never for type 5. For example, type 1
        // with a non-leader in team mode hides it.
        selDeleteLayout.setVisibility(((sp.isPrivateMode() || team.isTeamLeader()) && this.type != 5) ? View.VISIBLE : View.GONE);

        // 모두 삭제
        allDeleteLayout = fv(R.id.layout_all_delete);
        allDeleteLayout.setOnClickListener(view -> {
            if (listener != null) {
                listener.onAllDeleteButtonClicked();
            }
            dismiss();
        });
        allDeleteLayout.setVisibility(View.GONE);

        // 모두 읽음 (개인)
        allReadLayout = fv(R.id.layout_all_read);
        allReadLayout.setOnClickListener(view -> {
            if (listener != null) {
                listener.onAllReadButtonClicked();
            }
            dismiss();
        });
        // Read and unread share one condition, private mode with type 2, so in team mode neither
        // row appears.
        allReadLayout.setVisibility((sp.isPrivateMode() && this.type == 2) ? View.VISIBLE : View.GONE);

        // 모두 안읽음 (개인)
        allUnreadLayout = fv(R.id.layout_all_unread);
        allUnreadLayout.setOnClickListener(view -> {
            if (listener != null) {
                listener.onAllUnreadButtonClicked();
            }
            dismiss();
        });
        allUnreadLayout.setVisibility((sp.isPrivateMode() && this.type == 2) ? View.VISIBLE : View.GONE);

        // 닫기
        fv(R.id.button_close).setOnClickListener(v -> {dismiss();});
        fv(R.id.button_close2).setOnClickListener(v -> {
            dismiss();
        });
    }

    /**
     * One callback per row. Each is called at most once per tap, just before the dialog dismisses.
     */
    public interface ContentMenuPopupListener {
        void onNewMemoButtonClicked();
        void onNewBookmarkButtonClicked();
        void onNewFolderButtonClicked();
        void onEditButtonClicked();
        void onSelectDeleteButtonClicked();
        void onAllDeleteButtonClicked();
        void onAllReadButtonClicked();
        void onAllUnreadButtonClicked();
    }

    /**
     * Static, so a listener set through any instance is the one every instance calls. Every row
     * handler checks it for null first.
     */
    public static ContentMenuPopupListener listener;

    /**
     * Returns this so the call can be chained, as in newInstance(text, 1, false).setListener(l).
     */
    public ContentMenuPopup setListener(ContentMenuPopupListener listener) {
        ContentMenuPopup.listener = listener;
        return this;
    }

    @Override
    public int getLayoutId() {
        return R.layout.pop_content_menu;
    }
}
