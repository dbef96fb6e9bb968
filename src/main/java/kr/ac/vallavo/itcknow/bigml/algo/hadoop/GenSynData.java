/*
 * Generates synthetic sparse binary-classification data sets on HDFS at five sizes per run, one
 * MapReduce job per size. run picks row and feature scale factors from the dataset type, writes
 * one tiny seed file per mapper plus a random weight vector eta, uploads both, and points the job
 * at eta through the "etaPath" setting. Each map call reads eta and emits labelled rows under key
 * 0, and the single reducer copies them into one part file that run then renames into the output
 * folder. "etaPath" must be set on the tool configuration before the job configuration is built.
 */
package kr.ac.vallavo.itcknow.bigml.algo.hadoop;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.jmat.MatlabSyntax;
import org.jmat.data.Matrix;
import org.jmat.data.RandomMatrix;

public class GenSynData extends Configured implements Tool {

	public static class MyMapper extends MapReduceBase implements Mapper<LongWritable, Text, IntWritable, Text> {
		int D;
		int N;
		int nmappers = 200;
		int NdividedM;
		int type = 0;
		String etaPath;

		/**
		 * Hadoop calls this before any map call; a missing numeric key makes Integer.parseInt
		 * throw NumberFormatException.
		 */
		public void configure(JobConf job) {
			etaPath = job.get("etaPath");
			D = Integer.parseInt(job.get("D"));
			N = Integer.parseInt(job.get("NperMapper"));
			NdividedM = Integer.parseInt(job.get("NdividedM"));
			type = Integer.parseInt(job.get("type")); // 0 : 90% of N, 1 : 10% of N, 2 : whole N

			logger.info("[GenerateSynthetiscData] MapStage configure(): nreducers = ");
		}

		@Override
		public void map(LongWritable key, Text value, OutputCollector<IntWritable, Text> output, Reporter reporter)
				throws IOException {
			// Features are drawn uniformly from [-1, 1], the same range run uses for eta's
			// entries.
			double min = -1;
			double max = 1;
			Random r = new Random();

			// Types 0 and 1 overwrite the N field itself rather than a local copy; type 2, the
			// value run passes, leaves the configured per-mapper count untouched.
			if (type == 0)
				N = (int) (N * 0.9);
			else if (type == 1)
				N = (int) (N * 0.1);
			else if (type == 2)
				;
			else {
				System.out.println("type error");
				System.exit(1);
			}

			
			// eta is filled row by row from the file, so the file needs exactly D non-blank lines
			// for every row to be set and none to run past row D-1.
			RandomMatrix eta = new RandomMatrix(D, 1);
			Path pt = new Path(etaPath);
            FileSystem fs = FileSystem.get(new Configuration());
            BufferedReader br = new BufferedReader(new InputStreamReader(fs.open(pt)));
            String line;
            int i=0;
            while ((line = br.readLine()) != null) {
            	// Blank lines are skipped without advancing i.
            	if(line.equals(""))
            		continue; 
                double p = Double.parseDouble(line);
                eta.set(i++, 0, p);
            }
            br.close();
			for (int n = 1; n <= N; n++) {
				line = "";
				RandomMatrix x = MatlabSyntax.unifRnd(D, 1, min, max);
				Matrix ex = MatlabSyntax.times(MatlabSyntax.t(eta), x);
				// For example, D=2, eta=(0.5,-1), x=(0.4,0.2) gives 0.2-0.2 = 0, so the label is
				// decided by the noise alone.
				double prob = ex.get(0, 0);

				// The label is 1 when eta'x plus Gaussian noise (standard deviation 0.1) is
				// positive, and 0 otherwise.
				int label = 0;
				prob += r.nextGaussian() * 0.1;
				if (prob > 0)
					label++;

				// Row format is the label, then tab-separated 1-based index:value pairs for the
				// kept features; with D=70 that averages about 7 pairs.
				line += String.format("%d", label);
				for (int d = 1; d <= D; d++) { // keep each feature with probability 0.1
					if (Math.random() < 0.1) 
						line += String.format("\t%d:%f", d, x.get(d - 1, 0)); 
				}

				// The constant key 0 sends every row to the one reducer, and TextOutputFormat then
				// writes each line as "0", a tab, then the row.
				output.collect(new IntWritable(0), new Text(line));
			}
		}
	}

	/**
	 * Copies each value unchanged; with one reduce task and one key, every row ends up in
	 * part-00000.
	 */
	public static class MyReducer extends MapReduceBase implements Reducer<IntWritable, Text, IntWritable, Text> {
		public void reduce(IntWritable key, Iterator<Text> values, OutputCollector<IntWritable, Text> output, Reporter reporter)
				throws IOException {
			while (values.hasNext()) {
				output.collect(key, new Text(values.next().toString()));
			}
		}
	}

	public static Logger logger = Logger.getLogger(GenSynData.class);

	/**
	 * The JobConf copies getConf() at construction, so settings such as etaPath must already be on
	 * the tool configuration; later changes do not reach this job.
	 */
	protected JobConf GenerateSyntheticDataJobConf(Path inPath, Path outPath, int D, int NperMapper, int NdividedM, int type) throws Exception {
		JobConf conf = new JobConf(getConf(), GenSynData.class);
		conf.setJobName("GenerateSyntheticData");
		conf.set("D", "" + D);
		conf.set("NperMapper", "" + NperMapper);
		conf.set("NdividedM", "" + NdividedM);
		conf.set("type", "" + type);
		logger.info("GenerateSyntheticData :: nreducers : ");

		conf.setMapOutputKeyClass(IntWritable.class);
		conf.setMapOutputValueClass(Text.class);

		conf.setOutputKeyClass(IntWritable.class);
		conf.setOutputValueClass(Text.class);

		conf.setMapperClass(MyMapper.class);
		conf.setReducerClass(MyReducer.class);
	
		// A single reduce task yields the single part-00000 file that run renames afterwards.
		conf.setNumReduceTasks(1);

		conf.setInputFormat(TextInputFormat.class);
		conf.setOutputFormat(TextOutputFormat.class);

		// Each seed file holds one line, so it becomes one record and one map call.
		FileInputFormat.setInputPaths(conf, inPath);
		FileOutputFormat.setOutputPath(conf, outPath);

		return conf;
	}

	public int run(String[] args) throws Exception {
		// Exactly eight positional arguments are required; the defaults below are all replaced by
		// them except nmappers.
		if (args.length != 8) {
			System.exit(printUsage());
		}
		
		// local files
		String local_output = "./output/gensyn";
		
		// hdfs files
		String hdfsPath = "hdfs://172.20.1.1:9000/user/hadoopuser/";
		
		int nmappers = 100; 
		int N = 480000;
		int D1 = 18000;
		double S = 0.01;
		
    		Path tempPath = new Path(args[0]);	// temp : for mappers
		Path inPath = new Path(args[1]);	// in   : for output of mappers
		Path outPath =  new Path(args[2]);	// out  : all of data set
		hdfsPath = args[3]; 
		int dsType = Integer.parseInt(args[4]); 
		N =  Integer.parseInt(args[5]); 
		D1 = Integer.parseInt(args[6]); 
		S = Double.parseDouble(args[7]);
		
		FileSystem fs = FileSystem.get(getConf());
    
		// Each dataset type supplies five-entry arrays to match scaleSize; the mag arrays hold the
		// base-2 exponents of the scale arrays (1/16 is 2^-4, 1/256 is 2^-8) and are used only in
		// the output file name.
		int scaleSize = 5;
		double[] N_scale_ds = null;
		double[] D_scale_ds = null;
		int[] N_scale_mag_ds = null;
		int[] D_scale_mag_ds = null;
		if (dsType == 1) { // Weak
			double[] N_scale = new double[] {1.0/ 16 , 1.0/ 4, 1, 4, 16};
			double[] D_scale = new double[] {1.0/ 16 , 1.0/ 4, 1, 4, 16};
			
			int[] N_scale_mag = new int[] { -4, -2, 0, 2, 4};
			int[] D_scale_mag = new int[] { -4, -2, 0, 2, 4};			
		
			N_scale_ds =  N_scale;
			D_scale_ds =  D_scale;
			N_scale_mag_ds = N_scale_mag;
			D_scale_mag_ds = D_scale_mag;
		} else if (dsType == 2) { // Tall
			double[] N_scale = new double[] { 1.0/ 256, 1.0/ 16, 1, 16, 256};
			double[] D_scale = new double[] { 1, 1, 1, 1, 1 };
			
			int[] N_scale_mag = new int[] { -8, -4, 0, 4, 8};
			int[] D_scale_mag = new int[] { 0, 0, 0, 0, 0 };			
		
			N_scale_ds =  N_scale;
			D_scale_ds =  D_scale;
			N_scale_mag_ds = N_scale_mag;
			D_scale_mag_ds = D_scale_mag;
		} else if (dsType == 3) { // Fat
			double[] N_scale = new double[] { 1, 1, 1, 1, 1 };
			double[] D_scale = new double[] { 1.0/ 256, 1.0/ 16, 1, 16, 256 };
			
			int[] N_scale_mag = new int[] { 0, 0, 0, 0, 0 };
			int[] D_scale_mag = new int[] { -8, -4, 0, 4, 8};			
		
			N_scale_ds =  N_scale;
			D_scale_ds =  D_scale;
			N_scale_mag_ds = N_scale_mag;
			D_scale_mag_ds = D_scale_mag;
		} else {
			System.out.println("Wrong dataset type: " + dsType);
			System.exit(1);
		}
		
		// Each pass builds and runs one job for one row/feature scale pair.
		for (int scale_index = 0; scale_index < scaleSize; scale_index++) {
			// make input folder path
			String inPath_exp = inPath.toString() + "/" + dsType + "_" +scale_index;
			
			// print input parameter
			System.out.println("Running.... ");
			System.out.println("nmappers = " + nmappers + " D = " + D1 + " N = " + N + " S = " + S + " N_SCALE = " + N_scale_ds[scale_index] + " D_SCALE = " + D_scale_ds[scale_index]);
		
			// make one input file per mapper and upload it to the temp folder
			// 1) delete local output folder contents (./output/gensyn)
			// 2) write {d}.txt files (local)
			// 3) upload to temp folder
			int D_scaled = (int) (D1 * D_scale_ds[scale_index]);
			
			// 1) delete local output folder contents
			FileUtil.fullyDeleteContents(new File(local_output));
			
			// 2) write {d}.txt files (local) and 3) upload to temp folder
			for (int d = 1; d <= nmappers; d++) {
				// A seed file holds only its own number; the mapper ignores the content and uses
				// the record only as a trigger.
				String cfileName = String.format("%d.txt", d);
				Path cfilePath = new Path(local_output + "/" + cfileName);
				BufferedWriter bw = new BufferedWriter(new FileWriter(new File(cfilePath.toString())));
				bw.write(d + "\n");
				bw.close();
				
				// Every pass uploads the same file names into tempPath, so the job input always
				// has nmappers seed files.
				fs.copyFromLocalFile(cfilePath, tempPath);	
			}
			
			// gen eta_{D_scaled}.txt
			RandomMatrix eta = MatlabSyntax.unifRnd(D_scaled, 1, -1, 1);
			
			// write folder
			String eta_output = "./output/gensyn/";
			// The eta file is named by its dimension so each scale's vector sits beside the others
			// in inPath.
			String etafileName = String.format("eta_%d.txt", D_scaled);
			Path etafilePath = new Path(eta_output + "/" + etafileName);
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File(etafilePath.toString())));
			
			// write data
			for (int i = 0; i < D_scaled; i++) {
				bw.write(eta.get(i, 0) + "\n");
			}

			bw.close();
			
			// upload file to hdfs data set folder
			fs.copyFromLocalFile(etafilePath, inPath);	
			// Set before the job configuration is built so the mapper's configure can read it; the
			// full path prefixes hdfsPath to inPath.
			getConf().set("etaPath", hdfsPath + inPath + "/" + etafileName);
			
			// delete previous job output folder
			System.out.println("delete: " +hdfsPath +inPath_exp );
			// FileOutputFormat rejects an existing output folder, so the old one is removed first.
			// The job then gets (int)(N*scale/nmappers) rows per mapper: tall type index 0 with
			// N=480000 gives 480000/256/100 = 18.75, truncated to 18, so 1800 rows in total.
			fs.delete(new Path(hdfsPath +inPath_exp ), true);	
			
			// make map reduce job
			JobClient.runJob(GenerateSyntheticDataJobConf(new Path(tempPath.toString()), new Path(inPath_exp), D_scaled, (int) (N * N_scale_ds[scale_index] / nmappers), N/nmappers, 2));
		
			// file rename
			String wholefilename = String.format("whole_D_%d_N_%d_S_%.2f_NS_%d_DS_%d.txt", D1, N, S, N_scale_mag_ds[scale_index], D_scale_mag_ds[scale_index]);
		
			// delete 
			fs.delete(new Path(hdfsPath + outPath + "/" + dsType + "/" + wholefilename), true);
			
			// runJob blocks until the job finishes, so part-00000 exists here; the target name
			// uses the unscaled D and N and distinguishes scales by their exponents, and a failed
			// rename stops the run.
			if (!fs.rename(new Path(inPath_exp + "/" + "part-00000"), new Path(outPath.toString() + "/" + dsType + "/" + wholefilename) ))
				throw new IOException("Cannot move " + inPath_exp + "/" + "part-00000" + " TO " + outPath.toString() + "/" + dsType + "/" + wholefilename);
			System.out.println("Moving: " + inPath_exp + "/" + "part-00000" + " TO " + outPath.toString() + "/" + dsType + "/" + wholefilename);
		}
		return 0;
	}

	/**
	 * The -1 returned becomes the process exit status through System.exit.
	 */
	private static int printUsage() {
		System.out.println(	"GenSynData <tempPath> <inPath> <outPath> <hdfsPath> <datasetType> <N> <D> <S>");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	public static void main(String[] args) throws Exception {
		// Logging settings are read from log4j.properties in the working directory.
		PropertyConfigurator.configure("./log4j.properties");
		logger.info("GenerateSyntheticData running....");
		// ToolRunner strips Hadoop generic options into the Configuration and passes only the
		// remaining eight arguments to run.
		int result = ToolRunner.run(new Configuration(), new GenSynData(), args);
		System.exit(result);
	}

}
