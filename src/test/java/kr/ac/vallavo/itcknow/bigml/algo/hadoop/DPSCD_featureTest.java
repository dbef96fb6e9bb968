/*
 * Tests the DPSCD_feature driver in two ways. First, a reducer is called once with a job built by
 * THadoopDPSCD. Second, the whole tool runs in local mode over the 40-row generated set for three
 * iterations. Here the file-system prefix is given as the hdfsPath property on the command line,
 * not through a static field.
 */
package kr.ac.vallavo.itcknow.bigml.algo.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import kr.ac.vallavo.itcknow.bigml.WorkFiles;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.junit.After;
import org.junit.Test;

public class DPSCD_featureTest {
	private final WorkFiles files = new WorkFiles();

	@After
	public void clean() {
		files.clean();
	}

	@Test
	public void reducersTrainTheSliceOfRemainderZeroAndFailOnBadRecords() throws Exception {
		DPSCD_feature driver = new DPSCD_feature();
		driver.setConf(new Configuration());
		JobConf job = driver.THadoopDPSCD(new Path("in"), new Path(LocalRun.DIR + "/dpscdf/1"), 2, 8, 1, 1, 1, "e", "1");

		// key 1 at iteration 1 of 2 reducers with C = 1 trains the even features
		String out = LocalRun.reduce(new DPSCD_feature.THadoopDPSCDMyReducer(), job, 1, "0\t0\t2:1\t3:1");
		// From zero weights the score is 0 and p = 1/2, so feature 2 takes a step of 0.1 × 1/2 =
		// 0.05. Odd feature 3 does not appear.
		assertEquals("1:2:8\t0\t2:0.050000", out);

		// Feature 9 is past dimension 8, so this record must make the reducer throw IOException.
		assertThrows(IOException.class, () -> LocalRun.reduce(new DPSCD_feature.THadoopDPSCDMyReducer(), job, 1, "0\t0\t9:1"));
	}

	@Test
	public void runCarriesTheMergedSlicesIntoTheNextIteration() throws Exception {
		LocalRun.fresh(files);
		String in = LocalRun.generated(files);
		files.dir("output/dpscd.feature.local");

		// ToolRunner's generic option parser consumes -D and puts hdfsPath into the configuration,
		// leaving only the positional arguments for the driver. LocalRun.run also asserts an exit
		// code of 0.
		String out = LocalRun.run(new DPSCD_feature(), "-D", "hdfsPath=" + LocalRun.HDFS, in, LocalRun.DIR + "/dpscdf", "2", "3", "2", "1");

		assertTrue(out, out.contains("Iteration:3\tTime:"));
		// iteration 3 trains features 3 and 7 from the weights iteration 2 left them
		LocalRun.assertTrained(files.expect("output/dpscd.feature.local/3_2/DPSCD.feature_3_2_3.params"));
	}
}
