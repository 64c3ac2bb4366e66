/*
 * Callback contract through which background tasks report a result or a rejection.
 */
package unnamed;

public interface TaskListener<T> {

    void launchNewHttpTask();

    void onTaskComplete(boolean isRejected, long timeStamp, final T responseObject);
}
