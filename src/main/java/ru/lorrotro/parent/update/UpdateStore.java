/*
 * Keeps three update values in a private SharedPreferences file: the time of the last completed
 * check, a flag for waiting on the install-permission screen, and the path of an APK scheduled for
 * installation. Every setter writes with apply. The new value is visible to later reads at once,
 * while the disk write finishes in the background.
 */
package ru.lorrotro.parent.update;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Что оболочка помнит об обновлении между запусками (файл {@code uch_update}).
 */
public final class UpdateStore {

    private static final String PREFS = "uch_update";
    private static final String KEY_LAST_CHECK = "lastCheckMs";
    private static final String KEY_WAITING_PERMISSION = "waitingInstallPermission";
    private static final String KEY_SCHEDULED_APK = "scheduledApk";

    private final SharedPreferences prefs;

    public UpdateStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Когда в последний раз проверка обновления прошла (0 — не было ни разу). */
    public long lastCheckMs() {
        return prefs.getLong(KEY_LAST_CHECK, 0L);
    }

    public void setLastCheckMs(long value) {
        prefs.edit().putLong(KEY_LAST_CHECK, value).apply();
    }

    /** Ждём ли возврата пользователя с экрана разрешения на установку. */
    public boolean isWaitingInstallPermission() {
        return prefs.getBoolean(KEY_WAITING_PERMISSION, false);
    }

    public void setWaitingInstallPermission(boolean waiting) {
        prefs.edit().putBoolean(KEY_WAITING_PERMISSION, waiting).apply();
    }

    /** Путь к скачанному APK, запланированному к установке. */
    public String scheduledApk() {
        // Returns null when nothing has been scheduled or after clearScheduledApk.
        return prefs.getString(KEY_SCHEDULED_APK, null);
    }

    public void setScheduledApk(String path) {
        prefs.edit().putString(KEY_SCHEDULED_APK, path).apply();
    }

    public void clearScheduledApk() {
        prefs.edit().remove(KEY_SCHEDULED_APK).apply();
    }
}
