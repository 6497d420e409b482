// Stand-in for the desugar runtime's ThrowableExtension (added by the Android build tools, not a
// Maven artifact): prints the stack trace.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    public static void printStackTrace(Throwable t) {
        t.printStackTrace();
    }
}
