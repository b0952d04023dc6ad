/*
 * Runnable that FacebookLinkCallback posts to the UI thread; it continues the splash chain with
 * the callback's saved iterator.
 */
package quest.forgempire.app36.twa;

class ResumeRunnable implements Runnable {
    final FacebookLinkCallback callback;

    ResumeRunnable(FacebookLinkCallback callback) {
        this.callback = callback;
    }
    @Override
    public void run() {
        callback.step.activity.runNextStep(callback.iterator);
    }
}
