/*
 * Wraps a non-null Runnable so that any Throwable it throws is printed and swallowed instead of
 * reaching the thread that runs it.
 */
package app.secure;

class SafeRunnable implements Runnable {

    private final Runnable runnable;

    public SafeRunnable(Runnable runnable) {
        if (runnable == null) {
            throw new NullPointerException("invalid argument: ori=null");
        }
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
