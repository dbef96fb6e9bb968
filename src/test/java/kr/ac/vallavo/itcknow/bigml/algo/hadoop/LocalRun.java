package kr.ac.vallavo.itcknow.bigml.algo.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import kr.ac.vallavo.itcknow.bigml.WorkFiles;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Runs a driver through ToolRunner in Hadoop's local mode, against the working folder, on data
 * the tests write under target/hadoop-test (a relative path, as the drivers need).
 */
class LocalRun {
	/**
	 * A file: URI ending in '/', so drivers that prepend it to relative paths reach the working
	 * folder on local disk.
	 */
	static final String HDFS = "file:" + System.getProperty("user.dir") + "/";
	static final String DIR = "target/hadoop-test";

	static void fresh(WorkFiles files) {
		// Clear an earlier run's leftovers first, so dir() sees the folder missing and registers
		// it for clean().
		FileUtil.fullyDelete(new File(DIR));
		files.dir(DIR);
	}

	/**
	 * 40 rows "0<TAB>label<TAB>id:value..." over D = 8 with labels 0 and 1, named as GenSynData
	 * names its files.
	 */
	static String generated(WorkFiles files) throws Exception {
		Random r = new Random(1);
		StringBuilder text = new StringBuilder();
		for (int n = 0; n < 40; n++) {
			StringBuilder features = new StringBuilder();
			double score = 0;
			for (int d = 1; d <= 8; d++) {
				// Each feature appears with chance 0.6, with a value in [-1, 1).
				if (r.nextDouble() < 0.6) {
					double x = r.nextDouble() * 2 - 1;
					// Even features weigh +1 and odd ones -1, so the labels follow a linear rule
					// that training can learn.
					score += (d % 2 == 0 ? 1 : -1) * x;
					features.append(String.format("\t%d:%f", d, x));
				}
			}
			text.append("0\t").append(score > 0 ? 1 : 0).append(features).append('\n');
		}
		String path = DIR + "/1/whole_D_8_N_40_S_0.01_NS_0_DS_0.txt";
		files.write(path, text.toString());
		return path;
	}

	/**
	 * Calls a task's reduce once, as its JVM would with the job's configuration, and returns the
	 * values it emitted.
	 */
	static String reduce(Reducer<IntWritable, Text, IntWritable, Text> reducer, JobConf job, int key, String... values) throws Exception {
		StringBuilder out = new StringBuilder();
		reducer.configure(job);
		// Only values are collected, joined with nothing between them.
		reducer.reduce(new IntWritable(key), Arrays.stream(values).map(Text::new).iterator(), (k, v) -> out.append(v), Reporter.NULL);
		return out.toString();
	}

	static String run(Tool tool, String... args) throws Exception {
		// A non-zero exit code fails the test.
		return WorkFiles.stdout(() -> assertEquals(0, ToolRunner.run(new Configuration(), tool, args)));
	}

	/**
	 * The merged weights in a params file are finite and not all zero.
	 */
	static void assertTrained(File params) throws Exception {
		String text = new String(Files.readAllBytes(params.toPath()));
		boolean nonZero = false;
		for (String token : text.split("\\s+")) {
			if (token.contains(":")) {
				double w = Double.parseDouble(token.split(":")[1]);
				assertTrue(text, !Double.isNaN(w) && !Double.isInfinite(w));
				nonZero |= w != 0;
			}
		}
		assertTrue(text, nonZero);
	}
}
