/*
 * Checks how Dataset derives dimension, instance count and type from a path. A named set gets its
 * values from its folder name. A generated file's D, N and DS come from its file name.
 */
package kr.ac.vallavo.itcknow.bigml.algo.hadoop;

import static org.junit.Assert.assertEquals;

import org.apache.hadoop.fs.Path;
import org.junit.Test;

public class DatasetTest {
	@Test
	public void namedSetsAndGeneratedFileNamesGiveDimensionAndType() {
		Dataset named = new Dataset(new Path("data/a9/a9.train"));
		assertEquals(123, named.getD());
		assertEquals(0, named.getN());
		assertEquals("a9", named.getDataType());

		// D is scaled by 2^DS; the type is the third folder of the path
		Dataset generated = new Dataset(new Path("gen/out/2/whole_D_100_N_480_S_0.01_NS_-4_DS_4.txt"));
		// D_100 with DS_4 gives 100 × 16 = 1600. In the last case, DS_-2 gives 100 / 4 = 25.
		assertEquals(1600, generated.getD());
		assertEquals(480, generated.getN());
		assertEquals("2", generated.getDataType());
		assertEquals(25, new Dataset("gen/out/3/whole_D_100_N_480_S_0.01_NS_0_DS_-2.txt").getD());
	}
}
