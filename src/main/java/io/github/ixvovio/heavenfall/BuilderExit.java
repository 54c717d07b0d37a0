/*
 * Formats a process exit code for logs, treating codes 129 to 159 as 128 plus the killing signal
 * and naming common crash and stop signals.
 */
package io.github.ixvovio.heavenfall;

public final class BuilderExit {

    private BuilderExit() {
    }

    public static String describe(int code) {
        // 137 gives exit 137 (killed by signal 9, SIGKILL: the system ended the build), 130 gives
        // exit 130 (killed by signal 2), and 128 stays plain.
        if (code > 128 && code < 160) {
            int signal = code - 128;
            String name = name(signal);
            return "exit " + code + " (killed by signal " + signal
                + (name != null ? ", " + name + ")" : ")");
        }
        return "exit " + code;
    }

    private static String name(int signal) {
        switch (signal) {
            case 4:  return "SIGILL: the build crashed";
            case 6:  return "SIGABRT: the build aborted";
            case 7:  return "SIGBUS: the build crashed";
            case 8:  return "SIGFPE: the build crashed";
            case 9:  return "SIGKILL: the system ended the build";
            case 11: return "SIGSEGV: the build crashed";
            case 13: return "SIGPIPE: its output was closed";
            case 15: return "SIGTERM: asked to stop";
            default: return null;
        }
    }

}
