// Stand-in for the Qiniu SDK's UpCancellationSignal (only a parameter type here; uploads are not cancelled).
package com.qiniu.android.storage;

public interface UpCancellationSignal {
}
