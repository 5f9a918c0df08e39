/*
 * Entry point that loads the static options and runs one backup cycle at once on the main thread.
 * It then hands further cycles to a task scheduler driven by the application.cron expression.
 */
package db.cloud.backup.app;

import db.cloud.backup.utils.Options;

import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.DefaultManagedTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

public class Main {
	
	public static final String APPLICATION_VERSION = "0.0.11";

	public static void main(String[] args) {

		Options.initializeOptions();

		System.out.println("~~~~~~ Starting application immediately ~~~~~~");
		App app = new App();
		app.run();

		TaskScheduler ts = new DefaultManagedTaskScheduler();
		// An invalid cron expression fails here, after the first run has already finished.
		CronTrigger cronTrigger = new CronTrigger(Options.options.get("application.cron"));

		System.out.println("~~~~~~ Starts the schedule ~~~~~~");
		ts.schedule(new App(), cronTrigger);

	}

}
