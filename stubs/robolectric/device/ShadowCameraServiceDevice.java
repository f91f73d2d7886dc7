// Stand-in for the device's camera service (a device), set for every Robolectric sandbox in
// robolectric.properties: Robolectric's own CameraManager shadow, plus cameras the host side marks
// unreachable, whose characteristics can then not be read, as when the service is disconnected.
// The host side clears unreachable between runs.
package device;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(CameraManager.class)
public class ShadowCameraServiceDevice extends ShadowCameraManager {
    public static final Set<String> unreachable = ConcurrentHashMap.newKeySet();

    @Implementation
    @Override
    protected CameraCharacteristics getCameraCharacteristics(String cameraId) {
        if (unreachable.contains(cameraId)) {
            // CameraManager declares this checked exception; Robolectric's shadow does not.
            throw ShadowCameraServiceDevice.<RuntimeException>asUnchecked(
                new CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED, "Camera service is unreachable"));
        }
        return super.getCameraCharacteristics(cameraId);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T asUnchecked(Throwable e) throws T {
        throw (T) e;
    }
}
