/*
 * Trains a multinomial logistic regression in one process with several threads that share one
 * parameter array, each thread updating only its own subset of features. initParallel deals the
 * feature indices to the slaves round-robin and must run before startParallel; each Slave then
 * calls the static train with the master's data, the shared etas and its own feature set, and
 * counts down doneSignal when done. train makes stochastic-gradient passes over the data, keeping
 * each example with probability 1/num_processes when that is below 1, and thread 0 writes
 * parameter checkpoints at each interval. main waits on the latch and then writes the final
 * parameters.
 */
package kr.ac.vallavo.itcknow.bigml.algo.multicore.psgd;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import kr.ac.vallavo.itcknow.bigml.algo.multicore.sgd.LRSGD;
import kr.ac.vallavo.itcknow.bigml.util.MersenneTwisterFast;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

public class LRTrainPSGD2 extends LRSGD {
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

	public LRTrainPSGD2(CommandLine cli) {
		super(cli);

		num_threads = cli.hasOption(opt_num_threads) ? Integer
				.parseInt(cli.getOptionValue(opt_num_threads)) : 1;
		num_processes = cli.hasOption(opt_num_procs) ? Integer
				.parseInt(cli.getOptionValue(opt_num_procs)) : 1;
		// One slave per thread here, not per process; num_processes only sets the sampling chance
		// passed to train.
		threads = new Thread[num_threads];
		slaves = new Slave[num_threads];
		doneSignal = new CountDownLatch(num_threads);

		for (int p = 0; p < num_threads; p++) {
			slaves[p] = new Slave(this, p);
			threads[p] = new Thread(slaves[p]);
		}
	}

	public void startParallel() {
		// Thread 0, the one that writes parameter checkpoints, is started after all the others.
		for (int p = 1; p < num_threads; p++) {
			threads[p].start();
		}
		threads[0].start();
	}

	public void initParallel() {
		// Round-robin assignment: with dim 5 and 2 threads, slave 0 gets features 0, 2, 4 and
		// slave 1 gets 1, 3, so every feature belongs to exactly one slave.
		int p = 0;
		for (int d = 0; d < dim; d++) {
			slaves[p].addFeature(d);
			p = (p + 1) % num_threads;
		}
	}

	public static class Slave implements Runnable {
		public int thread_id;
		public LRTrainPSGD2 master;
		public HashSet<Integer> sub_features;

		public Slave(LRTrainPSGD2 master, int thread_id) {
			this.master = master;
			this.thread_id = thread_id;
			sub_features = new HashSet<Integer>();
		}

		public void addFeature(int feature) {
			sub_features.add(feature);
		}

		public void run() {
			try {
				// Every slave passes the same master.etas array, so updates from all threads land
				// in one set of parameters; the prefix names this process's checkpoint files.
				train(master.data_set, master.num_label, master.dim,
						master.iterations, master.epsilon, master.etas,
						master.label_index, master.feature_index, sub_features,
						master.process_id, thread_id, master.start_time,
						String.format("%s_psgd2_sgd_p%d", master.expt,
								master.process_id), 1.0 / master.num_processes,
						master.interval);
				master.doneSignal.countDown();
			} catch (Exception e) {
				e.printStackTrace();
				master.doneSignal.countDown();
			}
		}

	}

	public static void train(HashSet<Data> data_set, int num_label, int dim,
			int iterations, double epsilon, double[][] etas,
			HashMap<String, Integer> label_index,
			HashMap<String, Integer> feature_index,
			HashSet<Integer> sub_features, int process_id, int thread_id,
			long start_time, String prefix, double chance, int interval)
			throws Exception {
		// rand is created only when sampling is on; with chance 1.0 or more it stays null and is
		// never read.
		MersenneTwisterFast rand = null;
		
		// sample the data with the given chance
		if (chance < 1.0) {
			rand = new MersenneTwisterFast(System.currentTimeMillis());
		}

		System.out
				.println(String
						.format("Process:%d\tThread:%d\tIterations:%d/%d\tTime:%e",
								process_id, thread_id, 0, iterations,
								(double) (System.currentTimeMillis() - start_time)));
		
		long overhead_end=0, overhead_start=0, duration=0, current = 0;
				
		// Only thread 0 writes checkpoints and tracks training time; current starts as the time
		// from start_time to here, and overhead_end marks when the initial parameter write
		// finished.
		if (thread_id == 0) {
			overhead_start = System.currentTimeMillis();
			current = overhead_start - start_time;
			
			// print params in 0th iteration
			printParams(prefix, 0, num_label, dim, etas, label_index);
			
			overhead_end = System.currentTimeMillis();
		}

		// label_cache[c] holds the linear score of class c; there are num_label - 1 parameter
		// rows, and the remaining class has a fixed score of 0, which is why denominator starts at
		// 1, the value of exp(0).
		double[] label_cache = new double[num_label - 1];
		double x, delta, p, gradient;
		double numerator_exp;
		double numerator;
		double denominator_exp;
		double denominator;
		int y;
		double[] feature_vector;

		for (int iter = 1; iter <= iterations; iter++) {

			for (Data data : data_set) {
				
				if (chance < 1.0) {
					// Each example is kept when r is at most chance, e.g. chance 0.5 keeps r = 0.3
					// and skips r = 0.7; a fresh draw is made per example on every pass.
					double r = rand.nextDouble();
					if (chance < r) {
						continue;
					}
				}

				y = data.y;
				// all data is assumed to fit in memory
				feature_vector = data.feature_vector;

				// calculate the softmax denominator
				denominator = 1;
				for (int c = 0; c < num_label - 1; c++) {
					// pre calculate exponents
					denominator_exp = 0;
					for (int d = 0; d < dim; d++) {
						denominator_exp += (etas[c][d] * feature_vector[d]);
					}

					label_cache[c] = denominator_exp;
					denominator += Math.exp(denominator_exp);
				}

				for (int c = 0; c < num_label - 1; c++) {

					// get pre calculated label
					numerator_exp = label_cache[c];

					numerator = Math.exp(numerator_exp);
					// p is the softmax probability of class c, and delta is 1 only when the
					// example's label index equals c.
					p = numerator / denominator;

					delta = (c == y) ? 1 : 0;

					// Only the thread's own features are updated, but the scores above use every
					// feature, including those other threads are changing.
					for (int d : sub_features) {
						// update parameters
						x = feature_vector[d];

						// save time when feature does not exist
						if (x == 0) {
							continue;
						}

						gradient = x * (delta - p);

						// update exponents w.r.t. updated eta for next
						// gradient update
						denominator -= Math.exp(numerator_exp);
						numerator_exp -= (etas[c][d] * x);
						etas[c][d] += epsilon * gradient;
						numerator_exp += (etas[c][d] * x);
						label_cache[c] = numerator_exp;

						numerator = Math.exp(numerator_exp);
						denominator += numerator;
						p = numerator / denominator;
					}
				}

			}

			// interval must not be 0, or the modulus throws. At each checkpoint thread 0 adds only
			// the time since the last write ended, so the printed time excludes checkpoint writes:
			// e.g. starting 100 ms after start_time, a 50 ms initial write and the next checkpoint
			// 1000 ms after that write give 1100.
			if (iter % interval == 0) {
				// The final iteration is not written here, since main writes the parameters after
				// all threads finish; other threads, and thread 0 at the last iteration, print
				// wall time since start_time instead.
				if (thread_id == 0 && (iter != iterations)) {
					overhead_start = System.currentTimeMillis();
					duration = overhead_start - overhead_end;
					current += duration;
					System.out
							.println(String
									.format("Process:%d\tThread:%d\tIterations:%d/%d\tTime:%e",
											process_id, thread_id, iter, iterations,
											(double) (current)));
					printParams(prefix, iter, num_label, dim, etas, label_index);
					overhead_end = System.currentTimeMillis();
				}
				else {
					System.out
							.println(String
									.format("Process:%d\tThread:%d\tIterations:%d/%d\tTime:%e",
											process_id, thread_id, iter, iterations,
											(double) (System.currentTimeMillis() - start_time)));
				}
			}
		}

	}

	public static void main(String[] args) throws Exception {
		// input parameters, fixed when none are given
		if (args.length == 0)
			args = "--x testPSGD --f data/training_D_100_N_10000.txt --i 100 --np 2 --nt 2"
					.split(" ");

		PosixParser parser = new PosixParser();

		// initialize options
		InitOptions();

		// read input parameters
		CommandLine cli = parser.parse(options, args);

		LRTrainPSGD2 log_reg = new LRTrainPSGD2(cli);
		log_reg.readData();

		log_reg.init();

		System.out.println("Dim: " + log_reg.dim);
		System.out.println("Num labels: " + log_reg.num_label);
		System.out.println("Iterations: " + log_reg.iterations);
		System.out.println(String.format("Epsilon: %f", log_reg.epsilon));
		System.out.println("Threads: " + log_reg.num_threads);
		System.out.println("Process ID:" + log_reg.process_id);
		System.out.println();

		// initParallel must come before startParallel; without it every feature set is empty and
		// no weight changes.
		log_reg.initParallel();
		log_reg.startParallel();
		log_reg.doneSignal.await();

		// print the final params
		printParams(
				String.format("%s_psgd2_sgd_p%d", log_reg.expt,
						log_reg.process_id), log_reg.iterations,
				log_reg.num_label, log_reg.dim, log_reg.etas, log_reg.label_index);
	}
}
