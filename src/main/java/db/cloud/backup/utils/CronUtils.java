/*
 * Prints when the cron expression stored under application.cron in the shared Options map will
 * next fire.
 */
package db.cloud.backup.utils;

import java.util.Date;

import org.springframework.scheduling.support.CronTrigger;
import org.springframework.scheduling.support.SimpleTriggerContext;

public class CronUtils {
	
	/**
	 * Options.options must already be loaded, or the lookup below has no map to read.
	 */
	public static void getCronNextTrigger() {
		CronTrigger cronTrigger = new CronTrigger(Options.options.get("application.cron"));
		SimpleTriggerContext triggerContext = new SimpleTriggerContext();
		// With no previous run recorded and completion set to now, the next time is computed from
		// the current moment.
		triggerContext.update(null, null, new Date());
		Date nextFireAt = cronTrigger.nextExecutionTime(triggerContext);
		System.out.println("===== The next time will fire at: " + nextFireAt);
	}
	
}
