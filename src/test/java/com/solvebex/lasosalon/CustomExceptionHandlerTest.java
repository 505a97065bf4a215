/*
 * Checks the crash handler under Robolectric. The first test checks that the installed default
 * handler is a CustomExceptionHandler, and that a freshly built one passes a crash to the default
 * handler set just before it was built. The second test starts a local SMTP server and points the
 * handler at it through system properties. It then crashes a thread and checks that one report
 * mail arrived before the crash was passed on. Each test restores the original default handler in
 * finally, so later tests in the same JVM see it again.
 */
package com.solvebex.lasosalon;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jakarta.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CustomExceptionHandlerTest {

    @Test
    public void aCrashIsHandedOnToThePreviousHandler() {
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // App.onCreate installs it in a build that is not debuggable, as this one is.
            assertTrue(installed instanceof CustomExceptionHandler);

            List<Object> handedOn = new ArrayList<>();
            // This is set before the handler below is built, because the test expects the handler
            // to pass crashes to whatever was default at that moment.
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                handedOn.add(thread);
                handedOn.add(error);
            });
            // No addresses: nothing is mailed.
            CustomExceptionHandler handler = new CustomExceptionHandler(RuntimeEnvironment.getApplication(), null);
            RuntimeException crash = new RuntimeException("boom");
            handler.uncaughtException(Thread.currentThread(), crash);
            // The hand-on must get the very same thread and exception object, in that order,
            // exactly once.
            assertEquals(List.of(Thread.currentThread(), crash), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }

    @Test
    public void aCrashOnAThreadIsMailedBeforeItIsHandedOn() throws Exception {
        // Port 0 with dynamicPort lets the server pick a free port, so parallel or repeated runs
        // do not clash.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.setUser("crash@reports.example", "crash@reports.example", "YOUR_SMTP_PASSWORD");
        smtp.start();
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // The test expects the handler to read these properties for its SMTP host and port,
            // which sends the mail to the local server.
            System.setProperty("lasosalon.smtp_host", "127.0.0.1");
            System.setProperty("lasosalon.smtp_port", String.valueOf(smtp.getSmtp().getPort()));
            List<Integer> mailsWhenHandedOn = new ArrayList<>();
            // Records how many mails the server holds at the moment of hand-on. Expecting [1]
            // shows that the mail was sent first and that the hand-on happened only once.
            Thread.setDefaultUncaughtExceptionHandler(
                    (thread, error) -> mailsWhenHandedOn.add(smtp.getReceivedMessages().length));
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(RuntimeEnvironment.getApplication(),
                    new String[]{"office@company.example"}));
            Thread crashing = new Thread(() -> {
                throw new RuntimeException("boom");
            });
            crashing.start();
            // An uncaught exception is dispatched on the dying thread before it ends, so join
            // returns only after mailing and hand-on are done.
            crashing.join();

            assertEquals(List.of(1), mailsWhenHandedOn);
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("office@company.example", mail.getAllRecipients()[0].toString());
            String body = (String) mail.getContent();
            // Passing the body as the assertion message prints it when the check fails.
            assertTrue(body, body.startsWith("Device Model: ") && body.contains("java.lang.RuntimeException: boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed);
            System.clearProperty("lasosalon.smtp_host");
            System.clearProperty("lasosalon.smtp_port");
            smtp.stop();
        }
    }
}
