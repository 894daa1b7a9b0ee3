// Stand-in for the Huawei HMS Scan Kit: the result callback of the scan view (RemoteView).
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

public interface OnResultCallback {
    void onResult(HmsScan[] result);
}
