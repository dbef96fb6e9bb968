package kr.ac.vallavo.itcknow.bigml.algo.hadoop;

import static org.junit.Assert.assertTrue;

import java.util.Random;

import kr.ac.vallavo.itcknow.bigml.WorkFiles;

import org.junit.After;
import org.junit.Test;

public class DPSCDTest {
	private final WorkFiles files = new WorkFiles();

	@After
	public void clean() {
		files.clean();
	}

	@Test
	public void runReportsLikelihoodAndAccuracyOfANamedSet() throws Exception {
		LocalRun.fresh(files);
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
			assertTrue(out, out.matches("(?s).*Iteration:" + itr + "\tTime:\\d+\tLikelihood:-\\d+\\.\\d+\tAccuracy:\\d+\\.\\d+\n.*"));
		}
	}
}
