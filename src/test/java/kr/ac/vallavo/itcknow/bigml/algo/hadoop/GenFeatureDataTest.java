/*
 * Runs GenFeatureData.main on a tiny kddb training file at its fixed absolute path and compares
 * the six scaled copies it writes. The read helper returns one copy's text. WorkFiles removes the
 * input, the outputs and any folders created for them.
 */
package kr.ac.vallavo.itcknow.bigml.algo.hadoop;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import kr.ac.vallavo.itcknow.bigml.WorkFiles;

import org.junit.After;
import org.junit.Test;

public class GenFeatureDataTest {
	private final WorkFiles files = new WorkFiles();

	@After
	public void clean() {
		files.clean();
	}

	private String read(String scale) throws Exception {
		return new String(Files.readAllBytes(files.expect("G:/data/fedis/kddb/kddb." + scale + ".train").toPath()));
	}

	@Test
	public void mainWritesOneFilePerScaleDroppingFeaturesAboveDOverScale() throws Exception {
		// kddb has D = 29890095, so the cut-offs are 29189, 116758, 467032, 1868130, 7472523 and D
		files.write("G:/data/fedis/kddb/kddb.train",
				"1 29189:0.5 29190:1 116758:2 467033:3 1868130:4 7472524:5\n0 8000000:6\n\n1 1:1\n");
		// The outputs are registered before the run so that clean() deletes the files the program
		// creates.
		for (String scale : new String[] { "1024", "256", "64", "16", "4", "1" }) {
			files.expect("G:/data/fedis/kddb/kddb." + scale + ".train");
		}

		GenFeatureData.main(new String[0]);

		// 29190 exceeds the 1024 cut-off of 29189 but not the 256 cut-off of 116758. The second
		// line keeps its label even with no features left. The blank line and the line after it
		// appear in no output.
		assertEquals("1 29189:0.5\n0\n", read("1024"));
		assertEquals("1 29189:0.5 29190:1 116758:2\n0\n", read("256"));
		assertEquals("1 29189:0.5 29190:1 116758:2\n0\n", read("64"));
		assertEquals("1 29189:0.5 29190:1 116758:2 467033:3 1868130:4\n0\n", read("16"));
		assertEquals("1 29189:0.5 29190:1 116758:2 467033:3 1868130:4\n0\n", read("4"));
		assertEquals("1 29189:0.5 29190:1 116758:2 467033:3 1868130:4 7472524:5\n0 8000000:6\n", read("1"));
	}
}
