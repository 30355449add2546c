/*
 * One test for each job of the shell (../shared/JOBS.md), through MainActivity as Android starts it,
 * with the shipped app-config.json, the real UpdateChecker and UpdateStore, against an update
 * server that each test starts at the address that app-config.json names.
 */
package ru.lorrotro.parent;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.lorrotro.parent.update.Sha256;
import ru.lorrotro.parent.update.UpdateStore;

/**
 * Each test starts its own server in startServer and launches a fresh MainActivity. It keeps
 * controller and activity in fields that the helpers and later steps read.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * publish serves these bytes as the new APK and announces their SHA-256 and size.
     */
    private static final byte[] APK = "the next build of the shell".getBytes(UTF_8);

    /**
     * Bodies the server answers with, keyed by request path; a path without an entry gets 404. The
     * test thread writes it and the server thread reads it, hence the concurrent map.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Requests per path, counted on the server thread before answering, so 404s count too.
     */
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    /** Counted down to let a held latest.json answer go. */
    private CountDownLatch manifestHeld = new CountDownLatch(0);
    private AppConfig config;
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startServer() throws IOException {
        // A fresh install may not install packages yet.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setCanRequestPackageInstalls(false);
        // The config comes from the shipped asset. The server binds the host and port of its
        // updateManifestUrl, so the app under test reaches this server unchanged.
        config = AppConfig.load(RuntimeEnvironment.getApplication());
        URI manifest = URI.create(config.updateManifestUrl);
        server = HttpServer.create(new InetSocketAddress(manifest.getHost(), manifest.getPort()), 0);
        // The handler runs on the server's thread. Each .json request first waits on manifestHeld,
        // which with a count of 0 lets it through at once.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            if (path.endsWith(".json")) {
                try {
                    manifestHeld.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = files.get(path);
            // A 404 is sent with length -1, meaning no body; a found file is sent with its exact
            // length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    // ---- 1. start ---------------------------------------------------------------------------

    @Test
    public void startShowsTheBridgePageOnPaperThroughTheShellClient() {
        launch();
        assertTrue(shadowOf(page()).getWebViewClient() instanceof ShellWebViewClient);
        // The page's background must be this opaque ARGB colour.
        assertEquals(0xFFFAF6EE, shadowOf(page()).getBackgroundColor());
        assertEquals(View.VISIBLE, page().getVisibility());
    }

    // ---- 2. links ---------------------------------------------------------------------------

    @Test
    public void onlyCabinetApiAndLocalAddressesLoadInside() {
        launch();
        WebViewClient client = shadowOf(page()).getWebViewClient();
        // false means the WebView loads the address itself: cabinet and API paths, the bridge's
        // local address and a data: URL.
        assertFalse(client.shouldOverrideUrlLoading(page(), config.appUrl + "children"));
        assertFalse(client.shouldOverrideUrlLoading(page(), config.apiUrl + "v1/me"));
        assertFalse(client.shouldOverrideUrlLoading(page(), activity.getBridge().getLocalUrl() + "/"));
        assertFalse(client.shouldOverrideUrlLoading(page(), "data:text/html,hi"));

        String local = activity.getBridge().getLocalUrl();
        // The last two begin with the local address's text but change its host, once by extending
        // the name and once by turning it into user info. They must therefore be told apart by
        // host, not by text prefix.
        for (String foreign : new String[] {"https://example.org/", "mailto:school@example.org",
                local + ".example.org/", local + "@example.org/"}) {
            assertTrue(client.shouldOverrideUrlLoading(page(), foreign));
            // Each foreign link must start ACTION_VIEW with the same address.
            // getNextStartedActivity consumes the intent, so each pass sees its own.
            Intent out = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(foreign, out.getDataString());
        }

        // Без приложения для ссылки переход всё равно не грузится внутри.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page(), "https://example.org/other"));

        // isInternal on the config gives the same answers outside the client.
        assertTrue(config.isInternal(config.apiUrl + "v1/me"));
        assertFalse(config.isInternal("https://example.org/"));
    }

    // ---- 3. update check at launch ------------------------------------------------------------

    @Test
    public void aVersionThatIsNotNewerShowsThePage() {
        // These tests take the installed versionCode as 1. Here the published version equals it,
        // so nothing is offered.
        publish(1, 1);
        launch();
        assertNull(overlay());
        assertEquals(View.VISIBLE, page().getVisibility());
        // A check that got an answer records its time.
        assertTrue(new UpdateStore(activity).lastCheckMs() > 0);
    }

    @Test
    public void aNewerVersionOffersUpdateNowAndLater() {
        // Version 2 is newer than the installed 1, and the minimum 1 is met, so the offer is
        // optional.
        publish(2, 1);
        launch();
        assertEquals(activity.getString(R.string.update_optional_title), text(R.id.update_title));
        assertEquals(activity.getString(R.string.update_now), text(R.id.update_primary));
        assertEquals(activity.getString(R.string.update_later), text(R.id.update_secondary));
        click(R.id.update_secondary);
        assertNull(overlay());
        assertEquals(View.VISIBLE, page().getVisibility());
    }

    @Test
    public void anInstalledVersionBelowTheMinimumForcesTheUpdateAndHidesThePage() {
        // The minimum 2 is above the installed 1, so the update is forced.
        publish(3, 2);
        launch();
        assertEquals(activity.getString(R.string.update_forced_text), text(R.id.update_message));
        assertEquals(View.GONE, activity.findViewById(R.id.update_secondary).getVisibility());
        assertEquals(View.GONE, page().getVisibility());

        // Под установщиком и после отказа от него страница остаётся скрытой.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        click(R.id.update_primary);
        // peekNextStartedActivity waits for the intent without consuming it, leaving it for
        // assertInstallerGotTheApk.
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertInstallerGotTheApk();
        assertEquals(View.GONE, page().getVisibility());
        assertEquals(activity.getString(R.string.update_forced_text), text(R.id.update_message));
    }

    @Test
    public void noServerGivesNoUpdateAndSavesNoCheckTime() {
        // The server stops before launch, so the check fails. The page still shows and lastCheckMs
        // stays 0, so the failure does not count as a check.
        server.stop(0);
        launch();
        assertNull(overlay());
        assertEquals(View.VISIBLE, page().getVisibility());
        assertEquals(0, new UpdateStore(activity).lastCheckMs());
    }

    @Test
    public void thePageWaitsForTheAnswerFourSecondsAtMost() {
        publish(2, 1);
        // The latch holds back the latest.json answer. Host.launch is used without awaiting, so
        // the test drives the looper by hand.
        manifestHeld = new CountDownLatch(1);
        controller = Host.launch();
        activity = controller.get();
        assertEquals(View.GONE, page().getVisibility());
        // idleFor advances the main looper's clock and runs what falls due. At 3.9 s the page is
        // still hidden; at 4.0 s the wait gives up and shows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_900));
        assertEquals(View.GONE, page().getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, page().getVisibility());
        // Releasing the answer later still brings the overlay up over the shown page.
        manifestHeld.countDown();
        Host.await(() -> overlay() != null);
    }

    // ---- 4. re-check --------------------------------------------------------------------------

    @Test
    public void resumeWaitsForTheIntervalButTheForceExtraChecksAtOnce() {
        publish(1, 1);
        launch();
        assertEquals(1, requests("latest.json"));
        // Pausing and resuming inside the interval must not check again. await with an always-true
        // condition only idles the looper once.
        controller.pause().resume();
        Host.await(() -> true);
        assertEquals(1, requests("latest.json"));

        // A new intent with EXTRA_FORCE_UPDATE_CHECK checks at once despite the interval, making
        // the second request.
        controller.newIntent(new Intent(activity, MainActivity.class)
                .putExtra(MainActivity.EXTRA_FORCE_UPDATE_CHECK, true));
        Host.await(() -> page().getVisibility() == View.VISIBLE);
        assertEquals(2, requests("latest.json"));
    }

    // ---- 5. download --------------------------------------------------------------------------

    @Test
    public void updateNowDownloadsAVerifiedApkAndRetryDownloadsAgain() throws IOException {
        publish(2, 1);
        // The manifest's hash describes APK, so these other bytes fail the check after download.
        files.put(apkPath(), "the same length, other bytes!".getBytes(UTF_8));
        launch();
        activity.findViewById(R.id.update_primary).performClick();
        // The progress view shows as soon as Update is pressed, before the download ends.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.update_progress).getVisibility());
        awaitMessage(R.string.update_download_failed);
        // A download that fails the check leaves no file behind.
        assertFalse(savedApk().exists());

        files.put(apkPath(), APK);
        click(R.id.update_primary);
        // @Before denied install permission, so the good download stops at the permission message
        // with the APK saved.
        awaitMessage(R.string.update_permission_text);
        assertArrayEquals(APK, Files.readAllBytes(savedApk().toPath()));
        // Retry fetched the APK again, making two requests in all.
        assertEquals(2, requests(".apk"));
    }

    // ---- 6. install ---------------------------------------------------------------------------

    @Test
    public void withThePermissionTheApkGoesToTheInstaller() {
        // With permission granted before launch, Update downloads and goes straight to the
        // installer, which removes the overlay.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setCanRequestPackageInstalls(true);
        publish(2, 1);
        launch();
        click(R.id.update_primary);
        Host.await(() -> overlay() == null);
        assertInstallerGotTheApk();
    }

    @Test
    public void withoutThePermissionSettingsOpenAndResumeInstallsTheSavedApk() {
        downloadUntilThePermissionIsAsked();
        // The second press, on the permission message, opens the system's unknown-sources setting
        // for this package.
        click(R.id.update_primary);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Resuming with the permission installs the saved file. The single APK request shows it
        // was not fetched again.
        controller.pause().resume();
        assertInstallerGotTheApk();
        assertEquals(1, requests(".apk"));
    }

    @Test
    public void aRecreatedActivityGivenThePermissionOffersTheUpdateAgain() {
        downloadUntilThePermissionIsAsked();
        // recreate replaces the activity, so the field must be refreshed. After the permission and
        // resume, the new instance shows the optional offer again.
        controller.recreate();
        activity = controller.get();

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Host.await(() -> overlay() != null && text(R.id.update_secondary).equals(
                activity.getString(R.string.update_later)));
        click(R.id.update_primary);
        Host.await(() -> overlay() == null);
        assertInstallerGotTheApk();
    }

    @Test
    public void aSavedApkThatNoLongerMatchesIsDownloadedAgainBeforeInstalling() throws IOException {
        downloadUntilThePermissionIsAsked();
        // Overwriting the saved file breaks its SHA-256, so resume downloads it again (the second
        // request) before it goes to the installer.
        Files.write(savedApk().toPath(), "changed".getBytes(UTF_8));

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Host.await(() -> overlay() == null);
        assertEquals(2, requests(".apk"));
        assertInstallerGotTheApk();
    }

    // ---- 7. back ------------------------------------------------------------------------------

    @Test
    public void backClosesTheOptionalOverlayThenLeaves() {
        publish(2, 1);
        launch();
        // The first back press closes the optional overlay without finishing; the second leaves
        // the activity.
        activity.onBackPressed();
        assertNull(overlay());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backIsIgnoredUnderTheForcedOverlay() {
        publish(3, 2);
        launch();
        // Under the forced overlay back changes nothing and does not finish.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.update_forced_text), text(R.id.update_message));
        assertFalse(activity.isFinishing());
    }

    // ---- helpers ------------------------------------------------------------------------------

    private void publish(int versionCode, int minVersionCode) {
        // Serves the APK and a latest.json naming it shell-2.apk with its hash and size;
        // versionName is fixed and not checked here.
        files.put(apkPath(), APK);
        files.put(URI.create(config.updateManifestUrl).getPath(), String.format(
                "{\"versionCode\": %d, \"minVersionCode\": %d, \"versionName\": \"2.0\","
                        + " \"apk\": \"shell-2.apk\", \"sha256\": \"%s\", \"size\": %d}",
                versionCode, minVersionCode, sha(APK), APK.length).getBytes(UTF_8));
    }

    /** Offers an optional update, downloads it and stops at the missing install permission. */
    private void downloadUntilThePermissionIsAsked() {
        publish(2, 1);
        launch();
        click(R.id.update_primary);
        awaitMessage(R.string.update_permission_text);
    }

    private String apkPath() {
        // Resolves shell-2.apk against the manifest URL, so a manifest at /x/latest.json gives
        // /x/shell-2.apk. Only the path is kept, matching the key the handler looks up.
        return URI.create(config.updateManifestUrl).resolve("shell-2.apk").getPath();
    }

    private static String sha(byte[] bytes) {
        return Sha256.hex(Sha256.digest().digest(bytes));
    }

    /** Launches and waits until the launch check has answered. */
    private void launch() {
        controller = Host.launch();
        activity = controller.get();
        // The launch has settled once the page shows or the overlay's primary button exists.
        Host.await(() -> page().getVisibility() == View.VISIBLE || overlay() != null);
    }

    private WebView page() {
        return activity.getBridge().getWebView();
    }

    /**
     * The overlay is judged present by its primary button; null means it is not attached.
     */
    private View overlay() {
        return activity.findViewById(R.id.update_primary);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idles the looper once, so the click's posted work runs before the next assertion.
        Host.await(() -> true);
    }

    private void awaitMessage(int string) {
        Host.await(() -> overlay() != null
                && activity.getString(string).equals(text(R.id.update_message)));
    }

    /**
     * Sums the counts over all paths ending in suffix, giving 0 if none was requested.
     */
    private int requests(String suffix) {
        return requests.entrySet().stream().filter(e -> e.getKey().endsWith(suffix))
                .mapToInt(e -> e.getValue().get()).sum();
    }

    private File savedApk() {
        // Where the tests expect the download: uch-update in the cache dir.
        return new File(activity.getCacheDir(), "uch-update/shell-2.apk");
    }

    /**
     * Consumes the next started intent. It must be a view intent for a content URI from this app's
     * FileProvider, with the APK MIME type and a read grant.
     */
    private void assertInstallerGotTheApk() {
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals(activity.getPackageName() + ".fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
