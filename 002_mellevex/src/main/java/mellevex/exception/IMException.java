package mellevex.exception;

/**
 * General application exception; its message may be shown to the user.
 */
public class IMException extends Exception {
    /**
     * Changing it breaks reading instances serialized before the change.
     */
    private static final long serialVersionUID = 1L;

    public IMException(String message) {
        super(message);
    }
}
