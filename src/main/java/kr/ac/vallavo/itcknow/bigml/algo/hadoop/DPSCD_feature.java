/*
 * Trains an LRCD model over several Hadoop iterations, each a full MapReduce job whose reducers
 * each fit only one slice of the features. run launches the jobs one after another. After each job
 * it copies the reducer outputs to local disk, merges them with mergeParamsDPSCD into one params
 * file and uploads that file next to the per-iteration output folders. The next iteration's
 * reducers load that file before training, so iterations must run in order and share state only
 * through it. The configuration keys set in THadoopDPSCD are the contract with the reducer's
 * configure.
 */
package kr.ac.vallavo.itcknow.bigml.algo.hadoop;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Iterator;

import kr.ac.vallavo.itcknow.bigml.algo.multicore.cd.LRCD;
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
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class DPSCD_feature extends Configured implements Tool{

  /**
   * Trains on all instances routed to one reducer key and emits that reducer's share of the
   * parameters as one text line.
   */
  public static class THadoopDPSCDMyReducer extends MapReduceBase
  implements Reducer<IntWritable, Text, IntWritable, Text> {
    int D, C, itr, nreducers;
    String expt, outPath, dataType, hdfsPath;
    /**
     * Reducer index for the current key; it stays -1 until reduce is first called.
     */
    int mIndex = -1;

    public void configure(JobConf job) {
      // Each of these keys must be present in the job configuration, otherwise parseInt throws and
      // the task cannot start.
      D = Integer.parseInt(job.get("d"));
      C = Integer.parseInt(job.get("c"));
      itr = Integer.parseInt(job.get("itr"));
      nreducers = Integer.parseInt(job.get("nreducers"));
      outPath = job.get("outPath");
      expt = job.get("expt");
      dataType = job.get("dataType");
      // Falls back to the driver class's static default when the job carries no "hdfsPath".
      hdfsPath = job.get("hdfsPath", DPSCD_feature.hdfsPath);
      logger.info(String.format("[DSCD][ITR-%d][Reduce][%s] D=%d\tC=%d", itr, dataType, D, C));
    }

    public void reduce(IntWritable key, Iterator<Text> values,
        OutputCollector<IntWritable, Text> output, Reporter reporter) throws IOException {

      // mIndex must be set before sliceDSetGenerate runs, because the feature slice depends on
      // it.
      mIndex = key.get();
      LRCD lr = null;
      String returnStr = "";

      try {
        // A fresh LRCD is built for every key from a minimal command line, so model state from one
        // key does not carry into another.
        String[] args = ("--x " + dataType + " --i 1").split(" ");
        PosixParser parser = new PosixParser();
        LRCD.InitOptions();
        CommandLine cli = parser.parse(LRCD.options, args);
        lr = new LRCD(cli);

        HashSet<String> dSet = sliceDSetGenerate();

        // dim and num_label are assigned before init so that init sees the values for this
        // dataset.
        lr.dim = D;
        lr.num_label = 2;
        lr.init();

        int nInstance = 0;

        // From the second iteration on, the previous merged parameters are loaded from the parent
        // of this job's output folder, which is where run uploads them. Example: output
        // ".../10_2/3" reads ".../10_2/DPSCD.feature_10_2_2.params".
        if(itr > 1) {
          Path pt = new Path(String.format(hdfsPath + "%s/%s.params",
              outPath.substring(0, outPath.lastIndexOf("/")), expt + "_" + (itr - 1)));
          FileSystem fs = FileSystem.get(new Configuration());
          lr.addParams(new InputStreamReader(fs.open(pt)));
        }

        while (values.hasNext()) {
          nInstance++;
          int startIndex = 0;

          // When isHadoopGeneratedData is set, token 0 is skipped, the label is read from token 1
          // and features start at token 2.
          if(lr.isHadoopGeneratedData) {
            startIndex = 1;
          }

          String[] tokens = values.next().toString().split(lr.dataDeliminator);
          int y = lr.getIndex(lr.label_index, tokens[startIndex]);

          // Dense vector of size dim; each remaining "index:value" token is mapped through
          // getFeatureIndex, and features absent from the line stay 0.
          double[] feature_vector = new double[lr.dim];

          for (int i = startIndex + 1; i < tokens.length; ++i) {
            String[] toks = tokens[i].split(":");
            int feature = lr.getFeatureIndex(toks[0]);
            feature_vector[feature] = Double.parseDouble(toks[1]);
          }

          // Every instance is trained on, but only the features in dSet are touched.
          lr.trainOneInstance(dSet, y, feature_vector);
        }

        lr.num_instance = nInstance;
        // Header then parameters. For example, 120 instances, 2 labels and dim 47236 give
        // "120:2:47236" followed by getParamFormatString(dSet).
        returnStr += nInstance + ":" + lr.num_label + ":" + lr.dim + lr.getParamFormatString(dSet);
      } catch (ParseException e) {
        throw new IOException(e);
      } catch (Exception e) {
        throw new IOException(e);
      }

      // The output key is the incoming reducer index; the line is emitted only after every value
      // has been consumed.
      output.collect(key, new Text(returnStr));
    }

    // Features handled by this reducer in the current iteration
    private HashSet<String> sliceDSetGenerate() {
      HashSet<String> dSet = new HashSet<String>();

      // Feature i belongs here when i mod (nreducers*C) equals (mIndex+itr) mod (nreducers*C). For
      // example, with nreducers=2, C=2, itr=1 and mIndex=0, the features are 1, 5, 9 and so on. The
      // slice moves by one each iteration and wraps around to 4, 8, 12 and so on.
      for(int i = 1; i<=D; i++) {
        // nreducers and C must be non-zero, or the modulus throws ArithmeticException; features
        // are numbered 1 to D.
        if(i % (nreducers * C) == (mIndex + itr) % (nreducers * C)) {
          dSet.add(i + "");
        }
      }

      return dSet;
    }
  }

  public static Logger logger = Logger.getLogger(DPSCD.class);
  /**
   * Default prefix for HDFS paths. run replaces it from the "hdfsPath" setting, and reducers read
   * the same key from a JobConf built on getConf().
   */
  static String hdfsPath = "hdfs://172.20.1.1:9000/user/mluser/";

  protected JobConf THadoopDPSCD(Path inPath, Path outPath, int nreducers,
      int D, int C, int S, int itr, String expt, String dataType)
          throws Exception {

    // Building on getConf() carries generic options such as -D hdfsPath=... into the tasks.
    JobConf conf = new JobConf(getConf(), DPSCD.class);
    conf.setJobName(String.format("[DPSCD][ITR-%d][%s] D=%d\tC=%d", itr, dataType, D, C));

    conf.set("nreducers", nreducers + "");
    conf.set("d", D + "");
    conf.set("c", C + "");
    conf.set("s", S + "");
    conf.set("itr", itr + "");
    conf.set("expt", expt + "");
    conf.set("outPath", outPath + "");
    conf.set("dataType", dataType);

    long milliSeconds = 0L;
    // A task timeout of 0 turns off Hadoop's timeout, so long training inside a reducer is not
    // killed.
    conf.setLong("mapred.task.timeout", milliSeconds);

    logger.info(String.format("[FeDis][ITR-%d][%s] D=%d\tC=%d\tS=%d", itr, dataType, D, C, S));

    conf.setMapOutputKeyClass(IntWritable.class);
    conf.setMapOutputValueClass(Text.class);
    conf.setOutputKeyClass(IntWritable.class);
    conf.setOutputValueClass(Text.class);

    // The map output key, as routed by this partitioner, becomes mIndex in the reducer.
    conf.setMapperClass(DSGD.MyMapper.class);
    conf.setPartitionerClass(DSGD.MyPartitioner.class);
    conf.setReducerClass(THadoopDPSCDMyReducer.class);

    // This count must match the "nreducers" value stored above, since the slice formula uses it to
    // spread features.
    conf.setNumReduceTasks(nreducers);

    conf.setInputFormat(TextInputFormat.class);
    conf.setOutputFormat(TextOutputFormat.class);

    FileInputFormat.setInputPaths(conf, inPath);
    FileOutputFormat.setOutputPath(conf, outPath);

    return conf;
  }

  public int run(String[] args) throws Exception {
    // Expects in_path, out_path, reducer count, iteration count, C and S; S is only logged and
    // stored.
    if (args.length != 6) {
      return printUsage();
    }

    Path inPath = new Path(args[0]);
    Path outPath = new Path(args[1]);

    int nreducers = Integer.parseInt(args[2]);
    int hadoopitr = Integer.parseInt(args[3]);
    int C = Integer.parseInt(args[4]);
    int S = Integer.parseInt(args[5]);
    hdfsPath = getConf().get("hdfsPath", hdfsPath);

    Dataset ds = new Dataset(inPath); // Dataset representation object

    // D and dataType come from the Dataset built on the input path and drive every job of the run.
    int D = ds.getD();

    String dataType = ds.getDataType();
    String expt = "DPSCD.feature";
    System.out.println("Running.... [" + expt + "] " + dataType + "\tD=" + D + "\tC=" + C + "\tS=" + S);

    FileSystem fs = FileSystem.get(getConf());

    String local_output_path = "./output/dpscd.feature.local";
    // Per-run folders are keyed by iteration count and C. For example, hditr=10 and C=2 give
    // "./output/dpscd.feature.local/10_2/" locally and "<out_path>/10_2/" on HDFS.
    String local_output_path_exp = local_output_path + "/" + hadoopitr + "_" + C + "/";

    Path outPath_exp = new Path(outPath.toString() + "/" + hadoopitr  + "_" + C + "/");

    // Gives names such as "DPSCD.feature_10_2"; each iteration's params file appends "_<itr>".
    expt = expt + "_" + hadoopitr + "_" + C;

    for (int itr = 1; itr <= hadoopitr; itr++) {
      long start = System.currentTimeMillis();

      // runJob blocks until the job ends, so the params upload below finishes before the next
      // iteration's reducers look for it.
      JobClient.runJob(THadoopDPSCD(inPath, new Path(outPath_exp.toString() + "/" + itr),
          nreducers, D, C, S, itr, expt, dataType));

      long end = System.currentTimeMillis();

      // Clears the local copy of this iteration first, so files from an earlier run are not merged
      // in.
      FileUtil.fullyDelete(new File(local_output_path_exp + itr + "/"));
      fs.copyToLocalFile(new Path(outPath_exp.toString() + "/" + itr + "/"),
          new Path(local_output_path_exp + itr + "/"));

      // The test path is the training path with "train" replaced by "test", e.g. "data/rcv1.train"
      // becomes "data/rcv1.test"; both get the hdfsPath prefix.
      String[] args2 = ("--x " + dataType + " --f " + hdfsPath + inPath
          + " --tt " + hdfsPath + inPath.toString().replace("train", "test") + " --i 1").split(" ");

      PosixParser parser = new PosixParser();
      LRSGD.InitOptions();
      CommandLine cli = parser.parse(LRSGD.options, args2);
      LRCD lr = new LRCD(cli);
      lr.dim = D;
      lr.num_label = 2;
      lr.init();
      // Merges this iteration's reducer output files into one model and writes it as
      // "<expt>_<itr>.params".
      lr.mergeParamsDPSCD(local_output_path_exp + itr + "/");
      lr.printParams(String.format("%s%s.params", local_output_path_exp, expt + "_" + itr));
      // Uploaded into the run folder, the parent of every iteration's output folder, where the
      // reducers of iteration itr+1 read it.
      fs.copyFromLocalFile(
          new Path(String.format("%s%s.params", local_output_path_exp, expt + "_" + itr)),
          new Path(outPath_exp.toString()));

      // Both branches print the same line, and other dataType values print nothing. Time is in
      // whole seconds, e.g. 4999 ms prints 4.
      if(dataType.equals("rcv1") ||
          dataType.equals("arcene") ||
          dataType.equals("news20") ||
          dataType.equals("zeta") ||
          dataType.equals("a9") ||
          dataType.equals("kdda") ||
          dataType.equals("kddb")) {
        System.out.println(String.format("Iteration:%d\tTime:%d", itr, (end - start) / 1000));
      } else if(dataType.equals("1") ||
          dataType.equals("2") ||
          dataType.equals("3")) {
        System.out.println(String.format("Iteration:%d\tTime:%d", itr, (end - start) / 1000));
      }
    }
    return 0;
  }

  /**
   * Returns -1, so main exits with a non-zero status.
   */
  public int printUsage() {
    System.out.println("DPSCD_feature <in_path> <out_path> <nreducer> <hditr> <C> <S>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  public static void main(String[] args) throws Exception {
    // log4j settings are read from the working directory.
    PropertyConfigurator.configure("./log4j.properties");
    logger.info("FeDis_feature running....");

    int result = ToolRunner.run(new Configuration(), new DPSCD_feature(), args);
    System.exit(result);
  }
}
