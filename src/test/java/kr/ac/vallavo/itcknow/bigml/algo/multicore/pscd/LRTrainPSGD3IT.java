package kr.ac.vallavo.itcknow.bigml.algo.multicore.pscd;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import kr.ac.vallavo.itcknow.bigml.WorkFiles;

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
		for (int iter = 0; iter <= 100; iter++) {
			files.expect("params/testPSGD_psgd2_sgd_p0_" + iter + ".params");
		}

		LRTrainPSGD3.main(new String[0]);

		for (int p = 0; p < 2; p++) {
			String log = new String(Files.readAllBytes(files.expect("log/testPSGD3_psgd3_" + p + ".log").toPath()));
			assertTrue(log, log.contains("Threads: 2\n"));
			assertTrue(log, log.contains("Iterations:100/100\t"));
		}
		assertTrue(files.expect("params/testPSGD_psgd2_sgd_p0_100.params").isFile());
	}
}
