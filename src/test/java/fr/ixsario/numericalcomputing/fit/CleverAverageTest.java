package fr.ixsario.numericalcomputing.fit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fr.ixsario.numericalcomputing.fit.runnable.AbstractRunnableFit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Each clever average job run on Guinier curves I(q) = I0·exp(−q²Rg²/3), with an error row of 1 % of
 * I plus 0.01.
 */
public class CleverAverageTest {

    static final double[] Q = new double[40];

    static {
        for (int i = 0; i < Q.length; i++) {
            Q[i] = 0.005 * (i + 1);
        }
    }

    static double[][] frame(double i0, double rg) {
        double[][] frame = new double[2][Q.length];
        for (int i = 0; i < Q.length; i++) {
            frame[0][i] = i0 * Math.exp(-Q[i] * Q[i] * rg * rg / 3);
            frame[1][i] = 0.01 * frame[0][i] + 0.01;
        }
        return frame;
    }

    /** Frames of Rg 20 with the given I0 */
    static double[][][] series(double... i0s) {
        double[][][] frames = new double[i0s.length][][];
        for (int i = 0; i < i0s.length; i++) {
            frames[i] = frame(i0s[i], 20);
        }
        return frames;
    }

    /** Multiplies the intensity of a frame by factor from index first to index last */
    static void distort(double[][] frame, int first, int last, double factor) {
        for (int i = first; i <= last; i++) {
            frame[0][i] *= factor;
        }
    }

    /** The average is the mean of the frames and its error sqrt(Σσ²) / n */
    static void assertAverage(double[][] average, double[][][] frames, int... ids) {
        for (int i = 0; i < Q.length; i++) {
            double sum = 0, squares = 0;
            for (int id : ids) {
                sum += frames[id][0][i];
                squares += frames[id][1][i] * frames[id][1][i];
            }
            assertEquals(sum / ids.length, average[0][i], 1e-9);
            assertEquals(Math.sqrt(squares) / ids.length, average[1][i], 1e-12);
        }
    }

    @Test
    public void batchBufferDropsALowAHighAndASpikyFrame() {
        double[][][] frames = series(100, 102, 60, 104, 101, 140, 103, 105);
        distort(frames[6], 20, 20, 10);
        CleverAverage average = new CleverAverage();
        // from the maximum 140 down 50 %, then from the minimum 100 up 10 %, then spikes over 5 sd
        double[][] result = average.cleverAverageBatchBuffer(0, 10, 50, 0, 10, 10, 5, Q, frames);
        assertArrayEquals(new int[] { 0, 1, 3, 4, 7 }, average.getLastFramesSelected());
        assertAverage(result, frames, 0, 1, 3, 4, 7);
        assertEquals(result, average.getLastAverageResult());
    }

    @Test
    public void batchSampleCutsTwiceFromTheMaximumAndOnceFromTheMinimum() {
        double[][][] frames = series(100, 60, 102, 101, 104, 103, 101, 105);
        distort(frames[3], 15, 39, 0.7);
        distort(frames[6], 12, 18, 1.3);
        CleverAverage average = new CleverAverage();
        double[][] result = average.cleverAverageBatchSample(0, 10, 30, 20, 30, 10, 10, 20, 10, 5, Q, frames);
        assertArrayEquals(new int[] { 0, 2, 4, 5, 7 }, average.getLastFramesSelected());
        assertAverage(result, frames, 0, 2, 4, 5, 7);
    }

    @Test
    public void aPointWithALargeErrorHardlyMovesA0() {
        double[][][] frames = series(100, 100, 100, 100);
        frames[2][0][5] *= 1.5;
        frames[2][1][5] *= 50;
        // weights are 1/σ², so the doubtful point barely counts and frame 2 stays
        assertArrayEquals(new int[] { 0, 1, 2, 3 },
                new CleverAverage().cleverSelectBatchBufferFrames(0, 10, 10, 0, 10, 5, 5, Q, frames));
    }

    @Test
    public void hplcBufferKeepsTheFramesAroundTheMinimumOnlyWhenTheTestedCutRemovesNone() {
        double[][][] frames = series(100, 101, 100, 102, 101, 150, 200, 150, 101, 100);
        CleverAverage average = new CleverAverage();
        assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 8, 9 },
                average.cleverSelectHPLCBufferFrames(0, 10, 10, 0, 10, 5, 5, Q, frames));
        // 0.5 % below the maximum 102 would remove frames: nothing is returned
        assertEquals(0, average.cleverSelectHPLCBufferFrames(0, 10, 10, 0, 10, 0.5, 5, Q, frames).length);
    }

    static final double[] PEAK_I0 = { 10, 20, 50, 100, 150, 180, 150, 100, 50, 20 };
    static final double[] PEAK_RG = { 30, 25, 22, 20, 20.4, 20, 19.6, 20.5, 24, 30 };

    static double[][][] peak() {
        double[][][] frames = new double[PEAK_I0.length][][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = frame(PEAK_I0[i], PEAK_RG[i]);
        }
        return frames;
    }

    @Test
    public void hplcSampleKeepsTheRunAroundTheI0MaximumWithinRgPercent() {
        CleverAverage average = new CleverAverage();
        // Rg 20 at the maximum and 5 % give [19, 21]
        assertArrayEquals(new int[] { 3, 4, 5, 6, 7 }, average.cleverSelectHPLCSampleFrames(0, 10, 5, Q, peak()));
        assertArrayEquals(PEAK_I0, average.getI0Values(), 1e-9);
        assertArrayEquals(PEAK_RG, average.getRgValues(), 1e-9);
        // A second run on 8 frames, the first of them null, gives the results of frames 1 to 7 alone
        double[][][] frames = Arrays.copyOf(peak(), 8);
        frames[0] = null;
        assertArrayEquals(new int[] { 3, 4, 5, 6, 7 }, average.cleverSelectHPLCSampleFrames(0, 10, 5, Q, frames));
        assertArrayEquals(Arrays.copyOfRange(PEAK_I0, 1, 8), average.getI0Values(), 1e-9);
        assertArrayEquals(Arrays.copyOfRange(PEAK_RG, 1, 8), average.getRgValues(), 1e-9);
    }

    @Test
    public void hplcSampleWithAutoQRangeMovesQmaxToQmaxFactorOverRg() throws Exception {
        CleverAverage average = new CleverAverage(true);
        String[][] names = new String[PEAK_I0.length][];
        for (int i = 0; i < names.length; i++) {
            names[i] = new String[] { "I" + i, "w" + i };
        }
        List<AbstractRunnableFit> fits = new ArrayList<>();
        int[] ids = average.cleverSelectHPLCSampleTerFrames(Q[0], Q[10], 3, 4, 1.3, Q, fits, names, true, 3, peak());
        assertArrayEquals(new int[] { 3, 4, 5, 6, 7 }, ids);
        // qmax = 1.3 / 20 and qmin = qmax / 4; only the last pass's fits are handed back
        assertEquals(0.065, average.getFit().getQMaxValue(), 1e-12);
        assertEquals(0.01625, average.getFit().getQMinValue(), 1e-12);
        assertEquals(PEAK_I0.length, fits.size());
        assertEquals(1.3, FitUtils.getResultValue(fits.get(5), "QmaxRg").doubleValue(), 1e-9);
    }
}
