/*
 * Runs one scheduled firing of a job whose command string comes from the job data that
 * SHAMUScheduler stores. A command starting with the JOB_ENGINE_EXECUTE marker is not run as a
 * process; what remains, trimmed, goes to the observers of WorkNotifier.instance. Any other
 * command runs as an external process that a watchdog kills after the stored number of seconds.
 */
package va.shamu.quartz;

import java.util.Date;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SHAMUJob implements Job {

	static final Logger logger = LoggerFactory.getLogger(SHAMUJob.class);

	public static final String JOB_ENGINE_EXECUTE = "JOB_ENGINE_EXECUTE";

	
	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap dataMap = context.getJobDetail().getJobDataMap();
		String executable = dataMap.getString(SHAMUScheduler.EXECUTE_STRING);
		if(executable.startsWith(JOB_ENGINE_EXECUTE))
		{
			// replace drops every occurrence of the marker, so "JOB_ENGINE_EXECUTE  nightly" gives
			// "  nightly", and trim then passes "nightly".
			String jobCode = executable.replace(JOB_ENGINE_EXECUTE, "");
			WorkNotifier.instance.notifyObservers(jobCode.trim());
		}
		else{
			int maxExecuteTime = Integer.parseInt(dataMap.getString(SHAMUScheduler.EXECUTE_TIME));

			// ExecuteWatchdog counts milliseconds, so a limit of 60 seconds becomes 60000.
			long killMeAfter = maxExecuteTime * 1000;
			
			CommandLine cmdLine = CommandLine.parse(executable);
			ExecuteWatchdog watchDog = new ExecuteWatchdog(killMeAfter);
			DefaultExecutor executor = new DefaultExecutor();
			executor.setWatchdog(watchDog);
			String runningDirectory = System.getProperty("user.dir");
			try {
				logger.info("Running -- " + executable + " at time = " + new Date().toString() + " from directory " + runningDirectory);
				// Blocks until the process ends; DefaultExecutor throws by default on a nonzero
				// exit value, and that is rethrown below as a RuntimeException.
				int exitValue = executor.execute(cmdLine); 
				logger.info("Exit value = " + exitValue);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
	}

	public static void main(String[] args) throws Exception {
		String executable = "perl perl/execute_me.pl " + new Date().getTime();
		CommandLine cmdLine = CommandLine.parse(executable);
		System.out.println("Running --->" + executable + "<--- at time = " + new Date().toString());
		DefaultExecutor executor = new DefaultExecutor();
		int exitValue = executor.execute(cmdLine);
		System.out.println("Exit value = " + exitValue);
	}
}
