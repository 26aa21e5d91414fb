package unnamed;

/** Prints a failure with what was being done, and lets the game go on. */
public final class ErrorLog {
    private ErrorLog() {
    }

    public static void log(Exception e, String what) {
        System.out.println(what);
        e.printStackTrace();
    }
}
