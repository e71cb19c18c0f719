/*
 * Computes the population standard deviation of an array of values.
 */
package com.talvario.drivewell.common;

public class MathUtil {

    private static final String TAG = "MathUtil";
    private static boolean DEBUG = false;

    /**
     * Calculate standard deviation.
     * @param scores - values
     * @param n - length of values
     * @return the population standard deviation
     */
    public static double calculateStddev(double[] scores, int n) {
        // The sums run over the whole array while both divisions use n, so n is expected to equal
        // scores.length. For {2, 4} with n of 2: mean is 3, variance is (1 + 1) / 2 = 1, and
        // stddev is 1.
        double sum = 0;
        for (double s : scores) {
            sum += s;
        }
        double mean = sum / n;

        double varSum = 0;
        for (double s : scores) {
            varSum += Math.pow((s - mean), 2);
        }
        double var = varSum / (n);
        double stddev = Math.sqrt(var);

        if (DEBUG) {
            StringBuilder sb = new StringBuilder();
            sb.append("sum=").append(sum).append(" mean=").append(mean).append(" var=").append(var).append(" stddev=").append(stddev).append(" ");
            for (double s : scores) {
                sb.append(s).append(",");
            }
        }
        return stddev;
    }
}
