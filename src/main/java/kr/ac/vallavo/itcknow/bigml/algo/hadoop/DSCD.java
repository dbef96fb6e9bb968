/*
 * Trains an LRCD model with repeated map-only Hadoop jobs. run writes a control file holding the
 * numbers 1 to D/C, one per line, and uploads it as the job input, so each line becomes one map
 * call. Each map call reads the whole training file from HDFS, keeps about half of its lines at
 * random, trains on a random set of D/C features and emits only those parameters. After each job,
 * run copies the map outputs to local disk, merges them with mergeParamsDSCD into
 * "<expt>_<itr>.params" and uploads the result. The next iteration's mappers start from that file,
 * so iterations must run in order.
 */
package kr.ac.vallavo.itcknow.bigml.algo.hadoop;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Random;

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
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class DSCD extends Configured implements Tool {

  public static Logger logger = Logger.getLogger(DSCD.class);
  static String hdfsPath = "hdfs://172.20.1.1:9000/user/mluser/";

  /**
   * Each map call is one independent training round over a sampled subset of instances and
   * features.
   */
  public static class THadoopMyMapper extends MapReduceBase implements
  Mapper<LongWritable, Text, Text, Text> {

    int D, itr, C;
    String inPath, cfile, outPath, expt, dataType, hdfsPath;
    /**
     * Replaced on every map call, so no model state carries over between lines of the control
     * file.
     */
    LRCD lr = null;
    /**
     * Each line of the training file is kept with this probability.
     */
    double samplingRatio = 0.5;

    public void configure(JobConf job) {
      D = Integer.parseInt(job.get("d"));
      itr = Integer.parseInt(job.get("itr"));
      C = Integer.parseInt(job.get("c"));
      // "cfile" holds the training data path and "inPath" the control file path, as run passes
      // them to THadoopDSCD.
      cfile = job.get("cfile");
      inPath = job.get("inPath");
      outPath = job.get("outPath");
      expt = job.get("expt");
      dataType = job.get("dataType");
      hdfsPath = job.get("hdfsPath", DSCD.hdfsPath);

      logger.info(String.format("[DSCD][ITR-%d][Map][%s] D=%d\tC=%d", itr, dataType, D, C));
    }

    public void map(LongWritable key, Text value,
        OutputCollector<Text, Text> output, Reporter reporter)
            throws IOException {

      // The control-file line is parsed as an int and used only as the output key; a blank or
      // non-numeric line fails the task.
      int dIndex = Integer.parseInt(value.toString());

      // Uses a fresh default Configuration; the paths below are made absolute with hdfsPath.
      FileSystem fs = FileSystem.get(new Configuration());
      String returnStr = "";

      try {
        String[] args = ("--x " + dataType + " --i 1").split(" ");
        PosixParser parser = new PosixParser();
        LRCD.InitOptions();
        CommandLine cli = parser.parse(LRCD.options, args);
        lr = new LRCD(cli);

        HashSet<String> dSet = randomDSetGenerate();

        lr.dim = D;
        lr.num_label = 2;
        lr.init();

        // From iteration 2 on, training starts from the previous merged params in the parent of
        // this job's output folder, e.g. ".../5_4/DSCD_5_4_1.params" when itr is 2.
        if(itr > 1) {
          Path pt = new Path(String.format(hdfsPath + "%s/%s.params",
              outPath.substring(0, outPath.lastIndexOf("/")), expt + "_" + (itr - 1)));
          lr.readParams(new InputStreamReader(fs.open(pt)));
        }

        // Every map call reads the training data in full, so the work per iteration grows with the
        // number of control lines.
        Path pt = new Path(hdfsPath + cfile);
        BufferedReader br = new BufferedReader(new InputStreamReader(fs.open(pt)));

        String line = "";
        while ((line = br.readLine()) != null) {
          if(line.equals("")) continue;

          // Sampling is drawn separately in each map call, so different calls train on different
          // instances.
          if(Math.random() > samplingRatio) continue;

          int startIndex = 0;

          // When isHadoopGeneratedData is set, token 0 is skipped and the label is read from token
          // 1.
          if(lr.isHadoopGeneratedData) {
            startIndex = 1;
          }

          String[] tokens = line.split(lr.dataDeliminator);
          int y = lr.getIndex(lr.label_index, tokens[startIndex]);

          // Dense vector of size dim filled from "index:value" tokens; features absent from the
          // line stay 0.
          double[] feature_vector = new double[lr.dim];

          for (int i = startIndex + 1; i < tokens.length; ++i) {
            String[] toks = tokens[i].split(":");
            int feature = lr.getFeatureIndex(toks[0]);
            feature_vector[feature] = Double.parseDouble(toks[1]);
          }

          lr.trainOneInstance(dSet, y, feature_vector);
        }
        br.close();

        // Only the parameters for dSet are emitted. If training failed, the task fails.
        returnStr += lr.getParamFormatString(dSet);
      } catch (ParseException e) {
        throw new IOException(e);
      } catch (Exception e) {
        throw new IOException(e);
      }

      // With zero reducers, this pair goes straight to the map task's output file.
      output.collect(new Text(dIndex + ""), new Text(returnStr));
    }

    // All features when C == 1, otherwise a random subset of D / C features
    private HashSet<String> randomDSetGenerate() {
      HashSet<String> dSet = new HashSet<String>();

      if(C == 1) {
        for(int d = 1; d<=D; d++) {
          dSet.add(d + "");
        }
      } else {
        // Integer division, e.g. D=10 and C=3 give 3 features.
        int dCnt = D / C;    

        Random rand = new Random();
        while(dSet.size() < dCnt) {
          // nextInt(D) + 1 draws from 1 to D. A number already in the set leaves its size
          // unchanged, so the loop repeats until dCnt distinct features are picked.
          int dRand = rand.nextInt((D - 1) + 1) + 1;

          if(dSet.contains(dRand)) continue;

          dSet.add(dRand + "");
        }
      }

      // The whole task process exits with status 1 if the count differs from D / C; with C == 1
      // the size is D, which matches.
      if(dSet.size() != D/C) System.exit(1);

      return dSet;
    }
  }

  /**
   * Builds one iteration's map-only job; inPath is the control file and cfile is the training
   * data.
   */
  protected JobConf THadoopDSCD(String inPath, Path outPath, int D, int C,
      int itr, String expt, String cfile, String dataType)
      throws Exception {

    JobConf conf = new JobConf(getConf(), DSCD.class);
    conf.setJobName(String.format("[DSCD][ITR-%d][%s] D=%d\tC=%d", itr, dataType, D, C));

    conf.set("d", D + "");
    conf.set("c", C + "");
    conf.set("itr", itr + "");
    conf.set("cfile", cfile);
    conf.set("inPath", inPath + "");
    conf.set("outPath", outPath + "");
    conf.set("expt", expt + "");
    conf.set("dataType", dataType);

    // A timeout of 0 turns off Hadoop's task timeout, so long map calls are not killed.
    long milliSeconds = 0L;
    conf.setLong("mapred.task.timeout", milliSeconds);

    logger.info(String.format("[DSCD][ITR-%d][%s] D=%d\tC=%d", itr, dataType, D, C));

    conf.setMapOutputKeyClass(Text.class);
    conf.setMapOutputValueClass(Text.class);
    conf.setOutputKeyClass(Text.class);
    conf.setOutputValueClass(Text.class);

    conf.setMapperClass(THadoopMyMapper.class);
    // There is no reduce phase; each map task writes its pairs straight under outPath.
    conf.setNumReduceTasks(0);

    conf.setInputFormat(TextInputFormat.class);
    conf.setOutputFormat(TextOutputFormat.class);

    FileInputFormat.setInputPaths(conf, inPath);
    FileOutputFormat.setOutputPath(conf, outPath);

    return conf;
  }

  public int run(String[] args) throws Exception {
    // Expects in_path, out_path, iteration count and C.
    if (args.length != 4) {
      return printUsage();
    }

    Path inPath = new Path(args[0]);
    Path outPath = new Path(args[1]);

    int hadoopitr = Integer.parseInt(args[2]);
    int C = Integer.parseInt(args[3]);
    hdfsPath = getConf().get("hdfsPath", hdfsPath);

    Dataset ds = new Dataset(inPath); // Dataset representation object

    int D = ds.getD();

    String dataType = ds.getDataType();
    String expt = "DSCD";
    System.out.println("Running.... [" + expt + "] " + dataType + "\tD=" + D + "\tC=" + C);

    FileSystem fs = FileSystem.get(getConf());

    String local_output_path = "./output/dscd.local";
    String cfileName = String.format("dscd_%d_%d_%d.txt", D, hadoopitr, C);
    Path cfilePath = new Path(local_output_path + "/" + cfileName);

    // Written under ./output/dscd.local, which must already exist for FileWriter to open the file.
    BufferedWriter bw = new BufferedWriter(new FileWriter(new File(cfilePath.toString())));

    for (int d = 1; d <= D / C; d++) {
      bw.write(d + "\n");
    }

    bw.close();

    // The job input below is out_path + "/" + the file name, so the file must land inside
    // out_path.
    fs.copyFromLocalFile(cfilePath, outPath);

    String local_output_path_exp = local_output_path + "/" + hadoopitr + "_" + C + "/";
    // Run folder such as "<out_path>/5_4/"; each iteration writes to a numbered subfolder, and the
    // merged params sit beside those subfolders.
    Path hadoop_output_path_exp = new Path(outPath.toString()  + "/" + hadoopitr + "_" + C + "/");

    expt = expt + "_" + hadoopitr + "_" + C;

    for (int itr = 1; itr <= hadoopitr; itr++) {
      long start = System.currentTimeMillis();

      // The control file is passed as the job's inPath and the training path as its cfile; runJob
      // blocks, so the upload below precedes the next iteration.
      JobClient.runJob(THadoopDSCD(outPath + "/" + cfileName, new Path(hadoop_output_path_exp.toString() + "/" + itr),
          D, C, itr, expt, inPath.toString(), dataType));

      long end = System.currentTimeMillis();

      // Removes any stale local copy so that only this iteration's outputs are merged.
      FileUtil.fullyDelete(new File(local_output_path_exp + itr + "/"));
      fs.copyToLocalFile(new Path(hadoop_output_path_exp.toString() + "/" + itr),
          new Path(local_output_path_exp + itr + "/"));

      // The test path is the training path with "train" replaced by "test"; both get the hdfsPath
      // prefix.
      String[] args2 = ("--x " + dataType + " --f " + hdfsPath + inPath
          + " --tt " + hdfsPath + inPath.toString().replace("train", "test") + " --i 1").split(" ");

      PosixParser parser = new PosixParser();
      LRSGD.InitOptions();
      CommandLine cli = parser.parse(LRSGD.options, args2);
      LRCD lr = new LRCD(cli);
      lr.dim = D;
      lr.init();
      // Combines this iteration's map outputs into one model, written as "<expt>_<itr>.params".
      lr.mergeParamsDSCD(local_output_path_exp + itr + "/");
      lr.printParams(String.format("%s%s.params", local_output_path_exp, expt + "_" + itr));
      // Uploaded into the run folder, where the mappers of iteration itr+1 read it.
      fs.copyFromLocalFile(new Path(String.format("%s%s.params", local_output_path_exp, expt + "_" + itr)),
          new Path(hadoop_output_path_exp.toString()));

      // Both branches print the same line, and other dataType values print nothing; time is in
      // whole seconds.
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
  private int printUsage() {
    System.out.println("DSCD <in_path> <out_path> <hditr> <C>");
    ToolRunner.printGenericCommandUsage(System.out);
    return -1;
  }

  public static void main(String[] args) throws Exception {
    // log4j settings are read from the working directory.
    PropertyConfigurator.configure("./log4j.properties");
    logger.info("DSCD running....");

    int result = ToolRunner.run(new Configuration(), new DSCD(), args);
    System.exit(result);
  }
}
