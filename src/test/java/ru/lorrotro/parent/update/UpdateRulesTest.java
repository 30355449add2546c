/*
 * The rules that the update jobs rest on: what latest.json must hold, the decision and the check
 * interval, where the APK may come from, which links are the shell's own, and the checksum of a
 * saved APK.
 */
package ru.lorrotro.parent.update;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test feeds hand-built inputs to the update classes and checks both the accepted form and
 * one rejected variant per rule, mostly by editing one field of a valid sample.
 */
public class UpdateRulesTest {

    /**
     * A well-formed 64-character hex digest in upper case; the manifest test expects it back
     * lower-cased.
     */
    private static final String SHA = "AB".repeat(32);
    /**
     * The version name is padded with spaces so that parsing is shown to trim it to "2.1".
     */
    private static final String VALID = "{\"versionCode\": 7, \"minVersionCode\": 5, \"versionName\": \" 2.1 \","
            + " \"apk\": \"shell-7.apk\", \"sha256\": \"" + SHA + "\", \"size\": 1000}";
    /**
     * One hour in milliseconds, the unit the interval checks use.
     */
    private static final long HOUR = 3_600_000L;

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void manifestIsCheckedFieldByField() {
        UpdateManifest manifest = UpdateManifest.parse(VALID);
        assertEquals("2.1", manifest.versionName);
        assertEquals(SHA.toLowerCase(), manifest.sha256);
        assertEquals(1000, manifest.size);

        assertNull(UpdateManifest.parse("not json"));
        // Renaming the key leaves size missing, and a missing field rejects the whole manifest.
        assertNull(UpdateManifest.parse(VALID.replace("\"size\": 1000", "\"length\": 1000")));
        // A number given as a JSON string is refused rather than converted.
        assertNull(UpdateManifest.parse(VALID.replace("\"versionCode\": 7", "\"versionCode\": \"7\"")));
        assertNull(UpdateManifest.parse(VALID.replace("\"versionCode\": 7", "\"versionCode\": 0")));
        assertNull(UpdateManifest.parse(VALID.replace("\"minVersionCode\": 5", "\"minVersionCode\": -1")));
        // 2147483648 is one past the largest int, so a code outside int range is rejected.
        assertNull(UpdateManifest.parse(VALID.replace("\"versionCode\": 7", "\"versionCode\": 2147483648")));
        assertNull(UpdateManifest.parse(VALID.replace(" 2.1 ", "   ")));
        // A 65-character name is rejected, while the trimmed three-character one above passes.
        assertNull(UpdateManifest.parse(VALID.replace(" 2.1 ", "2".repeat(65))));
        // A parent-directory step in the APK name is refused, as is a name without the .apk ending
        // below.
        assertNull(UpdateManifest.parse(VALID.replace("shell-7.apk", "../shell-7.apk")));
        assertNull(UpdateManifest.parse(VALID.replace("shell-7.apk", "shell-7.zip")));
        // Still 64 characters, but the last one is not hex.
        assertNull(UpdateManifest.parse(VALID.replace(SHA, SHA.substring(1) + "g")));
        assertNull(UpdateManifest.parse(VALID.replace("\"size\": 1000", "\"size\": 0")));
    }

    @Test
    public void decisionComparesWithTheInstalledVersion() {
        UpdateManifest manifest = UpdateManifest.parse(VALID);
        assertEquals(UpdateDecision.NONE, UpdatePolicy.decide(7, manifest));
        // Installed 5 equals minVersionCode yet is below versionCode 7, so the update is offered
        // but not required.
        assertEquals(UpdateDecision.OPTIONAL, UpdatePolicy.decide(5, manifest));
        assertEquals(UpdateDecision.FORCED, UpdatePolicy.decide(4, manifest));
        // With no manifest, as after a failed parse, nothing is proposed.
        assertEquals(UpdateDecision.NONE, UpdatePolicy.decide(1, null));
    }

    @Test
    public void checkIsDueOnceTheIntervalHasPassed() {
        long last = 1_000 * HOUR;
        // A last check of 0, as before any check, makes one due at once.
        assertTrue(UpdatePolicy.isCheckDue(last, 0, 6));
        assertFalse(UpdatePolicy.isCheckDue(last + 6 * HOUR - 1, last, 6));
        assertTrue(UpdatePolicy.isCheckDue(last + 6 * HOUR, last, 6));
        // A clock earlier than the last check also counts as due.
        assertTrue(UpdatePolicy.isCheckDue(last - 1, last, 6));
    }

    @Test
    public void apkComesFromBesideTheManifestOnly() {
        String manifest = "https://lk.example/updates/latest.json";
        // A bare file name resolves against the manifest's directory.
        assertEquals("https://lk.example/updates/shell-7.apk", UpdateUrls.apkUrl(manifest, "shell-7.apk"));
        assertNull(UpdateUrls.apkUrl(manifest, "https://evil.example/shell-7.apk"));
        assertNull(UpdateUrls.apkUrl(manifest, "http://lk.example/shell-7.apk"));
        assertNull(UpdateUrls.apkUrl("ftp://lk.example/latest.json", "shell-7.apk"));
        assertNull(UpdateUrls.apkUrl(manifest, "shell 7.apk"));
    }

    @Test
    public void internalLinksLieUnderTheCabinetOrApiAddress() {
        String app = "https://lk.example/app/";
        String api = "https://api.example:8443/";
        assertTrue(InternalUrl.matches("https://LK.example/app/x", app, api));
        assertTrue(InternalUrl.matches("HTTPS://lk.example:443/app/", app, api));
        assertTrue(InternalUrl.matches("https://api.example:8443/v1", app, api));
        // Without a port the default 443 is compared, which differs from 8443.
        assertFalse(InternalUrl.matches("https://api.example/v1", app, api));
        // "/application" shares the text prefix "/app" but not the path segment, so it does not
        // match.
        assertFalse(InternalUrl.matches("https://lk.example/application", app, api));
        assertFalse(InternalUrl.matches("https://lk.example/app/../admin", app, api));
        assertFalse(InternalUrl.matches("https://lk.example.org/app/", app, api));
        assertFalse(InternalUrl.matches("http://lk.example/app/", app, api));
        // The part before "@" is user info; the real host is the other one.
        assertFalse(InternalUrl.matches("https://lk.example@evil.example/app/", app, api));
        assertFalse(InternalUrl.matches("https://lk.example/app/ x", app, api));
        assertFalse(InternalUrl.matches(null, app, api));
    }

    @Test
    public void savedApkMatchesItsChecksum() throws Exception {
        File apk = folder.newFile("shell.apk");
        Files.write(apk.toPath(), "abc".getBytes(UTF_8));
        // Given in upper case, and expected to equal the digest of the three bytes written above.
        String sha = "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD";
        assertTrue(Sha256.matches(apk, sha));
        assertFalse(Sha256.matches(apk, SHA));
        // A missing file yields false instead of an exception.
        assertFalse(Sha256.matches(new File(folder.getRoot(), "missing.apk"), sha));
    }
}
