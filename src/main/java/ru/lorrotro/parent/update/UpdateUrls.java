/*
 * Builds the APK download address from the manifest address and the file name in the manifest. It
 * rejects anything malformed and any result that would leave the manifest's scheme or host.
 */
package ru.lorrotro.parent.update;

import java.net.URI;

/**
 * Адреса файлов обновления.
 */
public final class UpdateUrls {

    private UpdateUrls() {
    }

    /**
     * Адрес APK, лежащий рядом с {@code latest.json}.
     *
     * <p>Имя из manifest разрешается относительно адреса latest.json через {@link URI#resolve};
     * результат принимается только с той же схемой и тем же хостом.
     *
     * @return адрес на том же хосте и с той же схемой ({@code https} или {@code http}),
     *         иначе {@code null}
     */
    public static String apkUrl(String updateManifestUrl, String apkName) {
        if (updateManifestUrl == null || apkName == null || apkName.isEmpty()) {
            return null;
        }
        URI manifest;
        URI apk;
        try {
            manifest = URI.create(updateManifestUrl.trim());
            String base = manifest.getScheme();
            if (base == null || manifest.getHost() == null) {
                return null;
            }
            if (!"https".equalsIgnoreCase(base) && !"http".equalsIgnoreCase(base)) {
                return null;
            }
            apk = manifest.resolve(apkName);
            // Абсолютное имя заменило бы схему и хост — поэтому сверяем их с исходными
            if (apk.getScheme() == null || !base.equalsIgnoreCase(apk.getScheme())) {
                return null;
            }
            if (apk.getHost() == null || !manifest.getHost().equalsIgnoreCase(apk.getHost())) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return apk.toString();
    }
}
