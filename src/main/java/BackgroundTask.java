/**
 * Performs a task, notifying a listener when it starts, finishes or fails.
 */
class BackgroundTask implements Runnable {

    /**
     * Listener.
     */
    private TaskListener listener;

    /**
     * Associated AppLoader object.
     */
    protected final AppLoader owner;

    /**
     * Constructs a new background task.
     */
    public BackgroundTask( AppLoader app ) {
        // Subclasses put the work in doWork; this class only runs it and reports to the listener.
        owner = app;
    }

    /**
     * Overridden upon extension and executes the task.
     */
    protected void doWork() {
    }

    /**
     * Runs the task.
     * Notifies the listener (calls the onStart() and onFinish() callbacks)
     * before and after the task is executed.
     */
    public final void run() {
        // onFinish runs only if onStart and doWork complete. An Exception from onStart, doWork or
        // onFinish goes to onError instead, while Errors are not caught.
        try {
            if( listener != null ) {
                listener.onStart();
            }

            doWork();

            if( listener != null ) {
                listener.onFinish();
            }

        } catch( Exception e) {
            if( listener != null ) {
                listener.onError( e );
            }
        }

    }

    /**
     * Sets the listener for the task.
     *
     * @param   listen    Sets the background task listener.
     */
    public final void setListener( TaskListener listen ) {
        // Optional. With null, the task runs without any callbacks.
        listener = listen;
    }

}
