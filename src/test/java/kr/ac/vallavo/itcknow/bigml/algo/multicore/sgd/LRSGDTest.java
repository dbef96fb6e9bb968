/*
 * Unit tests for LRSGD. They cover reading libsvm-style data, writing and reading back sparse
 * params, and averaging Hadoop part files. They also check accuracy and per-instance likelihood
 * with the last label as reference, and the labels init registers for known experiments. Input
 * files come from a JUnit temporary folder through the file helper, except in the main test.
 */
package kr.ac.vallavo.itcknow.bigml.algo.multicore.sgd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import kr.ac.vallavo.itcknow.bigml.WorkFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LRSGDTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 into a new file in the temporary folder, which JUnit deletes after
	 * the test.
	 */
	private File file(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void mainTrainsOnTheSampleAndReportsEveryIteration() throws Exception {
		String out = WorkFiles.stdout(() -> LRSGD.main(new String[0]));

		assertTrue(out, out.contains("Dim: 40\n"));
		assertTrue(out, out.contains("Num labels: 2\n"));
		for (int iter = 0; iter <= 100; iter++) {
			// Every iteration from 0 to 100 must be reported for process 0, thread 0.
			assertTrue("iteration " + iter, out.contains("Process:0\tThread:0\tIterations:" + iter + "/100\t"));
		}
	}

	@Test
	public void readDataPlacesFeaturesByTheirNumericIndex() throws Exception {
		LRSGD lr = new LRSGD();
		// The indices on a line may come in any order, and the highest index seen, 5, becomes the
		// dimension.
		lr.input_file = file("train.txt", "1 5:1 3:2\n0 3:4\n").getPath();
		lr.readData();

		assertEquals(5, lr.dim);
		assertEquals(2, lr.num_label);
		assertEquals(2, lr.num_instance);
		for (LRSGD.Data data : lr.data_set) {
			// Here label "1", seen first, becomes y = 0, and feature k lands at position k - 1.
			if (data.y == 0) {
				assertEquals("[0.0, 0.0, 2.0, 0.0, 1.0]", Arrays.toString(data.feature_vector));
			} else {
				assertEquals("[0.0, 0.0, 4.0, 0.0, 0.0]", Arrays.toString(data.feature_vector));
			}
		}
	}

	@Test
	public void sparseParamsReadBackWithTheReferenceRowLeftOut() throws Exception {
		LRSGD lr = new LRSGD();
		lr.num_label = 2;
		lr.dim = 3;
		lr.getIndex(lr.label_index, "-1");
		lr.getIndex(lr.label_index, "1");
		// Two labels keep one weight row, and the middle weight is zero so that the writer has
		// something to omit.
		lr.etas = new double[][] { { 0.5, 0, -0.25 } };
		File params = tmp.newFile("p.params");
		lr.printParams(params.getPath());

		// label rows follow HashMap order; the zero weight is left out
		List<String> lines = Files.readAllLines(params.toPath());
		assertEquals(Arrays.asList("2", "3"), lines.subList(0, 2));
		// The -1 line carries the row with 1-based indices and six decimals, while the reference
		// label 1 has no weights.
		assertEquals(new HashSet<String>(Arrays.asList("-1\t1:0.500000\t3:-0.250000", "1")), new HashSet<String>(lines.subList(2, 4)));

		LRSGD read = new LRSGD();
		read.readParams(params.getPath());
		// Reading back restores a single row and puts 0 at the omitted feature 2.
		assertEquals(1, read.etas.length);
		assertEquals(0.5, read.etas[0][0], 0);
		assertEquals(0.0, read.etas[0][1], 0);
		assertEquals(-0.25, read.etas[0][2], 0);
	}

	@Test
	public void mergeParamsAveragesThePartFilesOnly() throws Exception {
		File dir = tmp.newFolder("merge");
		Files.write(new File(dir, "part-00000").toPath(), "0\t5:2:3\t1:0.2\t2:0.4\n".getBytes("UTF-8"));
		Files.write(new File(dir, "part-00001").toPath(), "1\t7:2:3\t1:0.4\n".getBytes("UTF-8"));
		// Only files named part-… are read. This file's weight of 100 would show up in the average
		// if it were included.
		Files.write(new File(dir, "other").toPath(), "2\t9:2:3\t1:100\n".getBytes("UTF-8"));

		LRSGD lr = new LRSGD();
		lr.num_label = 2;
		lr.dim = 3;
		lr.mergeParams(dir.getPath() + "/");

		// Feature 1 averages (0.2 + 0.4) / 2 = 0.3. Feature 2 appears in one of the two parts,
		// giving 0.4 / 2 = 0.2. Feature 3 is in neither part.
		assertEquals(0.3, lr.etas[0][0], 1e-12);
		assertEquals(0.2, lr.etas[0][1], 1e-12);
		assertEquals(0.0, lr.etas[0][2], 0);

		// with three labels each class's weights come back in its own row
		LRSGD three = new LRSGD();
		three.num_label = 3;
		three.dim = 1;
		for (String label : new String[] { "a", "b", "c" }) {
			three.getIndex(three.label_index, label);
		}
		three.etas = new double[][] { { 0.5 }, { -2 } };
		File parts = tmp.newFolder("three");
		// The part line wraps the model's own formatted params, so the merge must return the same
		// two rows.
		Files.write(new File(parts, "part-00000").toPath(), ("0\t1:3:1" + three.getParamFormatString() + "\n").getBytes("UTF-8"));
		three.mergeParams(parts.getPath() + "/");
		assertEquals("[[0.5], [-2.0]]", Arrays.deepToString(three.etas));
	}

	@Test
	public void accuracyAndLikelihoodTreatTheLastLabelAsReference() throws Exception {
		LRSGD lr = new LRSGD();
		lr.num_label = 2;
		lr.dim = 2;
		lr.getIndex(lr.label_index, "a");
		lr.getIndex(lr.label_index, "b");
		// The single row holds label a's weights, and reference b has no row, so the score is w ·
		// x.
		lr.etas = new double[][] { { 1, -1 } };

		// a wins on a positive score, the reference b on a negative one or a tie
		File test = file("test.txt", "a 1:1\nb 2:1\na 2:1\nb 1:0\n");
		// 1:1 scores 1 → a, correct. 2:1 scores -1 → b, correct. "a 2:1" scores -1 → b, wrong. 1:0
		// scores 0, a tie → b, correct. That gives 3 of 4.
		LRSGD.Result res = lr.getAccuracy(new FileReader(test));
		assertEquals(3, res.num_correct);
		assertEquals(4, res.num_test_cases);
		assertEquals(0.75, res.accuracy, 0);

		double[] x = { 0.5, 0 };
		// x scores 0.5. Class a's log-likelihood is 0.5 - ln(1 + e^0.5) ≈ -0.474, and reference
		// b's is -ln(1 + e^0.5) ≈ -0.974.
		assertEquals(0.5 - Math.log(1 + Math.exp(0.5)), lr.calculateLikelihoodOneInstance(new LRSGD.Data(0, x)), 1e-12);
		assertEquals(-Math.log(1 + Math.exp(0.5)), lr.calculateLikelihoodOneInstance(new LRSGD.Data(1, x)), 1e-12);
	}

	@Test
	public void initRegistersTheLabelsOfKnownExperiments() {
		LRSGD generated = new LRSGD();
		// Experiment "1" is treated as Hadoop-generated data: labels 0 and 1 in that order, with
		// tab-separated fields.
		generated.expt = "1";
		generated.dim = 4;
		generated.init();
		assertEquals(Integer.valueOf(0), generated.label_index.get("0"));
		assertEquals(Integer.valueOf(1), generated.label_index.get("1"));
		assertTrue(generated.isHadoopGeneratedData);
		assertEquals("\t", generated.dataDeliminator);

		LRSGD named = new LRSGD();
		// a9 maps -1 to 0 and 1 to 1, uses spaces between fields, and gets one weight row for its
		// two labels.
		named.expt = "a9";
		named.dim = 4;
		named.init();
		HashMap<String, Integer> expected = new HashMap<String, Integer>();
		expected.put("-1", 0);
		expected.put("1", 1);
		assertEquals(expected, named.label_index);
		assertEquals(1, named.etas.length);
		assertEquals(" ", named.dataDeliminator);
	}
}
