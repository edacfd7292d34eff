/*
 * Adapts an HttpRequest to Runnable so any executor can queue it; run only calls perform.
 */
package unnamed;

/**
 * Runs one HttpRequest on the thread that runs this task.
 */
public final class RequestTask implements Runnable {
    final HttpRequest request;

    public RequestTask(HttpRequest request) {
        this.request = request;
    }

    @Override
    public final void run() {
        request.perform();
    }
}
