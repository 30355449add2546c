/*
 * Reads a JSON settings file from the app's assets, capped at 16 KiB, and turns it into an
 * immutable object holding the cabinet address, the API address, the update manifest address and
 * the update check interval in hours. load reads the stream in chunks and passes the UTF-8 text to
 * parse, which validates the fields and trims them through string. Any read or parse failure
 * becomes an IllegalStateException, so the caller cannot go on with a broken file. isInternal
 * compares a URL against the same two base addresses through InternalUrl.matches.
 */
package ru.lorrotro.parent;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import ru.lorrotro.parent.update.InternalUrl;
import ru.lorrotro.parent.update.Json;

/**
 * Настройки оболочки — {@code public/app-config.json} из assets.
 *
 * <p>Без адреса кабинета, API и манифеста обновлений оболочка не запускается.
 */
public final class AppConfig {

    private static final String ASSET = "public/app-config.json";

    /** Предел размера файла настроек. */
    private static final int MAX_BYTES = 16 * 1024;

    private static final int DEFAULT_CHECK_INTERVAL_HOURS = 6;

    public final String appUrl;
    public final String apiUrl;
    public final String updateManifestUrl;
    public final int updateCheckIntervalHours;

    private AppConfig(String appUrl, String apiUrl, String updateManifestUrl, int checkInterval) {
        this.appUrl = appUrl;
        this.apiUrl = apiUrl;
        this.updateManifestUrl = updateManifestUrl;
        this.updateCheckIntervalHours = checkInterval;
    }

    public static AppConfig load(Context context) {
        try (InputStream stream = context.getAssets().open(ASSET)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int total = 0;
            int read;
            // The running total is checked before each chunk is kept, so reading stops as soon as
            // more than MAX_BYTES have arrived: a file of exactly 16384 bytes is accepted and one
            // of 16385 is rejected.
            while ((read = stream.read(chunk)) != -1) {
                total += read;
                if (total > MAX_BYTES) {
                    throw new IllegalStateException("app-config.json слишком большой");
                }
                buffer.write(chunk, 0, read);
            }
            return parse(buffer.toString(StandardCharsets.UTF_8.name()));
        } catch (IOException | Json.JsonException e) {
            // I/O and JSON errors are rethrown unchecked with the asset path in the message; the
            // size-limit IllegalStateException is not caught here and passes through unchanged.
            throw new IllegalStateException("Не прочитался " + ASSET + ": " + e.getMessage(), e);
        }
    }

    static AppConfig parse(String text) throws Json.JsonException {
        Map<String, Object> root = Json.parseObject(text);

        String app = string(root, "appUrl");
        String api = string(root, "apiUrl");
        String manifest = string(root, "updateManifestUrl");

        // A key counts as absent when it is missing, is not a string, or is blank after trimming,
        // because string returns null in all three cases.
        if (app == null || api == null || manifest == null) {
            throw new Json.JsonException("app-config.json: нет адресов");
        }
        if (!app.endsWith("/") || !api.endsWith("/")) {
            throw new Json.JsonException("app-config.json: адрес кабинета и API — с косой чертой на конце");
        }

        // Интервал принимается от часа до недели, иначе — значение по умолчанию.
        int interval = DEFAULT_CHECK_INTERVAL_HOURS;
        Object value = root.get("updateCheckIntervalHours");
        // Only a value that Json returns as a Long is used, and any other type keeps the default
        // of 6. For example, 24 is kept, while 0 or 200 fall outside 1..168 and also leave 6.
        if (value instanceof Long) {
            long hours = (Long) value;
            if (hours >= 1 && hours <= 24 * 7) {
                interval = (int) hours;
            }
        }
        return new AppConfig(app, api, manifest, interval);
    }

    private static String string(Map<String, Object> root, String key) {
        Object value = root.get(key);
        if (!(value instanceof String)) {
            return null;
        }
        String trimmed = ((String) value).trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    public boolean isInternal(String url) {
        return InternalUrl.matches(url, appUrl, apiUrl);
    }
}
