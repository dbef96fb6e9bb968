/*
 * Runs MainClient.main and checks that it writes eleven params snapshots, 0 to 10, and prints an
 * accuracy and a likelihood for each. The value helper pulls the named number from the printed
 * line of one iteration and fails when that line is missing. The likelihood checks compare
 * snapshots to tell them apart.
 */
package kr.ac.vallavo.itcknow.bigml.algo.multicore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ac.vallavo.itcknow.bigml.WorkFiles;

import org.junit.After;
import org.junit.Test;

public class MainClientTest {
	private final WorkFiles files = new WorkFiles();

	@After
	public void clean() {
		files.clean();
	}

	private static double value(String out, String name, int iter) {
		// The pattern expects the total of 10 after the slash and a tab before the name. The value
		// runs up to the next whitespace.
		Matcher m = Pattern.compile("Iterations:" + iter + "/10\t" + name + ":(\\S+)").matcher(out);
		assertTrue(out, m.find());
		return Double.parseDouble(m.group(1));
	}

	@Test
	public void mainSnapshotsTrainingAndEvaluatesEachSnapshot() throws Exception {
		files.dir("params");
		// The snapshot names are registered first so that clean() deletes the files the run
		// writes.
		for (int iter = 0; iter <= 10; iter++) {
			files.expect("params/test_sgd_p0_" + iter + ".params");
		}

		String out = WorkFiles.stdout(() -> MainClient.main(new String[0]));

		for (int iter = 0; iter <= 10; iter++) {
			assertTrue("snapshot " + iter, files.expect("params/test_sgd_p0_" + iter + ".params").isFile());
			double accuracy = value(out, "Accuracy", iter);
			assertTrue(out, accuracy >= 0 && accuracy <= 1);
		}
		assertEquals(11, out.split("Likelihood:", -1).length - 1);
		// The likelihood must rise from snapshot 1 to snapshot 10.
		assertTrue(out, value(out, "Likelihood", 10) > value(out, "Likelihood", 1));
		// snapshot 0 holds the state after pass 0, not after a later pass
		assertTrue(out, value(out, "Likelihood", 1) > value(out, "Likelihood", 0));
		assertTrue(out, value(out, "Likelihood", 9) != value(out, "Likelihood", 0));
		// 40 × ln(1/2) ≈ -27.73 is the value for 40 instances each given probability 1/2, so
		// snapshot 1 must already beat it.
		assertTrue(out, value(out, "Likelihood", 1) > 40 * Math.log(0.5));
	}
}
