/*
 * Runs parallel training by starting one child JVM per process, each running LRSGD with a sampling
 * chance of 1/num_processes, and merges their saved parameters by averaging. Construction builds
 * one Slave and Thread per process; startParallel starts them, each Slave logs its child's output
 * and counts down doneSignal when the child ends or fails, and main waits on that latch.
 * mergeParams is used separately, after training, to read every process's parameter file for one
 * iteration.
 */
package kr.ac.vallavo.itcknow.bigml.algo.multicore.psgd;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

import kr.ac.vallavo.itcknow.bigml.algo.multicore.sgd.LRSGD;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

public class LRTrainPSGD extends LRSGD {
	public Slave[] slaves;
	public Thread[] threads;
	public int num_processes;
	public CountDownLatch doneSignal;

	public static String opt_num_procs = "num_procs";

	public static Options InitOptions() {
		LRSGD.InitOptions();
		options.addOption("np", opt_num_procs, true, "Number of Processes");
		return options;
	}

	public LRTrainPSGD(CommandLine cli) {
		super(cli);

		// The option has no default here: when num_procs is missing, getOptionValue yields null
		// and parseInt throws.
		num_processes = Integer.parseInt(cli.getOptionValue(opt_num_procs));
		slaves = new Slave[num_processes];
		threads = new Thread[num_processes];
		doneSignal = new CountDownLatch(num_processes);

		for (int p = 0; p < num_processes; p++) {
			slaves[p] = new Slave(this, p);
			threads[p] = new Thread(slaves[p]);
		}
	}

	public void initParallel() throws Exception {

	}

	public void startParallel() {
		for (Thread thread : threads) {
			thread.start();
		}
	}

	public static class Slave implements Runnable {
		public int process_id;
		public LRTrainPSGD master;

		public Slave(LRTrainPSGD master, int process_id) {
			this.master = master;
			this.process_id = process_id;
		}

		public void run() {
			try {

				// The chance argument is 1.0 / num_processes, e.g. 3 processes give 0.333333 in
				// the %f format; each child runs as thread 0 of its process.
				ProcessBuilder pb = new ProcessBuilder(
						"java", "-cp",
						"target/PSCD-0.0.1-SNAPSHOT.jar" + File.pathSeparator + "./lib/commons-cli-1.2.jar",
						"-Xmx1g",
						"kr.ac.vallavo.itcknow.bigml.algo.multicore.sgd.LRSGD",
						String.format("--experiment_name=%s_psgd",
								master.expt),
						String.format("--input_file=%s", master.input_file),
						String.format("--iterations=%d", master.iterations),
						String.format("--epsilon=%f", master.epsilon),
						String.format("--interval=%d", master.interval),
						String.format("--process_id=%d", process_id),
						String.format("--thread_id=%d", 0),
						String.format("--start_time=%d", master.start_time),
						String.format("--chance=%f", 1.0 / master.num_processes));

				pb.directory(new File(System.getProperty("user.dir")));
				System.out.println(pb.directory());
				System.out.println(pb.command());
				// One reader drains both streams of the child, and the loop below empties the pipe
				// before waitFor so the child cannot block on it.
				pb.redirectErrorStream(true);
				Process p = pb.start();

				InputStream stdout = p.getInputStream();

				BufferedWriter bw = new BufferedWriter(new FileWriter(
						String.format("./log/%s_psgd_%d.log", master.expt,
								process_id)));
				String line;
				BufferedReader br = new BufferedReader(new InputStreamReader(
						stdout));
				while ((line = br.readLine()) != null) {
					bw.write(line);
					bw.newLine();
				}
				br.close();
				bw.close();

				p.waitFor();
				master.doneSignal.countDown();
			} catch (Exception e) {
				e.printStackTrace();
				// Counting down on failure too keeps main's await from hanging when a child cannot
				// be started.
				master.doneSignal.countDown();
			}
		}

	}

	/**
	 * Builds etas as the average over processes of the parameters stored for one iteration. Each
	 * file starts with a count of label lines, then a line that is skipped, then that many lines
	 * of the form label, tab, feature:value pairs; a label with no pairs adds nothing. With expt
	 * testPSGD, sub method psgd2, process 1 and iteration 10 the file read is
	 * params/testPSGD_psgd2_sgd_p1_10.params. A missing or short file ends the merge with an
	 * exception.
	 */
	public void mergeParams(String sub_method, int iteration) throws Exception {
		// A fresh array replaces etas, so no values from before the merge survive; Java already
		// zero-fills it, which the loop below repeats.
		etas = new double[num_label - 1][dim];

		// initialize etas
		for (int c = 0; c < num_label - 1; c++) {
			for (int d = 0; d < dim; d++) {
				etas[c][d] = 0;
			}
		}
		
		for (int p = 0; p < num_processes; p++) {
			String param_file = String.format("params/%s_%s_sgd_p%d_%d.params", expt, sub_method , p, iteration);

			BufferedReader br = new BufferedReader(new FileReader(param_file));

			int num_label_p = Integer.parseInt(br.readLine());
			
			br.readLine();
			for (int i = 0; i < num_label_p; i++) {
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
		
		// average the params over all processes
		for (int c = 0; c < num_label - 1; c++) {
			for (int d = 0; d < dim; d++) {
				etas[c][d] /= num_processes;
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		// input parameters
		args = "--x testPSGD --f data/training_D_100_N_10000.txt --i 100 --np 3"
				.split(" ");

		PosixParser parser = new PosixParser();

		// initialize options
		InitOptions();

		// read input parameters
		CommandLine cli = parser.parse(options, args);

		LRTrainPSGD log_reg = new LRTrainPSGD(cli);
		log_reg.startParallel();
		log_reg.doneSignal.await();
	}
}
