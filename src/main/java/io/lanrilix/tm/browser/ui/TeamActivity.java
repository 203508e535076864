/*
 * Loads one team from the server by the id in the launching intent and shows its name, member
 * count, join rule and two lists, one for members and one for waiting members. Every server call
 * goes through request, which shows a single progress dialog and subscribes to the call's
 * Observable of pairs. On a true first value it runs the given success action on the main thread,
 * and on false it toasts the second value. leader and me are set only by load and decide which
 * controls show. Deleting or leaving the team ends in left, which returns RESULT_OK, and a
 * RESULT_OK from the settings screen triggers a reload.
 */
package io.lanrilix.tm.browser.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.adapter.MemberAdapter;
import io.lanrilix.tm.browser.base.BaseActivity;
import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.LogUtil;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.data.MemberItem;
import io.lanrilix.tm.browser.data.TeamItem;
import io.lanrilix.tm.browser.network.TMB_network;
import io.lanrilix.tm.browser.ui.dialog.MessageDialog;

import java.util.ArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * The team page: details, members and waiting members. A leader manages the team, a member can
 * leave it. Started with extra "team_id".
 */
public class TeamActivity extends BaseActivity {

    TextView nameText;
    TextView countText;
    TextView ruleText;
    TextView waitText;
    View inviteLayout;
    View settingButton;
    EditText emailEdit;
    Button leaveButton;

    Dialog progress;
    String teamId;
    TeamItem team;
    /**
     * The user's row among joined members, matched by login email ignoring case; null before load,
     * or when the user is not a joined member.
     */
    MemberItem me;
    /**
     * False until load succeeds; it chooses delete or leave and shows the invite and settings
     * controls.
     */
    boolean leader;
    /**
     * The bind override in newAdapter reads these lists directly, so load clears and refills them
     * in place instead of replacing them.
     */
    ArrayList<MemberItem> members = new ArrayList<>();
    ArrayList<MemberItem> waits = new ArrayList<>();

    private interface Call {
        /**
         * Deferred, so request can show progress before the call is built and can catch anything
         * building it throws.
         */
        Observable<Pair<Boolean, Object>> get() throws Exception;
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Colors the status bar
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.main));
        }
        setContentView(R.layout.activity_team);

        teamId = getIntent().getStringExtra("team_id");
        initView();
        // Runs after initView because its callback writes into the views and adapters that
        // initView sets up.
        load();
    }

    private void initView() {
        fv(R.id.button_back).setOnClickListener(v -> onBackPressed());
        nameText = fv(R.id.text_team_name);
        countText = fv(R.id.text_team_member_count);
        ruleText = fv(R.id.text_join_rule);
        waitText = fv(R.id.text_wait);
        inviteLayout = fv(R.id.layout_invite);
        emailEdit = fv(R.id.edit_email);
        fv(R.id.button_invite).setOnClickListener(v -> invite());

        settingButton = fv(R.id.button_setting);
        settingButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, TeamSettingActivity.class);
            intent.putExtra("team_id", teamId);
            // An empty join rule is passed on as private.
            intent.putExtra("team_privacy", TextUtils.isEmpty(team.getJoinRule()) ? TeamItem.TEAM_RULE_PRIVATE : team.getJoinRule());
            intent.putExtra("team_privacy_domain", team.getJoinDomain());
            // onActivityResult matches 1004 to reload after the settings screen returns OK.
            startActivityForResult(intent, 1004);
        });

        leaveButton = fv(R.id.button_leave);
        leaveButton.setOnClickListener(v -> {
            // A leader deletes the whole team, while a member removes only their own row; both end
            // in left. For a non-leader, me is non-null here because load hides this button when
            // me is null.
            if (leader)
                confirm(r.s(R.string.message_team_delete), r.s(R.string.delete),
                        () -> request(() -> TMB_network.deleteTeam(teamId), p -> left()));
            else
                confirm(r.s(R.string.message_team_leave), r.s(R.string.button_team_leave),
                        () -> request(() -> TMB_network.leaveTeamMember(teamId, me.getTeamId()), p -> left()));
        });

        MemberAdapter.MemberAdapterListener listener = new MemberAdapter.MemberAdapterListener() {
            @Override
            public void OnItemClick(int position, MemberItem item) {
                // Only a leader can act, and only on a waiting member; an open MessageDialog
                // blocks a second one.
                if (!leader || !item.isWaitMember() || fdf(MessageDialog.TAG) != null)
                    return;
                MessageDialog md = MessageDialog.newInstance(MessageDialog.TAG);
                md.setTitle(nameOf(item));
                md.setMessage(item.getEmail());
                md.setPositiveLabel(r.s(R.string.button_team_confirm));
                // The positive button confirms the waiting member and reloads; the negative button
                // resends the join mail and only shows a toast.
                md.setPositiveListener((dialog, tag) ->
                        request(() -> TMB_network.waitMemberConfirm(teamId, item.getTeamId()), p -> load()));
                md.setNegativeLabel(r.s(R.string.button_team_resend));
                md.setNegativeListener((dialog, tag) ->
                        request(() -> TMB_network.reSendJoinMail(teamId, item.getTeamId()),
                                p -> Util.showToast(TeamActivity.this, r.s(R.string.message_team_invited), false)));
                sdf(md);
            }

            @Override
            public void OnItemLongClick(int position, MemberItem item) {
            }

            @Override
            public void onDeleteButtonClick(int position, MemberItem item) {
                // The lists reload only after the server reports success.
                confirm(String.format(r.s(R.string.message_team_member_delete), nameOf(item)), r.s(R.string.delete),
                        () -> request(() -> TMB_network.deleteTeamMember(teamId, item.getTeamId()), p -> load()));
            }
        };
        ((RecyclerView) fv(R.id.lv_member)).setAdapter(newAdapter(members, listener));
        ((RecyclerView) fv(R.id.lv_wait)).setAdapter(newAdapter(waits, listener));
    }

    /**
     * Only a leader gets the delete button, and not on their own row.
     */
    private MemberAdapter newAdapter(ArrayList<MemberItem> list, MemberAdapter.MemberAdapterListener listener) {
        return new MemberAdapter(this, R.layout.item_member, list, listener) {
            @Override
            public void onBindViewHolder(MemberAdapter.MemberHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                // Set on every bind because rows are recycled; compared by identity with me, which
                // load takes from this same list.
                holder.itemView.findViewById(R.id.button_delete)
                        .setVisibility(leader && list.get(position) != me ? View.VISIBLE : View.GONE);
            }
        };
    }

    private String nameOf(MemberItem item) {
        // Falls back to the email when the name is empty.
        return TextUtils.isEmpty(item.getName()) ? item.getEmail() : item.getName();
    }

    private void load() {
        request(() -> TMB_network.getTeamInfo(teamId), p -> {
            // The team data sits under "result" in the JSON reply.
            team = new TeamItem(((JsonObject) p.second).getAsJsonObject("result"));
            leader = team.isTeamLeader();
            nameText.setText(team.getName());
            countText.setText(String.format(r.s(R.string.format_members), team.getMemberCount()));
            // Shows the rule, followed by the domain in parentheses when one is set.
            ruleText.setText(String.format(r.s(R.string.format_team_join_rule), TextUtils.isEmpty(team.getJoinDomain())
                    ? team.getJoinRule() : team.getJoinRule() + " (" + team.getJoinDomain() + ")"));

            // Cleared, and me reset, before refilling so a reload keeps no old rows and no stale
            // me.
            members.clear();
            waits.clear();
            me = null;
            if (team.getMemberItems() != null) {
                for (MemberItem m : team.getMemberItems()) {
                    (m.isWaitMember() ? waits : members).add(m);
                    // Only a joined member whose email equals the login email ignoring case
                    // becomes me; a null email never matches.
                    if (!m.isWaitMember() && m.getEmail() != null && m.getEmail().equalsIgnoreCase(sp.getLoginEmail()))
                        me = m;
                }
            }
            ((RecyclerView) fv(R.id.lv_member)).getAdapter().notifyDataSetChanged();
            ((RecyclerView) fv(R.id.lv_wait)).getAdapter().notifyDataSetChanged();
            // The header of the waiting list hides when no one is waiting.
            waitText.setVisibility(waits.isEmpty() ? View.GONE : View.VISIBLE);

            inviteLayout.setVisibility(leader ? View.VISIBLE : View.GONE);
            settingButton.setVisibility(leader ? View.VISIBLE : View.GONE);
            leaveButton.setText(r.s(leader ? R.string.button_team_delete : R.string.button_team_leave));
            // A non-leader who is not a joined member has nothing to leave, so the button hides.
            leaveButton.setVisibility(leader || me != null ? View.VISIBLE : View.GONE);
        });
    }

    private void invite() {
        // Trimmed first, so an entry of only spaces counts as empty.
        String email = emailEdit.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            Util.showToast(this, r.s(R.string.message_empty_email), true);
            return;
        }
        if (!Util.emailvalidate(email)) {
            Util.showToast(this, r.s(R.string.message_error_email_pattern), true);
            return;
        }
        Util.hideKeyBoard(emailEdit);
        request(() -> TMB_network.addTeamMember(teamId, email), p -> {
            emailEdit.setText("");
            Util.showToast(this, r.s(R.string.message_team_invited), false);
            // Reloads so the lists show the server's state after the invite.
            load();
        });
    }

    /**
     * The team is gone for this user: back to the private space, so no screen looks it up again.
     */
    private void left() {
        sp.setCurrentTeamId(Common.TMBR_PRIVATE_TEAM_ID);
        if (app.getMyTeams() != null)
            app.getMyTeams().remove(app.getMyTeam(teamId));
        // OK tells the caller that the team changed; the Intent carries no extras.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    private void confirm(String message, String label, Runnable action) {
        // Only one MessageDialog at a time: while one is shown under its tag, further
        // confirmations are dropped.
        if (fdf(MessageDialog.TAG) == null) {
            MessageDialog md = MessageDialog.newInstance(MessageDialog.TAG);
            md.setMessage(message);
            md.setNegativeLabel(r.s(R.string.cancel));
            md.setPositiveLabel(label);
            md.setPositiveListener((dialog, tag) -> action.run());
            sdf(md);
        }
    }

    private void request(Call call, Action1<Pair<Boolean, Object>> onSuccess) {
        showProgress();
        try {
            // Each pair passes through flatMap unchanged. An error closes the dialog in doOnError
            // and again in the error handler, which does no harm because dismissProgress nulls the
            // field the first time.
            call.get()
                    .flatMap(x -> Observable.just(x))
                    .doOnError(throwable -> dismissProgress())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(resultPair -> {
                        dismissProgress();
                        // first is the success flag; on false, second becomes the toast text
                        // through String.valueOf.
                        if (resultPair.first)
                            onSuccess.call(resultPair);
                        else
                            Util.showToast(TeamActivity.this, resultPair.second, false);
                    }, throwable -> {
                        dismissProgress();
                        // Errors are only printed; the user sees no message.
                        throwable.printStackTrace();
                    });
        } catch (Exception e) {
            // A call that throws while being built is logged and closes the dialog, and no request
            // is sent.
            dismissProgress();
            LogUtil.log(e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1004 && resultCode == Activity.RESULT_OK)
            load();
    }

    private void showProgress() {
        // A request made while another is pending reuses the open dialog, and the first one to
        // finish closes it for both.
        if (progress == null) {
            progress = Util.Progress(TeamActivity.this, r.s(R.string.title_team_info), false);
            progress.show();
        }
    }

    private void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
            // Nulled so the next showProgress creates a new dialog.
            progress = null;
        }
    }
}
