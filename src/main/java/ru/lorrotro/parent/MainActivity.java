/*
 * Hosts the Capacitor web page and checks for updates around it. onCreate loads AppConfig, creates
 * the store and the checker, and installs ShellWebViewClient, then starts a check that hides the
 * page until a decision arrives or the timeout runs out. The check result is posted to the main
 * looper and goes to onCheckResult, which shows an overlay; from there, startDownload,
 * onDownloaded and installNow lead to installation, or to a wait for install permission that
 * onResume finishes through continueInstall. The flags forced, gateArmed, overlay and
 * overlayBlocking decide together whether the page is visible, and all of them change only on the
 * UI thread.
 */
package ru.lorrotro.parent;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.io.File;

import ru.lorrotro.parent.update.Sha256;
import ru.lorrotro.parent.update.UpdateChecker;
import ru.lorrotro.parent.update.UpdateDecision;
import ru.lorrotro.parent.update.UpdateInstaller;
import ru.lorrotro.parent.update.UpdateManifest;
import ru.lorrotro.parent.update.UpdatePolicy;
import ru.lorrotro.parent.update.UpdateStore;

/**
 * Единственная Activity оболочки: страница кабинета в WebView и проверка обновлений.
 *
 * <p>Переходы на чужие адреса перехватывает {@link ShellWebViewClient} и отдаёт системе.
 *
 * <p>Проверка идёт на запуске и при возврате в приложение, если с прошлой прошло больше
 * настроенного интервала. На запуске страница скрыта до решения, но не дольше
 * {@link #GATE_TIMEOUT_MS}.
 *
 * <p>При обязательном обновлении страница останавливается и скрывается, а диалог обновления
 * кладётся поверх в этой же Activity. Необязательное можно отложить кнопкой «Позже».
 */
public class MainActivity extends BridgeActivity {

    /** Ключ extra для внеочередной проверки обновлений. */
    static final String EXTRA_FORCE_UPDATE_CHECK = "uch_force_update_check";

    /** Сколько страница ждёт решения проверки, прежде чем открыться. */
    private static final long GATE_TIMEOUT_MS = 4_000;

    // ---- что показать поверх страницы ------------------------------------------------------
    private static final int OPTIONAL = 0;
    private static final int FORCED = 1;
    private static final int DOWNLOADING = 2;
    private static final int DOWNLOAD_FAILED = 3;
    private static final int PERMISSION = 4;

    private static final int PAPER = 0xFFFAF6EE;

    private AppConfig config;
    private UpdateStore store;
    private UpdateChecker checker;

    /**
     * Check results, download callbacks and the gate timeout all run through this handler, so
     * every field below is read and written on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /** Оверлей обновления поверх страницы. */
    private View overlay;

    /** Обновление обязательное: страница остаётся скрытой. */
    private boolean forced;

    /** Оверлей нельзя закрыть кнопкой «назад». */
    private boolean overlayBlocking;

    /** Страница скрыта до решения проверки или до истечения {@link #GATE_TIMEOUT_MS}. */
    private boolean gateArmed;

    /** Проверка уже идёт. */
    private boolean checkInFlight;

    /**
     * Manifest from the last check that reported an update. It stays null until then, and while it
     * is null startDownload does nothing.
     */
    private UpdateManifest pending;

    /**
     * In-memory copy of the store flag, read back in onCreate so that a recreated activity still
     * resumes the pending installation.
     */
    private boolean waitingPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // applyShellClient has to come after super.onCreate because it reads getBridge(); if the
        // bridge or its WebView is null, it returns without installing the client.
        super.onCreate(savedInstanceState);

        // A missing or invalid config throws an IllegalStateException here, so the activity does
        // not start without the addresses.
        config = AppConfig.load(this);
        store = new UpdateStore(this);
        checker = new UpdateChecker(this, config, store);

        // Ожидание разрешения на установку переживает пересоздание Activity.
        waitingPermission = store.isWaitingInstallPermission();

        applyShellClient();

        // The launch check arms the gate. When the check is not due, startCheck calls openGate,
        // which does nothing because no gate was armed, and the page stays visible.
        startCheck(forcedCheckRequested(), /* armGate = */ true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored so that forcedCheckRequested reads it rather than the launch
        // intent.
        setIntent(intent);
        // checker is created in onCreate, and the null check skips this call if that has not
        // happened yet.
        if (checker != null && forcedCheckRequested()) {
            startCheck(true, true);
        }
    }

    /**
     * Возврат из настроек разрешения продолжает установку уже скачанного APK.
     */
    @Override
    public void onResume() {
        super.onResume();
        // While the activity waits for permission, the early return means no regular update check
        // runs on resume.
        if (waitingPermission) {
            if (UpdateInstaller.canInstall(this)) {
                waitingPermission = false;
                store.setWaitingInstallPermission(false);
                continueInstall();
            } else if (overlay == null) {
                present(PERMISSION);
            }
            return;
        }
        // On resume the check is not forced and does not hide the page, so it runs only after the
        // configured interval and the page stays visible while it does.
        startCheck(false, false);
    }

    @Override
    public void onBackPressed() {
        if (overlay != null) {
            // Блокирующий оверлей кнопкой «назад» не закрывается.
            if (overlayBlocking) {
                return;
            }
            dismissDialog();
            return;
        }
        super.onBackPressed();
    }

    // ---- страница и охрана --------------------------------------------------------------------

    private void applyShellClient() {
        Bridge bridge = getBridge();
        if (bridge == null) {
            return;
        }
        WebView webView = bridge.getWebView();
        if (webView == null) {
            return;
        }
        webView.setWebViewClient(new ShellWebViewClient(bridge, this, config));
        // Фон страницы до первой отрисовки.
        webView.setBackgroundColor(PAPER);
    }

    private WebView webView() {
        Bridge bridge = getBridge();
        return bridge == null ? null : bridge.getWebView();
    }

    // ---- проверка ---------------------------------------------------------------------------

    private void startCheck(boolean force, boolean armGate) {
        // onResume runs right after onCreate, so at launch the second startCheck call returns here
        // while the first check is still in flight.
        if (checkInFlight) {
            return;
        }

        if (!force && !UpdatePolicy.isCheckDue(System.currentTimeMillis(), store.lastCheckMs(),
                config.updateCheckIntervalHours)) {
            openGate();
            return;
        }

        checkInFlight = true;
        if (armGate) {
            armGate();
        }

        // Posting to the main looper puts checkInFlight and the overlay state under the UI thread,
        // whatever thread the checker calls back on.
        checker.check((decision, manifest) -> ui.post(() -> {
            checkInFlight = false;
            onCheckResult(decision, manifest);
        }));
    }

    private void armGate() {
        WebView webView = webView();
        // The gateArmed guard stops a second timeout from being scheduled while one gate is
        // already open.
        if (webView == null || gateArmed) {
            return;
        }
        gateArmed = true;
        webView.setVisibility(View.GONE);

        // If no answer has come within 4 s, openGate shows the page, and a later result still
        // brings up an overlay. If the result comes first, gateArmed is already false and this
        // delayed call returns early.
        ui.postDelayed(this::openGate, GATE_TIMEOUT_MS);
    }

    private void openGate() {
        if (!gateArmed) {
            return;
        }
        gateArmed = false;
        WebView webView = webView();
        // During a forced update the page stays hidden, even when the gate opens.
        if (webView != null && !forced) {
            webView.setVisibility(View.VISIBLE);
        }
    }

    private void onCheckResult(UpdateDecision decision, UpdateManifest manifest) {
        if (decision == UpdateDecision.NONE) {
            openGate();
            return;
        }
        pending = manifest;
        forced = decision == UpdateDecision.FORCED;

        if (forced) {
            // Обязательное обновление: страница останавливается и скрывается.
            WebView webView = webView();
            if (webView != null) {
                webView.stopLoading();
                webView.setVisibility(View.GONE);
            }
            // Clearing the gate makes the pending timeout return early; from here on, forced keeps
            // the page hidden instead.
            gateArmed = false;
        } else {
            openGate();
        }
        // present hides the page again in either case, because every overlay is shown on top of a
        // hidden WebView.
        present(forced ? FORCED : OPTIONAL);
    }

    private void startDownload() {
        if (pending == null) {
            return;
        }
        present(DOWNLOADING);
        checker.download(pending, new UpdateChecker.DownloadListener() {
            @Override
            public void onDownloaded(File apk) {
                ui.post(() -> MainActivity.this.onDownloaded(apk));
            }

            @Override
            public void onFailed() {
                ui.post(() -> present(DOWNLOAD_FAILED));
            }
        });
    }

    private void onDownloaded(File apk) {
        // Путь к APK сохраняется, чтобы продолжить установку после выдачи разрешения.
        store.setScheduledApk(apk.getAbsolutePath());
        if (UpdateInstaller.canInstall(this)) {
            installNow(apk);
            return;
        }
        waitingPermission = true;
        // The flag is persisted so that onCreate restores it after the activity is recreated.
        store.setWaitingInstallPermission(true);
        present(PERMISSION);
    }

    /**
     * Ставит ранее скачанный APK, если его контрольная сумма совпадает с манифестом,
     * иначе скачивает заново. Пересозданная Activity манифеста не знает и сначала проверяет заново.
     */
    private void continueInstall() {
        // A fresh check brings the manifest back with its overlay.
        if (pending == null) {
            dismissDialog();
            startCheck(true, true);
            return;
        }
        String downloaded = store.scheduledApk();
        File apk = downloaded == null ? null : new File(downloaded);
        // A file that is missing or whose checksum does not match the pending manifest is not
        // installed; control falls through to a fresh download instead.
        if (apk != null && apk.isFile() && Sha256.matches(apk, pending.sha256)) {
            installNow(apk);
            return;
        }
        startDownload();
    }

    private void installNow(File apk) {
        // The overlay is removed before the APK goes to the installer; during a forced update the
        // forced overlay stays instead, so the page stays hidden and a cancelled install can be
        // started again. If install returns false, a failure overlay with a retry button replaces it.
        if (forced) {
            present(FORCED);
        } else {
            dismissDialog();
        }

        if (!UpdateInstaller.install(this, apk)) {
            present(DOWNLOAD_FAILED);
        }
    }

    // ---- диалоги -----------------------------------------------------------------------------

    /** Одна раскладка на все случаи, поверх страницы. */
    private void present(int kind) {
        // Only one overlay exists at a time, because the previous one is always removed first.
        dismissDialog();

        View root = getLayoutInflater().inflate(R.layout.update_overlay, null, false);

        TextView title = root.findViewById(R.id.update_title);
        TextView message = root.findViewById(R.id.update_message);
        View progress = root.findViewById(R.id.update_progress);
        Button primary = root.findViewById(R.id.update_primary);
        Button secondary = root.findViewById(R.id.update_secondary);

        title.setVisibility(View.GONE);
        message.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        secondary.setVisibility(View.GONE);

        // The overlay starts out as blocking during a forced update, so the back button cannot
        // close the failure or permission prompts then; the download overlay is always blocking.
        // After an optional update fails, for example, back closes the overlay.
        boolean blocking = forced;

        switch (kind) {
            case DOWNLOADING:
                progress.setVisibility(View.VISIBLE);
                primary.setVisibility(View.GONE);
                blocking = true;
                break;

            case DOWNLOAD_FAILED:
                message.setText(R.string.update_download_failed);
                message.setVisibility(View.VISIBLE);
                primary.setText(R.string.update_retry);
                primary.setOnClickListener(v -> startDownload());
                break;

            case PERMISSION:
            // The permission branch also serves as the default, so an unknown kind shows the
            // permission prompt.
            default:
                message.setText(R.string.update_permission_text);
                message.setVisibility(View.VISIBLE);
                primary.setText(R.string.update_open_settings);
                primary.setOnClickListener(v -> {
                    if (!UpdateInstaller.openSettings(this)) {
                        present(PERMISSION);
                    }
                });
                break;

            case FORCED:
                title.setText(R.string.update_optional_title);
                title.setVisibility(View.VISIBLE);
                message.setText(R.string.update_forced_text);
                message.setVisibility(View.VISIBLE);
                primary.setText(R.string.update_now);
                primary.setOnClickListener(v -> startDownload());
                break;

            case OPTIONAL:
                title.setText(R.string.update_optional_title);
                title.setVisibility(View.VISIBLE);
                primary.setText(R.string.update_now);
                primary.setOnClickListener(v -> startDownload());
                secondary.setText(R.string.update_later);
                secondary.setOnClickListener(v -> dismissDialog());
                secondary.setVisibility(View.VISIBLE);
                break;
        }

        overlayBlocking = blocking;
        overlay = root;

        // The page is hidden under every overlay, and dismissDialog shows it again.
        WebView webView = webView();
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }
        // addContentView adds the overlay on top of the activity's existing content without
        // replacing the Capacitor view.
        addContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void dismissDialog() {
        if (overlay == null) {
            return;
        }
        ViewParent parent = overlay.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(overlay);
        }
        overlay = null;
        overlayBlocking = false;
        // Страница возвращается, если она не ждёт решения проверки.
        if (!gateArmed) {
            WebView webView = webView();
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean forcedCheckRequested() {
        return getIntent().getBooleanExtra(EXTRA_FORCE_UPDATE_CHECK, false);
    }
}
