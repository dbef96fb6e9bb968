/*
 * Trains a multinomial logistic regression by serial stochastic gradient descent and evaluates it.
 * The model is etas, with one weight row per label except the label whose index is num_label - 1,
 * which acts as a reference class with an implicit all-zero row. The fields are shared across the
 * workflow. The command-line constructor sets the hyperparameters. readData turns sparse
 * "key:value" lines into dense Data vectors and sets dim. init registers each experiment's labels
 * and allocates etas, and train then updates etas in place. Parameter files can be written, read
 * back or averaged, and the likelihood and accuracy methods score etas against data.
 */
package kr.ac.vallavo.itcknow.bigml.algo.multicore.sgd;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kr.ac.vallavo.itcknow.bigml.algo.hadoop.DSGD;
import kr.ac.vallavo.itcknow.bigml.util.MersenneTwisterFast;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * Serial SGD for training the Logistic Regression
 */
public class LRSGD {
	/**
	 * The logger is obtained under the DSGD class, so log4j configures its output under that
	 * class's name rather than this one.
	 */
	public static Logger logger = Logger.getLogger(DSGD.class);
	/**
	 * When true, the first field of every line is skipped and the label is read from the second
	 * field. init sets this flag and dataDeliminator for each known experiment name.
	 */
	public boolean isHadoopGeneratedData = false;
	public String dataDeliminator = " ";
	
	/**
	 * One training instance: y is the label's index from label_index, and feature_vector is dense
	 * with length dim, where column k holds feature key k + 1.
	 */
	public static class Data {
		public int y;
		public double[] feature_vector;
		public Data(int y, double[] feature_vector) {
			this.y = y;
			this.feature_vector = feature_vector;
		}
 	}
	
	/**
	 * Assigns indices in order of first appearance by using the current map size. On an empty map,
	 * "-1" gets 0 and "1" gets 1, and a second lookup of "-1" returns 0 again without adding
	 * anything.
	 */
	public int getIndex(HashMap<String, Integer> map, String key) {
		if(!map.containsKey(key))
			map.put(key, map.size());
		return map.get(key);
	}
	
	/**
	 * Feature keys are 1-based, so "1" maps to column 0. Key "0" yields -1, which fails when it is
	 * later used as an array index, and a non-numeric key throws NumberFormatException.
	 */
	public int getFeatureIndex(String key) {
		return Integer.parseInt(key) - 1;
	}

	/**
	 * Makes two passes over input_file: the first registers every label and finds dim, the highest
	 * feature key, before any dense vector is allocated, the second builds the instances. A feature goes to the column of its 1-based key, as in parameter files.
	 */
	public void readData() throws Exception {
		int nInstance = 0;
		int maxFeature = 0;
        BufferedReader br = new BufferedReader(new FileReader(input_file));
        String line;

        while((line = br.readLine()) != null) {
        	nInstance++;
        	int startIndex = 0;
        	if(isHadoopGeneratedData) {
        		startIndex = 1;
        	}

        	String[] tokens = line.split(dataDeliminator);
        	getIndex(label_index, tokens[startIndex]);

	        for(int i = startIndex + 1; i < tokens.length; ++i) {
	            String[] toks = tokens[i].split(":");
	            // The largest key seen becomes dim. For example, tokens "3:0.5 7:1.0" give
	            // maxFeature 7, so every vector gets seven columns and key 7 lands in column 6.
	            maxFeature = Math.max(maxFeature, getFeatureIndex(toks[0]) + 1);
	        }
        }
        br.close();

        num_label = label_index.size();
        dim = maxFeature;
        num_instance = nInstance;

        // Read the instances
        
        br = new BufferedReader(new FileReader(input_file));
        
        while((line = br.readLine()) != null) {
        	int startIndex = 0;
        	if(isHadoopGeneratedData) {
        		startIndex = 1;
        	}
        	
        	String[] tokens = line.split(dataDeliminator);
        	int y = getIndex(label_index, tokens[startIndex]);
        	// A full dense array is allocated for every instance, so memory grows as num_instance
        	// times dim doubles.
        	double[] feature_vector = new double[dim];

        	for(int i = startIndex + 1; i < tokens.length; ++i) {
				String[] toks = tokens[i].split(":");
	            int feature = getFeatureIndex(toks[0]);
				double x = Double.parseDouble(toks[1]);
				feature_vector[feature] = x;
        	}
        	
        	// Data does not override equals or hashCode, so each instance is kept even when two
        	// lines are identical. Iteration order then follows the set's hashing, not the file
        	// order.
        	data_set.add(new Data(y, feature_vector));
        }
        br.close();
    }

	/**
	 * This pass works like readData but loads only a prefix of the file. dim, num_instance and the
	 * labels still come from the whole file.
	 */
	public void readData(int scale) throws Exception {
		int nInstance = 0;
		int maxFeature = 0;
        BufferedReader br = new BufferedReader(new FileReader(input_file));
        String line;
        
        while((line = br.readLine()) != null) {
        	nInstance++;
        	int startIndex = 0;
        	if(isHadoopGeneratedData) {
        		startIndex = 1;
        	}

        	String[] tokens = line.split(dataDeliminator);
        	getIndex(label_index, tokens[startIndex]);

	        for(int i = startIndex + 1; i < tokens.length; ++i) {
	            String[] toks = tokens[i].split(":");
	            maxFeature = Math.max(maxFeature, getFeatureIndex(toks[0]) + 1);
	        }
        }
        br.close();

        num_label = label_index.size();
        dim = maxFeature;
        num_instance = nInstance;

        // Read the instances
        
        br = new BufferedReader(new FileReader(input_file));
        
        int lineCnt = 0;
        // The post-increment compares the count from before this line, so lines load while that
        // count is at most scale. With scale = 2, three lines are loaded. The line read when the
        // test fails is consumed and dropped.
        while((line = br.readLine()) != null && lineCnt++ <= scale) {
        	int startIndex = 0;
        	if(isHadoopGeneratedData) {
        		startIndex = 1;
        	}
        	
        	String[] tokens = line.split(dataDeliminator);
        	int y = getIndex(label_index, tokens[startIndex]);
        	double[] feature_vector = new double[dim];

        	for(int i = startIndex + 1; i < tokens.length; ++i) {
				String[] toks = tokens[i].split(":");
	            int feature = getFeatureIndex(toks[0]);
				double x = Double.parseDouble(toks[1]);
				feature_vector[feature] = x;
        	}
        	
        	data_set.add(new Data(y, feature_vector));
        }
        br.close();
    }
	
	/**
	 * Read the parameters from file
	 * @param params_file
	 * @throws Exception
	 */
	public void readParams(String params_file) throws Exception {
		BufferedReader br = new BufferedReader(new FileReader(params_file));
		// Expects the layout printParams writes: num_label on the first line, dim on the second,
		// then one line per label with tab-separated 1-based "index:value" pairs.
		num_label = Integer.parseInt(br.readLine());
		dim = Integer.parseInt(br.readLine());
		
		// The fresh array starts at zero, so columns that a sparse file omits stay 0.
		etas = new double[num_label - 1][dim];
		
		for(int i = 0; i < num_label; ++i) {
			String line = br.readLine();
			String[] tokens = line.split("\t");

			// A label line with no weights, such as the reference label, is skipped and never
			// registered here. Each weighted label gets its row from getIndex, so with an empty
			// label_index the rows follow file order. An index at or above num_label - 1 throws.
			if(tokens.length > 1) {
				int c = getIndex(label_index, tokens[0]);
				for(int j = 1; j < tokens.length; ++j) {
					String[] toks = tokens[j].split(":");
					int d = getFeatureIndex(toks[0]);
					etas[c][d] = Double.parseDouble(toks[1]);
				}
			}
		}

		br.close();
	}
	
	/**
	 * Read the parameters from a reader
	 * @param inputStreamReader
	 * @throws Exception
	 */
	public void readParams(InputStreamReader inputStreamReader) throws Exception {
		// This reads the same format as the file-based readParams. Closing the BufferedReader also
		// closes the caller's reader.
		BufferedReader br = new BufferedReader(inputStreamReader);
		num_label = Integer.parseInt(br.readLine());
		dim = Integer.parseInt(br.readLine());
		
		etas = new double[num_label - 1][dim];
		
		for(int i = 0; i < num_label; ++i) {
			String line = br.readLine();
			String[] tokens = line.split("\t");

			if(tokens.length > 1) {
				int c = getIndex(label_index, tokens[0]);
				for(int j = 1; j < tokens.length; ++j) {
					String[] toks = tokens[j].split(":");
					int d = getFeatureIndex(toks[0]);
					etas[c][d] = Double.parseDouble(toks[1]);
				}
			}
		}

		br.close();
	}
	
	/**
	 * Merge the "part-" parameter files in a folder by averaging them into etas
	 * @param params_path
	 * @throws Exception
	 */
	public void mergeParams(String params_path) throws Exception {
		// Sums the feature weights from every "part-" file directly under params_path and divides
		// by the number of parameter lines read. params_path is joined to the file name with no
		// separator, so it must end with one. A label token puts the weights after it in its own
		// row, row 0 before any. num_label and dim must already be set, or etas has no row to fill.
		ArrayList<String> partFilenameList = new ArrayList<String>();
		
		File folder = new File(params_path);
		// listFiles returns null when params_path is not a directory, and the loop below then
		// throws a NullPointerException.
		File[] listOfFiles = folder.listFiles();
		
	    for (int i = 0; i < listOfFiles.length; i++) {
	      if (listOfFiles[i].isFile()) {
	        String fileName = listOfFiles[i].getName();
	        
	        if(fileName.startsWith("part-")) {
	        	partFilenameList.add(fileName);
	        }
	        
	      }
	    }
	    
	    // The row c is not reset between files or lines, so weights on a line with no label token
	    // go to the last row selected, even one chosen in an earlier file.
	    int c = 0;
	    int mapCnt = 0;
	    etas = new double[num_label - 1][dim];
	    
	    for(String partFilename: partFilenameList) {
	    	//read that individual file
	    	BufferedReader br = new BufferedReader(new FileReader(params_path + partFilename));
			String line;

			while((line = br.readLine()) != null) {
				String[] tokens = line.split("\t");
				
				if(tokens.length > 1) {
					// A line counts here only if it has at least one field after the first tab.
					// The first field is never read as a weight or label. A line shaped like
					// getParamFormatString's output starts with a tab, so it has an empty first
					// field and its label and weights begin at j = 1.
					mapCnt++;
					
					for(int j = 1; j < tokens.length; ++j) {
						String[] toks = tokens[j].split(":");
						// Tokens that do not split into exactly key:value are ignored, except a
						// known label, which picks the row of the weights after it.
						if(toks.length == 2) {
							int d = getFeatureIndex(toks[0]);
							
							// accumulate for averaging
							etas[c][d] += Double.parseDouble(toks[1]);
						} else if (label_index.containsKey(toks[0])) {
							c = label_index.get(toks[0]);
						}
					}					
				}
			}

			br.close();
	    }
	    
	    // divide by the number of parameter lines read
	    for (int d = 0; d < dim; d++) {
			etas[c][d] /= mapCnt;
		}
	}
	
	/**
	 * Keeps a sparse map holding only nonzero weights by adding value to the stored weight, which
	 * counts as 0.0 when absent. For example, a stored 0.5 plus -0.5 gives exactly 0.0, so the key
	 * is removed and 0.0 is returned.
	 */
	protected static double updateFeature(HashMap<String, Double> eta, String feature_string, double value) {
		double feature_value = getFeature(eta, feature_string);
		feature_value += value;
		if(feature_value == 0.0) {
			eta.remove(feature_string);
		}else {
			eta.put(feature_string, feature_value);
		}
		return feature_value;
	}
	
	/**
	 * A missing key reads as a zero weight.
	 */
	public static double getFeature(HashMap<String, Double> eta, String feature_string) {
		if(!eta.containsKey(feature_string)) {
			return 0.0;
		}
		return eta.get(feature_string);
	}
	
	/**
	 * get the parameter format in double[][]
	 * @return
	 */
	public double[][] getParamFormatDouble() {
		// Returns the model's own array, so changes made by the caller change the model.
		return etas;
	}
	
	/**
	 * get the parameter format in String
	 * @return
	 */
	public String getParamFormatString() {
		// Writes "\tlabel" and then "\tindex:value" for every column of every non-reference row, with
		// 1-based indices. Rows come out in HashMap iteration order, not index order.
		String paramStr = "";
		
        for(Map.Entry<String, Integer> entry: label_index.entrySet()) {
        	// The reference label is skipped because it has no weight row.
        	if(entry.getValue() != num_label - 1) {
        		paramStr += "\t" + entry.getKey();
	        	for(int d = 0; d < dim; d++) {
		            // %f prints six decimal places in the default locale, so a weight below 5e-7
		            // in magnitude is written as 0.000000.
		            paramStr += String.format("\t%s:%f", (d + 1) + "", etas[entry.getValue()][d]);
		        }
        	}
        	
        }
        return paramStr;
	}
	
	/**
	 * Initialize the object by allocating memory
	 */
	public void init() {
		// A null expt throws a NullPointerException here. An unmatched name registers no labels
		// and changes neither the flag nor the delimiter. Because getIndex only adds absent
		// labels, labels already loaded by readData keep their indices. For example, "rcv1" on an
		// empty map gives "-1" index 0 and "1" index 1, which makes "1" the reference class.
		if(expt.equals("1") || expt.equals("2") || expt.equals("3")) {
			getIndex(label_index, "0");
			getIndex(label_index, "1");
			isHadoopGeneratedData = true;
			dataDeliminator = "\t";
		} else if(expt.equals("rcv1") || expt.equals("arcene") || expt.equals("news20") || expt.equals("zeta") || expt.equals("a9")) {
			getIndex(label_index, "-1");
			getIndex(label_index, "1");
			isHadoopGeneratedData = false;
			dataDeliminator = " ";
		} else if(expt.equals("kdda") || expt.equals("kddb")) {
			getIndex(label_index, "0");
			getIndex(label_index, "1");
			isHadoopGeneratedData = false;
			dataDeliminator = " ";
		}
		
		num_label = label_index.size();
		
		// This reallocates etas at zero and discards earlier weights. dim must already be set by
		// readData or readParams, or the rows have no columns. With no labels at all, the size -1
		// throws NegativeArraySizeException.
		etas = new double[num_label - 1][dim];
	}
	
	/**
	 * Initialize the object from the previous result
	 * @param etas_previous
	 */
	public void init(double[][] etas_previous) {
		// Copies values element by element into the existing etas, so init() must run first.
		// etas_previous needs at least num_label - 1 rows of dim values, and later changes to it
		// do not affect the model.
		for(int c = 0; c < num_label - 1; c++) {
			for(int d = 0; d < dim; d++) {
				etas[c][d] = etas_previous[c][d];
			}
		}
	}

	/**
	 * print the parameters to file, including 0 values
	 */
	protected static void printParams(String filename, int num_label, int dim, double[][] etas, HashMap<String, Integer> label_index) throws Exception {
        // Writes the format readParams reads. label_index must have num_label entries, because
        // readParams reads exactly that many lines after the header. Rows come out in HashMap
        // order, and every column is written, including zeros.
        BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
        bw.write(String.format("%d\n", num_label));
        bw.write(String.format("%d\n", dim));
        for(Map.Entry<String, Integer> entry: label_index.entrySet()) {
            bw.write(String.format("%s", entry.getKey()));
            
            // The reference label's line holds only its name, which readParams skips.
            if(entry.getValue() != num_label - 1) {
	            for(int d = 0; d < dim; d++) {
		            bw.write(String.format("\t%s:%f", (d + 1) + "", etas[entry.getValue()][d]));
		        }
            }
            
            bw.newLine();
        }
        bw.close();		
	}
	
	public static void printParams(String expt, int iter, int num_label, int dim, double[][] etas, HashMap<String, Integer> label_index) throws Exception {
		// The path is relative to the working directory. For example, prefix "a9_sgd_p0" at
		// iteration 5 writes ./params/a9_sgd_p0_5.params. FileWriter throws if the params
		// directory is absent.
		printParams(String.format("./params/%s_%d.params", expt, iter), num_label, dim, etas, label_index);
	}

	/**
	 * print the parameters to file in sparse format, skipping 0 values
	 */
	public void printParams(String filename) throws Exception {
        BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
        bw.write(String.format("%d\n", num_label));
        bw.write(String.format("%d\n", dim));
        for(Map.Entry<String, Integer> entry: label_index.entrySet()) {
            bw.write(String.format("%s", entry.getKey()));
            
            if(entry.getValue() != num_label - 1) {
	            for(int d = 0; d < dim; d++) {
	            	// Only exact zeros are dropped. readParams restores them because its fresh
	            	// array starts at zero.
	            	if(etas[entry.getValue()][d] != 0.0) {
	            		bw.write(String.format("\t%s:%f", (d + 1) + "", etas[entry.getValue()][d]));	            		
	            	}
		        }
            }
            
            bw.newLine();
        }
        bw.close();		
	}

	/**
	 * train using SGD
	 * @throws Exception
	 */
	public void train() throws Exception {
		// Trains with the object's own fields. For example, expt "a9" with process_id 3 gives the
		// file prefix "a9_sgd_p3".
		train(data_set, num_label, dim, iterations, epsilon, etas, label_index, feature_index, process_id, thread_id, start_time, String.format("%s_sgd_p%d", expt, process_id), chance, interval);
	}
	
	public void trainOneInstance(int y, double[] feature_vector) throws Exception {
		trainOneInstance(y, feature_vector, num_label, dim, etas, label_index);
	}
	
	private void trainOneInstance(int y, double[] feature_vector, int num_label, int dim, double[][] etas, HashMap<String, Integer> label_index) throws Exception {
		// One SGD step on one instance. The class probability is p_c = exp(eta_c·x) / (1 + sum_k
		// exp(eta_k·x)), where the 1 is the reference class. The step size comes from the epsilon
		// field.
		double[] label_cache = new double[num_label - 1];
		double denominator = 1.0;
		
		for(int c = 0; c < num_label - 1; c++) {
			double denominator_exp = 0.0;
			
			for(int d = 0; d < dim; d++) {
				denominator_exp += etas[c][d] * feature_vector[d];//cache the dot product \eta_c^{T} * x
			}

			label_cache[c] = denominator_exp;

			// The denominator starts at 1.0, which is exp(0) for the reference class's zero score.
			denominator += Math.exp(denominator_exp);
		}

		for(int c = 0; c < num_label - 1; c++) {
			double numerator_exp = label_cache[c];
			double numerator = Math.exp(numerator_exp);
			double p = numerator / denominator;
			// When y is the reference index num_label - 1, delta is 0 for every row, so every
			// score is pushed down.
			double delta = (c == y) ? 1.0 : 0.0;
			
			for(int d = 0; d < dim; d++) {
				//calculate the gradient
				double x = feature_vector[d];

				// A zero feature has zero gradient and would leave its weight unchanged, so
				// skipping it also avoids the exp calls.
				if(x == 0) {
					continue;
				}
				
				double gradient = x * (delta - p);

				// After each coordinate update, the score and the denominator are patched instead
				// of recomputed. The old exp term and the old weight's contribution come out, the
				// new ones go in, and p is refreshed before the next feature. For example, with
				// zero weights, x = [1, 0], y = 0 and epsilon 0.1, p starts at 0.5, the gradient
				// is 0.5, the weight becomes 0.05, the denominator becomes 1 + e^0.05, about
				// 2.0513, and p becomes about 0.5125.
				denominator -= Math.exp(numerator_exp);
				numerator_exp -= etas[c][d] * x;

				//update the parameter
				etas[c][d] += epsilon * gradient;

				numerator_exp += etas[c][d] * x;

				// update the probability
				label_cache[c] = numerator_exp;
				numerator = Math.exp(numerator_exp);
				denominator += numerator;
				p = numerator / denominator;
			}
		}
	}
	

	public void trainOneInstance(Data data) throws Exception {
		trainOneInstance(data, num_label, dim, etas, label_index);
	}
	
	private void trainOneInstance(Data data, int num_label, int dim, double[][] etas, HashMap<String, Integer> label_index) throws Exception {
		double[] label_cache = new double[num_label - 1];
		// This performs the same update as the vector-based trainOneInstance, taking the label and
		// features from data.
		int y = data.y;
    	double[] feature_vector = data.feature_vector;
		double denominator = 1.0;
		
		for(int c = 0; c < num_label - 1; c++) {
			double denominator_exp = 0.0;
			
			for(int d = 0; d < dim; d++) {
				denominator_exp += etas[c][d] * feature_vector[d];//cache the dot product \eta_c^{T} * x
			}

			label_cache[c] = denominator_exp;

			denominator += Math.exp(denominator_exp);
		}

		for(int c = 0; c < num_label - 1; c++) {
			double numerator_exp = label_cache[c];
			double numerator = Math.exp(numerator_exp);
			double p = numerator / denominator;
			double delta = (c == y) ? 1.0 : 0.0;
			
			for(int d = 0; d < dim; d++) {
				//calculate the gradient
				double x = feature_vector[d];

				if(x == 0) {
					continue;
				}
				
				double gradient = x * (delta - p);

				denominator -= Math.exp(numerator_exp);
				numerator_exp -= etas[c][d] * x;

				//update the parameter
				etas[c][d] += epsilon * gradient;

				numerator_exp += etas[c][d] * x;

				// update the probability
				label_cache[c] = numerator_exp;
				numerator = Math.exp(numerator_exp);
				denominator += numerator;
				p = numerator / denominator;
			}
		}
	}
	
	/**
	 * Member variables for the SGD
	 */
	public boolean isPrintParams = false;
	/**
	 * dim is the number of feature columns, which equals the highest 1-based feature key in the
	 * input.
	 */
	public int dim = 0;
	/**
	 * num_label counts every label, including the reference, so etas has num_label - 1 rows.
	 */
	public int num_label = 0;
	/**
	 * num_instance counts all lines in input_file, even when readData(scale) loads only some of
	 * them.
	 */
	public int num_instance;
	public HashMap<String, Integer> label_index = new HashMap<String, Integer>();
    public HashMap<String, Integer> feature_index = new HashMap<String, Integer>();
	public HashSet<Data> data_set = new HashSet<Data>();
	/**
	 * etas is indexed [label index][feature column] and has size (num_label - 1) by dim.
	 */
	public double[][] etas;
	
	public String expt;
	public String input_file;
	public int iterations;
	public double epsilon;
	public double lamda;
	public long start_time;
	public int process_id;
	public int thread_id;
	/**
	 * chance is the probability of using each instance in a pass, and 1 or more uses every
	 * instance.
	 */
	public double chance;
	/**
	 * Progress is reported every interval iterations.
	 */
	public int interval;
	public String test_file;
	
	/**
	 * The main function to train
	 * @param data_set
	 * @param num_label
	 * @param dim
	 * @param iterations
	 * @param epsilon
	 * @param etas
	 * @param label_index
	 */
	public void train(
			HashSet<Data> data_set,
			int num_label,
			int dim,
			int iterations,
			double epsilon,
			double[][] etas,
			HashMap<String, Integer> label_index,
			HashMap<String, Integer> feature_index,
			int process_id,
			int thread_id,
			long start_time,
			String prefix,
			double chance,
			int interval) throws Exception {
		MersenneTwisterFast rand = null;
		// The generator exists only when sampling is on. It is seeded from the clock, so the
		// sampled subsets differ between runs.
		if(chance < 1.0) {
			rand = new MersenneTwisterFast(System.currentTimeMillis());
		}
	        
		// This prints the iteration-0 line, with wall time measured from start_time.
		System.out.println(String.format("Process:%d\tThread:%d\tIterations:%d/%d\tTime:%e", process_id, thread_id, 0, iterations, (double)(System.currentTimeMillis() - start_time)));

		long overhead_end = 0;
		long overhead_start = 0;
		long duration = 0;
		long current = 0;
		
		// Only thread 0 tracks timing overhead and writes parameter files. Later it adds only the
		// time between overhead_end and the next overhead_start, so time spent printing is left
		// out of the reported time. For example, with start_time 0, overhead_start 100 and
		// printing until 150, a check at 1150 adds 1000 and reports 1100.
		if(thread_id == 0) {
			overhead_start = System.currentTimeMillis();
			current = overhead_start - start_time;
			
			if(isPrintParams) {
				printParams(prefix, 0, num_label, dim, etas, label_index);	
			}
			
			overhead_end = System.currentTimeMillis();
		}

		// One buffer serves every instance. Each entry is overwritten by the score loop before it
		// is read.
		double[] label_cache = new double[num_label - 1]; // cache

		for(int iter = 1; iter <= iterations; iter++) {
			for(Data data: data_set) {
			    // skip the data point with probability 1 - chance
			    if(chance < 1.0) {
			    	// nextDouble is in [0, 1), so an instance is kept when the draw is at most
			    	// chance. With chance 0.3, about 30% of instances are used per pass.
			    	if(chance < rand.nextDouble()) {
			    		continue;
			    	}
			    }

				int y = data.y;
	        	double[] feature_vector = data.feature_vector;
	        	double denominator = 1.0;

	        	// This is the same coordinate-wise update as trainOneInstance, but it uses the
	        	// epsilon and etas parameters. Passing this.etas therefore updates the model in
	        	// place.
	        	for(int c = 0; c < num_label - 1; c++) {

					double denominator_exp = 0.0;

					for(int d = 0; d < dim; d++) {
						denominator_exp += etas[c][d] * feature_vector[d];//cache the dot product \eta_c^{T} * x
			    	}

					label_cache[c] = denominator_exp;
					denominator += Math.exp(denominator_exp);
				}
	
				for(int c = 0; c < num_label - 1; c++) {
					double numerator_exp = label_cache[c];
					double numerator = Math.exp(numerator_exp);
					double p = numerator / denominator;
					double delta = (c == y) ? 1.0 : 0.0;

					for(int d = 0; d < dim; d++) {
						//calculate the gradient
						double x = feature_vector[d];
		
						if(x == 0) {
							continue;
						}
	
						double gradient = x * (delta - p);
		
						denominator -= Math.exp(numerator_exp);
						numerator_exp -= etas[c][d] * x;
		
						//update the parameter
						etas[c][d] += epsilon * gradient;
				            
						numerator_exp += etas[c][d] * x;
	
						// update the probability
						label_cache[c] = numerator_exp;
						numerator = Math.exp(numerator_exp);
						denominator += numerator;
						p = numerator / denominator;
					}
	        	}
			}
	        
			// An interval of 0 makes this integer remainder throw ArithmeticException.
			if((iter % interval) == 0) {//need output param?
				if(thread_id == 0) {
					overhead_start = System.currentTimeMillis();
					duration = overhead_start - overhead_end;
					current += duration;
					
					/////////////////////////////////////output current status
					System.out.println(String.format("Process:%d\tThread:%d\tIterations:%d/%d\tTime:%e", process_id, thread_id, iter, iterations, (double)current));
					
					if(isPrintParams) {
						//something to print make sure this does not cause time skewness
						printParams(prefix, iter, num_label, dim, etas, label_index);	
					}

					overhead_end = System.currentTimeMillis();
				} else {
					// Threads other than 0 report raw elapsed time since start_time, with no
					// overhead removed.
					System.out.println(String.format("Process:%d\tThread:%d\tIterations:%d/%d\tTime:%e", process_id, thread_id, iter, iterations, (double)(System.currentTimeMillis() - start_time)));						
				}
			}
		}
	}
	
	/**
	 * Argument parser used for command line arguments
	 */
	public static Options options = new Options();
	
	/**
	 * possible arguments
	 */
	public static String opt_expt = "experiment_name";
	public static String opt_input_file = "input_file";
	public static String opt_iterations = "iterations";
	public static String opt_epsilon = "epsilon";
	public static String opt_process_id = "process_id";
	public static String opt_thread_id = "thread_id";
	public static String opt_chance = "chance";
	public static String opt_interval = "interval";
	public static String opt_start_time = "start_time";
	public static String opt_test_file = "test_file";
	public static String opt_lamda = "lamda";
	
	/**
	 * Initialize the arguments and options
	 * @return
	 */
	public static Options InitOptions() {
		//experiment name
		options.addOption("x", opt_expt, true, "Experiment Name");
		
		//input file
		options.addOption("f", opt_input_file, true, "Input File");
		
		// number of iterations
		options.addOption("i", opt_iterations, true, "Iterations");
		
		// epsilon
		options.addOption("e", opt_epsilon, true, "Epsilon");
		
		// process no.
		options.addOption("p", opt_process_id, true, "Process ID");
		
		// thread no.
		options.addOption("t", opt_thread_id, true, "Thread ID");
		
		// chance of data points to be used
		options.addOption("c", opt_chance, true, "Chance");
		
		// print the results every ? iteration
		options.addOption("v", opt_interval, true, "Output Interval");
		
		// start time
		options.addOption("s", opt_start_time, true, "Start Time");
		
		// testing file
		options.addOption("tt", opt_test_file, true, "Testing File");
		
		// lamda
		options.addOption("l", opt_lamda, true, "Lamda");
		
		// All options are added to the single static Options object, which the command-line
		// constructor's parser uses.
		return(options);
	}
	
	/**
	 * Constructor
	 */
	public LRSGD() {
		
	}
	
    /**
     * Constructor from the parsed command line arguments
     * @param cli
     */
    public LRSGD(CommandLine cli) {
    	this();
    			
        expt = cli.getOptionValue(opt_expt);
    	input_file = cli.getOptionValue(opt_input_file);
    	test_file = cli.getOptionValue(opt_test_file);
		// iterations has no default, so when it is missing parseInt receives null and throws
		// NumberFormatException.
		iterations = Integer.parseInt(cli.getOptionValue(opt_iterations));
		
		// Each optional value falls back to a default: epsilon 0.1, start_time the current time,
		// process and thread 0, chance 1 so every instance is used, interval 1 so progress prints
		// every iteration, and lamda 0.01.
		epsilon = cli.hasOption(opt_epsilon) ? 
				Double.parseDouble(cli.getOptionValue(opt_epsilon)) : 
				0.1;
		
		start_time = cli.hasOption(opt_start_time) ?
				Long.parseLong(cli.getOptionValue(opt_start_time)) : 
				System.currentTimeMillis();
		
		process_id = cli.hasOption(opt_process_id) ? 
				Integer.parseInt(cli.getOptionValue(opt_process_id)) : 
				0;

        thread_id = cli.hasOption(opt_thread_id) ?
                Integer.parseInt(cli.getOptionValue(opt_thread_id)) :
                0;
		
		chance = cli.hasOption(opt_chance) ?
				Double.parseDouble(cli.getOptionValue(opt_chance)) :
				1d;
		
		interval = cli.hasOption(opt_interval) ?
				Integer.parseInt(cli.getOptionValue(opt_interval)) :
				1;

        lamda = cli.hasOption(opt_lamda) ?
                Double.parseDouble(cli.getOptionValue(opt_lamda)) :
                0.01;
    }
    
    /**
     * Calculate the likelihood
     * @param test_file
     * @return
     * @throws IOException
     */
    public double calculateLikelihoodFromFile(String test_file) throws IOException {
    	// Returns the summed log-probability of each line's true label, a log-likelihood that is
    	// at most 0.
    	double likelihood = 0.0;
    	
    	// Feature keys here go through getFeatureIndex (1-based id minus one), as in readData. An
    	// id above dim throws. A label not yet seen is added to label_index with a new index.
    	BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(test_file)));
		String line;

		int cnt = 0;

		while((line = br.readLine()) != null) {
			int startIndex = 0;
        	if(isHadoopGeneratedData) {
        		startIndex = 1;
        	}
			
			String[] tokens = line.split(dataDeliminator);
			int y = getIndex(label_index, tokens[startIndex]);
            double[] feature_vector = new double[dim];

            for (int i = startIndex + 1; i < tokens.length; ++i) {
                String[] toks = tokens[i].split(":");
                int feature = getFeatureIndex(toks[0]);
                double x = Double.parseDouble(toks[1]);
                feature_vector[feature] = x;
            }
		
			likelihood += calculateLikelihoodOneInstance(new Data(y, feature_vector));
			if(cnt++ % 1000 == 0) {
				System.out.println("count: " + cnt);
			}
		}

		br.close();
    	
		return likelihood;
    }
    
    /**
     * Calculate the likelihood
     * @param fs
     * @param test_file
     * @return
     * @throws IOException
     */
    public double calculateLikelihoodSequential(FileSystem fs, String test_file) throws IOException {
    	double likelihood = 0.0;
    	
    	// Reads through the Hadoop FileSystem, so the path resolves against whatever store fs
    	// refers to. Parsing and the summed result match calculateLikelihoodFromFile, without the
    	// progress output.
    	BufferedReader br = new BufferedReader(new InputStreamReader(fs.open(new Path(test_file))));
		String line;

		while((line = br.readLine()) != null) {
			int startIndex = 0;
        	if(isHadoopGeneratedData) {
        		startIndex = 1;
        	}
			
			String[] tokens = line.split(dataDeliminator);
			int y = getIndex(label_index, tokens[startIndex]);
            double[] feature_vector = new double[dim];

            for (int i = startIndex + 1; i < tokens.length; ++i) {
                String[] toks = tokens[i].split(":");
                int feature = getFeatureIndex(toks[0]);
                double x = Double.parseDouble(toks[1]);
                feature_vector[feature] = x;
            }
		
			likelihood += calculateLikelihoodOneInstance(new Data(y, feature_vector));
		}

		br.close();
    	
		return likelihood;
    }

	/**
     * Calculate the likelihood on the input file
     * @param fs
     * @return
     * @throws Exception
     */
    public double calculateLikelihoodSequential(FileSystem fs) throws Exception {
        double likelihood = 0.0;

        // Evaluates the training file named by input_file, using the same parsing as the test-file
        // versions.
        BufferedReader br = new BufferedReader(new InputStreamReader(fs.open(new Path(input_file))));
        String line;

        while((line = br.readLine()) != null) {
			int startIndex = 0;
        	if(isHadoopGeneratedData) {
        		startIndex = 1;
        	}
			
			String[] tokens = line.split(dataDeliminator);
			int y = getIndex(label_index, tokens[startIndex]);
            double[] feature_vector = new double[dim];

            for (int i = startIndex + 1; i < tokens.length; ++i) {
                String[] toks = tokens[i].split(":");
                int feature = getFeatureIndex(toks[0]);
                double x = Double.parseDouble(toks[1]);
                feature_vector[feature] = x;
            }

			likelihood += calculateLikelihoodOneInstance(new Data(y, feature_vector));
        }

        br.close();

        return likelihood;
    }
    
    public double calculateLikelihoodOneInstance(Data data) {
    	double likelihood = 0.0;
    	
    	int y = data.y;
    	double[] feature_vector = data.feature_vector;
    	
    	// The numerator starts at 1.0, which is exp(0) for the reference class, so a
    	// reference-labeled instance keeps it.
    	double numerator = 1.0;
		
		double denominator = 1.0;

		for(int c = 0; c < num_label - 1; c++) {
			double denominator_exp = 0.0;

			for(int d = 0; d < dim; d++) {
				denominator_exp += etas[c][d] * feature_vector[d];
			}

			// A score large enough to overflow exp gives Infinity. The numerator and denominator
			// then both become Infinity, and the result is NaN.
			denominator_exp = Math.exp(denominator_exp);
			
			if(y == c) {
				numerator = denominator_exp;
			}
			
			denominator += denominator_exp;
		}

		// For example, one weight row with score 0 and y = 0 gives log 1 - log 2, about -0.693.
		likelihood += Math.log(numerator) - Math.log(denominator);
		
		return likelihood;
    }
    
	/**
	 * Calculate the likelihood
	 * @return
	 */
    public double calculateLikelihood() {
    	double likelihood = 0.0;
    	
    	// Sums the per-instance log-likelihood over data_set, computed as in
    	// calculateLikelihoodOneInstance.
    	for(Data data: data_set) {
    		int y = data.y;
    		double[] feature_vector = data.feature_vector;
        	
			double numerator = 1.0;
		
			double denominator = 1.0;

			for(int c = 0; c < num_label - 1; c++) {
				double denominator_exp = 0.0;

				for(int d = 0; d < dim; d++) {
					denominator_exp += etas[c][d] * feature_vector[d];
				}

				denominator_exp = Math.exp(denominator_exp);
				
				if(y == c) {
					numerator = denominator_exp;
				}
				
				denominator += denominator_exp;
			}

			likelihood += Math.log(numerator) - Math.log(denominator);
    	}
		
		return likelihood;
    }
    
    /**
     * As an inner class, Result needs an LRSGD instance to construct. It holds accuracy as
     * num_correct divided by num_test_cases.
     */
    public class Result {
    	public double accuracy;
    	public int num_correct;
    	public int num_test_cases;
    	
    	public Result(
    			double accuracy,
    			int num_correct,
    			int num_test_cases) {
    		this.accuracy = accuracy;
    		this.num_correct = num_correct;
    		this.num_test_cases = num_test_cases;
    	}
    }
            
	/**
	 * Calculate the accuracy
	 * @param in
	 * @param etas
	 * @return
	 * @throws Exception
	 */
	public Result getAccuracy(InputStreamReader in, int num_label, int dim, double[][] etas, HashMap<String, Integer> label_index) throws Exception {
		BufferedReader br = new BufferedReader(in);
		String line;

		int num_correct = 0;
		int num_test_cases = 0;
		
		while((line = br.readLine()) != null) {
			int startIndex = 0;
        	if(isHadoopGeneratedData) {
        		startIndex = 1;
        	}
			
			String[] tokens = line.split(dataDeliminator);
			// An unseen label gives null, which throws a NullPointerException when unboxed to int.
			int y = label_index.get(tokens[startIndex]);
			// Prediction starts at the reference class, whose score is 0 because its weights are
			// implicit zeros. Raw scores give the same ranking as softmax probabilities.
			int best_label = num_label - 1;
			double best_logp = 0.0;
			
			for(int c = 0; c < num_label - 1; c++) {
				double logp = 0.0;
				
				// The sparse tokens are parsed again for every row instead of building a dense
				// vector. A key above dim throws.
				for(int i = startIndex + 1; i < tokens.length; ++i) {
					String[] toks = tokens[i].split(":");
					// Change the index to start from 0
					int d = getFeatureIndex(toks[0]);
					logp += etas[c][d] * Double.parseDouble(toks[1]);
				}
				
				// A strict comparison keeps the earlier candidate on ties. For example, with three
				// labels and scores -0.3 and 0.2 for rows 0 and 1, the prediction moves from
				// reference 2 to label 1.
				if(logp > best_logp) {
					best_label = c;
					best_logp = logp;
				}
			}
			
			if(best_label == y) {
				num_correct++;
			}
			
			num_test_cases++;
		}

		br.close();
		
		// Empty input gives 0.0 / 0, which is NaN.
		double accuracy = (double) num_correct / num_test_cases;
		
		return new Result(accuracy, num_correct, num_test_cases);
	}

	public Result getAccuracy(InputStreamReader in) throws Exception {
		return getAccuracy(in, num_label, dim, etas, label_index);
	}

	/**
	 * Main function
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// Without command-line arguments, this fixed argument string is used.
		if (args.length == 0)
			args = ("--x sgd --f input/training_D_4500_N_120000_S_0.01.txt --i 100").split(" ");
	    PosixParser parser = new PosixParser();
	    
        // initialize the options
        InitOptions();
        
        // parse the command line arguments
		CommandLine cli = parser.parse(options, args);
		LRSGD log_reg = new LRSGD(cli);
		// readData runs before init, so dim and the labels seen in the data already exist when
		// init allocates etas. Labels init registers later get the next free indices.
		log_reg.readData();
		log_reg.init();

	    System.out.println("Dim: " + log_reg.dim);
	    System.out.println("Num labels: " + log_reg.num_label);
	    System.out.println("Iterations: " + log_reg.iterations);
	    System.out.println(String.format("Epsilon: %f", log_reg.epsilon));
	    System.out.println();

	    //train
	    log_reg.train();
	}
	
}
