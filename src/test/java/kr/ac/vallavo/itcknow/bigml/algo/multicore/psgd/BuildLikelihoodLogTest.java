/*
 * Tests the psgd BuildLikelihoodLog. main scores 101 snapshots of one process, and mergeParams
 * combines two processes' snapshots of iteration 3. The second test builds the tool from parsed
 * command-line options and calls readData before merging.
 */
package kr.ac.vallavo.itcknow.bigml.algo.multicore.psgd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kr.ac.vallavo.itcknow.bigml.WorkFiles;

import org.apache.commons.cli.PosixParser;
import org.junit.After;
import org.junit.Test;

public class BuildLikelihoodLogTest {
	private final WorkFiles files = new WorkFiles();

	@After
	public void clean() {
		files.clean();
	}

	@Test
	public void mainReportsTheLikelihoodOfEverySnapshot() throws Exception {
		files.dir("params");
		for (int iter = 0; iter <= 100; iter++) {
			files.write("params/testPSGD_psgd2_sgd_p0_" + iter + ".params", String.format("2\n100\n0\t1:%f\n1\n", iter / 10.0));
		}

		String out = WorkFiles.stdout(() -> BuildLikelihoodLog.main(new String[0]));

		// With all weights zero, each of the 40 sample lines has probability 1/2.
		assertTrue(out, out.contains(String.format("Iterations:0/100\tLikelihood:%f\n", 40 * Math.log(0.5))));
		assertEquals(101, out.split("Likelihood:", -1).length - 1);
		// Snapshot 100 has weight 10 on feature 1, so its likelihood must differ from the
		// zero-weight value.
		assertTrue(out, !out.contains(String.format("Iterations:100/100\tLikelihood:%f\n", 40 * Math.log(0.5))));
	}

	@Test
	public void mergeParamsAveragesTheProcessesSnapshots() throws Exception {
		files.dir("params");
		files.write("params/avg_psgd2_sgd_p0_3.params", "2\n100\n0\t1:0.5\t2:1\n1\n");
		// Process 1 lists label 1's row first, so the merge must match rows by label, not by line
		// order.
		files.write("params/avg_psgd2_sgd_p1_3.params", "2\n100\n1\n0\t1:0.25\n");

		BuildLikelihoodLog.InitOptions();
		BuildLikelihoodLog bll = new BuildLikelihoodLog(new PosixParser().parse(BuildLikelihoodLog.options,
				"--x avg --f data/training_D_100_N_10000.txt --i 3 --np 2 --sub psgd2".split(" ")));
		bll.readData();
		bll.mergeParams(bll.sub_method, 3);

		int c = bll.label_index.get("0");
		// Feature 1 averages (0.5 + 0.25) / 2 = 0.375. Feature 2 appears only in process 0, giving
		// 1 / 2 = 0.5. Feature 3 is in neither and stays 0.
		assertEquals(0.375, bll.etas[c][0], 1e-12);
		assertEquals(0.5, bll.etas[c][1], 1e-12);
		assertEquals(0.0, bll.etas[c][2], 0);
	}
}
