package com.solvebex.lasosalon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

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
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                handedOn.add(thread);
                handedOn.add(error);
            });
            // No addresses: nothing is mailed (the app's address goes to a fixed outside SMTP host).
            CustomExceptionHandler handler = new CustomExceptionHandler(RuntimeEnvironment.getApplication(), null);
            RuntimeException crash = new RuntimeException("boom");
            handler.uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(Thread.currentThread(), crash), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }
}
