// Stand-in for the server core: an access token to create for a subject that is no user of this server.
package org.talleto.api.security.access;

public class GenericTokenSpec extends TokenSpec<GenericTokenSpec> {

    private final String subject;
    private Long expiresIn;

    private GenericTokenSpec(String subject) {
        this.subject = subject;
    }

    public static GenericTokenSpec create(String subject) {
        return new GenericTokenSpec(subject);
    }

    public GenericTokenSpec expiresIn(Long seconds) {
        expiresIn = seconds;
        return this;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public Long getExpiresIn() {
        return expiresIn;
    }
}
