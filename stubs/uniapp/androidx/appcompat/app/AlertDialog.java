// Stand-in for androidx.appcompat's AlertDialog (its registry is out of reach here): its Builder is
// the framework's own.
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog {
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
