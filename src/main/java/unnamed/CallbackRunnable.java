/*
 * Each run calls the stored listener's a method with bk.m and a null second argument.
 */
package unnamed;

public final class CallbackRunnable implements Runnable {
    public final vj listener;
    public CallbackRunnable(vj listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.a(bk.m, null);
    }
}
