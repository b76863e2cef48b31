/*
 * Turns update messages from the bus into dialogs and actions inside the host Activity.
 * handleUpdateEvent stores the event and shows a two-button dialog whose clicks come back to
 * onClick. A positive click starts a download through DownloadManagerCompat, and a negative click
 * closes the Activity for a forced update. The download callbacks create, advance and dismiss a
 * ProgressDialog. On success, the APK's signers are compared with the installed app's before the
 * system installer is opened. handleGameAndObb instead shows a selection dialog that removes old
 * files for the listed keys and opens DownloadActivity with them.
 */
package cn.talvizo.psychology.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.talvizo.psychology.DownloadActivity;
import cn.talvizo.psychology.R;
import cn.talvizo.psychology.bean.GameAppUpdate;
import cn.talvizo.psychology.utils.DownloadManagerCompat;
import cn.talvizo.psychology.utils.FileProvider7;
import cn.talvizo.psychology.utils.ImageUtils;
import cn.talvizo.psychology.utils.download.ResourceUtils;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class UpdateEventHandler implements DialogInterface.OnClickListener {

    private Activity hostActivity;
    /**
     * The event behind the last update dialog; onClick reads it, and handleUpdateEvent sets it
     * before the dialog is shown.
     */
    private UpdateEvent pendingEvent;
    /**
     * Created in showDownloadProgress and nulled in dismissProgress; updateProgress uses it
     * without a null check, so progress callbacks rely on onStarted arriving first.
     */
    private ProgressDialog progressDialog;

    public UpdateEventHandler(Activity context) {
        hostActivity = context;
    }

    /**
     * The field is cleared only if the dialog is still showing; otherwise the reference is kept.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showUpdateSelectDialog(GameAppUpdate gameAppUpdate) {
        LayoutInflater layoutInflater = LayoutInflater.from(hostActivity);
        View view = layoutInflater.inflate(R.layout.dialog_select_update, null);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.dialog_linear_layout);
        Button cancelButton = (Button) linearLayout.findViewById(R.id.btn_cancel);
        Button downloadButton = (Button) linearLayout.findViewById(R.id.btn_download);

        List<UpdateEvent> updateEvents = gameAppUpdate.mList;
        // Keys are collected in mList order; the same list is passed both to the file deletion and
        // to DownloadActivity.
        final List<String> keys = new ArrayList<String>();
        for(UpdateEvent updateEvent : updateEvents) {  // 获取的资源包对象key
            keys.add(updateEvent.key);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        builder.setCancelable(true);
        final AlertDialog alertDialog = builder.create();
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Existing files for these keys are removed before DownloadActivity is started to
                // download them again.
                ResourceUtils.deleteGameFiles(hostActivity, keys);

                Intent intent = new Intent(hostActivity, DownloadActivity.class);
                // The cast works because the list is an ArrayList, which implements Serializable.
                intent.putExtra("download_list", (Serializable)keys);
                intent.putExtra("from", 71);
                if(alertDialog != null) {
                    alertDialog.dismiss();
                }
                hostActivity.startActivity(intent);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(alertDialog != null) {
                    alertDialog.dismiss();
                }

            }
        });

        // The inflated view becomes the dialog's whole content; the buttons above belong to it,
        // not to the builder.
        alertDialog.setView(view);

        alertDialog.show();
    }

    /**
     * Returns true only if the archive parses, has this app's package name, and has a set of
     * signatures equal to the installed one, ignoring order and duplicates. For example, an
     * archive signed by {A} against an installed {A} gives true, while {A, B} against {A} gives
     * false; an archive with no signatures always gives false.
     */
    private static boolean hasSameSigner(Context context, String archivePath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
        if (archive == null || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] archiveSigs = archive.signatures;
            Signature[] installedSigs = installed.signatures;
            if (archiveSigs == null || installedSigs == null || archiveSigs.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archiveSigs))
                    .equals(new HashSet<Signature>(Arrays.asList(installedSigs)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * An empty path or a missing file gives the long "file not found" toast. Otherwise an
     * ACTION_VIEW intent with the APK MIME type and a FileProvider7 content URI is started.
     * NEW_TASK is added because the context may not be an Activity, and a launch failure gives a
     * short toast.
     */
    public static void installApk(Context context, String localFilePath) {

        File file =null;
        if (!TextUtils.isEmpty(localFilePath)) {
            file = new File(localFilePath);
        }
        if (file != null && file.exists()) {
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.setAction(Intent.ACTION_VIEW);
                FileProvider7.setDataAndTypeWithFlags(intent, "application/vnd.android.package-archive",
                        FileProvider7.getContentUri(context, file), true);

                context.startActivity(intent);
            } catch (Exception e) {
                Log.e("UpdateEventHandler", "startInstallActivity error>>" + e.getMessage());
                e.printStackTrace();
                Toast.makeText(context, "对不起，安装失败，请稍候再试", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "对不起，找不到安装文件，请到官网下载最新版本~",
                    Toast.LENGTH_LONG).show();
        }
    }

    public void startDownload(UpdateEvent event) {

        DownloadManagerCompat.Request request = new DownloadManagerCompat.Request(Uri.parse(event.url),
                new DownloadManagerCompat.DownloadListener() {
                    @Override
                    public void onStarted(long id) {
                        showDownloadProgress(id);
                    }

                    @Override
                    public void onProgress(long id, int downloadedSize, int totalSize) {
                        // Bytes are turned into KiB by integer division; for example, 1,500,000 of
                        // 3,000,000 bytes becomes 1464 of 2929. A total below 1024 becomes 0,
                        // which switches the dialog to indeterminate.
                        int progressSize = downloadedSize / 1024;
                        int progressMax = totalSize / 1024;
                        updateProgress(progressSize, progressMax);
                    }

                    @Override
                    public void onFailed(long id, int reason) {
                        dismissProgress();
                        Toast.makeText(hostActivity, R.string.download_failed, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onTimeout(long id) {
                        dismissProgress();
                        Toast.makeText(hostActivity, R.string.download_timeout, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(long id, String localFileUri) {
                        dismissProgress();
                        try {
                            // The download's URI is resolved to a file path; a null URI gives a
                            // null path.
                            String fileRealPath=localFileUri==null?null:ImageUtils.getPathFromUri(hostActivity,Uri.parse(localFileUri));
                            // Only a file that exists and has a different signer stops the install
                            // here. A null or missing path falls through to installApk, which
                            // shows its "not found" toast.
                            if (fileRealPath != null && new File(fileRealPath).exists()
                                    && !hasSameSigner(hostActivity, fileRealPath)) {
                                Toast.makeText(hostActivity, R.string.download_failed, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            installApk(hostActivity,fileRealPath);
                        } catch (Exception e) {
                            Log.e("UpdateEventHandler", "onComplete>>>" + e.getMessage());
                        }

                    }
                }).setShowNotification(true)
                .setCompletedNotification(false)
                .setRemoveOnComplete(false);
            // When the download call returns a negative id, the URL is handed to a browser
            // instead, and no progress dialog is shown.
            long downloadId = DownloadManagerCompat.getInstance(hostActivity).download(request);
            if(downloadId < 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(event.url));
                hostActivity.startActivity(intent);
            }
    }

    /**
     * Both buttons report to this class's onClick, which uses pendingEvent. The message is fixed
     * text, and the event's info is not shown.
     */
    public Dialog showUpdateDialog(UpdateEvent event) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        builder.setPositiveButton(R.string.dialog_button_update_download, this);
        builder.setTitle(R.string.dialog_title_update);
        builder.setNegativeButton(R.string.dialog_button_cancel, this);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        final TextView textView = (TextView) LayoutInflater.from(dialog.getContext())
                .inflate(R.layout.update_dialog_textview, null);
        textView.setText("系统升级后体验更佳");
        dialog.setView(textView);
        dialog.show();
        return dialog;
    }

    public void updateProgress(final int downloadedSize, final int totalSize) {
        // A zero or negative total cannot give a bar, so the dialog switches to indeterminate and
        // keeps its last max and progress.
        if (totalSize <= 0) {
            progressDialog.setIndeterminate(true);
        } else {
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(totalSize);
            progressDialog.setProgress(downloadedSize);
        }
    }

    /**
     * Cancelling the dialog with back cancels the download by its id; touching outside does not
     * close it.
     */
    public void showDownloadProgress(final long id) {
        progressDialog = new ProgressDialog(hostActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DownloadManagerCompat.getInstance(hostActivity).cancelDownload(id);
            }
        });
        progressDialog.setTitle("升级");
        progressDialog.show();
    }

    @Subscribe
    public void handleGameAndObb(GameAppUpdate gameAppUpdate) {

            // Shows the selection dialog for the update list posted by
            // UpdateChecker.showUpdateResult.
            showUpdateSelectDialog(gameAppUpdate);
    }

    @Subscribe
    public void handleUpdateEvent(UpdateEvent event) {
        // Stored before the dialog appears so onClick reads this event rather than an older one.
        pendingEvent = event;
        showUpdateDialog(event);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

        if (which == DialogInterface.BUTTON_POSITIVE) {
            // An empty URL makes the positive button only close the dialog.
            if (!TextUtils.isEmpty(pendingEvent.url)) {
                startDownload(pendingEvent);
            }
        }

        // A negative click closes the host Activity only when force is 1. Closing with back is a
        // cancel rather than a negative click, so it never reaches this check.
        if (which == DialogInterface.BUTTON_NEGATIVE && pendingEvent.force == 1) {
            hostActivity.finish();
        }

    }
}
