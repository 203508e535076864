/*
 * Runs the signed-in user's profile screen. It shows email, name and profile image from stored
 * login data and the local member record, and opens dialogs to change the photo, name or password,
 * to sign out, or to go to AccountDeleteActivity. A new photo comes from the gallery (request code
 * 0) or the camera (request code 1). onActivityResult turns it into a file path, saving a JPEG
 * copy through saveImage when needed, and uploadProfile sends that file as a multipart request.
 * After a successful upload, getUserInfo fetches the user again, stores the name and member
 * record, and reloads both image views.
 */
package io.lanrilix.tm.browser.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.gson.JsonObject;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.base.BaseActivity;
import io.lanrilix.tm.browser.common.Common;
import io.lanrilix.tm.browser.common.LogUtil;
import io.lanrilix.tm.browser.common.MimeTypes;
import io.lanrilix.tm.browser.common.Util;
import io.lanrilix.tm.browser.data.MemberItem;
import io.lanrilix.tm.browser.network.TMB_network;
import io.lanrilix.tm.browser.ui.dialog.EditNameDialog;
import io.lanrilix.tm.browser.ui.dialog.EditPasswordDialog;
import io.lanrilix.tm.browser.ui.dialog.EditProfileDialog;
import io.lanrilix.tm.browser.ui.dialog.MessageDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class AccountManageActivity extends BaseActivity {
    private static final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 10001;
    /**
     * Sent with PERMISSIONS in askForPermission and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 10002;

    TextView titleText;
    TextView emailText;
    TextView nameText;
    /**
     * profileImage gets a circular crop of the profile URL, and editProfileImage a plain center
     * crop of the same URL.
     */
    ImageView profileImage, editProfileImage;
    LinearLayout editProfileLayout;
    LinearLayout editNameLayout;
    LinearLayout editPWLayout;
    LinearLayout signoutLayout;
    LinearLayout deleteLayout;
    View editPWLine;
    ImageButton backButton;
    Dialog progress;

    /**
     * Read from db in initView; when it is null, neither image view gets a Glide load there.
     */
    MemberItem myItem;

    /**
     * Both storage permissions are requested together, and askForPermission only returns true once
     * both are granted.
     */
    private static String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT > 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.main));
        }
        // requestWindowFeature has to run before setContentView, which comes next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_account_manage);
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or capture uploads nothing; every other result code falls through to
        // the request-code checks.
        if (resultCode == RESULT_CANCELED)
            return;

        if (requestCode == 0) { // 갤러리에서
            Uri photoUri = data.getData();
            if (photoUri != null) {
                try {
                    // The content URI is first resolved to a real path; if that throws, the bitmap
                    // is decoded from the URI and saved as a JPEG copy to upload instead. If the
                    // path resolves but the file does not exist, nothing is uploaded.
                    File img = new File(Util.getRealPathFromURI(AccountManageActivity.this, photoUri));
                    if (img.exists()) {
                        uploadProfile(img.getPath());
                    }
                } catch (Exception e) {
                    LogUtil.log(e.getMessage());
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
                        uploadProfile(saveImage(bitmap));
                    } catch (IOException ioe) {
                        LogUtil.log(ioe.getMessage());
                    }
                }
            }
        } else if (requestCode == 1) { // 카메라에서
            Bundle extras = data.getExtras();
            // The capture intent sets no output URI, so the camera returns only a small bitmap in
            // the "data" extra, which is written to a JPEG file before upload.
            Bitmap imageBitmap = (Bitmap) extras.get("data");
            uploadProfile(saveImage(imageBitmap));
        }
    }

    private void initView() {
        backButton = fv(R.id.button_back);
        backButton.setOnClickListener(v -> onBackPressed());
        backButton.setVisibility(View.VISIBLE);

        titleText = fv(R.id.text_title);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(r.s(R.string.title_edit_profile));

        emailText = fv(R.id.text_email);
        emailText.setText(sp.getLoginEmail());

        nameText = fv(R.id.text_edit_name);
        nameText.setText(sp.getLoginName());

        profileImage = fv(R.id.image_user_profile);
        editProfileImage = fv(R.id.image_profile);

        myItem = db.getMyInfo();
        if (myItem != null) {
            Glide.with(this).load(myItem.getProfileUrl())
                    .centerCrop()
                    .placeholder(R.drawable.ic_group_peacock_64)
                    .into(editProfileImage);

            // This second load decodes to a Bitmap so that setResource can wrap it in a circular
            // RoundedBitmapDrawable.
            Glide.with(this).load(myItem.getProfileUrl())
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.drawable.ic_group_peacock_64)
                    .into(new BitmapImageViewTarget(profileImage) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            profileImage.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }

        editProfileLayout = fv(R.id.layout_edit_profile);
        editProfileLayout.setOnClickListener(v -> {
            // When permissions are missing, askForPermission shows a dialog or asks the system,
            // and the photo dialog is not opened on this tap; the user has to tap again after
            // granting.
            if (!askForPermission()) return;
            if (fdf(EditProfileDialog.TAG) == null) {
                EditProfileDialog d = EditProfileDialog.newInstance(EditProfileDialog.TAG);
                d.setListener(new EditProfileDialog.EditProfileDialogListener() {
                    @Override
                    public void onCameraButtonClicked() {
                        takePhotoFromCamera();
                    }

                    @Override
                    public void onAlbumButtonClicked() {
                        choosePhotoFromGallery();
                    }

                    @Override
                    public void onRemovePhotoButtonClicked() {

                    }
                });
                sdf(d);
            }
        });

        editNameLayout = fv(R.id.layout_edit_name);
        editNameLayout.setOnClickListener(v -> {
            if (fdf(EditNameDialog.TAG) == null) {
                EditNameDialog d = EditNameDialog.newInstance(EditNameDialog.TAG);
                // The label is reread from the stored login name when the positive button fires,
                // so it shows whatever value is stored at that moment.
                d.setPositiveListener((dialog, id) -> nameText.setText(sp.getLoginName()));
                sdf(d);
            }
        });

        // Facebook and Google accounts hide both the password row and its divider line; the match
        // ignores case, and the stored provider type must be non-null because equalsIgnoreCase is
        // called on it.
        String prvType = sp.getLoginProviderType();
        boolean hide = false;
        if (prvType.equalsIgnoreCase(Common.PROVIDER_fb) ||
                prvType.equalsIgnoreCase(Common.PROVIDER_g))
            hide = true;
        editPWLine = fv(R.id.view_edit_password_line);
        editPWLine.setVisibility(hide ? View.GONE : View.VISIBLE);
        editPWLayout = fv(R.id.layout_edit_password);
        editPWLayout.setOnClickListener(v -> {
            if (fdf(EditPasswordDialog.TAG) == null) {
                EditPasswordDialog d = EditPasswordDialog.newInstance(EditPasswordDialog.TAG);
                d.setPositiveListener((dialog, id) -> Util.showToast(this, r.s(R.string.message_password_reset_completed), false));
                sdf(d);
            }
        });
        editPWLayout.setVisibility(hide ? View.GONE : View.VISIBLE);

        signoutLayout = fv(R.id.layout_signout);
        signoutLayout.setOnClickListener(v -> {
            if (fdf(MessageDialog.TAG) == null) {
                MessageDialog d = MessageDialog.newInstance(MessageDialog.TAG);
                d.setMessage(r.s(R.string.message_sign_out));
                d.setNegativeLabel(r.s(R.string.cancel));
                d.setTitle(r.s(R.string.sign_out));
                d.setPositiveLabel(r.s(R.string.sign_out));
                // Sign-out first signs out of the external provider matching the stored type. It
                // then clears the token and password, keeps the email only when the remember flag
                // is set, resets the current team to the private team id, deletes every local
                // member item and finishes.
                d.setPositiveListener((dialog, id) -> {
                    String providerType = sp.getLoginProviderType();
                    if (providerType.equalsIgnoreCase(Common.PROVIDER_g)) {
                        // The Google client is built with the same server client id and email
                        // request as a sign-in would use; signOut is not awaited before the local
                        // data is cleared.
                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestIdToken(r.s(R.string.google_server_client_id))
                                .requestEmail()
                                .build();
                        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
                        mGoogleSignInClient.signOut();
                    } else if (providerType.equalsIgnoreCase(Common.PROVIDER_fb)) {
                        LoginManager.getInstance().logOut();
                    }
                    if (!sp.isRememberLoginEmail())
                        sp.setLoginEmail("");
                    sp.setLoginToken("");
                    sp.setLoginPassword("");
                    sp.setCurrentTeamId(Common.TMBR_PRIVATE_TEAM_ID);
                    db.deleteAllMemberItem();
                    finish();
                });
                sdf(d);
            }
        });

        deleteLayout = fv(R.id.layout_delete_account);
        deleteLayout.setOnClickListener(v -> {
            // Started with startActivity, so any result AccountDeleteActivity sets is never
            // delivered back here.
            Intent intent = new Intent(this, AccountDeleteActivity.class);
            startActivity(intent);
        });


    }

    /**
     * Request codes 0 here and 1 in takePhotoFromCamera are the values onActivityResult branches
     * on.
     */
    public void choosePhotoFromGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, 0);
    }

    final void takePhotoFromCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePictureIntent, 1);
    }

    public void uploadProfile(String filePath) {
        // The progress dialog opens before the request is built; an exception while building it
        // goes to the catch at the end, which closes the dialog and shows a toast.
        showProgress();
        try {
            List<MultipartBody.Part> parts = new ArrayList<>();
            File file = new File(filePath);
            RequestBody fileReqBody;
            String mime = MimeTypes.getMimeType(file);
            if (mime != null) {
                fileReqBody = RequestBody.create(MediaType.parse(mime), file);
            } else {
                fileReqBody = RequestBody.create(MediaType.parse("*/*"), file);
            }
            MultipartBody.Part part = MultipartBody.Part.createFormData("filedata", file.getName(), fileReqBody);
            parts.add(part);
            TMB_network.uploadProfile(parts).flatMap(response -> Observable.just(response)).doOnError(throwable -> dismissProgress()).observeOn(AndroidSchedulers.mainThread()).subscribe(res -> {
                dismissProgress();
                if (res.first) {
                    // User info is fetched again only on success, so the new profile URL reaches
                    // both image views.
                    getUserInfo();
                    // Only the copy saveImage made is removed; a picked gallery file stays.
                    if (filePath.startsWith(Util.getStorageSaveFileFolderPath())) file.delete();
                } else {
                    Util.showToast(this, (String) res.second, false);
                }
            }, throwable -> {
                dismissProgress();
                throwable.printStackTrace();
            });
        } catch (Exception e) {
            e.printStackTrace();
            dismissProgress();
            Toast.makeText(this, "Sever URL Error...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Compresses to JPEG at quality 90 and writes it to the storage save folder, creating the
     * folder if absent, named after the current time in milliseconds plus ".jpg". It returns the
     * absolute path, or "" when writing throws an IOException.
     */
    private String saveImage(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File wallpaperDirectory = new File(Util.getStorageSaveFileFolderPath());
        if (!wallpaperDirectory.exists()) wallpaperDirectory.mkdirs();

        try {
            File f = new File(wallpaperDirectory, Calendar.getInstance().getTimeInMillis() + ".jpg");
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            // The media scanner is asked to index the new file as image/jpeg so it shows up in
            // media apps.
            MediaScannerConnection.scanFile(this, new String[]{f.getPath()},
                    new String[]{"image/jpeg"}, null);
            fo.close();
            LogUtil.log("File Saved::--->" + f.getAbsolutePath());
            return f.getAbsolutePath();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return "";
    }

    /**
     * On success, the "result" object's "name" becomes the stored login name, and the record is
     * saved as master through insertOrUpdateMemberItem before both images reload as in initView. A
     * failed response or an error blanks the stored login token instead.
     */
    private void getUserInfo() {
        try {
            // On an error, doOnError and the error callback both run, so the token is blanked
            // twice.
            TMB_network.getUserInfo().flatMap(response -> Observable.just(response)).doOnError(throwable -> sp.setLoginToken("")).observeOn(AndroidSchedulers.mainThread()).subscribe(res -> {
                if (res.first) {
                    JsonObject data = ((JsonObject) res.second).getAsJsonObject("result");
                    String name = data.get("name").getAsString();
                    sp.setLoginName(name);
                    MemberItem item = new MemberItem(data, false);
                    item.setMaster(true);
                    db.insertOrUpdateMemberItem(item);
                    Glide.with(this).load(item.getProfileUrl())
                            .centerCrop()
                            .placeholder(R.drawable.ic_group_peacock_64)
                            .into(editProfileImage);

                    Glide.with(this).load(item.getProfileUrl())
                            .asBitmap()
                            .centerCrop()
                            .placeholder(R.drawable.ic_group_peacock_64)
                            .into(new BitmapImageViewTarget(profileImage) {
                                @Override
                                protected void setResource(Bitmap resource) {
                                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resource);
                                    circularBitmapDrawable.setCircular(true);
                                    profileImage.setImageDrawable(circularBitmapDrawable);
                                }
                            });
                } else {
                    sp.setLoginToken("");
                    Util.showToast(this, (String) res.second, false);
                }
            }, throwable -> {
                sp.setLoginToken("");
                throwable.printStackTrace();
            });
        } catch (Exception e) {
            LogUtil.log(e.getMessage());
        }
    }

    private void showProgress() {
        if (progress == null) {
            progress = Util.Progress(this, r.s(R.string.title_edit_profile), false);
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
     * Returns true below API 23 (M), where storage permissions need no runtime grant, or when both
     * are granted. When the system says a rationale should be shown for the write permission, it
     * opens a dialog whose positive button leads to this app's details settings; otherwise it
     * requests both permissions. Both of these paths return false, so the caller stops and the
     * user must retry.
     */
    private boolean askForPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (fdf(MessageDialog.TAG) == null) {
                MessageDialog md = MessageDialog.newInstance(MessageDialog.TAG);
                md.setMessage(r.s(R.string.app_name) + " needs permission.\n"
                        + "Go to Settings > Permissions, then allow the following permissions and try again:");
                md.setPositiveLabel("Settings");
                md.setPositiveListener((dialog, id) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                });
                md.setNegativeLabel("cancel");
                sdf(md);
            }
            return false;
        } else
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the write request code is handled here; grantResults[0] lines up with
        // PERMISSIONS[0], the read permission. A grant does nothing further, and a denial or an
        // empty result (the request was interrupted) shows a toast.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Util.showToast(this, "NEED PERMISSION CHECK", false);
                }
                break;
            }
        }
    }
}
