// Stand-in for the server core: the mail service, sending HTML mails by SMTP to the server the settings name (mail.host, mail.port, mail.from).
package org.talleto.mail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.talleto.api.mail.MailService;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ArtifactoryProperties;
import org.springframework.stereotype.Service;

@Service
public class MailServiceImpl implements MailService {

    /**
     * Sends one mail to all the recipients; fails when no mail server is set or the server refuses a step.
     */
    @Override
    public void sendMail(String[] recipients, String subject, String body) throws Exception {
        ArtifactoryProperties settings = ArtifactoryHome.get().getArtifactoryProperties();
        String host = settings.getProperty("mail.host", null);
        if (host == null) {
            throw new IllegalStateException("No mail server is set (mail.host)");
        }
        int port = Integer.parseInt(settings.getProperty("mail.port", "25"));
        String from = settings.getProperty("mail.from", "talleto@localhost");
        try (Socket socket = new Socket(host, port);
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            expect(in, "220");
            command(out, in, "HELO localhost", "250");
            command(out, in, "MAIL FROM:<" + from + ">", "250");
            for (String recipient : recipients) {
                command(out, in, "RCPT TO:<" + recipient + ">", "250");
            }
            command(out, in, "DATA", "354");
            StringBuilder message = new StringBuilder()
                    .append("From: ").append(from).append("\r\n")
                    .append("To: ").append(String.join(", ", recipients)).append("\r\n")
                    .append("Subject: ").append(subject).append("\r\n")
                    .append("Content-Type: text/html; charset=UTF-8\r\n\r\n");
            for (String line : body.split("\r?\n", -1)) {
                message.append(line.startsWith(".") ? "." : "").append(line).append("\r\n");
            }
            command(out, in, message + ".", "250");
            command(out, in, "QUIT", "221");
        }
    }

    private static void command(Writer out, BufferedReader in, String line, String expected) throws IOException {
        out.write(line + "\r\n");
        out.flush();
        expect(in, expected);
    }

    private static void expect(BufferedReader in, String expected) throws IOException {
        String reply = in.readLine();
        while (reply != null && reply.length() > 3 && reply.charAt(3) == '-') {
            reply = in.readLine();
        }
        if (reply == null || !reply.startsWith(expected)) {
            throw new IOException("The mail server answered '" + reply + "', expected " + expected);
        }
    }
}
