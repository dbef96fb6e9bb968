/*
 * Runs parallel logistic-regression training by launching one child JVM per process, each running
 * LRTrainPSGD2 with its own process id and the settings read from the command line. The
 * constructor builds one Slave and one Thread per process, and startParallel starts them. Each
 * Slave starts its child, copies the child's combined output into a per-process log file, waits
 * for the child to exit and counts down doneSignal. main blocks on that latch, so it returns only
 * after every slave has counted down, whether its child ran or failed.
 */
package kr.ac.vallavo.itcknow.bigml.algo.multicore.pscd;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

import kr.ac.vallavo.itcknow.bigml.algo.multicore.sgd.LRSGD;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

public class LRTrainPSGD3 extends LRSGD {
	public Slave[] slaves;
	public Thread[] threads;
	public int num_threads;
	public int num_processes;
	public CountDownLatch doneSignal;

	public static String opt_num_procs = "num_procs";
	public static String opt_num_threads = "num_threads";

	public static Options InitOptions() {
		LRSGD.InitOptions();
		options.addOption("np", opt_num_procs, true, "Number of Processes");
		options.addOption("nt", opt_num_threads, true, "Number of Threads");
		return options;
	}

	public LRTrainPSGD3(CommandLine cli) {
		super(cli);
		
		// Both counts default to 1 when the option is absent; num_threads is not used here except
		// to be passed on to each child.
		num_threads = cli.hasOption(opt_num_threads) ? Integer
				.parseInt(cli.getOptionValue(opt_num_threads)) : 1;
		num_processes = cli.hasOption(opt_num_procs) ? Integer
				.parseInt(cli.getOptionValue(opt_num_procs)) : 1;
		threads = new Thread[num_processes];
		slaves = new Slave[num_processes];
		doneSignal = new CountDownLatch(num_processes);
		
		// One slave per process, and each index becomes the process id passed to its child.
		for (int p = 0; p < num_processes; p++) {
			slaves[p] = new Slave(this, p);
			threads[p] = new Thread(slaves[p]);
		}
	}

	public void startParallel() {
		// one thread per slave; the latch waits for all of them
		for (int p = 0; p < num_processes; p++) {
			threads[p].start();
		}
	}
	
	public static class Slave implements Runnable {
		public int process_id;
		public LRTrainPSGD3 master;
		
		public Slave(LRTrainPSGD3 master, int process_id) {
			this.master = master;
			this.process_id = process_id;
		}
		
		public void run() {
			try {
				// run a separate JVM for this slave and log its output
				ProcessBuilder pb = new ProcessBuilder(
						"java", "-cp",
						"target/PSCD-0.0.1-SNAPSHOT.jar" + File.pathSeparator + "./lib/commons-cli-1.2.jar",
						"-Xmx1g",
						"kr.ac.vallavo.itcknow.bigml.algo.multicore.psgd.LRTrainPSGD2",
						String.format("--experiment_name=%s_psgd3",
								master.expt),
						String.format("--input_file=%s", master.input_file),
						String.format("--iterations=%d", master.iterations),
						String.format("--epsilon=%f", master.epsilon),
						String.format("--interval=%d", master.interval),
						String.format("--process_id=%d", process_id),
						String.format("--num_procs=%d", master.num_processes),
						String.format("--num_threads=%d", master.num_threads),
						String.format("--start_time=%d", master.start_time));

				// The child runs in the current working directory, so the relative jar, lib and
				// log paths resolve against where this JVM was started.
				pb.directory(new File(System.getProperty("user.dir")));
				// Merging stderr into stdout lets a single reader drain both; the loop below reads
				// until the child closes its output, before waitFor, which keeps the child from
				// blocking on a full pipe.
				pb.redirectErrorStream(true);
				Process p = pb.start();

				InputStream stdout = p.getInputStream();

				BufferedWriter bw = new BufferedWriter(new FileWriter(
						String.format("./log/%s_psgd3_%d.log", master.expt,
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
				// be started or its log cannot be written.
				master.doneSignal.countDown();
			}
		}
	}
	
	
	public static void main(String[] args) throws Exception {
		// input parameters 
		args = "--x testPSGD3 --f data/training_D_100_N_10000.txt --i 100 --np 2 --nt 2"
				.split(" ");

		PosixParser parser = new PosixParser();

		// initialize options
		InitOptions();

		// read input parameters
		CommandLine cli = parser.parse(options, args);

		LRTrainPSGD3 log_reg = new LRTrainPSGD3(cli);
		log_reg.startParallel();
		log_reg.doneSignal.await();
	}
}
