/*
 * Derives the feature dimension D, the example count N and a data-type tag from an input path
 * name, with one constructor for String paths and one for Hadoop Paths. Known dataset names are
 * matched by substring in a fixed order, so the first match wins (a path containing both "kdda"
 * and "kddb" is treated as kdda), and N stays 0 for these names. Any other name is parsed by
 * position as a synthetic-data file name, and the dimension is scaled by a power of two.
 */
package kr.ac.vallavo.itcknow.bigml.algo.hadoop;

import org.apache.hadoop.fs.Path;

public class Dataset {
	// dataset info
	int D = 0;
	int N = 0;

	String dataType = "";

	Dataset(String inPath) {
		if(inPath.contains("rcv1")) {
			D = 47236;
			dataType = "rcv1";
		}else if(inPath.contains("arcene")) {
			D = 10000;
			dataType = "arcene";
		}else if(inPath.contains("news20")) {
			D = 1355191;
			dataType = "news20";
		}else if(inPath.contains("zeta")) {
			D = 2000;
			dataType = "zeta";
		}else if(inPath.contains("a9")) {
			D = 123;
			dataType = "a9";
		}else if(inPath.contains("kdda")) {
			D = 20216830;
			dataType = "kdda";
		}else if(inPath.contains("kddb")) {
			D = 29890095;
			dataType = "kddb";
		}else{
			// Example: "/data/3/syn_D_100_N_500_C_0.5_r_3_DS_2.txt" splits on "_" into tokens
			// 2="100", 4="500", 6="0.5", 8="3" and 10="2.txt", giving D=100, N=500 and DS=2. A
			// name with fewer tokens, or with a non-number at any of these positions, throws.
			String[] tk = inPath.split("_");
			D = Integer.parseInt(tk[2]);
			N = Integer.parseInt(tk[4]);
			double C = Double.parseDouble(tk[6]);
			int r = Integer.parseInt(tk[8]);
			int DS = Integer.parseInt(tk[10].replace(".txt",""));

			// set data type
			tk = inPath.split("/");
			// With the example path, splitting on "/" gives "", "data", "3", so the tag is the
			// second directory name, "3".
			dataType = tk[2];

			// the dimensionality of the datasets
			D = (int)(D*Math.pow(2, DS));
		}
	}

	/**
	 * Applies the same rules as the String constructor to the path's string form.
	 */
	Dataset(Path inPath) {
		if(inPath.toString().contains("rcv1")) {
			D = 47236;
			dataType = "rcv1";
		}else if(inPath.toString().contains("arcene")) {
			D = 10000;
			dataType = "arcene";
		}else if(inPath.toString().contains("news20")) {
			D = 1355191;
			dataType = "news20";
		}else if(inPath.toString().contains("zeta")) {
			D = 2000;
			dataType = "zeta";
		}else if(inPath.toString().contains("a9")) {
			D = 123;
			dataType = "a9";
		}else if(inPath.toString().contains("kdda")) {
			D = 20216830;
			dataType = "kdda";
		}else if(inPath.toString().contains("kddb")) {
			D = 29890095;
			dataType = "kddb";
		}else{
			String[] tk = inPath.toString().split("_");
			D = Integer.parseInt(tk[2]);
			N = Integer.parseInt(tk[4]);
			double C = Double.parseDouble(tk[6]);
			int r = Integer.parseInt(tk[8]);
			int DS = Integer.parseInt(tk[10].replace(".txt",""));

			// set data type
			tk = inPath.toString().split("/");
			dataType = tk[2];

			// the dimensionality of the datasets
			D = (int)(D*Math.pow(2, DS));
		}
	}
	
	public int getD() {
		return D;
	}

	public void setD(int d) {
		D = d;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public int getN() {
		return N;
	}

	public void setN(int n) {
		N = n;
	}

}
