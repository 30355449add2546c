/*
 * Turns the text of latest.json into an immutable value, or null when any field is missing, has
 * the wrong type or is out of range. parse checks the fields in a fixed order and stops at the
 * first rejection. integer accepts only Long values within bounds, and text accepts only non-blank
 * strings, which it trims. The fields then drive the download: apk becomes a file name in the
 * cache, and sha256 and size are compared against the downloaded bytes.
 */
package ru.lorrotro.parent.update;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Разобранное содержимое latest.json. Всё, что пришло, проверяется поле за полем, потому что
 * по этим полям скачивается и сверяется APK.
 */
public final class UpdateManifest {

    private static final Pattern SHA256 = Pattern.compile("^[0-9a-fA-F]{64}$");
    /** Предельная длина versionName. */
    private static final int MAX_VERSION_NAME = 64;
    /** Только имя, без /, ..: путь к файлу не должен выходить за пределы каталога обновлений. */
    private static final Pattern APK_NAME = Pattern.compile("^[A-Za-z0-9._-]{1,128}\\.apk$");

    public final int versionCode;
    public final String versionName;
    public final String apk;
    public final String sha256;
    public final long size;
    public final int minVersionCode;

    UpdateManifest(
            int versionCode, String versionName, String apk, String sha256, long size, int minVersionCode) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apk = apk;
        this.sha256 = sha256;
        this.size = size;
        this.minVersionCode = minVersionCode;
    }

    /** {@code null} — документ не прошёл проверку схемы. */
    public static UpdateManifest parse(String json) {
        Map<String, Object> root;
        try {
            root = Json.parseObject(json);
        } catch (Json.JsonException e) {
            return null;
        }
        // Версии должны помещаться в int
        Long versionCode = integer(root, "versionCode", 1, Integer.MAX_VALUE);
        if (versionCode == null) {
            return null;
        }
        // 0 is accepted; with it, decide never returns FORCED for a non-negative installed code.
        Long minVersionCode = integer(root, "minVersionCode", 0, Integer.MAX_VALUE);
        if (minVersionCode == null) {
            return null;
        }

        String versionName = text(root, "versionName");
        // The length limit applies to the trimmed name.
        if (versionName == null || versionName.length() > MAX_VERSION_NAME) {
            return null;
        }
        String apk = text(root, "apk");
        if (apk == null || !APK_NAME.matcher(apk).matches()) {
            return null;
        }
        String sha = text(root, "sha256");
        if (sha == null || !SHA256.matcher(sha).matches()) {
            return null;
        }
        Long size = integer(root, "size", 1, Long.MAX_VALUE);
        if (size == null) {
            return null;
        }

        // sha256 is stored lowercase, so the download check always compares against one form.
        return new UpdateManifest(
                versionCode.intValue(), versionName, apk, sha.toLowerCase(), size, minVersionCode.intValue());
    }

    /** Только целое число (Long) в заданных границах. */
    private static Long integer(Map<String, Object> root, String key, long min, long max) {
        Object value = root.get(key);
        // Any value that is not a Long, such as the string "5", is refused rather than converted.
        if (!(value instanceof Long)) {
            return null;
        }
        long v = (Long) value;
        if (v < min || v > max) {
            return null;
        }
        return v;
    }

    /** Отсутствующее, не строка и пустое — один и тот же отказ. */
    private static String text(Map<String, Object> root, String key) {
        Object value = root.get(key);
        if (!(value instanceof String)) {
            return null;
        }
        String s = ((String) value).trim();
        return s.isEmpty() ? null : s;
    }
}
