package kr.ac.vallavo.itcknow.bigml.algo.hadoop;

import static org.junit.Assert.assertTrue;

import kr.ac.vallavo.itcknow.bigml.WorkFiles;

import org.junit.After;
import org.junit.Test;

public class DSCDTest {
	private final WorkFiles files = new WorkFiles();

	@After
	public void clean() {
		files.clean();
	}

	@Test
	public void runMergesTheMappersFeatureSetsOverThreeIterations() throws Exception {
		LocalRun.fresh(files);
		String in = LocalRun.generated(files);
		files.dir(LocalRun.DIR + "/dscd");
		files.dir("output/dscd.local");

		String out = LocalRun.run(new DSCD(), "-D", "hdfsPath=" + LocalRun.HDFS, in, LocalRun.DIR + "/dscd", "3", "2");

		assertTrue(out, out.contains("Iteration:3\tTime:"));
		LocalRun.assertTrained(files.expect("output/dscd.local/3_2/DSCD_3_2_3.params"));
	}
}
