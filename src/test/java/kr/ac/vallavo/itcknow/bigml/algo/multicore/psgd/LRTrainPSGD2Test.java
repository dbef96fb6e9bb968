/*
 * Runs LRTrainPSGD2.main and checks three things: the printed thread count of 2, that thread 1
 * reaches iteration 100, and that all 101 snapshots of process 0 exist with a nonzero weight in
 * the last.
 */
package kr.ac.vallavo.itcknow.bigml.algo.multicore.psgd;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import kr.ac.vallavo.itcknow.bigml.WorkFiles;

import org.junit.After;
import org.junit.Test;

public class LRTrainPSGD2Test {
	private final WorkFiles files = new WorkFiles();

	@After
	public void clean() {
		files.clean();
	}

	@Test
	public void mainTrainsWithTwoThreadsAndSnapshotsEveryIteration() throws Exception {
		files.dir("params");
		for (int iter = 0; iter <= 100; iter++) {
			// The snapshot names are registered first so that clean() deletes those the run
			// writes.
			files.expect("params/testPSGD_psgd2_sgd_p0_" + iter + ".params");
		}

		String out = WorkFiles.stdout(() -> LRTrainPSGD2.main(new String[0]));

		assertTrue(out, out.contains("Threads: 2\n"));
		// Thread 1 is the second of the two threads, so this line shows the thread numbered from 0
		// that finishes last in order.
		assertTrue(out, out.contains("Thread:1\tIterations:100/100\t"));
		for (int iter = 0; iter <= 100; iter++) {
			assertTrue("snapshot " + iter, files.expect("params/testPSGD_psgd2_sgd_p0_" + iter + ".params").isFile());
		}
		String last = new String(Files.readAllBytes(files.expect("params/testPSGD_psgd2_sgd_p0_100.params").toPath()));
		// The last snapshot must contain a weight below 1 in magnitude with a nonzero digit: ':'
		// then an optional minus, '0.', zeros and a digit 1 to 9.
		assertTrue(last, last.matches("(?s).*:-?0\\.0*[1-9].*"));
	}
}
