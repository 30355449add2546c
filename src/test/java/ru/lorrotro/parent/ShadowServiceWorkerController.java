/*
 * The host's part, not the app's: a device's WebView provider gives Capacitor's Bridge a
 * ServiceWorkerController, Robolectric has none and throws. This stand-in hands out one that accepts
 * the Bridge's client and does nothing with it. robolectric.properties registers it.
 */
package ru.lorrotro.parent;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
