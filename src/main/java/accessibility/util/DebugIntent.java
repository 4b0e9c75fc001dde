package accessibility.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * DebugIntent is a subclass of Intent that, in strict mode, stores the stack trace
 * of its creation as the "CREATION_STACK_TRACE" extra.
 */
public class DebugIntent extends Intent {
    public DebugIntent() {
        super();
        addStackTrace();
    }

    /**
     * Runs after super() in every constructor. The new Error only captures the current call stack
     * as text.
     */
    private void addStackTrace() {
        if(ErrorReporter.isStrictMode()) {
            // Outside strict mode the extra is never added.
            this.putExtra("CREATION_STACK_TRACE", Logger.stackTraceToString(new Error()));
        }
    }

    public DebugIntent(String action) {
        super(action);
        addStackTrace();
    }

    public DebugIntent(Context packageContext, Class<?> cls) {
        super(packageContext,cls);
        addStackTrace();
    }

    public DebugIntent(String action, Uri uri) {
        super(action,uri);
        addStackTrace();
    }

}
