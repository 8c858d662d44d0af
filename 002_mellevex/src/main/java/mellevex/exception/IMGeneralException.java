package mellevex.exception;

/**
 * Thrown when an operation is refused, e.g. a study that may not be edited.
 */
public class IMGeneralException extends IMException {
    /**
     * Changing it breaks reading instances serialized before the change.
     */
    private static final long serialVersionUID = 1L;

    public IMGeneralException(String message) {
        super(message);
    }
}
