/*
 * Builds one JavaMail session per instance from Gmail's SMTP defaults plus any mail.* system
 * overrides, and acts as that session's authenticator, so sendMail needs only the message fields.
 * The session asks getPasswordAuthentication for the constructor's credentials whenever the server
 * requires a login.
 */
package com.cybedex.hr.exceptionlibrary.utils;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends mail through Gmail's SMTP server (SSL, port 465) with the given account. Any "mail.*"
 * system property overrides the settings, e.g. -Dmail.smtp.host=localhost -Dmail.smtp.port=2525
 * -Dmail.smtp.ssl.enable=false sends to a local server.
 */
public class GMailSender extends Authenticator {

    private final String user;
    private final String password;
    private final Session session;

    public GMailSender(String user, String password) {
        this.user = user;
        this.password = password;

        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.host", "smtp.gmail.com");
        props.setProperty("mail.smtp.port", "465");
        props.setProperty("mail.smtp.ssl.enable", "true");
        props.setProperty("mail.smtp.auth", "true");
        // Copied after the defaults, so a system property of the same name replaces the default;
        // names outside mail.* are ignored.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("mail.")) {
                props.setProperty(name, System.getProperty(name));
            }
        }
        // Session.getInstance builds a new session rather than the shared default one, so each
        // sender keeps its own settings and credentials.
        session = Session.getInstance(props, this);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }

    /**
     * recipients: one address or several separated by commas.
     */
    public synchronized void sendMail(String subject, String body, String sender, String recipients) throws Exception {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(sender));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        message.setSubject(subject);
        message.setText(body);
        Transport.send(message);
    }
}
