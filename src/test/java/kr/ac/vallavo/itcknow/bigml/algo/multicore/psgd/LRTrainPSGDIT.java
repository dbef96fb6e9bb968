package kr.ac.vallavo.itcknow.bigml.algo.multicore.psgd;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import kr.ac.vallavo.itcknow.bigml.WorkFiles;

import org.junit.After;
import org.junit.Test;

/**
 * Needs the packaged jar, which the children are started from.
 */
public class LRTrainPSGDIT {
	private final WorkFiles files = new WorkFiles();

	@After
	public void clean() {
		files.clean();
	}

	@Test
	public void mainStartsThreeTrainingChildren() throws Exception {
		files.dir("log");
		for (int p = 0; p < 3; p++) {
			// Registered so clean() removes the three children's logs.
			files.expect("log/testPSGD_psgd_" + p + ".log");
		}

		LRTrainPSGD.main(new String[0]);

		// each child trains on the launcher's input file as its own process
		for (int p = 0; p < 3; p++) {
			String log = new String(Files.readAllBytes(files.expect("log/testPSGD_psgd_" + p + ".log").toPath()));
			assertTrue(log, log.contains("Dim: 100\n"));
			assertTrue(log, log.contains("Num labels: 2\n"));
			// Each child logs its own process number and runs as thread 0.
			assertTrue(log, log.contains("Process:" + p + "\tThread:0\tIterations:100/100\t"));
		}
	}
}
