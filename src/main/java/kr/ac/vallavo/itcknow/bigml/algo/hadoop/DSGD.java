/*
 * Trains a model by distributed SGD on Hadoop's old mapred API, running a fixed number of rounds
 * in which LRSGD does the learning and the merging. In each round run() submits one job: the
 * mapper scatters input lines to random keys, the partitioner turns each key into a reducer, and
 * each reducer trains its own model on its share, starting from the previous round's merged
 * parameters. After the job, run() copies the reducers' outputs to local disk, merges them with
 * LRSGD.mergeParams and uploads the merged file. Rounds must run in order, because round itr reads
 * by name the file written after round itr-1.
 */
package kr.ac.vallavo.itcknow.bigml.algo.hadoop;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;

import kr.ac.vallavo.itcknow.bigml.algo.multicore.sgd.LRSGD;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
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
import org.apache.hadoop.mapred.Partitioner;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class DSGD extends Configured implements Tool {
	public static Logger logger = Logger.getLogger(DSGD.class);

	/**
	 * Prefix joined to relative paths when parameter files are read from HDFS; run() replaces it
	 * with the "hdfsPath" configuration value when one is set.
	 */
	static String hdfsPath = "hdfs://172.20.1.1:9000/user/hduser/";

	/**
	 * Trains one model per reduce key over every line sent to that key and emits that model as a
	 * single text line; all fields are filled from the job configuration in configure().
	 */
	public static class THadoopDSGDMyReducer extends MapReduceBase 
	implements
	Reducer<IntWritable, Text, IntWritable, Text> {
		int D;
		int itr;
		String expt;
		String outPath;
		String dataType;
		String hdfsPath;

		@Override
		public void configure(JobConf job) {
			D = Integer.parseInt(job.get("d"));
			hdfsPath = job.get("hdfsPath", DSGD.hdfsPath);
			itr = Integer.parseInt(job.get("itr"));
			outPath = job.get("outPath");
			expt = job.get("expt");
			dataType = job.get("dataType");
			logger.info(String.format("[DSGD][ITR-%d][Reduce][%s] D=%d",itr, dataType, D));
		}

		@Override
		public void reduce(IntWritable key, Iterator<Text> values,
				OutputCollector<IntWritable, Text> output, Reporter reporter)
						throws IOException {
			LRSGD lr = null;
			String returnStr = "";
			try {
				// The options are built as a command line because LRSGD's constructor takes a
				// parsed CommandLine; only the data type and "--i 1" are given.
				String[] args = ("--x " + dataType + " --i 1").split(" ");

				// Commons CLI parser
				PosixParser parser = new PosixParser();
				LRSGD.InitOptions();
				CommandLine cli = parser.parse(LRSGD.options, args);
				lr = new LRSGD(cli);

				int nInstance = 0;
				// The dimension comes from the job rather than from LRSGD's options, so every
				// reducer and the driver's merge model use the same D.
				lr.dim = D;
				lr.num_label = 2;
				lr.init();

				// continue from the parameters merged in the previous iteration
				if(itr>1) {
					// Example: with outPath "out/3/2", itr 2 and expt "DSGD_3", this opens
					// hdfsPath + "out/3/DSGD_3_1.params", which is the file the driver uploaded
					// after round 1.
					Path pt = new Path(String.format(hdfsPath+"%s/%s.params", outPath.substring(0,outPath.lastIndexOf("/")), expt+"_"+(itr-1)));
					FileSystem fs = FileSystem.get(new Configuration());
					lr.readParams(new InputStreamReader(fs.open(pt)));
				}

				while (values.hasNext()) {
					nInstance++;
					int startIndex = 0;
					// For Hadoop-generated data the first token is skipped, so the label is the
					// second token and features start at the third.
					if(lr.isHadoopGeneratedData) startIndex = 1;

					// learn from all the feature values from mapper
					String[] tokens = values.next().toString().split(lr.dataDeliminator);
					int y = lr.getIndex(lr.label_index, tokens[startIndex]); 
					double[] feature_vector = new double[lr.dim];
					// Each remaining token is "index:value"; any feature index that maps outside
					// lr.dim throws and fails the task through the catch below.
					for (int i = startIndex+1; i < tokens.length; i++) {
						String[] toks = tokens[i].split(":");
						int feature = lr.getFeatureIndex(toks[0]);
						feature_vector[feature] = Double.parseDouble(toks[1]);
					}
					lr.trainOneInstance(y, feature_vector);
				}
				lr.num_instance = nInstance;
				// The value is "instances:labels:dim" followed directly by the parameter string;
				// for example, 500 lines, 2 labels and D=123 give "500:2:123" and then the
				// parameters. TextOutputFormat writes it after the key and a tab.
				returnStr += nInstance +":"+lr.num_label+":"+lr.dim+ lr.getParamFormatString();
			} catch (ParseException e) {
				throw new IOException(e);
			} catch (Exception e) {
				throw new IOException(e);
			}
			// Any exception fails the task instead of emitting an empty model for the merge.
			output.collect(key, new Text(returnStr));
		}
	}

	/**
	 * Ignores the byte-offset key and forwards each input line unchanged under a random reducer
	 * number, so a reducer's share does not depend on where the line sits in the file.
	 */
	public static class MyMapper extends MapReduceBase implements
	Mapper<LongWritable,Text,IntWritable,Text> {
		int nreducers;
		int D;
		int itr;
		String dataType;

		@Override
		public void configure(JobConf job) {
			nreducers = Integer.parseInt(job.get("nreducers"));
			itr = Integer.parseInt(job.get("itr"));
			dataType = job.get("dataType");
			D = Integer.parseInt(job.get("d"));
			logger.info(String.format("[DSGD][ITR-%d][Map][%s] D=%d",itr, dataType, D));
		}

		@Override
		public void map(LongWritable key, Text value,
				OutputCollector<IntWritable, Text> output,
				Reporter reporter) throws IOException {
			// send each instance to a random reducer
			int partitionIndex = (int) (Math.random()*nreducers);
			output.collect(new IntWritable(partitionIndex), value);
		}
	}

	/**
	 * Sends key k to reducer k mod numReduceTasks. Since the job uses nreducers reduce tasks and
	 * the mapper's keys are already below nreducers, key k lands on reducer k.
	 */
	public static class MyPartitioner<V2> implements Partitioner<IntWritable, V2> {
		@Override
		public void configure(JobConf job) {
			logger.info(String.format("[DSGD][Partition]"));
		}

		@Override
		public int getPartition(IntWritable key, V2 value, int numReduceTasks) {
			return key.get() % numReduceTasks;
		}
	} 

	/**
	 * Builds the JobConf for one round. The settings are passed as strings under the keys
	 * "nreducers", "d", "itr", "outPath", "expt" and "dataType", which the mapper and reducer
	 * parse back in configure(); a missing numeric key makes parseInt fail there.
	 */
	protected JobConf THadoopDSGD(Path inPath, Path outPath, int nreducers, int D, 
			int itr, String expt, String dataType) throws Exception{

		JobConf conf = new JobConf(getConf(), DSGD.class);
		conf.setJobName(String.format("[DSGD][ITR-%d][%s] D=%d", itr, dataType, D));

		conf.set("nreducers", ""+nreducers);
		conf.set("d", ""+D);
		conf.set("itr", ""+itr);
		conf.set("outPath", ""+outPath);
		conf.set("expt", ""+expt);
		conf.set("dataType", ""+dataType);
		// A value of zero disables Hadoop's task timeout, so a reducer that trains for a long time
		// without reporting progress is not killed.
		long milliSeconds = 0 * 60 * 1000;
		conf.setLong("mapred.task.timeout", milliSeconds);
		
		logger.info(String.format("[DSGD][ITR-%d][%s] D=%d", itr, dataType, D));

		conf.setMapOutputKeyClass(IntWritable.class);
		conf.setMapOutputValueClass(Text.class);
		conf.setOutputKeyClass(IntWritable.class);
		conf.setOutputValueClass(Text.class);

		conf.setMapperClass(MyMapper.class);
		conf.setPartitionerClass(MyPartitioner.class);
		conf.setReducerClass(THadoopDSGDMyReducer.class);

		conf.setNumReduceTasks(nreducers);

		conf.setInputFormat(TextInputFormat.class);
		conf.setOutputFormat(TextOutputFormat.class);

		FileInputFormat.setInputPaths(conf, inPath);
		FileOutputFormat.setOutputPath(conf, outPath);

		return conf;        
	}

	/**
	 * Expects in_path, out_path, nreducers and the round count; any other argument count prints
	 * usage and exits with -1.
	 */
	public int run(String[] args) throws Exception {
		if (args.length != 4) {
			System.exit(printUsage());
		}
		Path inPath = new Path(args[0]); 
		Path outPath = new Path(args[1]);
		int nreducers = Integer.parseInt(args[2]); 
		int hadoopitr = Integer.parseInt(args[3]);
		// Also available to the reducers, because the JobConf is built from getConf().
		hdfsPath = getConf().get("hdfsPath", hdfsPath);

		// Dataset derives D and the data-type tag from the input path's name alone.
		Dataset ds = new Dataset(inPath);
		int D = ds.getD();
		String dataType = ds.getDataType();
		String expt = "DSGD";
		System.out.println("Running.... ["+expt+"] " + dataType + "\tD=" + D+"\tC="+"");

		// connect to HDFS
		FileSystem fs = FileSystem.get(getConf());

		// local output path
		String local_output_path = "./output/dsgd.local";
		local_output_path += "/"+hadoopitr+"/";

		// Example: with out_path "out" and 3 rounds, round 2 writes to "out/3/2", expt becomes
		// "DSGD_3", and the merged file "DSGD_3_2.params" is written under
		// "./output/dsgd.local/3/" and uploaded into "out/3".
		outPath = new Path(outPath.toString()+"/"+hadoopitr+"/");
		expt = expt+"_"+hadoopitr;
		
		for(int itr=1; itr<=hadoopitr;itr++) {
			long start = System.currentTimeMillis();

			JobClient.runJob(THadoopDSGD(inPath, new Path(outPath.toString()+"/"+itr), 
					nreducers, D, itr, expt, dataType));
			
			long end = System.currentTimeMillis();

			// Removes any earlier local copy of this round's output before downloading, so the
			// merge below reads only files from this run.
			FileUtil.fullyDelete(new File(local_output_path+itr+"/"));

			// download output from HDFS to the local path
			fs.copyToLocalFile(new Path(outPath.toString()+"/"+itr+"/"), new Path(local_output_path+itr+"/"));

			// The test path is the input path with every "train" replaced by "test".
			String[] args2 = ("--x " + dataType
					+ " --f " + inPath
					+ " --f " + hdfsPath + inPath
					+ " --tt " + hdfsPath + inPath.toString().replace("train","test")
					+ " --i 1").split(" ");

			// Commons CLI parser
			PosixParser parser = new PosixParser();
			LRSGD.InitOptions();
			CommandLine cli = parser.parse(LRSGD.options, args2);
			LRSGD lr = new LRSGD(cli);
			lr.dim = D;
			lr.init();

			// merge the reducers' parameters and upload them for the next iteration
			lr.mergeParams(local_output_path+itr+"/");
			lr.printParams(String.format("%s%s.params",local_output_path, expt+"_"+itr));
			// Uploading into outPath puts the file where the next round's reducers build their
			// read path.
			fs.copyFromLocalFile(new Path(String.format("%s%s.params",local_output_path, expt+"_"+itr)), new Path(outPath.toString()));

			// report iteration time
			if(dataType.equals("rcv1")||dataType.equals("arcene")||dataType.equals("news20")||
					dataType.equals("zeta")||dataType.equals("a9")||dataType.equals("kdda")||
					dataType.equals("kddb"))
				System.out.println(String.format("Iteration:%d\tTime:%d",itr,(end-start)/1000));
			else if(dataType.equals("1")||dataType.equals("2")||dataType.equals("3"))
				System.out.println(String.format("Iteration:%d\tTime:%d",itr,(end-start)/1000));
		}
		return 0;
	}

	/**
	 * The returned -1 is used by run() as the process exit code.
	 */
	private static int printUsage() {
		System.out.println("DSGD <in_path> <out_path> <nreducers> <hditr>");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	public static void main(String[] args) throws Exception {
		// load log4j
		PropertyConfigurator.configure("./log4j.properties");
		logger.info("DSGD running....");
		int result = ToolRunner.run(new Configuration(), new DSGD(), args);
		System.exit(result);
	}

}
