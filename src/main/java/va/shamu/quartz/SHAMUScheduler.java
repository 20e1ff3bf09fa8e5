/*
 * Wraps one Quartz scheduler, built from default factory settings, behind a lazily created
 * singleton. scheduleJob turns a cron expression and a command string into a SHAMUJob whose job
 * data holds the command and its time limit in seconds. It also records the trigger key so that
 * clearJobs can later unschedule the triggers added through this instance. Triggers fire only
 * after start; stop only puts the scheduler in standby, so it keeps its jobs and can be started
 * again.
 */
package va.shamu.quartz;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.triggers.AbstractTrigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SHAMUScheduler {
	/**
	 * Job data keys written by scheduleJob and read back by SHAMUJob; the time limit is stored as
	 * a string and parsed there.
	 */
	public static String EXECUTE_STRING = "execute_me";

	public static String EXECUTE_TIME = "execute_time";

	//todo not accurate because things that fire once can come out of the jobs later
	private Set<TriggerKey> triggerKeys = new HashSet<TriggerKey>();
	
	static final Logger logger = LoggerFactory.getLogger(SHAMUScheduler.class);

	private static SHAMUScheduler sched;

	/**
	 * Synchronized so that concurrent first calls create a single instance, and thus a single
	 * Quartz scheduler.
	 */
	public static synchronized SHAMUScheduler getInstance() {
		if (sched == null) {
			sched = new SHAMUScheduler();
		}
		return sched;
	}

	private Scheduler scheduler;

	private SHAMUScheduler() {
		SchedulerFactory schedulerFactory = new StdSchedulerFactory();
		try {
			scheduler = schedulerFactory.getScheduler();
		} catch (SchedulerException e) {
			throw new RuntimeException(e);
		}
	}

	public void start() {
		try {
			scheduler.start();
		} catch (SchedulerException e) {
			throw new RuntimeException(e);
		}
	}

	public void stop() {
		try {
			scheduler.standby();
		} catch (SchedulerException e) {
			throw new RuntimeException(e);
		}
	}
	
	public void clearJobs()
	{
		// The set is emptied only after every unschedule succeeds; on a failure the error is
		// logged and rethrown, and the keys not yet processed stay recorded.
		for(TriggerKey triggerKey : triggerKeys)
		{
			try {
				scheduler.unscheduleJob(triggerKey);
			} catch (SchedulerException e) {
				logger.error("Unable to clear all jobs",e);
				throw new RuntimeException(e);
			}
		}
		triggerKeys.clear();
	}

	public static boolean isValidExpression(String cronExpression) {
		return CronExpression.isValidExpression(cronExpression);
	}

	public void scheduleJob(String cronExpression, String executable, int maxExecutionTimeSeconds) {
		JobBuilder jobBuilder = JobBuilder.newJob(SHAMUJob.class);
		jobBuilder.usingJobData(EXECUTE_STRING, executable);
		jobBuilder.usingJobData(EXECUTE_TIME, String.valueOf(maxExecutionTimeSeconds));
		JobDetail jobDetail = jobBuilder.build();
		CronScheduleBuilder cronScheduleBuilder = null;
		try {
			cronScheduleBuilder = CronScheduleBuilder.cronSchedule(cronExpression);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		AbstractTrigger<CronTrigger> cronTrigger = (AbstractTrigger<CronTrigger>) cronScheduleBuilder.build();
		// name the trigger so its key is known for clearJobs
		String name = cronExpression + "-" + executable;
		// Scheduling the same cron expression and command twice yields the same name and key, so
		// the set keeps one entry and Quartz rejects the second trigger, which surfaces as a
		// RuntimeException.
		triggerKeys.add(new TriggerKey(name));
		cronTrigger.setName(name);
		try {
			scheduler.scheduleJob(jobDetail, cronTrigger);
		} catch (SchedulerException e) {
			throw new RuntimeException(e);
		}
	}

}
