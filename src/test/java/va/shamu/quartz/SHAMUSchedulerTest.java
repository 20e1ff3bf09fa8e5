/*
 * Runs the shared SHAMUScheduler singleton end to end by scheduling real shell commands on a
 * once-a-second cron, then watching for their side effects. Those effects are a temp marker file
 * appearing, job codes reaching WorkNotifier observers, or Quartz job listener callbacks. setUp
 * starts the scheduler and frees a fresh marker path, and tearDown clears all jobs so one test's
 * schedule cannot touch the next test's marker. Positive checks poll with waitFor, while negative
 * checks wait out a fixed window.
 */
package va.shamu.quartz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.ListenerManager;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

public class SHAMUSchedulerTest {

	/**
	 * Quartz cron puts seconds first, so these six fields with ? for day-of-week fire every
	 * second.
	 */
	private static final String EVERY_SECOND = "* * * * * ?";

	private SHAMUScheduler sched = SHAMUScheduler.getInstance();

	private File marker;

	@Before
	public void setUp() throws Exception {
		// createTempFile reserves a unique path, and deleting the file at once means the marker
		// exists only after a scheduled job touches it.
		marker = File.createTempFile("shamu", ".marker");
		marker.delete();
		sched.start();
	}

	@After
	public void tearDown() {
		sched.clearJobs();
		marker.delete();
	}

	/**
	 * Polls every 100 ms until the condition holds or millis pass, then tests once more so a
	 * condition met right at the deadline still counts.
	 */
	private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	private boolean waitForMarker(long millis) throws InterruptedException {
		return waitFor(marker::exists, millis);
	}

	@Test
	public void runsCommandOnItsSchedule() throws Exception {
		sched.scheduleJob(EVERY_SECOND, "touch " + marker, 60);
		assertTrue(waitForMarker(3000));
	}

	@Test
	public void handsJobEngineCodeToObserversWithoutRunningIt() throws Exception {
		List<Object> codes = new CopyOnWriteArrayList<Object>();
		Observer observer = (notifier, code) -> codes.add(code);
		WorkNotifier.instance.addObserver(observer);
		try {
			// The prefix and the extra spaces are added on purpose, because the assertion below
			// expects observers to get the command with the prefix removed and trimmed.
			sched.scheduleJob(EVERY_SECOND, SHAMUJob.JOB_ENGINE_EXECUTE + "  touch " + marker + " ", 60);
			Thread.sleep(2500);
		} finally {
			WorkNotifier.instance.deleteObserver(observer);
		}
		assertFalse(codes.isEmpty());
		assertEquals("touch " + marker, codes.get(0));
		// The marker is still absent, which shows the code only reached observers and was never
		// run as a shell command.
		assertFalse(marker.exists());
	}

	@Test
	public void killsCommandThatOutrunsItsTimeLimit() throws Exception {
		final String command = "sleep 5";
		final List<JobExecutionContext> runs = new CopyOnWriteArrayList<JobExecutionContext>();
		final List<JobExecutionException> failures = new CopyOnWriteArrayList<JobExecutionException>();
		JobListenerSupport listener = new JobListenerSupport() {
			public String getName() {
				return "timeLimit";
			}

			@Override
			public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
				// Matches on the command string so that runs of other jobs are ignored.
				if (command.equals(context.getMergedJobDataMap().getString(SHAMUScheduler.EXECUTE_STRING))) {
					runs.add(context);
					failures.add(jobException);
				}
			}
		};
		ListenerManager listeners = new StdSchedulerFactory().getScheduler().getListenerManager();
		listeners.addJobListener(listener);
		try {
			sched.scheduleJob(EVERY_SECOND, command, 1);
			assertTrue(waitFor(() -> !runs.isEmpty(), 4000));
		} finally {
			listeners.removeJobListener("timeLimit");
		}
		assertNotNull(failures.get(0));
		long runTime = runs.get(0).getJobRunTime();
		// With a 1-second limit on a 5-second sleep, a run time from 900 ms up to 4000 ms shows
		// the process was stopped near its limit and did not run to the end.
		assertTrue("killed after " + runTime + " ms", runTime >= 900 && runTime < 4000);
	}

	@Test
	public void clearedJobsFireNoMore() throws Exception {
		sched.scheduleJob(EVERY_SECOND, "touch " + marker, 60);
		assertTrue(waitForMarker(3000));
		sched.clearJobs();
		// Waits so that a run already in flight can finish before the marker is deleted, because
		// its late touch would otherwise fail the check below.
		Thread.sleep(500);
		marker.delete();
		assertFalse(waitForMarker(2000));
	}

	@Test
	public void stopPausesFiringAndStartResumesIt() throws Exception {
		sched.scheduleJob(EVERY_SECOND, "touch " + marker, 60);
		assertTrue(waitForMarker(3000));
		sched.stop();
		Thread.sleep(500);
		marker.delete();
		assertFalse(waitForMarker(2000));
		sched.start();
		assertTrue(waitForMarker(3000));
	}

	@Test
	public void cronExpressionsNeedSecondsField() {
		assertTrue(SHAMUScheduler.isValidExpression(EVERY_SECOND));
		// A five-field Unix-style expression has no seconds field, so it is rejected.
		assertFalse(SHAMUScheduler.isValidExpression("* * * * ?"));
		try {
			sched.scheduleJob("not a cron", "touch " + marker, 60);
			fail("an unparsable expression was accepted");
		} catch (RuntimeException expected) {
		}
	}
}
