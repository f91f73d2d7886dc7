// Stand-in for GeckoView (a host, not served by the registries): keeps what it was asked to clear.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

public class StorageController {
    public static class ClearFlags {
        public static final long ALL = (1L << 9) - 1;
    }

    public final List<Long> clearedFlags = new ArrayList<>();

    public GeckoResult<Void> clearData(long flags) {
        clearedFlags.add(flags);
        return GeckoResult.fromValue(null);
    }
}
