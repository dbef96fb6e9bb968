/*
 * Unit tests for LRCD. Small two- or three-label models are built by hand to check reading, adding
 * and filtering params. They also check the two merges of Hadoop part files: DPSCD sums repeated
 * features, while DSCD keeps the last one. A single training step must stay inside a given feature
 * set. Temporary part files come from a JUnit folder that is deleted after each test.
 */
package kr.ac.vallavo.itcknow.bigml.algo.multicore.cd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import kr.ac.vallavo.itcknow.bigml.WorkFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LRCDTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a two-label model by hand: both labels are registered through getIndex, and the
	 * single weight row holds the given values, one per feature.
	 */
	private static LRCD model(double... weights) {
		LRCD lr = new LRCD();
		lr.num_label = 2;
		lr.dim = weights.length;
		lr.getIndex(lr.label_index, "0");
		lr.getIndex(lr.label_index, "1");
		lr.etas = new double[][] { weights };
		return lr;
	}

	private static InputStreamReader reader(String text) {
		return new InputStreamReader(new ByteArrayInputStream(text.getBytes()));
	}

	private static HashSet<String> set(String... features) {
		return new HashSet<String>(Arrays.asList(features));
	}

	@Test
	public void mainTrainsOnTheSample() throws Exception {
		// main must print the dimension and label count it read and reach iteration 100 of 100.
		String out = WorkFiles.stdout(() -> LRCD.main(new String[0]));

		assertTrue(out, out.contains("Dim: 100\n"));
		assertTrue(out, out.contains("Num labels: 2\n"));
		assertTrue(out, out.contains("Iterations:100/100\t"));
	}

	@Test
	public void paramsAreAddedOrFilteredByFeatureSet() throws Exception {
		// The params hold 2 labels and dimension 3, then label 0's weights on features 1 to 3,
		// then an empty row for label 1.
		String params = "2\n3\n0\t1:0.5\t2:0.25\t3:1\n1\n";

		LRCD added = model(1, 1, 1);
		added.addParams(reader(params));
		// addParams adds onto the existing weights: 1 + 0.5, 1 + 0.25 and 1 + 1.
		assertEquals(Arrays.toString(new double[] { 1.5, 1.25, 2 }), Arrays.toString(added.etas[0]));

		LRCD filtered = model(1, 1, 1);
		filtered.readParams(reader(params), set("2"));
		// readParams keeps only feature 2 from the set and zeroes the rest, including the starting
		// 1s.
		assertEquals(Arrays.toString(new double[] { 0, 0.25, 0 }), Arrays.toString(filtered.etas[0]));
	}

	@Test
	public void dpscdMergeSumsWhileDscdMergeKeepsTheLastValue() throws Exception {
		File dir = tmp.newFolder("parts");
		// Both parts carry feature 1 at 0.5, and only the first also carries feature 2.
		Files.write(new File(dir, "part-00000").toPath(), "1\t\t1:0.5\t2:0.25\n".getBytes());
		Files.write(new File(dir, "part-00001").toPath(), "2\t\t1:0.5\n".getBytes());
		String path = dir.getPath() + "/";

		LRCD sum = model(0, 0);
		sum.mergeParamsDPSCD(path);
		// Summing gives 0.5 + 0.5 = 1 for feature 1. Feature 2 occurs once and stays 0.25.
		assertEquals(1.0, sum.etas[0][0], 1e-12);
		assertEquals(0.25, sum.etas[0][1], 1e-12);

		LRCD last = model(0, 0);
		last.mergeParamsDSCD(path);
		// Keeping the last value leaves feature 1 at 0.5 instead of 1.
		assertEquals(0.5, last.etas[0][0], 1e-12);
		assertEquals(0.25, last.etas[0][1], 1e-12);
	}

	@Test
	public void mergesPutEachClassBackInItsOwnRow() throws Exception {
		LRCD lr = new LRCD();
		lr.num_label = 3;
		lr.dim = 2;
		for (String label : new String[] { "a", "b", "c" }) {
			lr.getIndex(lr.label_index, label);
		}
		// Three labels give two weight rows, so a merge must route each label's line back to its
		// own row.
		lr.etas = new double[][] { { 0.5, 1 }, { -2, 0 } };
		File dir = tmp.newFolder("three");
		// The part line wraps the model's own formatted params for features 1 and 2, so both
		// merges must reproduce the rows unchanged.
		Files.write(new File(dir, "part-00000").toPath(), ("0\t4:3:2" + lr.getParamFormatString(set("1", "2")) + "\n").getBytes());
		String path = dir.getPath() + "/";

		lr.mergeParamsDPSCD(path);
		assertEquals("[[0.5, 1.0], [-2.0, 0.0]]", Arrays.deepToString(lr.etas));
		lr.mergeParamsDSCD(path);
		assertEquals("[[0.5, 1.0], [-2.0, 0.0]]", Arrays.deepToString(lr.etas));
	}

	@Test
	public void trainingAndOutputStayInsideTheFeatureSet() throws Exception {
		LRCD lr = model(0, 0, 0);
		lr.epsilon = 0.1;
		// The instance has label index 0 and values 1, 1, 0, and only features 1 and 3 may be
		// trained.
		lr.trainOneInstance(set("1", "3"), new LRCD.Data(0, new double[] { 1, 1, 0 }));

		// p = 1/2 at zero weights, so feature 1 moves by 0.1 * (1 - 1/2); feature 2 is outside the
		// set and feature 3 is zero in the instance
		assertEquals(0.05, lr.etas[0][0], 1e-12);
		assertEquals(0.0, lr.etas[0][1], 0);
		assertEquals(0.0, lr.etas[0][2], 0);
		// Formatting over features 1 to 3 prints label 0's row but drops zero weights, leaving
		// only 1:0.050000.
		assertEquals("\t0\t1:0.050000", lr.getParamFormatString(set("1", "2", "3")));
	}
}
