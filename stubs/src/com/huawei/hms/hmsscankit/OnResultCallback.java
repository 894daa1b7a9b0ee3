// Stand-in for the Huawei HMS Scan Kit: a plain view without a camera, so that the code can run.
package com.huawei.hms.hmsscankit;

import com.huawei.hms.ml.scan.HmsScan;

public interface OnResultCallback {
    void onResult(HmsScan[] result);
}
