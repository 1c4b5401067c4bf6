package QuareNor;

/**
 * a failure of the data layer that Datahandler logs and goes on from
 */
public class CustomError extends Exception {

    /**
     * The cause is kept, so the log shows the underlying SQLException.
     */
    public CustomError(String msg, Throwable cause) {
        super(msg, cause);
    }
}
