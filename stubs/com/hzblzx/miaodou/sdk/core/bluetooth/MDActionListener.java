// Stand-in for the Miaodou door SDK's callback interface (the SDK drives a Bluetooth door device).
package com.hzblzx.miaodou.sdk.core.bluetooth;

import com.hzblzx.miaodou.sdk.core.model.MDVirtualKey;

public interface MDActionListener {

    void findAvaliableKey(MDVirtualKey mdVirtualKey);

    void scaningDevices();

    void onError(int code, int detail);

    void onComplete(int code, MDVirtualKey mdVirtualKey);
}
