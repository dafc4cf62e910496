// Stand-in for azhon appupdate's download listener (not served; the callers use its obfuscated
// names): a() start, a(max, progress), a(File) done, a(Exception) error, cancel().
package com.azhon.appupdate.c;

import java.io.File;

public interface b_2 {
    void a();

    void a(int max, int progress);

    void a(File apk);

    void a(Exception e);

    void cancel();
}
