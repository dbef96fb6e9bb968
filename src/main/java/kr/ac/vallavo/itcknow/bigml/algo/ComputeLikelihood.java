/*
 * Reloads the parameter files saved by a FeDis run with 30 iterations and C=64 and prints the
 * likelihood each one gives on the kdda test file. One LRCD object is set up once; each pass of
 * the loop overwrites its parameters with readParams before scoring.
 */
package kr.ac.vallavo.itcknow.bigml.algo;

import kr.ac.vallavo.itcknow.bigml.algo.multicore.cd.LRCD;
import kr.ac.vallavo.itcknow.bigml.algo.multicore.sgd.LRSGD;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.PosixParser;

public class ComputeLikelihood {

    public static void main(String[] args) throws Exception {
        String dataType = "kdda";
        // train file
        String input_file = "G:/data/fedis/" + dataType + "/" + dataType + ".train";
        String test_file = "G:/data/fedis/" + dataType + "/" + dataType + ".test";
        String params_file;
        // Whatever was passed on the command line is discarded; the option string is rebuilt from
        // the fixed paths and parsed against the options LRSGD registers.
        args = ("--x " + dataType + " --f " + input_file
                + " --tt " + test_file + " --i 1").split(" ");
        PosixParser parser = new PosixParser();
        LRSGD.InitOptions();

        CommandLine cli = parser.parse(LRSGD.options, args);
        LRCD lr = new LRCD(cli);

        lr.dim = 20216830;
        lr.num_label = 2;
        lr.init();
        for(int itr = 1; itr <= 30; itr++)
        {
            // Only iterations 5 to 30 are scored, so 26 files are read; file names follow the
            // FeDis_<iterations>_<C>_<itr>.params pattern that DPSCD.run writes.
            if(itr > 4) {
                params_file = "D:/workspace/FeDis/output/dpscd.local/" + "30_64/" + "FeDis_" + 30 + "_" + 64 + "_" + itr + ".params";
                lr.readParams(params_file);
                System.out.println("Calculating likelihood..." + itr);
                double likelihood = lr.calculateLikelihoodFromFile(test_file);

                System.out.println(String.format("Iteration:%d\tLikelihood:%f", itr, likelihood));
            }
        }
    }

}
