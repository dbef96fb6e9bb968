/*
 * Rebuilds a likelihood curve after training: for every saved checkpoint iteration it averages the
 * per-process parameter files written under the chosen sub method and prints the resulting
 * likelihood on the data.
 */
package kr.ac.vallavo.itcknow.bigml.algo.multicore.psgd;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

public class BuildLikelihoodLog extends LRTrainPSGD {
	public String sub_method;
	
	public static String opt_sub_method = "sub_method";
	
	public static Options InitOptions() {
		// Registers the options of LRTrainPSGD2, which include num_procs; the inherited
		// LRTrainPSGD constructor parses that option, so it must be present in the arguments.
		LRTrainPSGD2.InitOptions();
		options.addOption("sub", opt_sub_method, true, "Sub Method");
		return options;
	}
	
	public BuildLikelihoodLog(CommandLine cli) {
		super(cli);
		
		sub_method = cli.getOptionValue(opt_sub_method);
	}
	
	public static void main(String[] args) throws Exception {
		// input parameters 
		args = "--x testPSGD --f data/training_D_100_N_10000.txt --i 100 --np 1 --sub psgd2"
				.split(" ");

		PosixParser parser = new PosixParser();

		// initialize options
		InitOptions();

		// read input parameters
		CommandLine cli = parser.parse(options, args);

		BuildLikelihoodLog bll = new BuildLikelihoodLog(cli);
		
		int iterations = bll.iterations;
		int interval = bll.interval;
		System.out.println("Iterations: " + iterations);
		System.out.println();
		
		bll.readData();
		// Checkpoints are visited every interval iterations from 0 up to and including iterations,
		// e.g. 100 and 10 give 0, 10, ..., 100, eleven points; the process and thread values
		// printed are fixed at 0.
		for (int iter = 0; iter <= iterations; iter += interval) {
			bll.mergeParams(bll.sub_method, iter);
			
			double ll = bll.calculateLikelihood();
			System.out.println(String.format(
					"Process:%d\tThread:%d\tIterations:%d/%d\tLikelihood:%f", 0,
					0, iter, iterations, ll));
		}
	}
}
