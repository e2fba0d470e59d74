/*
 * Gathers the types through which the native side runs shell work in Java: a process interface
 * opened, awaited and closed in that order, a shortcut interface, and the immutable Result that
 * pclose returns.
 */
package jp.co.telvezo.orcp1.host;

/**
 * Holds only nested types: the shell commands that the native side runs through Java.
 * Result codes: 0 EOK, 3 EINPROGRESS, 7 EILLSTAT, 8 EXEC_ERR_MAX.
 */
final public class Shell {
    /**
     * Immutable: all three fields are final and set only by the constructor; error holds one of
     * the result codes named above.
     */
    static public class Result {
        public Result(int error, int exitCode, String message) {
            this.error = error;
            this.exitCode = exitCode;
            this.message = message;
        }
        public final int error;
        public final int exitCode;
        public final String message;
    }

    /** A command line run as a process. */
    public interface IShellProcess {
        /**
         * Calls are expected in this order: popen, then pwait, then pclose, which gives the
         * Result.
         */
        int popen(String command);

        int pwait();

        Result pclose();
    }

    /** A named shortcut, such as a settings screen. */
    public interface IShellShortcut {
        int exec(String command);
    }
}
