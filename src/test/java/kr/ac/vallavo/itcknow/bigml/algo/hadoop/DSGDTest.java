package kr.ac.vallavo.itcknow.bigml.algo.hadoop;

import static org.junit.Assert.assertTrue;

import kr.ac.vallavo.itcknow.bigml.WorkFiles;

import org.junit.After;
import org.junit.Test;

public class DSGDTest {
	private final WorkFiles files = new WorkFiles();

	@After
	public void clean() {
		files.clean();
	}

	@Test
	public void runMergesTheReducersModelsOverThreeIterations() throws Exception {
		LocalRun.fresh(files);
		String in = LocalRun.generated(files);
		files.dir("output/dsgd.local");

		String out = LocalRun.run(new DSGD(), "-D", "hdfsPath=" + LocalRun.HDFS, in, LocalRun.DIR + "/dsgd", "2", "3");

		assertTrue(out, out.contains("Iteration:3\tTime:"));
		LocalRun.assertTrained(files.expect("output/dsgd.local/3/DSGD_3_3.params"));
	}
}
