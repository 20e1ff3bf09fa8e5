package va.shamu.quartz;

import org.junit.Test;

public class SHAMUJobTest {

	/** main throws unless perl/execute_me.pl exits 0. */
	@Test
	public void mainRunsTheScript() throws Exception {
		SHAMUJob.main(new String[0]);
	}
}
