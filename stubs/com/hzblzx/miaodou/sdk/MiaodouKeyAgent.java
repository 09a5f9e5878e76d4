// Stand-in for the Miaodou door SDK's agent (the real one opens a Bluetooth door device, which
// is not here). openDoor answers the registered listener later on the main thread, as a device
// would: onComplete for a key whose four fields are all given, onError otherwise.
package com.hzblzx.miaodou.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.hzblzx.miaodou.sdk.core.bluetooth.MDActionListener;
import com.hzblzx.miaodou.sdk.core.model.MDVirtualKey;

public class MiaodouKeyAgent {

    private static MDActionListener listener;

    public static void init(Context context) {
    }

    public static void registerBluetooth(Context context) {
    }

    public static void setMDActionListener(MDActionListener actionListener) {
        listener = actionListener;
    }

    public static void openDoor(Context context, final String userId, final String keyName,
                                final String community, final String keyId) {
        final MDActionListener target = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(keyName)
                        || TextUtils.isEmpty(community) || TextUtils.isEmpty(keyId)) {
                    target.onError(1, 0);
                } else {
                    target.onComplete(0, new MDVirtualKey());
                }
            }
        });
    }

    public static void unregisterMiaodouAgent() {
        listener = null;
    }
}
