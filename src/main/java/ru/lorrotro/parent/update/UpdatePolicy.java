/*
 * Pure decision functions with no Android dependency. decide maps the installed versionCode and a
 * parsed manifest to NONE, OPTIONAL or FORCED. isCheckDue says whether enough time has passed to
 * fetch the manifest again.
 */
package ru.lorrotro.parent.update;

/**
 * Чистая логика решений об обновлении — без Android.
 */
public final class UpdatePolicy {

    private static final long HOUR_MS = 60L * 60L * 1000L;

    private UpdatePolicy() {
    }

    /**
     * Решение об обновлении.
     *
     * @param installedVersionCode версия установленной оболочки
     * @param manifest             опубликованный latest.json
     */
    public static UpdateDecision decide(int installedVersionCode, UpdateManifest manifest) {
        if (manifest == null) {
            return UpdateDecision.NONE;
        }
        // Example: installed 5 and published 5 gives NONE whatever minVersionCode says. Published
        // 7 gives FORCED with minVersionCode 6 and OPTIONAL with minVersionCode 5.
        if (manifest.versionCode <= installedVersionCode) {
            return UpdateDecision.NONE;
        }
        // Установленная версия ниже порога совместимости — откладывать нельзя
        if (installedVersionCode < manifest.minVersionCode) {
            return UpdateDecision.FORCED;
        }
        return UpdateDecision.OPTIONAL;
    }

    /**
     * Пора ли снова ходить в сеть за latest.json.
     *
     * <p>Если часы ушли назад ({@code now < lastCheckMs}), проверка просто разрешается.
     *
     * @param nowMs       текущее время
     * @param lastCheckMs когда проверка прошла в прошлый раз; 0 — не было ни разу
     * @param intervalHours период проверок; 0 и меньше — проверять на каждом запуске
     */
    public static boolean isCheckDue(long nowMs, long lastCheckMs, int intervalHours) {
        if (lastCheckMs <= 0) {
            return true;
        }
        if (intervalHours <= 0) {
            return true;
        }
        if (nowMs < lastCheckMs) {
            return true;
        }
        // intervalHours is widened to long by HOUR_MS, so 24 hours becomes 86,400,000 ms without
        // int overflow.
        return nowMs - lastCheckMs >= intervalHours * HOUR_MS;
    }
}
