/*
 * The start: settings from ../conf/app.ini (the tests run from target, like the program), the
 * Spring configuration, and the next cron trigger.
 */
package db.cloud.backup.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import db.cloud.backup.utils.CronUtils;
import db.cloud.backup.utils.Options;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Each test drives the shared static Options.options map, and two of them reload it with
 * initializeOptions before reading or overriding it.
 */
class StartTest {

	@Test
	void optionsAreReadFromTheConfFolderAboveTheWorkingDirectory() {
		Options.initializeOptions();
		assertEquals("0.0.11", Options.options.get("application.version"));
		assertEquals("..", Options.options.get("application.path"));
	}

	@Test
	void springContextReadsAppIniAndHandsOutOptions() {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AppConfig.class)) {
			assertNotNull(context.getBean(Options.class));
			assertEquals("..", context.getEnvironment().getProperty("application.path"));
		}
	}

	@Test
	void nextTriggerFollowsTheCron() {
		Options.initializeOptions();
		// The expression is read as second 0, minute 30, hour 4 on every day, so whatever today
		// is, the printed fire time must contain 04:30:00.
		Options.options.put("application.cron", "0 30 4 * * *");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// getCronNextTrigger reports by printing, so System.out is swapped for a buffer, and the
		// finally puts the real stream back even if the call throws.
		System.setOut(new PrintStream(printed));
		try {
			CronUtils.getCronNextTrigger();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("The next time will fire at: ") && printed.toString().contains(" 04:30:00 "), printed.toString());
	}
}
