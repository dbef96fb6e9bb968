/*
 * Tests the DSCD driver, whose mappers do the training. One test configures a mapper by hand over
 * a data file of bad records. The other runs three iterations in local mode and checks the merged
 * params file. Both set hdfsPath to the local file-system prefix so that relative paths resolve
 * against the working folder.
 */
package kr.ac.vallavo.itcknow.bigml.algo.hadoop;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import kr.ac.vallavo.itcknow.bigml.WorkFiles;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.junit.After;
import org.junit.Test;

public class DSCDTest {
	private final WorkFiles files = new WorkFiles();

	@After
	public void clean() {
		files.clean();
	}

	@Test
	public void aMapperFailsOnAFeatureBeyondTheDimension() throws Exception {
		LocalRun.fresh(files);
		StringBuilder lines = new StringBuilder();
		// These are forty identical records with feature 9, which is beyond the dimension 8 passed
		// to THadoopDSCD, so any record the mapper reads is out of range.
		for (int n = 0; n < 40; n++) {
			lines.append("0\t1\t9:1\n");
		}
		files.write(LocalRun.DIR + "/bad.txt", lines.toString());
		DSCD driver = new DSCD();
		driver.setConf(new Configuration());
		driver.getConf().set("hdfsPath", LocalRun.HDFS);
		JobConf job = driver.THadoopDSCD("in", new Path(LocalRun.DIR + "/dscd/1"), 8, 1, 1, "e", LocalRun.DIR + "/bad.txt", "1");

		DSCD.THadoopMyMapper mapper = new DSCD.THadoopMyMapper();
		mapper.configure(job);
		// The collector discards output and Reporter.NULL ignores progress, so the thrown
		// IOException is the only thing observed.
		assertThrows(IOException.class, () -> mapper.map(new LongWritable(0), new Text("1"), (k, v) -> { }, Reporter.NULL));
	}

	@Test
	public void runMergesTheMappersFeatureSetsOverThreeIterations() throws Exception {
		LocalRun.fresh(files);
		String in = LocalRun.generated(files);
		// Both folders are created up front through WorkFiles so that clean() removes them with
		// whatever the run writes into them.
		files.dir(LocalRun.DIR + "/dscd");
		files.dir("output/dscd.local");

		String out = LocalRun.run(new DSCD(), "-D", "hdfsPath=" + LocalRun.HDFS, in, LocalRun.DIR + "/dscd", "3", "2");

		assertTrue(out, out.contains("Iteration:3\tTime:"));
		// expect registers the final params file for deletion, and assertTrained requires its
		// weights to be finite and not all zero.
		LocalRun.assertTrained(files.expect("output/dscd.local/3_2/DSCD_3_2_3.params"));
	}
}
