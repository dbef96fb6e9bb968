/*
 * Tests the DSGD driver, whose reducers train and whose models are then merged. One test feeds a
 * reducer a record with a feature past the dimension. The other runs three iterations in local
 * mode over the generated 40-row set and checks the final merged params file.
 */
package kr.ac.vallavo.itcknow.bigml.algo.hadoop;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import kr.ac.vallavo.itcknow.bigml.WorkFiles;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.junit.After;
import org.junit.Test;

public class DSGDTest {
	private final WorkFiles files = new WorkFiles();

	@After
	public void clean() {
		files.clean();
	}

	@Test
	public void aReducerFailsOnAFeatureBeyondTheDimension() throws Exception {
		DSGD driver = new DSGD();
		driver.setConf(new Configuration());
		JobConf job = driver.THadoopDSGD(new Path("in"), new Path(LocalRun.DIR + "/dsgd/1"), 2, 8, 1, "e", "1");

		// Dimension 8 is fixed when the job is built, so feature 9 must make the reducer throw.
		assertThrows(IOException.class, () -> LocalRun.reduce(new DSGD.THadoopDSGDMyReducer(), job, 0, "0\t1\t9:1"));
	}

	@Test
	public void runMergesTheReducersModelsOverThreeIterations() throws Exception {
		LocalRun.fresh(files);
		String in = LocalRun.generated(files);
		files.dir("output/dsgd.local");

		// -D is consumed by ToolRunner. The driver gets the input, the output prefix, 2 and 3, and
		// its output must reach the third iteration.
		String out = LocalRun.run(new DSGD(), "-D", "hdfsPath=" + LocalRun.HDFS, in, LocalRun.DIR + "/dsgd", "2", "3");

		assertTrue(out, out.contains("Iteration:3\tTime:"));
		LocalRun.assertTrained(files.expect("output/dsgd.local/3/DSGD_3_3.params"));
	}
}
