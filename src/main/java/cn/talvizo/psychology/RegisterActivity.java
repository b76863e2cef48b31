/*
 * Runs the registration screen: R.id.fragment shows the privacy pages first, then the credential
 * step, then the second step, and each later step replaces the last one on the back stack. Picking
 * an avatar starts at the select_image dialog buttons and goes through a posted permission check
 * to the gallery (request 0) or the camera (request 1). It then goes to a crop activity (request
 * 2), after which showResizedImage saves header.jpg and uploadHeaderImage posts it, keeping the
 * returned name in imageName. tempUri carries the image location between these steps. Register and
 * login results arrive as Otto events, and a successful register triggers a login with the
 * returned credentials.
 */
package cn.talvizo.psychology;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import cn.talvizo.psychology.base.BaseActivity;
import cn.talvizo.psychology.network.request.LoginRequest;
import cn.talvizo.psychology.network.request.LoginResponse;
import cn.talvizo.psychology.network.request.RegisterResponse;
import cn.talvizo.psychology.utils.ActivityCollector;
import cn.talvizo.psychology.utils.Constants;
import cn.talvizo.psychology.utils.FileProvider7;
import cn.talvizo.psychology.utils.PermissionsChecker;
import cn.talvizo.psychology.utils.PrivacyActivity2;
import cn.talvizo.psychology.utils.SPUtil;
import cn.talvizo.psychology.utils.ToastUtils;
import cn.talvizo.psychology.utils.UiUtils;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements ProgressRequestListener {
    RegisterFirstStepFragment firstStepFragment;
    RegisterSecondStepFragment secondStepFragment;
    RegisterPrivacyFragment privacyFragment;
    Toolbar toolbar;
    /**
     * Holds the last URI handed out: header.jpg when openCamera launches the camera, then the crop
     * output when resizeImage launches the crop. The camera result (case 1) crops this URI, and
     * the crop result (case 2) reads it back, so each launcher must set it before its activity
     * starts.
     */
    Uri tempUri;
    /**
     * Set on the OkHttp callback thread from the upload reply's data.imagename. It stays null
     * until an upload reply parses, and a failed or unparsable reply leaves the previous value.
     */
    public String imageName;
    /**
     * Created in onCreate and nulled in onDestroy, so a permission request that comes after
     * destruction returns at its null check and does nothing.
     */
    private Handler handler;

    /**
     * When the checker reports missing permissions, this launches PermissionsActivity for a result
     * under requestCode and returns false. The caller then stops, and the outcome comes back
     * through onActivityResult under the same code.
     */
    private boolean checkAndRequestPermission(String[] permissions, int requestCode) {
        if (PermissionsChecker.lacksPermissions(getApplicationContext(), permissions)) {
            PermissionsActivity.startForResult(this, requestCode, permissions);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Prefers the app-specific external files directory, and falls back to the fixed path when
     * storage is not mounted or that directory is null. Picker, camera, save and upload all build
     * header.jpg from this result, so they use the same file as long as the storage state does not
     * change between calls.
     */
    private String getHeaderDir(Context context) {
        File output = context.getExternalFilesDir(null);
        if (isExternalStorageMounted() && output != null) {
            return output.getAbsolutePath();
        } else {
            return "/sdcard/Android/data/psychology/files";
        }
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.left);
        toolbar.setTitle(R.string.register);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setBackgroundColor(getResources().getColor(R.color.main_color));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // A tap anywhere on the root layout closes the soft keyboard.
        findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.hideSoftInput(RegisterActivity.this);
            }
        });

    }

    /**
     * 检测sd卡是否存在
     */
    private boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * The check is posted rather than run at once. In selectImageBtnClick this means the dialog
     * dismissal that follows the call runs before the picker or PermissionsActivity is launched.
     */
    private void requestAlbumPermission() {
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Code 1010 comes back in onActivityResult: any result other than 1 runs this
                // method again, which rechecks and either opens the picker or asks once more.
                if (checkAndRequestPermission(Constants.storageAccessPermissions, 1010)) {
                    Log.i(logTag, "已经有相册读取权限申请....");
                    openImagePicker();
                } else {
                    Log.i(logTag, "触发相册读取权限申请....");
                }
            }
        });
    }

    private void requestCameraPermission() {
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                //触发简单的相机权限请求
                if (checkAndRequestPermission(Constants.cameraPermissions, 1011)) {
                    Log.i(logTag, "已经有相机权限....");
                    openCamera();
                } else {
                    Log.i(logTag, "触发相机权限申请....");
                }
            }
        });
    }

    /**
     * Reads the image back from tempUri, shows it on the second step, writes it to header.jpg and
     * uploads it. The data argument is not read. When tempUri is null or the image cannot be read,
     * nothing is shown, saved or uploaded.
     */
    private void showResizedImage(Intent data) {
        if (tempUri != null) {
            //拿到bitmap
            Bitmap bitmap = null;
            if (tempUri != null) {
                try {
                    Log.d(logTag, "openInputStream: Uri---> " + tempUri);
                    // 根据Uri从数据库中找
                    bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(tempUri));
                    if (bitmap == null) {
                        Log.e(logTag, "Error >>Bitmap is null");
                    }
                } catch (FileNotFoundException e) {
                    Log.e(logTag, "FileNotFoundException" + e.getMessage());
                    e.printStackTrace();
                }
            }
            if (bitmap == null) {
                return;
            }
            // The image shows on the second step before it is saved, so a failed write still
            // leaves the preview in place.
            BitmapDrawable drawable = new BitmapDrawable(bitmap);
            Log.d(logTag, "showResizeImage: ---> 2");
            secondStepFragment.uploadPicture.setImageDrawable(drawable);
            Log.d(logTag, "showResizeImage: ---> 3");
            // Always the same name, so each new avatar overwrites the previous header.jpg that
            // uploadHeaderImage reads.
            File myCaptureFile = new File(getHeaderDir(this), "header" + ".jpg");
            try {
                FileOutputStream out = new FileOutputStream(myCaptureFile);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The bitmap is encoded as PNG into memory, and the whole array is then written in
                // one call. For PNG the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                out.write(baos.toByteArray());
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                Log.e(logTag, "FileNotFoundException" + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(logTag, "IOException" + e.getMessage());
                e.printStackTrace();
            }
            // Runs even when the write above threw and was only logged, so the upload sends
            // whatever header.jpg then holds.
            uploadHeaderImage();
        }
        Log.d(logTag, "showResizeImage: ---> 4");
    }


    @Override
    public void onProgress(long bytesWritten, long total, boolean done) {
        Log.d("TAG", bytesWritten + "/" + total + "/" + done);
    }

    /**
     * Has a View parameter so it can act as a click handler for the select_image dialog; it closes
     * that dialog without choosing a source.
     */
    public void cancelBtnClick(View view) {
    ((MergeDialogFragment)getSupportFragmentManager().findFragmentByTag("select_image")).dismiss();
    }

    /**
     * On errorCode 200 the session is kept by TalvizoContext.login.
     * ActivityCollector.finishAll then closes every collected activity before NewMainActivity
     * starts, so back cannot return to registration. Any other code only shows the message; the
     * loading dialog is dismissed either way.
     */
    @Subscribe
    public void handleLoginResponse(LoginResponse response) {
        dismissLoadingDialog();
        if (response.errorCode == 200) {
            TalvizoContext.getInstance().login(response);
            ActivityCollector.finishAll();
            startActivity(new Intent(this, NewMainActivity.class));
            finish();
        } else {
            ToastUtils.showShortText(this, response.errorMessage);
        }
    }

    @Subscribe
    public void handleRegisterResponse(RegisterResponse response) {
        if (response.errorCode == 200) {
            LoginRequest loginRequest = new LoginRequest();
            loginRequest.username = response.username;
            loginRequest.password = response.password;
            loginRequest.request();
        } else {
            dismissLoadingDialog();
            ToastUtils.showShortText(this, response.errorMessage);
            Log.e("TAG", response.errorMessage);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag, "AAAAAAAonActivityResult: ---> requestCode:  " + requestCode + "resultCode>>>" + resultCode);
        switch (requestCode) {
            case 1010:
                // A result of 1 from PermissionsActivity ends the flow. Any other value re-runs
                // the request, which opens the picker or camera if access is now granted, or asks
                // again.
                if (resultCode == 1) {
                    break;
                }
                requestAlbumPermission();
                break;
            case 1011:
                if (resultCode == 1) {
                    break;
                }
                requestCameraPermission();
                break;

            case 1999:
                // Reads the extras onPrivacyClickListener sent, with "need_agreen" spelled as it
                // was put, plus is_agreed. The result goes only to whichever step fragment
                // currently sits in R.id.fragment. Back on the page returns no data.
                if (data == null) break;
                String type = data.getStringExtra("type");
                boolean needAgree = data.getBooleanExtra("need_agreen", false);
                boolean isAgreed = data.getBooleanExtra("is_agreed", false);
                // A type of "" is skipped. It comes from onPrivacyClickListener when the clicked
                // view matches none of its ids.
                if (needAgree && !type.isEmpty()) {
                    if (getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof RegisterFirstStepFragment) {
                        firstStepFragment.updateAgreement(isAgreed, type);
                    }
                    if (getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof RegisterSecondStepFragment) {
                        secondStepFragment.setAgreement(isAgreed, type);
                    }
                }
                break;

        }

        switch (resultCode) {
            // Permission and privacy codes that also return RESULT_OK match no inner case and just
            // fall through to super.
            case RESULT_OK:
                switch (requestCode) {
                    // The picked image is not copied; its URI goes straight to the crop step,
                    // which then sets tempUri to the crop output.
                    case 0:
                        Log.d(logTag, "AAAAAAAonActivityResult: --->IMAGE_REQUEST_CODE");
                        Log.d(logTag, "onActivityResult: ---> Intent:  " + data
                                + " ; Uri :" + data.getData());
                        if (data.getData() != null) {
                            resizeImage(data.getData());
                        }
                        break;
                    // The camera wrote the photo to tempUri (header.jpg) through EXTRA_OUTPUT, so
                    // data is not read here and that file is cropped instead.
                    case 1:
                        Log.d(logTag, "AAAAAAAonActivityResult: --->CAMERA_REQUEST_CODE");
                        if (isSdCardAvailable()) {
                            Log.d(logTag, "onActivityResult: ---> tempUri:  " + tempUri);
                            if (tempUri != null) {
                                resizeImage(tempUri);
                            }
                        } else {
                            Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_LONG).show();
                        }
                        break;
                    // The cropped image is read from tempUri, but a null data still stops the flow
                    // here before showResizedImage runs.
                    case 2:
                        Log.d(logTag, "AAAAAAAonActivityResult: --->RESIZE_REQUEST_CODE");
                        if (data != null) {
                            Log.d(logTag, "onActivityResult: ---> Intent:  " + data);
                            showResizedImage(data);
                        } else {
                            Log.e(logTag, "AAAAAAAonActivityResult: --->RESIZE_REQUEST_CODE  data  null!!  ");
                        }
                        break;
                }
                break;
            // Cancelled or failed results (for example, backing out of the camera) leave tempUri
            // and header.jpg as they are and skip super.
            default:
                return;
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initToolbar();
        // Created once per activity instance and reused: the step fragments replace each other
        // with these instances, and onActivityResult reaches them through these fields.
        firstStepFragment = new RegisterFirstStepFragment();
        secondStepFragment = new RegisterSecondStepFragment();
        privacyFragment = new RegisterPrivacyFragment();
        if (savedInstanceState != null) {
            // A recreation starts over: the steps the fragment manager put back go with their back stack.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Every start, a recreation too, shows the privacy text first. This transaction is not on
        // the back stack, so back from it leaves the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, privacyFragment, "privacy").commit();
        handler = new Handler();
    }

    @Override
    protected void onDestroy() {
        // Dropping queued callbacks keeps a pending permission check from launching the picker or
        // camera after the activity is gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    /**
     * Maps both privacy views to "agreement_privacy" and both agreement views to "agreement_user".
     * Any other view sends type "", which the 1999 branch of onActivityResult ignores. need_agreen
     * tells PrivacyActivity2 that an agree/disagree answer is expected under request 1999.
     */
    public void onPrivacyClickListener(View view) {
        String type = "";
        switch (view.getId()) {
            case R.id.privacy_view2:
            case R.id.privacy_view:
                type = "agreement_privacy";
                break;

            case R.id.agreement_view2:
            case R.id.agreement_view:
                type = "agreement_user";
                break;
        }
        Intent intent = new Intent(this, PrivacyActivity2.class);
        intent.putExtra("type", type);
        intent.putExtra("need_agreen", true);
        startActivityForResult(intent, 1999);
    }

    /**
     * 判断是否有存储卡
     */
    public boolean isSdCardAvailable() {
        String sdStatus = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as available; states such as mounted read-only return false.
        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {  // 检测sd是否可用
            return false;
        } else {
            return true;
        }
    }

    /**
     * 选择图片
     */
    public void selectImageBtnClick(View view) {
        // Posts the permission check first, then closes the dialog, so the dismissal runs before
        // the posted check.
        requestAlbumPermission();
        ((MergeDialogFragment)getSupportFragmentManager().findFragmentByTag("select_image")).dismiss();
    }

    /**
     * Same order as selectImageBtnClick, but for the camera and code 1011.
     */
    public void takePhotoBtnClick(View view) {
        requestCameraPermission();
        ((MergeDialogFragment)getSupportFragmentManager().findFragmentByTag("select_image")).dismiss();
    }

    /**
     * Launches the system crop action on uri with a 1:1 frame and a 150x150 JPEG output.
     * return-data is false, so the result comes only through the file behind cropUri, not in the
     * returned Intent. tempUri is replaced with cropUri before launch, which is what lets the crop
     * result (code 2) read the cropped image.
     */
    public void resizeImage(Uri uri) {
        Log.d(logTag, "resizeImage in  uri ===" + uri);
        Intent intent = new Intent("com.android.camera.action.CROP");
        FileProvider7.setDataAndTypeWithFlags(intent, "image/*", uri, true);
        // Before Android N the output is small.jpg at the external storage root. From N it moves
        // into the app's external files directory, shared through FileProvider7 as a content URI.
        File cropFiles = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "small" + ".jpg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d(logTag, "resizeImage  Build.VERSION.SDK_INT ===" + Build.VERSION.SDK_INT);
            cropFiles = new File(getExternalFilesDir(null).getAbsolutePath(), "/" + "small" + ".jpg");
        }
        Log.d(logTag, "new File  getPath ===" + cropFiles.getPath());
        Uri cropUri = FileProvider7.getContentUri(this, cropFiles);
        Log.d(logTag, "FileProvider7.getUriForFile  Uri ===" + cropUri);
        intent.putExtra("crop", "true");
        //裁剪框比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        //输出图片大小
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        //output是存放剪裁的照片的Uri
        intent.putExtra("return-data", false);
        tempUri = cropUri;
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // Grants the crop activities access to tempUri so they can write the output there.
        FileProvider7.grantUriToActivities(this, intent, tempUri);
        startActivityForResult(intent, 2);
    }


    /**
     * 打开图片选择器
     */
    public void openImagePicker() {
        // Any existing header.jpg is deleted and recreated empty before the picker opens. The
        // picked image is written there again only after a successful crop.
        File file = new File(getHeaderDir(this), "header.jpg");
        if (file.exists()) {
            try {
                file.delete();
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent();
        // From Android N the document picker is used; before that ACTION_PICK. Both return their
        // choice under request code 0.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        } else {
            intent.setAction(Intent.ACTION_PICK);
        }
        intent.setType("image/*");
        startActivityForResult(intent, 0);
    }


    /**
     * 打开相机
     */
    public void openCamera() {
        // Only when storage is mounted: header.jpg is emptied as in openImagePicker, shared as a
        // content URI and given to the camera as EXTRA_OUTPUT. The same URI is kept in tempUri for
        // the code 1 result.
        if (isSdCardAvailable()) {
            File file = new File(getHeaderDir(this), "header.jpg");
            if (file.exists()) {
                try {
                    file.delete();
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Uri uri = FileProvider7.getContentUri(this, file);
            Log.i(logTag, "takePhotoIntent getUriForFile uri>>>" + uri);
            //启动相机程序
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A videoQuality of 0 asks for low quality, which is the value used for MMS in
            // MediaStore.
            intent.putExtra("android.intent.extra.videoQuality", 0);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            FileProvider7.grantUriToActivities(this, intent, uri);
            tempUri = uri;
            startActivityForResult(intent, 1);
        } else {
            Toast.makeText(this, "请插入sd卡", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 上传头像
     */
    public void uploadHeaderImage() {
        // Sends header.jpg as the multipart form field mFile, wrapped in ProgressRequestBody so
        // onProgress sees the bytes written. The current session id goes into the Cookie header.
        // enqueue returns at once, and the callbacks run later on an OkHttp thread, not the main
        // thread.
        File file = new File(getHeaderDir(this), "header.jpg");
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpg"), file);
        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addPart(Headers.of("Content-Disposition", "form-data; name=\"mFile\"; filename=\"header.jpg\""), fileBody)
                .build();
        //包装完成并且添加了进度条的requestBody
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBody, this);
        //构造request
        Request.Builder requests = new Request.Builder()
                .header("Cookie", "PRESSROUTERPHPSESSID=" + TalvizoContext.getInstance().getSessionId());
        Request request = requests.url(Constants.editImageUrl).post(progressRequestBody).build();

        //发送请求获取响应对象
        Call call = mOkHttpClient.newCall(request);
        //异步请求
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                //请求失败的时候调用该方回调法
                Log.d("tag", "error");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                //请求成功的时候调用该回调方法
                String body = response.body().string();
                Log.d("tag", body);
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    // Expects a reply shaped like {"data":{"imagename":"…"}}. A missing key or a
                    // non-JSON body throws JSONException, which is logged, and imageName is left
                    // unchanged.
                    imageName = jsonObject.getJSONObject("data").getString("imagename");
                    Log.d("TAG", "image_name=" + imageName);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("TAG", "json:" + e.toString());
                }
            }
        });
    }
}
