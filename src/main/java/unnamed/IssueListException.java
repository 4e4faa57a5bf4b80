/*
 * A messaging exception that carries three optional groups of addresses, labelled errors, warnings
 * and notes, alongside its message and cause.
 */
package unnamed;

import javax.mail.Address;
import javax.mail.MessagingException;

public class IssueListException extends MessagingException {
    /**
     * These fields are transient, so serialization skips them; the one-argument constructor leaves
     * all three null.
     */
    public transient Address[] errors;
    public transient Address[] warnings;
    public transient Address[] notes;

    public IssueListException(String message) {
        super(message);
    }
    public IssueListException(String message, Exception e, Address[] errors, Address[] warnings, Address[] notes) {
        super(message, e);
        this.errors = errors;
        this.warnings = warnings;
        this.notes = notes;
    }
}
