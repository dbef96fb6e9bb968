package kr.ac.vallavo.itcknow.bigml.algo.hadoop;

import static org.junit.Assert.assertTrue;

import kr.ac.vallavo.itcknow.bigml.WorkFiles;

import org.junit.After;
import org.junit.Test;

public class DPSCD_featureTest {
	private final WorkFiles files = new WorkFiles();

	@After
	public void clean() {
		files.clean();
	}

	@Test
	public void runCarriesTheMergedSlicesIntoTheNextIteration() throws Exception {
		LocalRun.fresh(files);
		String in = LocalRun.generated(files);
		files.dir("output/dpscd.feature.local");

		String out = LocalRun.run(new DPSCD_feature(), "-D", "hdfsPath=" + LocalRun.HDFS, in, LocalRun.DIR + "/dpscdf", "2", "3", "2", "1");

		assertTrue(out, out.contains("Iteration:3\tTime:"));
		// iteration 3 trains features 3 and 7 from the weights iteration 2 left them
		LocalRun.assertTrained(files.expect("output/dpscd.feature.local/3_2/DPSCD.feature_3_2_3.params"));
	}
}
