package android.support.v4.content;

import android.content.Context;
import android.os.Process;

/**
 * Stand-in for the support library's ContextCompat (the registry's support-v4 r7 lacks this call):
 * hands on to the framework's own permission check.
 */
public class ContextCompat {
    public static int checkSelfPermission( Context context, String permission ) {
        return context.checkPermission( permission, Process.myPid(), Process.myUid() );
    }
}
