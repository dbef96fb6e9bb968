/*
 * Trains a logistic-regression model with LRCD's coordinate updates on a fixed training file, then
 * reloads saved parameter checkpoints to report likelihood and test accuracy. A fixed argument
 * string replaces the command line and is parsed with the options LRSGD registers. The result
 * builds one LRCD, whose data, weights and settings all three blocks share. Training makes eleven
 * full passes and prints the parameters after each one. The two later blocks load checkpoints
 * named from expt and the iteration, and evaluate each.
 */
package kr.ac.vallavo.itcknow.bigml.algo.multicore;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashSet;

import kr.ac.vallavo.itcknow.bigml.algo.multicore.cd.LRCD;
import kr.ac.vallavo.itcknow.bigml.algo.multicore.sgd.LRSGD;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.PosixParser;

public class MainClient {
	public static void main (String[] args) throws Exception {
		args = "--x test --f input/sample/training_D_100_N_10000.txt --tt input/sample/testing_D_100_N_10000.txt --i 10".split(" ");

		PosixParser parser = new PosixParser();
		
		// Logistic regression
		LRSGD.InitOptions();
		CommandLine cli = parser.parse(LRSGD.options, args);
		LRCD lr = new LRCD(cli);
		// The delimiter is set before readData so lines split on tabs, and the training loop below
		// splits on it too.
		lr.dataDeliminator = "\t";
		lr.readData();
		lr.init();
		
		System.out.println("Dim: " + lr.dim);
		System.out.println("Num labels: " + lr.num_label);
		System.out.println("Iterations: " + lr.iterations);
		System.out.println(String.format("Epsilon: %f", lr.epsilon));
		System.out.println();
		
		lr.isPrintParams = true;
		{
			// Runs eleven passes, 0 to 10, whatever the iterations option says, and reopens the
			// training file for each pass.
			for (int iter = 0; iter <= 10; iter++) {
				BufferedReader br = new BufferedReader(new FileReader(lr.input_file));
		        String line;

		        while ((line = br.readLine()) != null) {
		        	int startIndex = 0;
		        	// When isHadoopGeneratedData is set, the first token is skipped and the label
		        	// comes from the second token.
		        	if (lr.isHadoopGeneratedData) {
		        		startIndex = 1;
		        	}
		        	
		        	String[] tokens = line.split(lr.dataDeliminator);
		            int y = lr.getIndex(lr.label_index, tokens[startIndex]);
		            double[] feature_vector = new double[lr.dim];
		            for (int i = startIndex + 1; i < tokens.length; i++) {
		                String toks[] = tokens[i].split(":");
		                int feature = lr.getFeatureIndex(toks[0]);
		                double x = Double.parseDouble(toks[1]);
		                // Features absent from the line stay 0, and trainOneInstance skips zero
		                // features.
		                feature_vector[feature] = x;
		            }
	                
		            // whole features
		            HashSet<String> dSet = new HashSet<String>();
		            // Holds the names "1" through dim as strings, so every feature is updated; the
		            // set is rebuilt the same way for each line.
		            for (int d = 1; d <= lr.dim; d++) {
		            	dSet.add("" + d);
		            }
		            lr.trainOneInstance(dSet, new LRSGD.Data(y, feature_vector));
		        }
		        br.close();
		        
				LRCD.printParams(String.format("%s_sgd_p%d", lr.expt, lr.process_id), iter, lr.num_label, lr.dim, lr.etas, lr.label_index);
			}	
		}
		
		{
			String expt = lr.expt;
			int iterations = lr.iterations;
			int interval = lr.interval;
			
			System.out.println("Iterations: " + iterations);
			System.out.println();
			
			// With the fixed --i 10 and interval defaulting to 1, this reads checkpoints 0 to 10;
			// interval must be positive or iter never advances.
			for (int iter = 0; iter <= iterations; iter += interval) {
				lr.readParams(String.format("params/%s_sgd_p0_%d.params", expt, iter));
				
				double ll = lr.calculateLikelihood();
				System.out.println(String.format("Process:%d\tThread:%d\tIterations:%d/%d\tLikelihood:%f", 0, 0, iter, iterations, ll));
			}
		}
		
		{
			String expt = lr.expt;
			int iterations = lr.iterations;
			int interval = lr.interval;
			
			System.out.println("Iterations: " + iterations);
			System.out.println();
	
			for (int iter = 0; iter <= iterations; iter += interval) {
				lr.readParams(String.format("params/%s_sgd_p0_%d.params", expt, iter));
				
				// Each checkpoint is scored against the test file named by the options.
				LRSGD.Result res = lr.getAccuracy(new FileReader(lr.test_file));
				System.out.println(String.format("Process:%d\tThread:%d\tIterations:%d/%d\tAccuracy:%f", 0, 0, iter, iterations, res.accuracy));
			}
		}
	}
}
