package org.apache.android.mail;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends plain-text mail through one SMTP server with a login. Port 465 uses implicit SSL; any
 * other port connects in plain text.
 */
public class MailSender {

    private static final int SSL_PORT = 465;

    private final String mUser;
    private final String mPassword;
    private final Session mSession;

    public MailSender(String host, int port, String user, String password) {
        mUser = user;
        mPassword = password;

        Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", String.valueOf(port));
        props.put("mail.smtp.auth", "true");
        if (port == SSL_PORT) {
            props.put("mail.smtp.ssl.enable", "true");
        }
        mSession = Session.getInstance(props);
    }

    /**
     * recipients is one address or a comma-separated list of addresses.
     */
    public void sendMail(String subject, String body, String sender, String recipients) throws Exception {
        MimeMessage message = new MimeMessage(mSession);
        message.setFrom(new InternetAddress(sender));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        message.setSubject(subject, "UTF-8");
        message.setText(body, "UTF-8");
        message.setSentDate(new Date());
        Transport.send(message, mUser, mPassword);
    }
}
