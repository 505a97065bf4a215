/*
 * Checks MailSender against an in-process GreenMail SMTP server on a free loopback port. One send
 * to a comma-separated recipient list must arrive once per recipient, with its subject, sender and
 * body intact. A send with a wrong password must throw an authentication failure and deliver
 * nothing.
 */
package org.apache.android.mail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;

import jakarta.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MailSenderTest {

    @Test
    public void deliversOneMailAfterLoggingIn() throws Exception {
        // dynamicPort lets the server pick a free port, which is read back after start.
        GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        // This login and password are the ones the first sender uses; the second sender passes a
        // different password and must be refused.
        server.setUser("crash@reports.example", "crash@reports.example", "secret");
        server.start();
        try {
            int port = server.getSmtp().getPort();
            new MailSender("127.0.0.1", port, "crash@reports.example", "secret").sendMail("[App error]",
                    "Kernel Ver: ș\njava.lang.RuntimeException", "crash@reports.example",
                    "office@company.example, dev@company.example");

            MimeMessage[] received = server.getReceivedMessages();
            assertEquals(2, received.length); // one copy for each recipient
            assertEquals("[App error]", received[0].getSubject());
            assertEquals("crash@reports.example", received[0].getFrom()[0].toString());
            assertEquals(2, received[0].getAllRecipients().length);
            // The body's line feed comes back as CR LF because SMTP carries text lines ending in
            // CR LF; trim drops the trailing line end.
            assertEquals("Kernel Ver: ș\r\njava.lang.RuntimeException", ((String) received[0].getContent()).trim());

            try {
                new MailSender("127.0.0.1", port, "crash@reports.example", "wrong")
                        .sendMail("[App error]", "x", "crash@reports.example", "office@company.example");
                fail("a refused login must throw");
            } catch (javax.mail.AuthenticationFailedException expected) {
                // The count is still 2, showing the refused login delivered nothing.
                assertEquals(2, server.getReceivedMessages().length);
            }
        } finally {
            server.stop();
        }
    }
}
