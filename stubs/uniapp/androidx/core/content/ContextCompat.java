// Stand-in for androidx.core's ContextCompat (its registry is out of reach here): hands on to the
// framework's own permission check.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
