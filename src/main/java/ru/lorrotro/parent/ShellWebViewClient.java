/*
 * Decides for every navigation in the Capacitor WebView whether it loads inside or goes to another
 * app. Both shouldOverrideUrlLoading overloads go to handle, where false lets the WebView load and
 * true stops it. The checks run in order: inline schemes stay, addresses on the bridge's local host
 * stay, http or https addresses matching the cabinet or API stay, and everything else is sent out
 * as an ACTION_VIEW intent.
 */
package ru.lorrotro.parent;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.util.Locale;

import ru.lorrotro.parent.update.InternalUrl;

/**
 * Клиент WebView оболочки: свои адреса открываются внутри, все остальные — во внешнем
 * приложении.
 */
final class ShellWebViewClient extends BridgeWebViewClient {

    private final AppConfig config;
    private final Context context;

    /** Локальный адрес, с которого Bridge отдаёт встроенное приложение. */
    private final String localUrl;

    ShellWebViewClient(Bridge bridge, Context context, AppConfig config) {
        super(bridge);
        this.context = context;
        this.config = config;
        // The local URL is read once, when the client is built, and reused for every navigation.
        this.localUrl = bridge.getLocalUrl();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handle(request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The older String-based callback is parsed into a Uri so that both callbacks follow the
        // same rules.
        return handle(Uri.parse(url));
    }

    /**
     * @return {@code true}, если переход остановлен и дальше здесь делать нечего
     */
    private boolean handle(Uri uri) {
        if (uri == null) {
            return false;
        }
        // The scheme is lowercased, so "HTTPS" is treated as https. A URL with no scheme becomes
        // "", matches none of the inside cases, and is sent outside.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);

        // data:, blob:, about: и javascript: остаются в WebView.
        if ("data".equals(scheme) || "blob".equals(scheme)
                || "about".equals(scheme) || "javascript".equals(scheme)) {
            return false;
        }

        String url = uri.toString();

        // Встроенное приложение грузится как обычно: тот же хост и порт, что у локального адреса.
        if (localUrl != null && !localUrl.isEmpty() && InternalUrl.matches(url, localUrl, null)) {
            return false;
        }

        // Адреса кабинета и API открываются внутри.
        if ("http".equals(scheme) || "https".equals(scheme)) {
            if (InternalUrl.matches(url, config.appUrl, config.apiUrl)) {
                return false;
            }
        }

        return openOutside(uri);
    }

    private boolean openOutside(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets startActivity succeed from whatever Context was passed to the constructor.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // Нет приложения для ссылки — переход просто отменяется.
        }
        // This returns true even when no app took the link, so the WebView never loads a foreign
        // address itself.
        return true;
    }
}
