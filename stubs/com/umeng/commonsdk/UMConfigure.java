// Stand-in for the Umeng analytics SDK (not served by any registry reached here; an analytics service is not
// rebuilt): preInit only records what it was given.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static volatile String appKey;
    public static volatile String channel;

    public static void preInit(Context context, String appKey, String channel) {
        UMConfigure.appKey = appKey;
        UMConfigure.channel = channel;
    }
}
