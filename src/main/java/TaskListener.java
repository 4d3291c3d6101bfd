/**
 * Told by a BackgroundTask when it starts, finishes or fails.
 */
public interface TaskListener {

    /**
     * Called before the task's work.
     */
    void onStart();

    /**
     * Called after the work is done.
     */
    void onFinish();

    /**
     * Called instead of onFinish when the work fails.
     *
     * @param   e   What failed.
     */
    void onError( Exception e );

}
