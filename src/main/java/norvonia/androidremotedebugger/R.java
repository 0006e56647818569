package norvonia.androidremotedebugger;

/**
 * Resources
 */

@SuppressWarnings("all")
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int android_remote_debugger_ic_bug = 2131230861;
    }
}
