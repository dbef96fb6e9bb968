/*
 * Checks that ComputeLikelihood.main scores each params snapshot of iterations 5 to 30 against a
 * small test file and prints one likelihood line per snapshot. The inputs are written at the
 * absolute paths the program reads, and they are removed after each test.
 */
package kr.ac.vallavo.itcknow.bigml.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kr.ac.vallavo.itcknow.bigml.WorkFiles;

import org.junit.After;
import org.junit.Test;

public class ComputeLikelihoodTest {
	private final WorkFiles files = new WorkFiles();

	@After
	public void clean() {
		files.clean();
	}

	@Test
	public void mainEvaluatesTheParamsOfIterationsFiveToThirty() throws Exception {
		files.write("G:/data/fedis/kdda/kdda.test", "1 1:1\n0 2:1\n");
		for (int itr = 5; itr <= 30; itr++) {
			// Each file holds 2 labels and a dimension, then label 0's row with weight itr/10 on
			// feature 1, then an empty row for label 1. For itr 5 that weight is 0.5.
			files.write("D:/workspace/FeDis/output/dpscd.local/30_64/FeDis_30_64_" + itr + ".params",
					String.format("2\n20216830\n0\t1:%f\n1\n", itr / 10.0));
		}

		String out = WorkFiles.stdout(() -> ComputeLikelihood.main(new String[0]));

		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of markers: 26 for iterations 5 to 30.
		assertEquals(26, out.split("Likelihood:", -1).length - 1);
		for (int itr = 5; itr <= 30; itr++) {
			// label 1 is the reference class; the line of label 0 has no weighted feature
			double expected = -Math.log(1 + Math.exp(itr / 10.0)) + Math.log(0.5);
			assertTrue(out, out.contains(String.format("Iteration:%d\tLikelihood:%f\n", itr, expected)));
		}
	}
}
