/*
 * Hands a downloaded APK to the system installer and helps get the install-unknown-apps permission
 * first. A caller checks canInstall; when it is false, openSettings sends the user to the per-app
 * permission screen. Afterwards install turns the file into a FileProvider content URI and starts
 * the installer with it. Every method reports failure as false instead of throwing.
 */
package ru.lorrotro.parent.update;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Ставит скачанный APK штатным системным установщиком — не молча, а подтверждением пользователя.
 *
 * <p>APK отдаётся через {@link FileProvider}: системный установщик не может прочитать файл из
 * внутреннего кеша приложения иначе.
 */
public final class UpdateInstaller {

    private static final String MIME = "application/vnd.android.package-archive";

    private UpdateInstaller() {
    }

    /** Может ли приложение запрашивать установку пакетов. */
    public static boolean canInstall(Context context) {
        // PackageManager.canRequestPackageInstalls exists from API 26 and reports whether the user
        // has let this app request installs.
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /** Открывает экран «Установка неизвестных приложений» именно для нашего приложения. */
    public static boolean openSettings(Activity activity) {
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // Экрана настроек на устройстве нет
            return false;
        }
    }

    /**
     * Запускает системный установщик. Возвращаемое значение — открылся ли он.
     *
     * <p>{@code NEW_TASK | GRANT_READ_URI_PERMISSION} — установщик живёт отдельным процессом и
     * иначе не прочитает content-URI.
     */
    public static boolean install(Activity activity, File apk) {
        Uri uri;
        try {
            // The authority is the package name plus .fileprovider and has to match the provider
            // declared for the app.
            uri = FileProvider.getUriForFile(
                    activity, activity.getPackageName() + ".fileprovider", apk);
        } catch (IllegalArgumentException e) {
            // Файл вне путей, настроенных для FileProvider
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, MIME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
            // true only means the installer screen opened. Whether the user confirmed or the
            // install succeeded is not reported.
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }
}
