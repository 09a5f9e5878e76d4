// Stand-in for the Miaodou door SDK's virtual key: the key a door was opened with. The module
// reads none of its members.
package com.hzblzx.miaodou.sdk.core.model;

public class MDVirtualKey {
}
