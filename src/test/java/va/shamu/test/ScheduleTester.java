/*
 * Exercises SHAMUScheduler in real time by scheduling a perl command and sleeping while it fires.
 * Each test takes the shared singleton and starts it, and tearDown puts it in standby. As a JUnit
 * 3 TestCase, setUp and tearDown are called by name, without relying on the annotations.
 */
package va.shamu.test;

import java.text.ParseException;
import java.util.Date;

import junit.framework.TestCase;

import org.junit.After;
import org.junit.Before;

import va.shamu.quartz.SHAMUScheduler;

public class ScheduleTester extends TestCase {
	
	private SHAMUScheduler sched;
	

	@Before
	public void setUp() throws Exception {
		System.out.println(System.getProperty("java.util.logging.config.file"));
		sched = SHAMUScheduler.getInstance();
		sched.start();
	}

	public void testMinute() throws ParseException {
		// Appending the current time in milliseconds makes the command, and so the trigger name,
		// differ from one run to the next.
		String executable = "perl perl/execute_me.pl " + new Date().getTime();
		String cronExpression = "* * * * ?";
		// "0 * * * * ?" fires at second 0 of every minute, so a 61 s wait sees at least one run.
		cronExpression = "0 " + cronExpression; //seconds
		sched.scheduleJob(cronExpression, executable,60);
		try {
			Thread.sleep(61000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
    public void testForget()
    {
         String executable = "perl perl/execute_me.pl " + new Date().getTime();
    	 String cronExpression = "* * * * ?";
         // "* * * * * ?" fires every second, giving about five runs in the 5 s before clearJobs;
         // the 180 s wait afterwards shows whether any run still fires.
         cronExpression = "* " + cronExpression; //seconds
    	 sched.scheduleJob(cronExpression, executable,60);
    	 try {
    	        Thread.sleep(5000);
    	    } catch (InterruptedException e) {
    	        e.printStackTrace();
    	    }
    	    System.out.println("Clearing jobs");
            sched.clearJobs();
          try {
    	        Thread.sleep(180000);
    	    } catch (InterruptedException e) {
    	        e.printStackTrace();
    	    }
    	    System.out.println("Bye");
    }
	

	@After
	public void tearDown() throws Exception {
		sched.stop();
	}

}
