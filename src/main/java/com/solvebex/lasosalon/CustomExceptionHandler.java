package com.solvebex.lasosalon;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.android.mail.MailSender;

/* SEND UNCAUGHT EXCEPTIONS BY EMAIL TO DEBUG APP */

class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Captured at construction, before this handler replaces it. It receives every crash after the
	 * mail is sent, or after MAIL_WAIT_MS at most.
	 */
	private Thread.UncaughtExceptionHandler defaultUEH;
	private String[] emails;
	private String version;

	private static final long MAIL_WAIT_MS = 10000;

	public CustomExceptionHandler(Context context, String[] emails) {
		this.emails = emails;
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		// The fingerprint is built once here, so the crash path does not read /proc or query
		// PackageManager.
		version = getVersionFingerPrint(context);
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		
		if(emails != null)
			sendEmail(stacktrace);
		defaultUEH.uncaughtException(t, e);
	}

	/**
	 * Each address gets one mail whose body is the device fingerprint followed by the stack trace.
	 * Send failures are only printed. The SMTP host and port are the system properties
	 * "lasosalon.smtp_host" and "lasosalon.smtp_port" when set. Waits up to MAIL_WAIT_MS for the send.
	 */
	public void sendEmail(final String stacktrace) {
		if(emails != null) {
			Thread mail = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						MailSender sender = new MailSender(System.getProperty("lasosalon.smtp_host", "smtp.gmail.com"),
								Integer.getInteger("lasosalon.smtp_port", 465), "crash@reports.example",
								"YOUR_SMTP_PASSWORD");
						for(String email: emails)
							sender.sendMail("[App error]", CustomExceptionHandler.this.version + stacktrace,
									"crash@reports.example", email);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			mail.start();
			try {
				mail.join(MAIL_WAIT_MS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}
	private String getFormattedKernelVersion () {
		String procVersionStr;

		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
			try {
				procVersionStr = reader.readLine();
			} finally {
				reader.close();
			}

			final String PROC_VERSION_REGEX =
					"\\w+\\s+" + /* ignore: Linux */
							"\\w+\\s+" + /* ignore: version */
							"([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
							"\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (xxxxxx@xxxxx.constant) */
							"\\(.*?(?:\\(.*?\\)).*?\\)\\s+" + /* ignore: (gcc ..) */
							"([^\\s]+)\\s+" + /* group 3: #26 */
							"(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
							"(.+)"; /* group 4: date */

			Pattern p = Pattern.compile(PROC_VERSION_REGEX);
			Matcher m = p.matcher(procVersionStr);

			if (!m.matches()) {
				return "Unavailable";
			} else if (m.groupCount() < 4) {
				return "Unavailable";
			} else {
				return (new StringBuilder(m.group(1)).append(" / ")
						.append(m.group(2)).append(" ")
						.append(m.group(3)).append(" / ")
						.append(m.group(4))).toString();
			}
		} catch (IOException e) {
			return "Unavailable";
		}
	}

	/**
	 * Device and package details that prefix every crash mail. A missing package yields a
	 * placeholder line instead of failing construction.
	 */
	private String getVersionFingerPrint(Context context) {
		String result = String.format("Device Model: %s\n" +
						"Build Number: %s\n" +
						"Firmware Ver: %s\n" +
						"Baseband Ver: %s\n" +
						"Kernel Ver: %s\n\n",
				android.os.Build.MODEL, android.os.Build.DISPLAY,
				android.os.Build.VERSION.RELEASE,
				System.getProperty("gsm.version.baseband", "unknown"),
				getFormattedKernelVersion());

		// get package details
		PackageManager packageManager;
		try {
			packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			result += context.getPackageName() +
					" version: " + packageInfo.versionName +
					"(" + packageInfo.versionCode + ")\n\n";

		} catch (PackageManager.NameNotFoundException e) {
			Log.e(getClass().getSimpleName(), "Name not found", e);
			result += "No version information\n\n";
		}

		return result;
	}
}
