/*
 * The rules of app-config.json that the start rests on: required addresses, the trailing slash,
 * the interval range, the JSON reading under them, and the file's limits as AppConfig.load reads it.
 */
package ru.lorrotro.parent;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.lorrotro.parent.update.Json;

/**
 * Robolectric supplies the Context and AssetManager that the load test needs; the parse tests run
 * under it as well.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    /**
     * The three address fields without braces, so tests can wrap them in {} or append more
     * members. appUrl carries a path that ends in a slash.
     */
    private static final String ADDRESSES = "\"appUrl\": \"https://lk.example/app/\","
            + " \"apiUrl\": \"https://api.example/\", \"updateManifestUrl\": \"https://lk.example/latest.json\"";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void addressesAreRequiredAndEndInSlash() {
        // updateManifestUrl is missing here.
        assertThrows(Json.JsonException.class, () -> AppConfig.parse(
                "{\"appUrl\": \"https://lk.example/app/\", \"apiUrl\": \"https://api.example/\"}"));
        // apiUrl is only spaces, and that fails like a missing address.
        assertThrows(Json.JsonException.class, () -> AppConfig.parse(
                "{" + ADDRESSES.replace("\"https://api.example/\"", "\"  \"") + "}"));
        // An appUrl without its trailing slash is rejected, not completed.
        assertThrows(Json.JsonException.class, () -> AppConfig.parse(
                "{" + ADDRESSES.replace("/app/", "/app") + "}"));
    }

    @Test
    public void intervalIsAnIntegerFromOneHourToAWeek() throws Exception {
        // Without the field the interval is 6 hours.
        assertEquals(6, AppConfig.parse("{" + ADDRESSES + "}").updateCheckIntervalHours);
        assertEquals(168, interval("168"));
        // Values outside 1 to 168 hours (168 is seven days) fall back to 6 instead of failing the
        // parse.
        assertEquals(6, interval("169"));
        assertEquals(6, interval("0"));
        // A fraction, a quoted string or an integer beyond long (which Json turns into a Double)
        // is not a Long, and each falls back to 6.
        assertEquals(6, interval("24.0"));
        assertEquals(6, interval("\"24\""));
        assertEquals(6, interval("99999999999999999999"));
    }

    @Test
    public void jsonIsReadWhole() throws Exception {
        AppConfig config = AppConfig.parse("{\"appUrl\": \"https:\\/\\/lk.example\\/\\u0061pp\\/\","
                + " \"apiUrl\": \"https://api.example/\", \"updateManifestUrl\": \"https://lk.example/l.json\","
                + " \"extra\": [true, false, null, -1.5e3, {\"tab\": \"\\t\"}]}");
        assertEquals("https://lk.example/app/", config.appUrl);
        // Each entry breaks one rule: no text, empty text, an array at the top, an unclosed
        // object, a second document, a leading zero, an unknown escape, a raw tab, a cut-off
        // literal and a trailing comma.
        for (String broken : new String[] {null, "", "[]", "{" + ADDRESSES, "{" + ADDRESSES + "} {}",
                "{" + ADDRESSES + ", \"x\": 01}", "{" + ADDRESSES + ", \"x\": \"\\q\"}",
                "{" + ADDRESSES + ", \"x\": \"\t\"}", "{" + ADDRESSES + ", \"x\": tru}",
                "{" + ADDRESSES + ", \"x\": [1,]}"}) {
            // The broken text is the assertion message, so a failure names the input that slipped
            // through.
            assertThrows(broken, Json.JsonException.class, () -> AppConfig.parse(broken));
        }
    }

    @Test
    public void aMissingBrokenOrOversizedFileStopsTheStart() throws Exception {
        String config = "{" + ADDRESSES + "}";
        // All characters are ASCII, so the padded file is exactly 16 * 1024 bytes and still loads.
        // One more space makes load refuse it.
        String padded = config + " ".repeat(16 * 1024 - config.length());
        assertEquals("https://lk.example/app/", AppConfig.load(withConfig(padded)).appUrl);
        assertThrows(IllegalStateException.class, () -> AppConfig.load(withConfig(padded + " ")));
        // A parse error comes out of load as IllegalStateException, the same as an oversized or
        // missing file.
        assertThrows(IllegalStateException.class, () -> AppConfig.load(withConfig("{\"appUrl\"")));
        assertThrows(IllegalStateException.class, () -> AppConfig.load(withConfig(null)));
    }

    private static int interval(String value) throws Json.JsonException {
        return AppConfig.parse("{" + ADDRESSES + ", \"updateCheckIntervalHours\": " + value + "}")
                .updateCheckIntervalHours;
    }

    /** A context whose assets hold only the given public/app-config.json, or nothing for null. */
    private Context withConfig(String text) throws Exception {
        // Builds a zip laid out like an APK and opens it through a fresh AssetManager, so
        // getAssets sees only this archive.
        File apk = folder.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            // For null an unrelated entry keeps the archive valid while app-config.json is absent.
            out.putNextEntry(new ZipEntry(text == null ? "assets/other.json" : "assets/public/app-config.json"));
            out.write(text == null ? new byte[0] : text.getBytes(UTF_8));
        }
        // The no-argument constructor and addAssetPath are reached by reflection.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }
}
