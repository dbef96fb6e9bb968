/*
 * Writes 101 cd snapshots whose only weight, on feature 1 of label 0, grows by 0.1 per snapshot.
 * It then checks that BuildLikelihoodLog.main prints one likelihood line for each.
 */
package kr.ac.vallavo.itcknow.bigml.algo.multicore.cd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kr.ac.vallavo.itcknow.bigml.WorkFiles;

import org.junit.After;
import org.junit.Test;

public class BuildLikelihoodLogTest {
	private final WorkFiles files = new WorkFiles();

	@After
	public void clean() {
		files.clean();
	}

	@Test
	public void mainReportsTheLikelihoodOfEveryCdSnapshot() throws Exception {
		files.dir("params");
		for (int iter = 0; iter <= 100; iter++) {
			files.write("params/cd_cd_p0_" + iter + ".params", String.format("2\n100\n0\t1:%f\n1\n", iter / 10.0));
		}

		String out = WorkFiles.stdout(() -> BuildLikelihoodLog.main(new String[0]));

		// all weights zero: each of the 40 sample lines has probability 1/2
		assertTrue(out, out.contains(String.format("Iterations:0/100\tLikelihood:%f\n", 40 * Math.log(0.5))));
		// 101 markers cover iterations 0 through 100.
		assertEquals(101, out.split("Likelihood:", -1).length - 1);
		// Snapshot 100 has weight 10 on feature 1, so its likelihood must differ from the
		// zero-weight value of snapshot 0.
		assertTrue(out, !out.contains(String.format("Iterations:100/100\tLikelihood:%f\n", 40 * Math.log(0.5))));
	}
}
