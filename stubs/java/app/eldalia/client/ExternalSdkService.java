// Stand-in for the device-management app (a host, not in this project): the Service behind
// app.eldalia.client / app.eldalia.client.ExternalSdkService. Its binder answers the fifteen
// queries from the device, organisation and auth values the host side puts in values, keyed by
// the query's name without "get" (DeviceId, DeviceTags, ...). A value it was never given is one
// it does not know, and the query throws.
package app.eldalia.client;

import android.content.Intent;
import android.os.IBinder;

import app.eldalia.sdk.external.ISdkService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ExternalSdkService extends android.app.Service {
    public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());

    public final ISdkService.Stub binder = new ISdkService.Stub() {
        @Override
        public String getDeviceId() {
            return (String) value("DeviceId");
        }

        @Override
        public String getDeviceSerial() {
            return (String) value("DeviceSerial");
        }

        @Override
        public String getDeviceTitle() {
            return (String) value("DeviceTitle");
        }

        @Override
        public String[] getDeviceTags() {
            return (String[]) value("DeviceTags");
        }

        @Override
        public String getOrgId() {
            return (String) value("OrgId");
        }

        @Override
        public String getOrgTitle() {
            return (String) value("OrgTitle");
        }

        @Override
        public String getOrgSlug() {
            return (String) value("OrgSlug");
        }

        @Override
        public String getMacAddressFixed() {
            return (String) value("MacAddressFixed");
        }

        @Override
        public String getMacAddressRandom() {
            return (String) value("MacAddressRandom");
        }

        @Override
        public String getIsAuthenticated() {
            return (String) value("IsAuthenticated");
        }

        @Override
        public String getAccessToken() {
            return (String) value("AccessToken");
        }

        @Override
        public String getRefreshToken() {
            return (String) value("RefreshToken");
        }

        @Override
        public String getExpiresDateUtc() {
            return (String) value("ExpiresDateUtc");
        }

        @Override
        public String getIsInitialized() {
            return (String) value("IsInitialized");
        }

        @Override
        public String getFingerprint() {
            return (String) value("Fingerprint");
        }
    };

    private Object value(String name) {
        synchronized (values) {
            if (!values.containsKey(name)) {
                throw new IllegalStateException(name + " is not known to the device-management app");
            }
            return values.get(name);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
