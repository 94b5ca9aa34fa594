/*
 * Runs the in-app update flow on the UI thread and hands network and file work to one background
 * thread. checkAtStartup queues a check, and its result becomes a pending offer. showPending turns
 * that offer into a dialog, a confirmed download into a progress dialog, and a verified APK into
 * either the install-permission prompt or the system installer. The host must forward resume and
 * pause, because nothing is shown while paused, and must call close when it is done, after which
 * late results are dropped. Only one dialog is tracked at a time, and dismissing it calls
 * showPending again so that queued state appears next.
 */
package com.melvatix.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class UpdateManager {
    private final AppCompatActivity activity;
    private final Context context;
    /**
     * A single thread runs the startup check and the downloads in submission order, so a download
     * never overlaps the check.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ActivityResultLauncher<Intent> permissionSettings;
    private final ActivityResultLauncher<Intent> installer;

    /**
     * An offer waiting for a moment when it can be shown; a failed offer means the previous
     * download or verification failed and the user is offered a retry.
     */
    private AppUpdateOffer pendingOffer;
    /**
     * A verified APK that is waiting for install permission or the installer; it is deleted when
     * discarded or when the manager closes.
     */
    private File readyApk;
    /**
     * Non-null while the system installer has the APK, which keeps showPending silent until the
     * installer result arrives.
     */
    private File installingApk;
    private Future<?> downloadTask;
    private AlertDialog dialog;
    private boolean resumed;
    private boolean awaitingPermission;
    private boolean closed;
    /**
     * Incremented by every download start and every cancel. A finishing download whose captured
     * number no longer matches is stale and its file is deleted. Example: start makes it 1, cancel
     * makes it 2, and the callback sees 1 != 2.
     */
    private int downloadGeneration;

    UpdateManager(AppCompatActivity host) {
        activity = host;
        context = host.getApplicationContext();
        // Both launchers are registered during construction, because activity result callers must
        // be registered before the host is started.
        permissionSettings = host.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> permissionReturned());
        installer = host.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // The installer's result code is ignored: whether the install succeeded or was
            // cancelled, the handed-off APK is deleted.
            delete(installingApk);
            installingApk = null;
        });
    }

    void checkAtStartup() {
        worker.execute(() -> {
            // Expired cached APKs are removed on the worker thread before each check.
            UpdatePackage.clearOldDownloads(context);
            try {
                UpdatePackage update = UpdatePackage.check(context);
                // The result hops back to the UI thread, where all manager state is read and
                // written; closed drops a check that finishes after close.
                if (update != null) activity.runOnUiThread(() -> {
                    if (closed) return;
                    pendingOffer = new AppUpdateOffer(update, false);
                    showPending();
                });
            } catch (Exception ignored) {
                // Failed update checks are ignored.
            }
        });
    }

    void resume() {
        resumed = true;
        showPending();
    }

    void pause() {
        resumed = false;
    }

    void close() {
        closed = true;
        cancelDownload();
        // shutdownNow interrupts a running transfer, which notices the interrupt flag on its next
        // chunk.
        worker.shutdownNow();
        delete(readyApk);
        // Dismissing fires show's listener, whose showPending returns at once because closed is
        // already set.
        if (dialog != null) dialog.dismiss();
    }

    private void showPending() {
        // Any of these conditions leaves the state untouched for a later attempt on resume, on
        // dialog dismissal or on return from settings.
        if (closed || !resumed || activity.isFinishing() || activity.isInPictureInPictureMode()
                || dialog != null || awaitingPermission || installingApk != null) return;
        // A downloaded APK takes priority over any offer.
        if (readyApk != null) {
            prepareInstall();
            return;
        }
        AppUpdateOffer offer = pendingOffer;
        if (offer == null) return;
        pendingOffer = null;
        // A failed offer gets the retry text; otherwise the manifest notes are shown, or an
        // install hint when the notes are empty.
        String message = offer.failed
                ? "下载或校验失败，可以重新下载。"
                : (offer.update.notes.isEmpty() ? "下载完成后，按系统提示确认安装。" : offer.update.notes);
        show(new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + offer.update.versionName)
                .setMessage(message)
                .setNegativeButton("稍后", null)
                .setPositiveButton(offer.failed ? "重新下载" : "下载更新", (d, which) -> download(offer.update))
                .create());
    }

    private void download(UpdatePackage update) {
        // The generation is captured before submitting, so the UI callback can tell whether a
        // cancel or a newer download happened in the meantime.
        int generation = ++downloadGeneration;
        AlertDialog progress = new AlertDialog.Builder(activity)
                .setTitle("正在下载更新")
                .setMessage("下载后将校验安装包。")
                .setCancelable(false)
                .setNegativeButton("取消下载", (d, which) -> cancelDownload())
                .create();
        // Going through show makes the progress dialog the tracked dialog, which blocks other
        // prompts while the download runs.
        show(progress);
        downloadTask = worker.submit(() -> {
            File downloaded = null;
            try {
                downloaded = update.download(context);
            } catch (Exception ignored) {
                // A failed download is offered again for retry.
            }
            final File result = downloaded;
            activity.runOnUiThread(() -> {
                // A stale or post-close result must not become readyApk; its file, if any, is
                // removed instead.
                if (closed || generation != downloadGeneration) {
                    delete(result);
                    return;
                }
                downloadTask = null;
                // This dismissal fires show's listener, which clears dialog and re-runs
                // showPending for the new state.
                progress.dismiss();
                if (result != null) readyApk = result;
                else pendingOffer = new AppUpdateOffer(update, true);
                showPending();
            });
        });
    }

    private void cancelDownload() {
        // The counter is incremented even when no task is stored, so any callback already in
        // flight is treated as stale.
        downloadGeneration++;
        Future<?> task = downloadTask;
        if (task == null) return;
        // cancel(true) interrupts the worker, and transfer aborts once it sees the interrupt flag.
        task.cancel(true);
        downloadTask = null;
    }

    private void prepareInstall() {
        if (canInstallPackages()) {
            // readyApk is cleared before installing, so a later showPending cannot start a second
            // install of the same file.
            File apk = readyApk;
            readyApk = null;
            install(apk);
            return;
        }
        show(new AlertDialog.Builder(activity)
                .setTitle("允许安装更新")
                .setMessage("请在系统设置中允许「西西直播」安装应用。返回后，系统会显示安装确认。")
                .setNegativeButton("稍后", (d, which) -> discardReadyApk())
                .setOnCancelListener(d -> discardReadyApk())
                .setPositiveButton("打开设置", (d, which) -> {
                    // This is set before launching so that showPending stays quiet while the
                    // settings screen is open; the catch undoes it if no settings activity exists.
                    awaitingPermission = true;
                    try {
                        permissionSettings.launch(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                    } catch (RuntimeException unavailable) {
                        awaitingPermission = false;
                        discardReadyApk();
                        notifyUser("无法打开系统安装设置");
                    }
                })
                .create());
    }

    private void permissionReturned() {
        awaitingPermission = false;
        // readyApk may already be gone, for example after close, and then there is nothing to
        // install.
        if (readyApk == null) return;
        // With permission granted, showPending reaches prepareInstall, which now takes the install
        // branch.
        if (canInstallPackages()) showPending();
        else {
            discardReadyApk();
            notifyUser("未允许安装应用，可下次启动时重新更新");
        }
    }

    private boolean canInstallPackages() {
        // Below Android O there is no per-app install-sources permission, so installation is
        // treated as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    private void install(File apk) {
        try {
            // The cached file may have been removed since verification, for example by cache
            // clearing.
            if (!apk.isFile()) throw new IllegalStateException("Downloaded APK is missing");
            // The authority is the package name plus ".updates" and must match the provider's
            // declared authority, otherwise this throws and the catch deletes the APK.
            Uri uri = UpdateFileProvider.getUriForFile(context, context.getPackageName() + ".updates", apk);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setData(uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true);
            // This is set before launch so showPending is blocked while the installer is open, and
            // the installer callback can delete the file.
            installingApk = apk;
            installer.launch(intent);
        } catch (RuntimeException unavailable) {
            delete(apk);
            installingApk = null;
            notifyUser("无法打开系统安装界面，可下次启动时重新更新");
        }
    }

    private void show(AlertDialog next) {
        dialog = next;
        next.setOnDismissListener(d -> {
            // The identity check keeps a late dismissal of an older dialog from clearing a newer
            // one that has already replaced it.
            if (dialog == next) {
                dialog = null;
                showPending();
            }
        });
        next.show();
    }

    private void discardReadyApk() {
        delete(readyApk);
        readyApk = null;
    }

    private void notifyUser(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    private static void delete(File file) {
        // The delete result is ignored; a failed delete leaves the file for clearOldDownloads.
        if (file != null) file.delete();
    }

    /**
     * Pairs an update with whether it is a retry after a failed download, which selects the
     * dialog's message and button text.
     */
    private static final class AppUpdateOffer {
        final UpdatePackage update;
        final boolean failed;

        AppUpdateOffer(UpdatePackage update, boolean failed) {
            this.update = update;
            this.failed = failed;
        }
    }
}
