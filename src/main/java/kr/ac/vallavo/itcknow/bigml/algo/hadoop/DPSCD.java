/*
 * Drives iterative Hadoop training of an LRCD model in which each reducer updates only a slice of
 * the feature indices. run() starts one job per iteration; every reducer trains on the records it
 * receives and emits its parameters, and the driver copies all reducer output to a local
 * directory, merges it into one params file and uploads that file to HDFS. The next iteration's
 * reducers load the uploaded file as their starting point, so each upload must finish before the
 * next job starts. Settings reach the reducers only as JobConf strings read in configure().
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

public class DPSCD extends Configured implements Tool {

    public static Logger logger = Logger.getLogger(DPSCD.class);
    /**
     * Default HDFS prefix; run() replaces it with its third argument, and reducers fall back to
     * this value if the job has no "hdfsPath".
     */
    static String hdfsPathStr = "hdfs://172.20.1.1:9000/user/someuser/";

    /**
     * Per iteration, trains one feature slice on the records grouped under its key and emits the
     * resulting parameters as a single text line.
     */
    public static class THadoopDPSCDMyReducer extends MapReduceBase
            implements Reducer<IntWritable, Text, IntWritable, Text> {

        /**
         * D is the feature count and C a slice multiplier; together with nreducers they set the
         * slice modulus nreducers*C.
         */
        int D, C, itr, nreducers;
        String expt, outPath, dataType, hdfsPathStr;
        /**
         * Holds the current reduce key; it must be set before sliceDSetGenerate runs, since the
         * slice depends on it.
         */
        int mIndex = -1;

        @Override
        public void configure(JobConf job) {
            // A key absent from the job makes parseInt fail with NumberFormatException, which
            // fails the task during setup.
            D  	 = Integer.parseInt(job.get("d"));
            C  	 = Integer.parseInt(job.get("c"));
            itr  	 = Integer.parseInt(job.get("itr"));
            nreducers  	 = Integer.parseInt(job.get("nreducers"));
            outPath      = job.get("outPath");
            expt = job.get("expt");
            dataType = job.get("dataType");
            hdfsPathStr = job.get("hdfsPath", DPSCD.hdfsPathStr);

            logger.info(String.format("[DSCD][ITR-%d][Reduce][%s] D=%d\tC=%d", itr, dataType, D, C));
        }

        @Override
        public void reduce(IntWritable key, Iterator<Text> values,
                           OutputCollector<IntWritable, Text> output, Reporter reporter)
                throws IOException {
            // Stored before the slice is built at the call below.
            mIndex = key.get();

            LRCD lr = null;
            String returnStr = "";
            try {
                String[] args = ("--x " + dataType + " --i 1").split(" ");
                PosixParser parser = new PosixParser();
                LRCD.InitOptions();

                CommandLine cli = parser.parse(LRCD.options, args);
                lr = new LRCD(cli);
                HashSet<String> dSet = sliceDSetGenerate();

                lr.dim = D;
                lr.num_label = 2;
                lr.init();
                int nInstance = 0;

                // Iteration 1 starts from the state init() leaves; later iterations first add the
                // merged parameters of iteration itr-1.
                if(itr > 1) {
                    // outPath is this iteration's directory, for example <out>/30_64/5; cutting at
                    // the last "/" gives <out>/30_64, where run() uploaded FeDis_30_64_4.params.
                    Path pt = new Path(String.format(hdfsPathStr + "%s/%s.params", outPath.substring(0, outPath.lastIndexOf("/")),
                            expt + "_" + (itr - 1)));

                    FileSystem fs = FileSystem.get(new Configuration());
                    lr.addParams(new InputStreamReader(fs.open(pt)));
                }

                while (values.hasNext()) {
                    ++nInstance;
                    int startIndex = 0;
                    // Records in this format carry an extra leading token, so the label moves to
                    // index 1 and features start at index 2.
                    if(lr.isHadoopGeneratedData) {
                        startIndex = 1;
                    }
                    String[] tokens = values.next().toString().split(lr.dataDeliminator);
                    int y = lr.getIndex(lr.label_index, tokens[startIndex]);
                    // A fresh dense array of length dim is allocated for every record, so memory
                    // per record grows with D.
                    double[] feature_vector = new double[lr.dim];
                    for (int i = startIndex + 1; i < tokens.length; i++) {
                        // Each feature token is "index:value"; a token without ":" makes toks[1]
                        // throw, and the catch below turns that into an IOException.
                        String[] toks = tokens[i].split(":");
                        int feature = lr.getFeatureIndex(toks[0]);
                        feature_vector[feature] = Double.parseDouble(toks[1]);
                    }
                    lr.trainOneInstance(dSet, y, feature_vector);
                }

                lr.num_instance = nInstance;
                // The line starts "instances:labels:dim", then the parameters of this slice; e.g.
                // 1000 records, 2 labels, D=500 gives "1000:2:500" followed by that string.
                returnStr += nInstance + ":" + lr.num_label + ":" + lr.dim + lr.getParamFormatString(dSet);
            } catch (ParseException e) {
                // reduce may only throw IOException, so parse and training errors are wrapped in
                // one.
                throw new IOException(e);
            } catch (Exception e) {
                throw new IOException(e);
            }
            // Any exception fails the task, so the driver never merges a missing model.
            output.collect(key, new Text(returnStr));
        }

        /**
         * Chooses every feature index i in 1..D with i mod (nreducers*C) equal to key plus
         * iteration, taken mod nreducers*C. With nreducers=4, C=2, key 1, itr 2: 3, 11, 19, ...;
         * with key 3, itr 5: 8, 16, 24, ...
         */
        private HashSet<String> sliceDSetGenerate() {

            HashSet<String> dSet = new HashSet<String>();

            for (int i = 1; i <= D; i++) {
                if (i % (nreducers * C) == (mIndex + itr) % (nreducers * C)) {
                    dSet.add(i + "");
                }
            }
            return dSet;

        }


    }

    /**
     * Builds, but does not submit, the job for one iteration; every value the reducer needs is put
     * into the configuration as a string.
     */
    protected JobConf THadoopDPSCD(Path inPath, Path outPath, int nreducers, int D, int C, int itr, String expt, String dataType)
            throws Exception {
        JobConf conf = new JobConf(getConf(), DPSCD.class);

        conf.setJobName(String.format("[DPSCD][ITR-%d][%s] D=%d\tC=%d", itr, dataType, D, C));

        conf.set("nreducers", nreducers + "");
        conf.set("d", D + "");
        conf.set("c", C + "");
        conf.set("itr", itr + "");
        conf.set("expt", expt + "");
        conf.set("outPath", outPath + "");
        conf.set("dataType", dataType);
        conf.set("hdfsPath", hdfsPathStr);

        long milliSeconds = 0;
        // A timeout of 0 turns off Hadoop's task timeout, so long reducers are not killed for not
        // reporting progress.
        conf.setLong("mapred.task.timeout", milliSeconds);

        logger.info(String.format("[FeDis][ITR-%d][%s] D=%d\tC=%d", itr, dataType, D, C));
        conf.setMapOutputKeyClass(IntWritable.class);
        conf.setMapOutputValueClass(Text.class);

        conf.setOutputKeyClass(IntWritable.class);
        conf.setOutputValueClass(Text.class);

        conf.setMapperClass(DSGD.MyMapper.class);
        conf.setPartitionerClass(DSGD.MyPartitioner.class);
        conf.setReducerClass(THadoopDPSCDMyReducer.class);

        // One reduce task per slice group; the slice modulus is nreducers*C, so with C>1 each
        // key's slice changes as itr advances.
        conf.setNumReduceTasks(nreducers);

        conf.setInputFormat(TextInputFormat.class);
        conf.setOutputFormat(TextOutputFormat.class);

        FileInputFormat.setInputPaths(conf, inPath);
        // Each iteration gets its own output directory, because the job fails if its output path
        // already exists.
        FileOutputFormat.setOutputPath(conf, outPath);

        return conf;
    }

    public int run(String[] args) throws Exception {
        // Expects in_path, out_path, hdfsPath, nreducer, hditr and C; any other count prints usage
        // and returns -1.
        if (args.length != 6) {
            return printUsage();
        }

        Path inPath = new Path(args[0]);
        Path outPath = new Path(args[1]);
        // Replaces the static prefix; each job hands it on to its reducers as "hdfsPath".
        hdfsPathStr = args[2];
        int nreducers  	= Integer.parseInt(args[3]);
        int hadoopitr  	= Integer.parseInt(args[4]);
        int C = Integer.parseInt(args[5]);

        Dataset ds = new Dataset(inPath);
        int D = ds.getD();
        String dataType = ds.getDataType();
        // Update experiment name
        String expt = "FeDis";
        System.out.println("Running.... [" + expt + "] " + dataType + "\tD=" + D + "\tC=" + C);

        FileSystem fs = FileSystem.get(getConf());
        String local_output_path = "./output/dpscd.local";
        // With 30 iterations and C=64 this gives ./output/dpscd.local/30_64/ locally, <out>/30_64
        // on HDFS and expt FeDis_30_64.
        String local_output_path_exp = local_output_path + "/" + hadoopitr + "_" + C + "/";
        Path outPath_exp = new Path(outPath.toString() + "/" + hadoopitr + "_" + C + "/");
        expt += "_" + hadoopitr + "_" + C;

        for (int itr = 1; itr <= hadoopitr; itr++) {
            long start = System.currentTimeMillis();
            JobClient.runJob(THadoopDPSCD(inPath, new Path(outPath_exp.toString() + "/" + itr), nreducers, D, C,
                    itr, expt, dataType));
            long end = System.currentTimeMillis();

            // Copy all reducer output from HDFS to local machines.
            FileUtil.fullyDelete(new File(local_output_path_exp + itr + "/"));
            fs.copyToLocalFile(new Path(outPath_exp.toString() + "/" + itr + "/"), new Path(local_output_path_exp + itr + "/"));

            // Merge all parameters.
            args = ("--x " + dataType
                    + " --f " + hdfsPathStr + inPath
                    + " --tt " + hdfsPathStr + inPath.toString().replace("train", "test")
                    + " --i 1").split(" ");
            PosixParser parser = new PosixParser();
            LRSGD.InitOptions();

            CommandLine cli = parser.parse(LRSGD.options, args);
            LRCD lr = new LRCD(cli);

            lr.dim = D;
            lr.num_label = 2;
            lr.init();
            // Merges every reducer file in the local copy into this freshly initialized model,
            // then writes it as <expt>_<itr>.params.
            lr.mergeParamsDPSCD(local_output_path_exp + itr + "/");
            lr.printParams(String.format("%s%s.params", local_output_path_exp, expt + "_" + itr));

            // Send the merged parameters back to HDFS.
            fs.copyFromLocalFile(new Path(String.format("%s%s.params", local_output_path_exp, expt + "_" + itr)), new Path(outPath_exp.toString()));

            // Likelihood and accuracy are printed only for these data types; "1", "2" and "3"
            // print timing alone, and any other type prints nothing for the iteration.
            if (dataType.equals("rcv1") || dataType.equals("arcene") || dataType.equals("news20")
                    || dataType.equals("zeta") || dataType.equals("a9")
                    || dataType.equals("kdda") || dataType.equals("kddb")){
                LRSGD.Result res  = lr.getAccuracy(new InputStreamReader(fs.open(new Path(lr.test_file))));
                // Print likelihood
                System.out.println("Calculating likelihood and accuracy...");
                double likelihood = lr.calculateLikelihoodSequential(fs);

                // Time is whole seconds (integer division of milliseconds), and accuracy is shown
                // as a percentage.
                System.out.println(String.format("Iteration:%d\tTime:%d\tLikelihood:%f\tAccuracy:%f", itr, (end - start) / 1000, likelihood, res.accuracy * 100));
            }
            else if (dataType.equals("1") || dataType.equals("2") || dataType.equals("3")) {
                System.out.println(String.format("Iteration:%d\tTime:%d", itr, (end - start) / 1000));
            }
        }

        return 0;
    }

    public int printUsage() {
        System.out.println("DPSCD <in_path> <out_path> <hdfsPath> <nreducer> <hditr> <C>");
        ToolRunner.printGenericCommandUsage(System.out);

        return -1;
    }

    public static void main(String[] args) throws Exception {
        logger.info("FeDis running....");
        // ToolRunner strips the generic Hadoop options before calling run, and its return value
        // becomes the exit code.
        int result = ToolRunner.run(new Configuration(), new DPSCD(), args);

        System.exit(result);
    }

}
