/*
 * Exercises the DPSCD Hadoop driver in local mode. One test builds a job and calls its reducer
 * directly, and the other runs the whole tool on a small a9-style set. The static prefix
 * DPSCD.hdfsPathStr is swapped to the local file-system prefix only while the job is built. It is
 * restored in finally because, as a static field, it is shared by every test in the JVM.
 */
package kr.ac.vallavo.itcknow.bigml.algo.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Random;

import kr.ac.vallavo.itcknow.bigml.WorkFiles;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.junit.After;
import org.junit.Test;

public class DPSCDTest {
	private final WorkFiles files = new WorkFiles();

	@After
	public void clean() {
		files.clean();
	}

	@Test
	public void reducersTakeThePrefixFromTheJobTrainASliceEachIterationAndFailOnBadRecords() throws Exception {
		LocalRun.fresh(files);
		// Starting weights for label 0 over dimension 8 are 0.5 on feature 2 and 1 on feature 3.
		// The expected reducer output below is derived from them.
		files.write(LocalRun.DIR + "/dpscd/e_1.params", "2\n8\n0\t2:0.5\t3:1\n1\n");
		DPSCD driver = new DPSCD();
		driver.setConf(new Configuration());
		String defaultPrefix = DPSCD.hdfsPathStr;
		DPSCD.hdfsPathStr = LocalRun.HDFS;
		JobConf job;
		try {
			job = driver.THadoopDPSCD(new Path("in"), new Path(LocalRun.DIR + "/dpscd/2"), 2, 8, 1, 2, "e", "1");
		} finally {
			// a reducer in its own JVM keeps the default
			DPSCD.hdfsPathStr = defaultPrefix;
		}

		// key 0 at iteration 2 of 2 reducers with C = 1 trains the even features from the loaded
		// weights: feature 2 steps from 0.5 by 0.1 * (0 - p), p = 1 / (1 + exp(-1.5))
		String out = LocalRun.reduce(new DPSCD.THadoopDPSCDMyReducer(), job, 0, "0\t1\t2:1\t3:1");
		// The score is 0.5 + 1 = 1.5, so p ≈ 0.8176 and feature 2 becomes 0.5 - 0.08176 ≈
		// 0.418238. Odd feature 3 is absent from the output.
		assertEquals(String.format("1:2:8\t0\t2:%f", 0.5 - 0.1 / (1 + Math.exp(-1.5))), out);

		// Feature 9 lies beyond the job's dimension 8, and the reducer must reject it with an
		// IOException.
		assertThrows(IOException.class, () -> LocalRun.reduce(new DPSCD.THadoopDPSCDMyReducer(), job, 0, "0\t1\t9:1"));
	}

	@Test
	public void runReportsLikelihoodAndAccuracyOfANamedSet() throws Exception {
		LocalRun.fresh(files);
		// Seed 2 makes the 30 train and 30 test rows reproducible. A row is labelled 1 when its
		// first index is even and -1 otherwise, and all indices fall in 1..123.
		Random r = new Random(2);
		for (String part : new String[] { "train", "test" }) {
			StringBuilder text = new StringBuilder();
			for (int n = 0; n < 30; n++) {
				int first = 1 + r.nextInt(123);
				text.append(first % 2 == 0 ? "1" : "-1").append(' ').append(first).append(":1 ").append(1 + r.nextInt(123)).append(":1\n");
			}
			files.write(LocalRun.DIR + "/a9/a9." + part, text.toString());
		}
		files.dir("output/dpscd.local");

		String out = LocalRun.run(new DPSCD(), LocalRun.DIR + "/a9/a9.train", LocalRun.DIR + "/dpscd", LocalRun.HDFS, "2", "2", "1");

		for (int itr = 1; itr <= 2; itr++) {
			// Both iterations must print a time, a negative likelihood and an accuracy. (?s) lets
			// .* span the surrounding lines.
			assertTrue(out, out.matches("(?s).*Iteration:" + itr + "\tTime:\\d+\tLikelihood:-\\d+\\.\\d+\tAccuracy:\\d+\\.\\d+\n.*"));
		}
	}
}
