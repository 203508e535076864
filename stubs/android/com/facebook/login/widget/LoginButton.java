// Stand-in for the Facebook SDK's LoginButton: a click starts the sign-in activity (action ACTION_LOGIN) for result.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    public static final String ACTION_LOGIN = "com.facebook.stub.LOGIN";

    private ArrayList<String> permissions = new ArrayList<>();

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setReadPermissions(List<String> permissions) {
        this.permissions = new ArrayList<>(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).registerCallback(callback);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // Unlike the SDK's button, which signs in through LoginManager, this stub only starts an
        // activity for ACTION_LOGIN with the permissions as an extra.
        Context c = getContext();
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        ((Activity) c).startActivityForResult(new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", permissions),
                CallbackManager.LOGIN_REQUEST_CODE);
        return true;
    }
}
