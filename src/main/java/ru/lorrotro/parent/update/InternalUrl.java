/*
 * Says whether a URL lies under the cabinet address or under the API address (ShellWebViewClient
 * also asks it about the bridge's local address). A URL lies under a base when scheme and host
 * match ignoring case, the ports match (a missing port counts as the scheme's default) and its
 * normalized path begins with the base's path, which AppConfig makes end in "/". A null or
 * malformed URL is never internal.
 */
package ru.lorrotro.parent.update;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Свои адреса оболочки: кабинет и API.
 */
public final class InternalUrl {

    private InternalUrl() {
    }

    /** Лежит ли {@code url} под адресом кабинета или под адресом API. */
    public static boolean matches(String url, String appUrl, String apiUrl) {
        URI target = parse(url);
        return target != null && (under(target, appUrl) || under(target, apiUrl));
    }

    private static boolean under(URI target, String base) {
        URI root = parse(base);
        return root != null
                && root.getScheme().equalsIgnoreCase(target.getScheme())
                && root.getHost().equalsIgnoreCase(target.getHost())
                && port(root) == port(target)
                && path(target).startsWith(path(root));
    }

    /** Только абсолютный адрес с хостом, иначе {@code null}. */
    private static URI parse(String url) {
        if (url == null) {
            return null;
        }
        try {
            URI uri = new URI(url.trim()).normalize();
            return uri.getScheme() == null || uri.getHost() == null ? null : uri;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private static int port(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            return 443;
        }
        return "http".equalsIgnoreCase(uri.getScheme()) ? 80 : -1;
    }

    private static String path(URI uri) {
        String path = uri.getRawPath();
        return path == null || path.isEmpty() ? "/" : path;
    }
}
