/*
 * Runs GenSynData in local mode to build a synthetic set with D = 8 and N = 100 at five scales,
 * then inspects the largest. The temp, input and output folders are created under the test
 * directory first, so clean() removes everything the run writes.
 */
package kr.ac.vallavo.itcknow.bigml.algo.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

import kr.ac.vallavo.itcknow.bigml.WorkFiles;

import org.junit.After;
import org.junit.Test;

public class GenSynDataTest {
	private final WorkFiles files = new WorkFiles();

	@After
	public void clean() {
		files.clean();
	}

	@Test
	public void runWritesFiveScalesOfLabelledRows() throws Exception {
		LocalRun.fresh(files);
		String gen = LocalRun.DIR + "/gen";
		files.dir(gen + "/temp");
		files.dir(gen + "/in");
		files.dir(gen + "/out/1");
		files.dir("output/gensyn");

		LocalRun.run(new GenSynData(), gen + "/temp", gen + "/in", gen + "/out", LocalRun.HDFS, "1", "100", "8", "0.01");

		// The scale exponents run from -4 to 4 in steps of 2, and each file name carries the same
		// exponent for rows and dimension.
		for (int k : new int[] { -4, -2, 0, 2, 4 }) {
			assertTrue("scale " + k, files.expect(gen + "/out/1/whole_D_8_N_100_S_0.01_NS_" + k + "_DS_" + k + ".txt").isFile());
		}
		// at NS_4: 100 mappers of 100 * 16 / 100 rows, over D = 8 * 16 features
		List<String> rows = Files.readAllLines(files.expect(gen + "/out/1/whole_D_8_N_100_S_0.01_NS_4_DS_4.txt").toPath());
		// 100 × 2^4 = 1600 rows.
		assertEquals(1600, rows.size());
		HashSet<String> labels = new HashSet<String>();
		for (String row : rows) {
			// Each row is 0, a 0 or 1 label, then tab-separated index:value pairs with index in
			// 1..128, the scaled dimension 8 × 16.
			assertTrue(row, row.matches("0\t[01](\t([1-9]|[1-9][0-9]|1[01][0-9]|12[0-8]):-?\\d+\\.\\d+)*"));
			labels.add(row.split("\t")[1]);
		}
		// Both labels must occur among the 1600 rows.
		assertEquals(2, labels.size());
	}
}
