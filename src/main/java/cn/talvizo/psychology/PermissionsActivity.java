/*
 * A screen with no content of its own that asks for a list of permissions and reports the outcome
 * as its result code. Callers use startForResult, or checkAndRequest to skip the screen when
 * nothing is missing; the list travels as a string-array extra. The system answer arrives in
 * onRequestPermissionsResult, which finishes with granted or denied.
 */
package cn.talvizo.psychology;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cn.talvizo.psychology.utils.PermissionsChecker;

/**
 * Asks the user for the permissions passed in and finishes with result 0 when all were granted,
 * or 1 when any was denied.
 */
public class PermissionsActivity extends AppCompatActivity {

    public static final int PERMISSIONS_GRANTED = 0;
    public static final int PERMISSIONS_DENIED = 1;

    private static final String EXTRA_PERMISSIONS = "cn.talvizo.psychology.permission.extra_permission";
    private static final int PERMISSION_REQUEST_CODE = 0;

    private String[] permissions;

    public static void startForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
    }

    /**
     * Starts the request only when some of the permissions are still missing.
     */
    public static void checkAndRequest(Activity activity, int requestCode, String... permissions) {
        // When all are granted nothing is started, so the caller gets no onActivityResult for this
        // request code.
        if (PermissionsChecker.lacksPermissions(activity, permissions)) {
            startForResult(activity, requestCode, permissions);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        // A missing list, or one that is already fully granted, finishes at once as granted.
        if (permissions == null || !PermissionsChecker.lacksPermissions(this, permissions)) {
            allPermissionsGranted();
        } else if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any other request code also ends as denied.
        if (requestCode == PERMISSION_REQUEST_CODE && hasAllPermissionsGranted(grantResults)) {
            allPermissionsGranted();
        } else {
            setResult(PERMISSIONS_DENIED);
            finish();
        }
    }

    private boolean hasAllPermissionsGranted(int[] grantResults) {
        // An empty result means the request was interrupted, and it counts as denied.
        if (grantResults.length == 0) {
            return false;
        }
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    private void allPermissionsGranted() {
        setResult(PERMISSIONS_GRANTED);
        finish();
    }
}
