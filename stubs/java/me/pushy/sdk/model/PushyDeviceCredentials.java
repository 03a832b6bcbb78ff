// Stand-in for the push service's SDK (not served by any registry), not the real one: the
// credentials of this device's push registration.
package me.pushy.sdk.model;

public class PushyDeviceCredentials {
    public String token;

    public PushyDeviceCredentials(String token) {
        this.token = token;
    }
}
