// Stand-in for the device's graphics buffers behind ImageReader images (a device), set for every
// Robolectric sandbox in robolectric.properties: each image posted to a reader's surface carries a
// hardware buffer of the image's size, which Robolectric's own image shadow leaves out.
package device;

import android.hardware.HardwareBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowSurfaceImageDevice extends ShadowImageReader.ShadowSurfaceImage {
    @Implementation
    protected HardwareBuffer nativeGetHardwareBuffer() {
        return HardwareBuffer.create(getWidth(), getHeight(), HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }
}
