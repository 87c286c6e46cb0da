// Stand-in for the server core: the mail service (HTML mails to the recipients given).
package org.talleto.api.mail;

public interface MailService {

    void sendMail(String[] recipients, String subject, String body) throws Exception;
}
