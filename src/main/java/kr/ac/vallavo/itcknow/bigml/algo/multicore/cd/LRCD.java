/*
 * Multinomial logistic regression trained one weight coordinate at a time, with reading, summing
 * and writing of weight files split by feature subset. Weights live in etas as num_label - 1 rows
 * of dim columns. The last class has no row and an implied score of 0, which is why every softmax
 * denominator starts at 1. Parameter files hold num_label, then dim, then one tab-separated line
 * per label: a label name followed by feature:value pairs. The getParamFormatString methods write
 * such pairs, and the merge methods rebuild etas from the part- files that hold them.
 */
package kr.ac.vallavo.itcknow.bigml.algo.multicore.cd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kr.ac.vallavo.itcknow.bigml.algo.multicore.sgd.LRSGD;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.PosixParser;

public class LRCD extends LRSGD {
	
	/**
	 * Adds each stored weight to the current one rather than replacing it, so etas must already be
	 * allocated large enough. num_label and dim are re-read, but etas is not resized.
	 */
	public void addParams(InputStreamReader inputStreamReader) throws Exception {
		BufferedReader br = new BufferedReader(inputStreamReader);
        num_label = Integer.parseInt(br.readLine());
        dim = Integer.parseInt(br.readLine());
        
        for (int i = 0; i < num_label; i++) {
        	String line = br.readLine();
        	String[] tokens = line.split("\t");
        	
        	if (tokens.length > 1) {
	        	int c = getIndex(label_index, tokens[0]);
	        	
	        	for (int j = 1; j < tokens.length; j++) {
	        		String[] toks = tokens[j].split(":");
	        		int d = getFeatureIndex(toks[0]);
	        		
	        		etas[c][d] += Double.parseDouble(toks[1]);
	        	}
        	}
        }
        
        br.close();
	}
	
	/**
	 * Same parsing and summing as the stream overload, reading from the named file.
	 */
	public void addParams(String filename) throws Exception {
		BufferedReader br = new BufferedReader(new FileReader(filename));
        num_label = Integer.parseInt(br.readLine());
        dim = Integer.parseInt(br.readLine());
        
        for (int i = 0; i < num_label; i++) {
        	String line = br.readLine();
        	String[] tokens = line.split("\t");
        	
        	if (tokens.length > 1) {
	        	int c = getIndex(label_index, tokens[0]);
	        	
	        	for (int j = 1; j < tokens.length; j++) {
	        		String[] toks = tokens[j].split(":");
	        		int d = getFeatureIndex(toks[0]);
	        		
	        		etas[c][d] += Double.parseDouble(toks[1]);
	        	}
        	}
        }
        
        br.close();
	}
	
	/**
	 * Replaces etas with a fresh zero array and loads only features named in dSet, so every weight
	 * outside the subset ends as 0.
	 */
	public void readParams(InputStreamReader inputStreamReader, HashSet<String> dSet) throws Exception {
		BufferedReader br = new BufferedReader(inputStreamReader);
        
		num_label = Integer.parseInt(br.readLine());
        dim = Integer.parseInt(br.readLine());
        etas = new double[num_label - 1][dim];
        
        // Reads exactly num_label label lines after the two header lines; a line holding only a
        // label adds nothing.
        for (int i = 0; i < num_label; i++) {
        	String line = br.readLine();
        	String[] tokens = line.split("\t");
        	
        	if (tokens.length > 1) {
	        	int c = getIndex(label_index, tokens[0]);
	        	
	        	for (int j = 1; j < tokens.length; j++) {
	        		String[] toks = tokens[j].split(":");
	        		if (dSet.contains(toks[0])) {
	        			int d = getFeatureIndex(toks[0]);
	        			etas[c][d] = Double.parseDouble(toks[1]);
	        		}
	        	}
        	}
        }
        
        br.close();
	}
	
	
	/**
	 * Sums the weights from every part- file in params_path into a fresh etas, so a label and
	 * feature found in several parts add up. params_path must name an existing directory and end
	 * with a separator, because file names are appended to it directly.
	 */
	public void mergeParamsDPSCD(String params_path) throws Exception {
		ArrayList<String> partFilenameList = new ArrayList<String>();
		
		File folder = new File(params_path);
		File[] listOfFiles = folder.listFiles();
		
		for (int i = 0; i < listOfFiles.length; i++) {
		  if (listOfFiles[i].isFile()) {
		    String fileName = listOfFiles[i].getName();
		    
		    if (fileName.startsWith("part-")) {
		    	partFilenameList.add(fileName);
		    }
		  }
		}
		
		// Weights go to row 0 until a label token names the class of the weights after it.
		int c = 0;
		// num_label and dim must already be set, since the array is sized from them.
		etas = new double[num_label - 1][dim];
		
		for (String partFilename : partFilenameList) {
			BufferedReader br = new BufferedReader(new FileReader(params_path + partFilename));
		    String line;
		    
		    while ((line = br.readLine()) != null) {
		        String[] tokens = line.split("\t");
		        if (tokens.length > 1) {
		        	// Starts at 1 because tokens[0] is skipped; a colon-less token that is not a
		        	// known label is ignored, and c carries over across lines and files.
		        	for (int j = 1; j < tokens.length; j++) {
		        		String[] toks = tokens[j].split(":");
		        		if (toks.length == 2) {
		        			int d = getFeatureIndex(toks[0]);
		        			etas[c][d] += Double.parseDouble(toks[1]);
		        		} else if (label_index.containsKey(toks[0])) {
		        			c = label_index.get(toks[0]);
		        		}
		        	}
		        }
		    }
		    br.close();
		}
	}
	
	/**
	 * Like mergeParamsDPSCD except that a weight overwrites instead of summing. When several parts
	 * hold the same label and feature, the one read last wins, and listFiles gives no fixed order.
	 */
	public void mergeParamsDSCD(String params_path) throws Exception {
		ArrayList<String> partFilenameList = new ArrayList<String>();
		
		File folder = new File(params_path);
		File[] listOfFiles = folder.listFiles();
		
		for (int i = 0; i < listOfFiles.length; i++) {
		  if (listOfFiles[i].isFile()) {
		    String fileName = listOfFiles[i].getName();
		    
		    if (fileName.startsWith("part-")) {
		    	partFilenameList.add(fileName);
		    }
		  }
		}
		
		int c = 0;
		etas = new double[num_label - 1][dim];
		
		for (String partFilename : partFilenameList) {
			BufferedReader br = new BufferedReader(new FileReader(params_path + partFilename));
		    String line;
		    
		    while ((line = br.readLine()) != null) {
		        String[] tokens = line.split("\t");
		        if (tokens.length > 1) {
		        	for (int j = 1; j < tokens.length; j++) {
		        		String[] toks = tokens[j].split(":");
		        		if (toks.length == 2) {
		        			int d = getFeatureIndex(toks[0]);
		        			etas[c][d] = Double.parseDouble(toks[1]);
		        		} else if (label_index.containsKey(toks[0])) {
		        			c = label_index.get(toks[0]);
		        		}
		        	}
		        }
		    }
		    br.close();
		}
	}

	
	/**
	 * Writes one feature's weight for every class that has a row, as a tab and name:value with the
	 * 1-based name, and no label token. For example, dIndex 2 with weight 0.5 gives a tab then
	 * 3:0.500000. Classes come in HashMap order.
	 */
	public String getParamFormatString(int dIndex) {
		String paramStr = "";
		
		for (Map.Entry<String, Integer> entry : label_index.entrySet()) {
            // Skips the last label index, which has no row in etas.
            if (entry.getValue() != num_label - 1) {
            	for (int d = 0; d < dim; d++) {
            		if (dIndex == d)
	            		paramStr += String.format("\t%s:%f", (d + 1) + "", etas[entry.getValue()][d]);
            	}
            }
        }
		
		return paramStr;
	}
	
	/**
	 * Writes, for each class with a row, its label followed by its nonzero weights for features in
	 * dSet. The string starts with a tab, so a key written before it becomes tokens[0], which the
	 * merge methods skip. Zero weights are omitted because the merge starts from zeros. Example:
	 * label A at row 0, dSet {"1","3"} and weights 0.2, 0, 0 give tab A tab 1:0.200000.
	 */
	public String getParamFormatString(HashSet<String> dSet) {
		String paramStr = "";
		
		for (Map.Entry<String, Integer> entry : label_index.entrySet()) {
            if (entry.getValue() != num_label - 1) {
            	// The label starts its class's weights, so the merge puts them back in its row.
            	paramStr += "\t" + entry.getKey();
            	for (int d = 0; d < dim; d++) {
            		if (dSet.contains((d + 1) + "")) {
            			if (etas[entry.getValue()][d] != 0.0) 
        					paramStr += String.format("\t%s:%f", (d + 1) + "", etas[entry.getValue()][d]);
            		}
            	}
            }
        }
		
		return paramStr;
	}
	
	public void trainOneInstance(HashSet<String> dSet, int y, double[] feature_vector) throws Exception {
		trainOneInstance(dSet, y, feature_vector, num_label, dim, iterations, etas, label_index);
	}
	
	/**
	 * One pass of coordinate updates for a single instance over the features in dSet. Each class
	 * score is eta_c times x, and p is exp(score) over 1 plus the sum of exp over all rows. After
	 * each weight change, the old exp term is removed and the new one added, so later features and
	 * classes see updated probabilities. Example with num_label 2, zero weights, x 1 for one
	 * feature, y 0 and epsilon 0.1: denominator 2, p 0.5, gradient 0.5, new weight 0.05,
	 * denominator about 2.051, p about 0.5125.
	 */
	private void trainOneInstance(HashSet<String> dSet, int y, double[] feature_vector, int num_label, int dim, int iterations, double[][] etas, HashMap<String, Integer> label_index) {
		double[] label_cache = new double[num_label - 1];
	    // Initialize denominator and labels cache
	    double denominator = 1;
	    for (int c = 0; c < num_label - 1; c++) {
	        double denominator_exp = 0;
	        for (int d = 0; d < dim; d++) {
	            denominator_exp += etas[c][d] * feature_vector[d];
	        }
	        label_cache[c] = denominator_exp;
	        denominator += Math.exp(denominator_exp);
	    }

	    for (int c = 0; c < num_label - 1; c++) {
	        double numerator_exp = label_cache[c];
	        double numerator = Math.exp(numerator_exp);
	        double p = numerator / denominator;

	        // delta is 1 only for the true class's row; when y is the last label, no row gets 1.
	        double delta = c == y ? 1 : 0;
	        double gradient;
	        
	        // HashSet order is unspecified, and since p changes after each update, feature order
	        // can change the result.
	        for (String dString : dSet) {
	    		int d = getFeatureIndex(dString);
	    		
	            double x = feature_vector[d];
	            // A zero feature has zero gradient, so it is skipped without touching the cached
	            // sums.
	            if (x == 0)
	            	continue;
	            
	            gradient = x * (delta - p);

	            // The old exp term must leave the denominator before numerator_exp changes, or a
	            // stale term would remain.
	            denominator -= Math.exp(numerator_exp);
	            numerator_exp -= etas[c][d] * x;
	            etas[c][d] += epsilon * gradient;
	            
	            numerator_exp += etas[c][d] * x;
	            label_cache[c] = numerator_exp;
	            numerator = Math.exp(numerator_exp);
	            denominator += numerator;
	            p = numerator / denominator;
	        }
	    }
	}
	
	public void trainOneInstance(HashSet<String> dSet, Data data) throws Exception {
		trainOneInstance(dSet, data, num_label, dim, iterations, etas, label_index);
	}
	
	/**
	 * Same update as the int-label overload, taking the label and features from a Data object.
	 */
	private void trainOneInstance(HashSet<String> dSet, Data data, int num_label, int dim, int iterations, double[][] etas, HashMap<String, Integer> label_index) {
		double[] label_cache = new double[num_label - 1];
		int y = data.y;
		double[] feature_vector = data.feature_vector;
		
	    // Initialize denominator and labels cache
	    double denominator = 1;
	    for (int c = 0; c < num_label - 1; c++) {
	        double denominator_exp = 0;
	        for (int d = 0; d < dim; d++) {
	            denominator_exp += etas[c][d] * feature_vector[d];
	        }
	        label_cache[c] = denominator_exp;
	        denominator += Math.exp(denominator_exp);
	    }

	    for (int c = 0; c < num_label - 1; c++) {
	        double numerator_exp = label_cache[c];
	        double numerator = Math.exp(numerator_exp);
	        double p = numerator / denominator;
	        
	        double delta = c == y ? 1 : 0;
	        double gradient;
	        
	        for (String dString : dSet) {
	    		int d = getFeatureIndex(dString);
	    		
	            double x = feature_vector[d];
	            if (x == 0)
	            	continue;
	            
	            gradient = x * (delta - p);

	            denominator -= Math.exp(numerator_exp);
	            numerator_exp -= etas[c][d] * x;
	            etas[c][d] += epsilon * gradient;
	            numerator_exp += etas[c][d] * x;
	            
	            label_cache[c] = numerator_exp;
	            numerator = Math.exp(numerator_exp);
	            denominator += numerator;
	            p = numerator / denominator;
	        }
	    }
	}
	

	public void trainOneInstance(int dIndex, Data data) throws Exception {
		trainOneInstance(dIndex, data, num_label, dim, iterations, etas, label_index);
	}
	
	/**
	 * Updates only column dIndex, used directly as a 0-based index, in every class row. All
	 * probabilities come from the scores before any update, because each class changes only one
	 * weight and nothing is recomputed after it.
	 */
	private void trainOneInstance(int dIndex, Data data, int num_label, int dim, int iterations, double[][] etas, HashMap<String, Integer> label_index) {
		double[] label_cache = new double[num_label - 1];
		int y = data.y;
		double[] feature_vector = data.feature_vector;
		
	    // Initialize denominator and labels cache
	    double denominator = 1;
	    for (int c = 0; c < num_label - 1; c++) {
	        double denominator_exp = 0;
	        for (int d = 0; d < dim; d++) {
	            denominator_exp += etas[c][d] * feature_vector[d];
	        }
	        label_cache[c] = denominator_exp;
	        denominator += Math.exp(denominator_exp);
	    }

	    for (int c = 0; c < num_label - 1; c++) {
	        double numerator_exp = label_cache[c];
	        double numerator = Math.exp(numerator_exp);
	        double p = numerator / denominator;
	        
	        double delta = c == y ? 1 : 0;
	        double gradient;
	        
    		int d = dIndex;
    		
            double x = feature_vector[d];
            // A zero feature skips the whole class, since this is its only coordinate.
            if (x == 0)
            	continue;
            
            gradient = x * (delta - p);

            etas[c][d] += epsilon * gradient;
	    }
	}
	
	/**
	 * Starts with empty label, feature and data collections; dim and num_label stay 0 until
	 * something sets them.
	 */
	public LRCD () {
		this.dim = 0;
		this.num_label = 0;
		this.label_index = new HashMap<>();
		this.feature_index = new HashMap<>();
		this.data_set = new HashSet<>();
	}
	
    /**
     * The iterations option is parsed with no default, so it must be given. Epsilon defaults to
     * 0.1, start time to now, process and thread ids to 0, chance to 1.0 and interval to 1.
     */
    public LRCD(CommandLine cli) {
    	this();
    	
        this.expt = cli.getOptionValue(opt_expt);
        this.input_file = cli.getOptionValue(opt_input_file);
        this.test_file = cli.getOptionValue(opt_test_file);
        this.iterations = Integer.parseInt(cli.getOptionValue(opt_iterations));
        this.epsilon = (cli.hasOption(opt_epsilon)) ? Double.parseDouble(cli.getOptionValue(opt_epsilon)) : 0.1;
        
        this.start_time = (cli.hasOption(opt_start_time)) ? Long.parseLong(cli.getOptionValue(opt_start_time)) : System.currentTimeMillis();
        this.process_id = (cli.hasOption(opt_process_id)) ? Integer.parseInt(cli.getOptionValue(opt_process_id)) : 0;
        this.thread_id = (cli.hasOption(opt_thread_id)) ? Integer.parseInt(cli.getOptionValue(opt_thread_id)) : 0;
        
        this.chance = (cli.hasOption(opt_chance)) ? Double.parseDouble(cli.getOptionValue(opt_chance)) : 1.0;
        this.interval = (cli.hasOption(opt_interval)) ? Integer.parseInt(cli.getOptionValue(opt_interval)) : 1;
    }
    
    /**
     * A fixed argument string replaces the command line; readData runs before init, and the
     * settings print before training starts.
     */
    public static void main (String[] args) throws Exception {
    	args = "--x cd --f data/training_D_100_N_10000.txt --i 100".split(" ");

		PosixParser parser = new PosixParser();
		
		InitOptions();
    	CommandLine cli = parser.parse(LRCD.options, args);
    	LRCD log_reg = new LRCD(cli);

    	log_reg.readData();
    	log_reg.init();

    	System.out.println("Dim: " + log_reg.dim);
    	System.out.println("Num labels: " + log_reg.num_label);
    	System.out.println("Iterations: " + log_reg.iterations);
    	System.out.println(String.format("Epsilon: %f", log_reg.epsilon));
    	System.out.println();

    	log_reg.train();
    }

}
