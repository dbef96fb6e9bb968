/*
 * Writes reduced-dimension copies of a space-separated "label index:value" training file, one copy
 * per scale factor. For each scale it reads D from Dataset and keeps only the features whose index
 * is at most D/scale. The label is always kept.
 */
package kr.ac.vallavo.itcknow.bigml.algo.hadoop;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class GenFeatureData {
	
	
	public static void main(String[] args) throws IOException {
		args = new String[2];
		
		args[0] = "G:/data/fedis/kddb/kddb.train";
		
		args[1] = "1024";
		
		if (args.length != 2){
			System.out.println("Wrong number of input arguments");
			System.exit(-1);
		}
		
		// Produces one file per entry, from the largest reduction (1024) down to a full copy (1).
		String[] scaleArray = {"1024","256","64","16","4","1"};
		for(int i = 0; i<scaleArray.length; i++){
		    	run(args[0], scaleArray[i]);
		}		
	}
	private static void run(String inPath, String scaleArg) throws IOException{
		int scale = Integer.parseInt(scaleArg); 

		Dataset ds = new Dataset(inPath);
		int D = ds.getD();
		int N = ds.getN();
		String dataType = ds.getDataType();
		String expt = "DPSCD.feature.split";

		System.out.println("Running.... [" + expt + "] " + dataType + "\tN="+N+"\tD="+D);
	
		// path setting 
		String outPath = inPath.replace(".train","."+scale+".train");
		
		// Integer division: kddb's D=29890095 with scale 1024 gives 29189.
		int maxDimensionNumber = D/scale;
		System.out.println("Max Dimension Number: "+maxDimensionNumber);
		
		String line = null;
		String newLine = "";
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(inPath)));
		BufferedWriter bw = new BufferedWriter(new FileWriter(outPath));
		
		// keep only the features whose index is within the scaled dimension
		while((line=br.readLine())!=null){
			// Reading stops at the first empty line, so any lines after it are not copied.
			if(line.equals("")) break;
			newLine = "";
			String[] tkns = line.split(" ");
			String label = tkns[0];	
			newLine+=label+" ";
			for(int i = 1; i<tkns.length; i++){
			    	String[] tkns2 = tkns[i].split(":");
			    	int dim = Integer.parseInt(tkns2[0]);
			    	String value = tkns2[1];
			    	// The bound is inclusive, so with 29189 an index of 29189 is kept and 29190 is
			    	// dropped.
			    	if(dim<=maxDimensionNumber){
			    	    newLine+=dim+":"+value+" ";
			    	}
			}
			// Removes the trailing space. A line whose features were all dropped keeps just its
			// label.
			newLine = newLine.trim();
			bw.write(newLine+"\n");
		}
		bw.close();
		br.close();
		
		System.out.println("scale file generated: "+outPath);
	}
}
