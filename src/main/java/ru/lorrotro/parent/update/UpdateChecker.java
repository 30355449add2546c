/*
 * Runs the update check and the APK download on one background thread. check fetches latest.json,
 * parses it into UpdateManifest and asks UpdatePolicy for a decision against the installed
 * versionCode. download builds the APK address next to the manifest, streams the file into the app
 * cache and checks its size and sha256 before handing it over. Both paths share one single-thread
 * executor, so a download queued after a check starts only when that check has finished. Results
 * reach the listeners on that thread and never arrive as exceptions.
 */
package ru.lorrotro.parent.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.lorrotro.parent.AppConfig;

/**
 * Проверяет обновление и скачивает APK — в фоновом потоке, без блокировки UI.
 *
 * <p>Любая ошибка (нет сети, мусор вместо JSON, обрыв скачивания, не сошёлся sha256) не ломает
 * оболочку: проверка вернёт {@link UpdateDecision#NONE}, а скачивание — «не удалось».
 *
 * <p>Слушатели всегда вызываются на фоновом потоке.
 */
public final class UpdateChecker {

    /**
     * A null manifest comes with NONE when the fetch or the schema check failed. A non-null
     * manifest can still come with NONE when it is not newer.
     */
    public interface CheckListener {
        void onResult(UpdateDecision decision, UpdateManifest manifest);
    }

    /**
     * onDownloaded gets a file whose size and sha256 already matched the manifest. onFailed
     * carries no reason; the cause only goes to the log.
     */
    public interface DownloadListener {
        void onDownloaded(File apk);

        void onFailed();
    }

    /**
     * These are set on every connection. The read timeout limits each blocking read, not the whole
     * download.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    /** latest.json мал; всё, что крупнее, — не тот файл. */
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;
    private static final String TAG = "UchShell";
    private static final String UPDATE_DIR = "uch-update";

    private final Context context;
    private final AppConfig config;
    private final UpdateStore store;
    /**
     * There is only one thread, so tasks run in submission order and never overlap. One download
     * can never clear the cache directory while another is writing to it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public UpdateChecker(Context context, AppConfig config, UpdateStore store) {
        this.context = context.getApplicationContext();
        this.config = config;
        this.store = store;
    }

    /** Проверяет наличие версии и отдаёт решение. Не бросает: ошибки обращаются в {@link UpdateDecision#NONE}. */
    public void check(CheckListener listener) {
        executor.execute(() -> {
            UpdateManifest manifest = null;
            UpdateDecision decision = UpdateDecision.NONE;
            try {
                String json = fetchText();
                manifest = UpdateManifest.parse(json);
                if (manifest == null) {
                    Log.w(TAG, "latest.json не прошёл проверку схемы — обновления нет");
                } else {
                    // The installed versionCode is read on the worker thread at decision time.
                    decision = UpdatePolicy.decide(installedVersionCode(), manifest);
                }
                // Время фиксируем только после успешного запроса: offline-запуск не должен
                // откладывать следующую проверку
                store.setLastCheckMs(System.currentTimeMillis());
            } catch (IOException | RuntimeException e) {
                // Для обновления сбой сети — нормальное состояние, не трагедия
                Log.w(TAG, "Проверка обновления не удалась: " + e.getMessage());
            }
            // This call sits outside the try, so the listener also runs after a failed fetch or
            // parse.
            listener.onResult(decision, manifest);
        });
    }

    /** Скачивает APK во внутренний кеш, сверяя размер и sha256 ДО передачи пакетному установщику. */
    public void download(UpdateManifest manifest, DownloadListener listener) {
        executor.execute(() -> {
            try {
                // The catch also covers exceptions thrown by onDownloaded itself; in that case
                // onFailed follows.
                listener.onDownloaded(downloadToCache(manifest));
            } catch (Exception e) {
                Log.w(TAG, "Скачивание не удалось: " + e.getMessage());
                listener.onFailed();
            }
        });
    }

    private String fetchText() throws IOException {
        HttpURLConnection conn = open(config.updateManifestUrl, "application/json");
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int total = 0;
                int n;
                // The limit is checked before writing. A body of exactly 65,536 bytes passes,
                // while 65,537 bytes throws as soon as the chunk that crosses the limit arrives.
                while ((n = in.read(buf)) != -1) {
                    total += n;
                    if (total > MAX_MANIFEST_BYTES) {
                        throw new IOException("latest.json слишком большой");
                    }
                    out.write(buf, 0, n);
                }
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            conn.disconnect();
        }
    }

    private File downloadToCache(UpdateManifest manifest) throws IOException {
        String url = UpdateUrls.apkUrl(config.updateManifestUrl, manifest.apk);
        if (url == null) {
            throw new IOException("Плохой адрес APK в latest.json");
        }

        File dir = new File(context.getCacheDir(), UPDATE_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Нет каталога кеша");
        }
        // Everything already in the update directory is removed first, including an earlier
        // verified APK and any .part file, so old downloads do not pile up.
        File[] leftovers = dir.listFiles();
        if (leftovers != null) {
            for (File stale : leftovers) {
                // Не удалось убрать старый кеш — не повод прервать обновление
                if (!stale.delete()) {
                    Log.w(TAG, "Старый файл обновления не удалился: " + stale.getName());
                }
            }
        }
        // manifest.apk already matched the file-name pattern in UpdateManifest, so both paths stay
        // inside the update directory.
        File out = new File(dir, manifest.apk);
        // Bytes land in the .part file first. A file under the final name is produced only by the
        // rename after every check has passed.
        File partial = new File(dir, manifest.apk + ".part");

        HttpURLConnection conn = open(url, "application/vnd.android.package-archive");
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            MessageDigest digest = Sha256.digest();
            long read = 0;
            // Both streams are closed when this block exits, before the outer catch runs, so the
            // cleanup can delete the .part file.
            try (InputStream in = conn.getInputStream();
                    OutputStream fos = new FileOutputStream(partial)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    fos.write(buf, 0, n);
                    digest.update(buf, 0, n);
                    read += n;
                    // Example: with size 1,000 and a 1,200-byte body, the loop throws on the chunk
                    // that pushes read past 1,000 instead of reading the rest.
                    if (read > manifest.size) {
                        // Обрываем сразу, не дожидаясь конца потока
                        throw new VerificationException("Файл больше заявленного размера");
                    }
                }
            }
            // This catches a body shorter than declared, e.g. a connection that closes cleanly
            // after 900 of 1,000 bytes.
            if (read != manifest.size) {
                throw new VerificationException(
                        "Размер не сошёлся: " + read + " вместо " + manifest.size);
            }
            // The manifest hash is stored lowercase. equalsIgnoreCase accepts the hex result in
            // either case.
            if (!Sha256.hex(digest.digest()).equalsIgnoreCase(manifest.sha256)) {
                throw new VerificationException("sha256 не сошёлся");
            }
            if (!partial.renameTo(out)) {
                throw new IOException("Не удалось переименовать скачанный файл");
            }
        } catch (IOException | RuntimeException e) {
            // При любой ошибке убираем и временный, и готовый файл, чтобы в кеше
            // не остался непроверенный APK
            if (!partial.delete() && partial.exists()) {
                Log.w(TAG, "Временный файл обновления не удалился");
            }
            if (out.exists() && !out.delete()) {
                Log.w(TAG, "Файл обновления не удалился");
            }
            // VerificationException is an IOException, so it is caught here too. It is rethrown
            // unchanged and download turns it into onFailed.
            throw e;
        } finally {
            conn.disconnect();
        }
        return out;
    }

    private HttpURLConnection open(String url, String accept) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setInstanceFollowRedirects(true);
        // Turning off caches and sending the no-cache headers keeps a stored copy of latest.json
        // or the APK from being returned instead of a fresh one.
        conn.setUseCaches(false);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("Pragma", "no-cache");
        conn.setRequestProperty("Accept", accept);
        conn.setRequestProperty("User-Agent", userAgent());
        return conn;
    }

    private String userAgent() {
        return "Lorrotro-Parent-Android/" + installedVersionCode();
    }

    @SuppressWarnings("deprecation") // versionCode до API 28 — единственный способ
    private int installedVersionCode() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode also carries versionCodeMajor in its upper 32 bits. Math.min
            // clamps such values to Integer.MAX_VALUE, so the cast cannot wrap them.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode;
            return (int) Math.min(code, Integer.MAX_VALUE);
        } catch (PackageManager.NameNotFoundException e) {
            // A result of 0 makes every parsed manifest look newer, because versionCode is at
            // least 1. The decision is FORCED whenever minVersionCode is above 0.
            return 0;
        }
    }

    /** Файл не сошёлся с заявленным. Отдельный класс — чтобы не путать с обрывом сети. */
    static final class VerificationException extends IOException {

        VerificationException(String message) {
            super(message);
        }
    }
}
