package unnamed;

public class IssueListException extends IssueException {
    /**
     * These fields are transient, so they are null after deserialization. The one-argument
     * constructor leaves all three null.
     */
    public transient Issue[] errors;
    public transient Issue[] warnings;
    public transient Issue[] notes;

    public IssueListException(String message) {
        super(message);
    }
    public IssueListException(String message, Exception e, Issue[] errors, Issue[] warnings, Issue[] notes) {
        super(message, null);
        this.errors = errors;
        this.warnings = warnings;
        this.notes = notes;
    }
}
