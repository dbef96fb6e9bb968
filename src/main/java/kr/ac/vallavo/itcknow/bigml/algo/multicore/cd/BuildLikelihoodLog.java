/*
 * Prints the training-data log-likelihood of each saved coordinate-descent checkpoint. A fixed
 * argument string replaces the command line, and the training data is read once. For every
 * interval-th iteration from 0 to iterations, the weights are reloaded from the matching file
 * under params/ and scored.
 */
package kr.ac.vallavo.itcknow.bigml.algo.multicore.cd;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.PosixParser;

public class BuildLikelihoodLog extends LRCD {
	public BuildLikelihoodLog(CommandLine cli) {
        super(cli);
    }
	
	public static void main (String[] args) throws Exception {
		args = "--x cd --f data/training_D_100_N_10000.txt --i 100".split(" ");

		PosixParser parser = new PosixParser();
		
		// Logistic regression
		InitOptions();
		CommandLine cli = parser.parse(BuildLikelihoodLog.options, args);
		BuildLikelihoodLog bll = new BuildLikelihoodLog(cli);
		
		{
			String expt = bll.expt;
			int iterations = bll.iterations;
			int interval = bll.interval;
			
			System.out.println("Iterations: " + iterations);
			System.out.println();
		
			// Read once before the loop because every checkpoint is scored against the same data.
			bll.readData();
			
			for (int iter = 0; iter <= iterations; iter += interval) {
				bll.readParams(String.format("params/%s_cd_p0_%d.params", expt, iter));
				
				double ll = bll.calculateLikelihood();
				System.out.println(String.format("Process:%d\tThread:%d\tIterations:%d/%d\tLikelihood:%f", 0, 0, iter, iterations, ll));
			}
		}
	}
}
