/*
 * Integration test for LRTrainPSGD3. One test runs main with two processes and reads back each
 * child's log and final params snapshot. The other builds a launcher from parsed options without
 * starting anything and checks its slaves and latch. Logs and snapshots are registered before the
 * run so that clean() removes what the children write.
 */
package kr.ac.vallavo.itcknow.bigml.algo.multicore.pscd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import kr.ac.vallavo.itcknow.bigml.WorkFiles;

import org.apache.commons.cli.PosixParser;
import org.junit.After;
import org.junit.Test;

/**
 * Needs the packaged jar, which the children are started from.
 */
public class LRTrainPSGD3IT {
	private final WorkFiles files = new WorkFiles();

	@After
	public void clean() {
		files.clean();
	}

	@Test
	public void mainStartsTwoMultiThreadedChildren() throws Exception {
		files.dir("log");
		files.dir("params");
		for (int p = 0; p < 2; p++) {
			files.expect("log/testPSGD3_psgd3_" + p + ".log");
		}
		// Each of the two processes may write snapshots 0 to 100, under a name that nests psgd3,
		// psgd2 and sgd and ends with its process number.
		for (int p = 0; p < 2; p++) {
			for (int iter = 0; iter <= 100; iter++) {
				files.expect("params/testPSGD3_psgd3_psgd2_sgd_p" + p + "_" + iter + ".params");
			}
		}

		LRTrainPSGD3.main(new String[0]);

		// each child trains with the settings and the process id it is given
		for (int p = 0; p < 2; p++) {
			String log = new String(Files.readAllBytes(files.expect("log/testPSGD3_psgd3_" + p + ".log").toPath()));
			// Each log must show two threads, its own process id and the final iteration.
			assertTrue(log, log.contains("Threads: 2\n"));
			assertTrue(log, log.contains("Process ID:" + p + "\n"));
			assertTrue(log, log.contains("Iterations:100/100\t"));
			assertTrue(files.expect("params/testPSGD3_psgd3_psgd2_sgd_p" + p + "_100.params").isFile());
		}
	}

	@Test
	public void oneChildIsStartedPerProcessWhateverTheThreadCount() throws Exception {
		LRTrainPSGD3.InitOptions();
		// --np 3 with --nt 2 must yield three slaves and a latch count of three, one per process.
		LRTrainPSGD3 launcher = new LRTrainPSGD3(new PosixParser().parse(LRTrainPSGD3.options,
				"--x t --f data/training_D_100_N_10000.txt --i 1 --np 3 --nt 2".split(" ")));

		assertEquals(3, launcher.slaves.length);
		// Slaves are indexed by process id, so the third has id 2.
		assertEquals(2, launcher.slaves[2].process_id);
		assertEquals(3, launcher.doneSignal.getCount());
	}
}
