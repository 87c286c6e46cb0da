/*
 * Turns a per-user map of watch events into one notification mail per user. The constructor looks
 * up MailService and UserGroupService from the context. sendEvents loads the body template from a
 * properties resource on the classpath and resolves each username to an email address. It then
 * fills the template's first placeholder with that user's events, each followed by an HTML line
 * break.
 */
package org.talleto.addon.event;

import com.google.common.collect.TreeMultimap;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.event.api.WatchEvent;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.mail.MailService;
import org.talleto.api.security.UserGroupService;
import org.talleto.security.UserInfo;
import org.talleto.util.EmailException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class WatchEventSender {

    private static final Logger log = LoggerFactory.getLogger(WatchEventSender.class);

    private TreeMultimap<String, WatchEvent> eventMap;

    private MailService mailService;

    private UserGroupService userGroupService;

    public WatchEventSender(TreeMultimap<String, WatchEvent> eventMap) {
        this.eventMap = eventMap;
        mailService = ContextHelper.get().beanForType(MailService.class);
        userGroupService = ContextHelper.get().beanForType(UserGroupService.class);
    }

    public void sendEvents() throws Exception {
        InputStream stream = null;
        try {
            stream = getClass().getResourceAsStream("/org/talleto/addon/watch/events.properties");
            ResourceBundle resourceBundle = new PropertyResourceBundle(stream);
            String bodyTemplate = resourceBundle.getString("body");
            //Send the mail for all members in the list
            Set<String> userSet = eventMap.keySet();
            // Users are visited in the TreeMultimap's sorted order. A user unknown to
            // UserGroupService, or one with a blank email, gets no mail, and the loop moves on to
            // the next user.
            for (String username : userSet) {
                UserInfo userInfo;
                try {
                    userInfo = userGroupService.findUser(username);
                } catch (UsernameNotFoundException unfe) {
                    log.warn("Error sending watch event: " + unfe.getMessage());
                    //Skip sending mail for this user
                    continue;
                }
                String userEmail = userInfo.getEmail();
                if (StringUtils.isNotBlank(userEmail)) {
                    //Create the message body with the user specific event list
                    SortedSet<WatchEvent> eventSet = eventMap.get(username);
                    String eventListBlock = getEventListBlock(eventSet);
                    // The event block replaces the {0} placeholder; MessageFormat rules apply to
                    // the template, so single quotes in it act as escapes.
                    String message = MessageFormat.format(bodyTemplate, eventListBlock);
                    mailService.sendMail(new String[]{userEmail}, "Event Notification", message);
                    log.debug(String.format("Sent watch event mail notification to user: '%s'", username));
                }
            }
        } catch (EmailException e) {
            // Only mail failures are handled here. Rethrowing ends the loop, so users later in the
            // order get no mail, and the caller's error handling runs.
            log.error("Error while sending watch events message.", e);
            throw e;
        } finally {
            // Closes the template stream on every path, including when sending throws.
            IOUtils.closeQuietly(stream);
        }
    }

    private String getEventListBlock(Set<WatchEvent> eventSet) {
        StringBuilder builder = new StringBuilder();
        for (WatchEvent event : eventSet) {
            builder.append(event.toString()).append("<br>");
        }
        // A closing paragraph tag always follows the list, so an empty event set yields just
        // "<p>".
        builder.append("<p>");
        return builder.toString();
    }
}
