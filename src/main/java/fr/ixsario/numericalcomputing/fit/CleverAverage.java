package fr.ixsario.numericalcomputing.fit;

import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.numericalcomputing.exception.CalculationInputException;
import fr.ixsario.numericalcomputing.fit.function.GuinierFunction;
import fr.ixsario.numericalcomputing.fit.runnable.AbstractRunnableFit;
import fr.ixsario.numericalcomputing.fit.runnable.GuinierFit;
import fr.ixsario.numericalcomputing.fit.runnable.PolynomialFit;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;

/**
 * Selects frames out of a series of intensity/error spectra and averages the survivors. Each
 * selection narrows spectrumMapbyFrameId in place, keyed by input position, and fit results are
 * kept in separate maps under the same keys. This state persists between calls and is changed
 * without locks.
 */
public class CleverAverage {

    /**
     * The guinier fit used to compute I(0) and Rg values.
     */
    private final GuinierFit fit;

    /**
     * A map with key = frame index and value = I(0) result value obtained by the guinier fit.
     */
    private final Map<Integer, Double> i0MapBySpectrumId;

    /**
     * A map with key = frame index and value = Rg result value obtained by the guinier fit.
     */
    private final Map<Integer, Double> rgMapBySpectrumId;

    /**
     * A map with key = frame index and value = Rg standard deviation result value obtained by the guinier fit.
     */
    private final Map<Integer, Double> rgStdDevMapBySpectrumId;

    /**
     * A map with key = frame index and value = I(0) result value obtained by the polynomial degree 0 fit.
     */
    private final Map<Integer, Double> a0MapBySpectrumId;

    /**
     * A map with key = frame index and value = Spectrum corresponding to I and Idelta.
     */
    private final Map<Integer, double[][]> spectrumMapbyFrameId;

    /**
     * A map with key = frame index and value = Spectrum corresponding to I and Idelta with abscissa between the last
     * fit min/max bounds used.
     */
    private final Map<Integer, double[][]> filteredSpectrumMap;

    /**
     * A map with key = frame index and value = QmaxRg.
     */
    private final Map<Integer, Double> qMaxRgMapBySpectrumId;

    /**
     * The last average result computed. May be null.
     */
    private double[][] lastAverageResult;

    /**
     * The last X Bounds used for the 2 last clever averages. May be null.
     */
    private int[] lastBoundsUsed;

    /**
     * The last frames Ids used to compute the last average result. May be null.
     */
    private int[] lastSelectedFrames;

    /**
     * Boolean used to represent the fact to keep or reject result with infinite value for I(0) and Rg during the fit.
     */
    private boolean allowInfiniteI0;

    /**
     * The empty constructor.
     */
    public CleverAverage() {
        // LinkedHashMap keeps insertion order, which here is ascending frame id, and the
        // position-to-frame mapping in every selection depends on it. Infinite fit results are
        // accepted until setAllowInfiniteI0(false) is called.
        fit = new GuinierFit();
        i0MapBySpectrumId = new LinkedHashMap<>();
        rgMapBySpectrumId = new LinkedHashMap<>();
        rgStdDevMapBySpectrumId = new LinkedHashMap<>();
        a0MapBySpectrumId = new LinkedHashMap<>();
        spectrumMapbyFrameId = new LinkedHashMap<>();
        filteredSpectrumMap = new LinkedHashMap<>();
        qMaxRgMapBySpectrumId = new LinkedHashMap<>();
        allowInfiniteI0 = true;
    }

    /**
     * A constructor to choose if the use the auto Q range fit.
     * 
     * @param doAutoQRange <code>boolean</code> <code>true</code> to use the auto Q range fit, <code>false</code>
     *            otherwise
     */
    public CleverAverage(boolean doAutoQRange) {
        // This builds the same state as the empty constructor; only the Guinier fit's auto Q range
        // setting differs.
        fit = new GuinierFit(doAutoQRange);
        i0MapBySpectrumId = new LinkedHashMap<>();
        rgMapBySpectrumId = new LinkedHashMap<>();
        rgStdDevMapBySpectrumId = new LinkedHashMap<>();
        a0MapBySpectrumId = new LinkedHashMap<>();
        spectrumMapbyFrameId = new LinkedHashMap<>();
        filteredSpectrumMap = new LinkedHashMap<>();
        qMaxRgMapBySpectrumId = new LinkedHashMap<>();
        allowInfiniteI0 = true;
    }

    /**
     * Compute a Batch clever average buffer using values corresponding to the X ordinate / abscissa of each spectrum.
     * 
     * @param firstFitMinIndex An <code>int</code> representing the X minimum value for the first fit
     * @param firstFitMaxIndex An <code>int</code> representing the X maximum value for the first fit
     * @param firstPercent A <code>double</code> representing the first percent used on selection for the negative index
     *            selection
     * @param secondFitMinIndex An <code>int</code> representing the X minimum value for the second fit
     * @param secondFitMaxIndex An <code>int</code> representing the X maximum value for the second fit
     * @param secondPercent A <code>double</code> representing the second percent used on selection for the positive index
     *            selection
     * @param stdDevCoefficient A <code>double</code> representing the number of standard deviation used on spike
     *            removing
     * @param qValues An array of <code>doubles</code> that corresponds to the Q range used on Guinier fit
     * @param intensityAndSigmaSpectra An array of arrays of <code>doubles</code> that represents several spectra
     * @return An array of 2 arrays of <code>doubles</code> that can be considered as an intensity / error spectrum.
     */
    public double[][] cleverAverageBatchBuffer(int firstFitMinIndex, int firstFitMaxIndex, double firstPercent,
            int secondFitMinIndex, int secondFitMaxIndex, double secondPercent, double stdDevCoefficient,
            double[] qValues, double[][]... intensityAndSigmaSpectra) {
        // The selection leaves the chosen frames in spectrumMapbyFrameId, and the average is read
        // from that map. The two calls must therefore stay in this order with nothing in between.
        lastSelectedFrames = cleverSelectBatchBufferFrames(firstFitMinIndex, firstFitMaxIndex,
                firstPercent, secondFitMinIndex, secondFitMaxIndex, secondPercent,
                stdDevCoefficient, qValues, intensityAndSigmaSpectra);
        double[][] result = computeAverageOnSelectedFrames();
        lastAverageResult = result;
        return result;
    }

    /**
     * Compute a Batch clever average sample using values corresponding to the X ordinate / abscissa of each spectrum.
     * 
     * @param firstFitMinIndex An <code>int</code> representing the X minimum value for the first fit
     * @param firstFitMaxIndex An <code>int</code> representing the X maximum value for the first fit
     * @param firstPercent A <code>double</code> representing the first percent used on selection for the negative index
     *            selection
     * @param secondFitMinIndex An <code>int</code> representing the X minimum value for the second fit
     * @param secondFitMaxIndex An <code>int</code> representing the X maximum value for the second fit
     * @param secondPercent A <code>double</code> representing the second percent used on selection for the positive index
     *            selection
     * @param thirdFitMinIndex An <code>int</code> representing the X minimum value for the third fit
     * @param thirdFitMaxIndex An <code>int</code> representing the X maximum value for the third fit
     * @param thirdPercent A <code>double</code> representing the third percent used on selection for the negative index
     *            selection
     * @param stdDevCoefficient A <code>double</code> representing the number of standard deviation used on spike
     *            removing
     * @param qValues An array of <code>doubles</code> that corresponds to the Q range used on Guinier fit
     * @param intensityAndSigmaSpectra An array of arrays of <code>doubles</code> that represents several spectra
     * @return An array of 2 arrays of <code>doubles</code> that can be considered as an intensity / error spectrum.
     */
    public double[][] cleverAverageBatchSample(int firstFitMinIndex, int firstFitMaxIndex, double firstPercent,
            int secondFitMinIndex, int secondFitMaxIndex, double secondPercent, int thirdFitMinIndex,
            int thirdFitMaxIndex, double thirdPercent, double stdDevCoefficient, double[] qValues,
            double[][]... intensityAndSigmaSpectra) {
        // The average is read from the frames the selection just left in the map.
        lastSelectedFrames = cleverSelectBatchSampleFrames(firstFitMinIndex, firstFitMaxIndex,
                firstPercent, secondFitMinIndex, secondFitMaxIndex, secondPercent,
                thirdFitMinIndex, thirdFitMaxIndex, thirdPercent, stdDevCoefficient, qValues,
                intensityAndSigmaSpectra);
        double[][] result = computeAverageOnSelectedFrames();
        lastAverageResult = result;
        return result;
    }

    /**
     * Select frames to build a Batch clever average sample using values corresponding to the X ordinate / abscissa of
     * each spectrum.
     * 
     * @param firstFitMinIndex An <code>int</code> representing the X minimum value for the first fit
     * @param firstFitMaxIndex An <code>int</code> representing the X maximum value for the first fit
     * @param firstPercent A <code>double</code> representing the first percent used on selection for the negative index
     *            selection
     * @param secondFitMinIndex An <code>int</code> representing the X minimum value for the second fit
     * @param secondFitMaxIndex An <code>int</code> representing the X maximum value for the second fit
     * @param secondPercent A <code>double</code> representing the second percent used on selection for the positive index
     *            selection
     * @param thirdFitMinIndex An <code>int</code> representing the X minimum value for the third fit
     * @param thirdFitMaxIndex An <code>int</code> representing the X maximum value for the third fit
     * @param thirdPercent A <code>double</code> representing the third percent used on selection for the negative index
     *            selection
     * @param stdDevCoefficient A <code>double</code> representing the number of standard deviation used on spike
     *            removing
     * @param xSpectrum An array of <code>doubles</code> that represents the X ordinate and corresponds to each frame Y
     *            values in intensityAndSigmaSpectra
     * @param intensityAndSigmaSpectra An array of arrays of <code>doubles</code> that represents several spectra
     * @return An arrays of <code>integers</code> that represents IDs for good frames found
     */
    public int[] cleverSelectBatchSampleFrames(int firstFitMinIndex, int firstFitMaxIndex,
            double firstPercent, int secondFitMinIndex, int secondFitMaxIndex, double secondPercent,
            int thirdFitMinIndex, int thirdFitMaxIndex, double thirdPercent, double stdDevCoefficient,
            double[] xSpectrum, double[][]... intensityAndSigmaSpectra) {
        // Type 2 applies two lower-bound cuts from the a0 maximum and one upper-bound cut from the
        // a0 minimum, then removes spikes.
        cleverSelectType2(firstFitMinIndex, firstFitMaxIndex,
                firstPercent, secondFitMinIndex, secondFitMaxIndex, secondPercent,
                thirdFitMinIndex, thirdFitMaxIndex, thirdPercent, stdDevCoefficient, xSpectrum,
                intensityAndSigmaSpectra);
        // get ids
        return ArrayUtils.toPrimitive(spectrumMapbyFrameId.keySet().toArray(
                new Integer[spectrumMapbyFrameId.size()]));
    }

    /**
     * Select frames to build a Batch clever average sample using the given spectra and sigma based bounds.
     * 
     * @param firstFitMinIndex An <code>int</code> representing the X minimum value for the first fit
     * @param firstFitMaxIndex An <code>int</code> representing the X maximum value for the first fit
     * @param firstPercent A <code>double</code> representing the first percent used on selection for the negative index
     *            selection
     * @param secondFitMinIndex An <code>int</code> representing the X minimum value for the second fit
     * @param secondFitMaxIndex An <code>int</code> representing the X maximum value for the second fit
     * @param secondPercent A <code>double</code> representing the second percent used on selection for the positive index
     *            selection
     * @param thirdFitMinIndex An <code>int</code> representing the X minimum value for the third fit
     * @param thirdFitMaxIndex An <code>int</code> representing the X maximum value for the third fit
     * @param thirdPercent A <code>double</code> representing the third percent used on selection for the negative index
     *            selection
     * @param stdDevCoefficient A <code>double</code> representing the number of standard deviation used on spike
     *            removing
     * @return An arrays of <code>integers</code> that represents IDs for good frames found
     */
    public int[] cleverSelectBatchSampleBisFrames(int firstFitMinIndex, int firstFitMaxIndex,
            double firstPercent, int secondFitMinIndex, int secondFitMaxIndex, double secondPercent,
            int thirdFitMinIndex, int thirdFitMaxIndex, double thirdPercent, double stdDevCoefficient,
            double[] xSpectrum, double[][]... intensityAndSigmaSpectra) {
        // These are the same cuts as type 2, but each bound is a multiple of sigmaRef instead of a
        // percentage.
        cleverSelectBatchSample(firstFitMinIndex, firstFitMaxIndex,
                firstPercent, secondFitMinIndex, secondFitMaxIndex, secondPercent,
                thirdFitMinIndex, thirdFitMaxIndex, thirdPercent, stdDevCoefficient, xSpectrum,
                intensityAndSigmaSpectra);
        // get ids
        return ArrayUtils.toPrimitive(spectrumMapbyFrameId.keySet().toArray(
                new Integer[spectrumMapbyFrameId.size()]));
    }

    /**
     * Select frames to build a Batch clever average buffer using values corresponding to the X ordinate / abscissa of
     * each spectrum.
     * 
     * @param firstFitMinIndex An <code>int</code> representing the X minimum value for the first fit
     * @param firstFitMaxIndex An <code>int</code> representing the X maximum value for the first fit
     * @param firstPercent A <code>double</code> representing the first percent used on selection for the negative index
     *            selection
     * @param secondFitMinIndex An <code>int</code> representing the X minimum value for the second fit
     * @param secondFitMaxIndex An <code>int</code> representing the X maximum value for the second fit
     * @param secondPercent A <code>double</code> representing the second percent used on selection for the positive index
     *            selection
     * @param stdDevCoefficient A <code>double</code> representing the number of standard deviation used on spike
     *            removing
     * @param xSpectrum An array of <code>doubles</code> that represents the X ordinate and corresponds to each frame Y
     *            values in intensityAndSigmaSpectra
     * @param intensityAndSigmaSpectra An array of arrays of <code>doubles</code> that represents several spectra
     * @return An arrays of <code>integers</code> that represents IDs for good frames found
     */
    public int[] cleverSelectBatchBufferFrames(int firstFitMinIndex, int firstFitMaxIndex,
            double firstPercent, int secondFitMinIndex, int secondFitMaxIndex, double secondPercent,
            double stdDevCoefficient, double[] xSpectrum, double[][]... intensityAndSigmaSpectra) {
        // One lower-bound cut from the a0 maximum and one upper-bound cut from the a0 minimum are
        // made, then spikes are removed.
        cleverSelectType1(firstFitMinIndex, firstFitMaxIndex,
                firstPercent, secondFitMinIndex, secondFitMaxIndex, secondPercent,
                stdDevCoefficient, xSpectrum, intensityAndSigmaSpectra);
        // get ids
        return ArrayUtils.toPrimitive(spectrumMapbyFrameId.keySet().toArray(
                new Integer[spectrumMapbyFrameId.size()]));
    }

    /**
     * Select frames to build a Batch clever average buffer using the given spectra and sigma based bounds.
     * 
     * @param firstFitMinIndex An <code>int</code> representing the X minimum value for the first fit
     * @param firstFitMaxIndex An <code>int</code> representing the X maximum value for the first fit
     * @param firstPercent A <code>double</code> representing the first percent used on selection for the negative index
     *            selection
     * @param secondFitMinIndex An <code>int</code> representing the X minimum value for the second fit
     * @param secondFitMaxIndex An <code>int</code> representing the X maximum value for the second fit
     * @param secondPercent A <code>double</code> representing the second percent used on selection for the positive index
     *            selection
     * @param stdDevCoefficient A <code>double</code> representing the number of standard deviation used on spike
     *            removing
     * @return An arrays of <code>integers</code> that represents IDs for good frames found
     */
    public int[] cleverSelectBatchBufferBisFrames(int firstFitMinIndex, int firstFitMaxIndex,
            double firstPercent, int secondFitMinIndex, int secondFitMaxIndex, double secondPercent,
            double stdDevCoefficient, double[] xSpectrum, double[][]... intensityAndSigmaSpectra) {
        // These are the same cuts as type 1, with bounds taken as multiples of sigmaRef.
        cleverSelectBatchBuffer(firstFitMinIndex, firstFitMaxIndex,
                firstPercent, secondFitMinIndex, secondFitMaxIndex, secondPercent,
                stdDevCoefficient, xSpectrum, intensityAndSigmaSpectra);
        // get ids
        return ArrayUtils.toPrimitive(spectrumMapbyFrameId.keySet().toArray(
                new Integer[spectrumMapbyFrameId.size()]));
    }

    /**
     * Compute an HPLC clever average buffer using values corresponding to the X ordinate / abscissa of each spectrum.
     * 
     * @param firstFitMinIndex An <code>int</code> representing the X minimum value for the first fit
     * @param firstFitMaxIndex An <code>int</code> representing the X maximum value for the first fit
     * @param firstPercent A <code>double</code> representing the first percent used on selection for the negative index
     *            selection
     * @param secondFitMinIndex An <code>int</code> representing the X minimum value for the second fit
     * @param secondFitMaxIndex An <code>int</code> representing the X maximum value for the second fit
     * @param secondPercent A <code>double</code> representing the second percent used on selection for the positive index
     *            selection
     * @param stdDevCoefficient A <code>double</code> representing the number of standard deviation used on spike
     *            removing
     * @param qValues An array of <code>doubles</code> that corresponds to the Q range used on Guinier fit
     * @param intensityAndSigmaSpectra An array of arrays of <code>doubles</code> that represents several spectra
     * @return An array of 2 arrays of <code>doubles</code> that can be considered as an intensity / error spectrum.
     */
    public double[][] cleverAverageHPLCBuffer(int firstFitMinIndex, int firstFitMaxIndex, double firstPercent,
            int secondFitMinIndex, int secondFitMaxIndex, double secondPercent, double stdDevCoefficient,
            double[] qValues, double[][]... intensityAndSigmaSpectra) {
        // The average is read from the frames the selection just left in the map.
        lastSelectedFrames = cleverSelectHPLCBufferFrames(firstFitMinIndex, firstFitMaxIndex,
                firstPercent, secondFitMinIndex, secondFitMaxIndex, secondPercent,
                stdDevCoefficient, qValues, intensityAndSigmaSpectra);
        double[][] result = computeAverageOnSelectedFrames();
        lastAverageResult = result;
        return result;
    }

    /**
     * Compute an HPLC clever average sample using values corresponding to the X ordinate / abscissa of each spectrum.
     * 
     * @param fitMinIndex An <code>int</code> representing the X minimum value for the Guinier fit
     * @param fitMaxIndex An <code>int</code> representing the X maximum value for the Guinier fit
     * @param rgPercent A <code>double</code> representing the percent used on selection to limit the Rg value
     * @param qValues An array of <code>doubles</code> that corresponds to the Q range used on Guinier fit
     * @param intensityAndSigmaSpectra An array of arrays of <code>doubles</code> that represents several spectra
     * @return An array of 2 arrays of <code>doubles</code> that can be considered as an intensity / error spectrum.
     */
    public double[][] cleverAverageHPLCSample(int fitMinIndex, int fitMaxIndex, double rgPercent, double[] qValues,
            double[][]... intensityAndSigmaSpectra) {
        // The average is read from the frames the selection just left in the map.
        lastSelectedFrames = cleverSelectHPLCSampleFrames(fitMinIndex, fitMaxIndex, rgPercent, qValues,
                intensityAndSigmaSpectra);
        double[][] result = computeAverageOnSelectedFrames();
        lastAverageResult = result;
        return result;
    }

    /**
     * Select frames to build an HPLC clever average buffer using the given spectra.
     * 
     * @param firstFitMinIndex An <code>int</code> representing the X minimum value for the first fit
     * @param firstFitMaxIndex An <code>int</code> representing the X maximum value for the first fit
     * @param firstPercent A <code>double</code> representing the first percent used on selection for the negative index
     *            selection
     * @param secondFitMinIndex An <code>int</code> representing the X minimum value for the second fit
     * @param secondFitMaxIndex An <code>int</code> representing the X maximum value for the second fit
     * @param secondPercent A <code>double</code> representing the second percent used on selection for the positive index
     *            selection
     * @param stdDevCoefficient A <code>double</code> representing the number of standard deviation used on spike
     *            removing
     * @param xSpectrum An array of <code>doubles</code> that represents the X ordinate and corresponds to each frame Y
     *            values in intensityAndSigmaSpectra
     * @param intensityAndSigmaSpectra An array of arrays of <code>doubles</code> that represents several spectra
     * @return An arrays of <code>integers</code> that represents IDs for good frames found
     */
    public int[] cleverSelectHPLCBufferFrames(int firstFitMinIndex, int firstFitMaxIndex,
            double firstPercent, int secondFitMinIndex, int secondFitMaxIndex, double secondPercent,
            double stdDevCoefficient, double[] xSpectrum, double[][]... intensityAndSigmaSpectra) {
        // The first cut is applied from the a0 minimum. The cut from the a0 maximum is only
        // tested, not applied.
        boolean isEqualSelect = cleverSelectType3(firstFitMinIndex, firstFitMaxIndex,
                firstPercent, secondFitMinIndex, secondFitMaxIndex, secondPercent,
                xSpectrum, intensityAndSigmaSpectra);
        int[] result;
        // Spikes are removed and ids returned only when the tested cut would remove nothing.
        // Otherwise an empty array is returned and the frame map keeps the first cut's result.
        if (isEqualSelect) {
            removeSpikes(stdDevCoefficient);
            result = ArrayUtils.toPrimitive(spectrumMapbyFrameId.keySet().toArray(
                    new Integer[spectrumMapbyFrameId.size()]));
        } else {
            result = new int[0];
        }
        return result;
    }

    /**
     * Select frames to build an HPLC clever average buffer using the given spectra and sigma based bounds.
     * 
     * @param firstFitMinIndex An <code>int</code> representing the X minimum value for the first fit
     * @param firstFitMaxIndex An <code>int</code> representing the X maximum value for the first fit
     * @param firstPercent A <code>double</code> representing the first percent used on selection for the negative index
     *            selection
     * @param secondFitMinIndex An <code>int</code> representing the X minimum value for the second fit
     * @param secondFitMaxIndex An <code>int</code> representing the X maximum value for the second fit
     * @param secondPercent A <code>double</code> representing the second percent used on selection for the positive index
     *            selection
     * @param stdDevCoefficient A <code>double</code> representing the number of standard deviation used on spike
     *            removing
     * @param xSpectrum An array of <code>doubles</code> that represents the X ordinate and corresponds to each frame Y
     *            values in intensityAndSigmaSpectra
     * @param intensityAndSigmaSpectra An array of arrays of <code>doubles</code> that represents several spectra
     * @return An arrays of <code>integers</code> that represents IDs for good frames found
     */
    public int[] cleverSelectHPLCBufferBisFrames(int firstFitMinIndex, int firstFitMaxIndex,
            double firstPercent, int secondFitMinIndex, int secondFitMaxIndex, double secondPercent,
            double stdDevCoefficient, double[] xSpectrum, double[][]... intensityAndSigmaSpectra) {
        // This is the sigma-based variant of the HPLC buffer test, and spikes are not removed
        // here.
        boolean isEqualSelect = cleverSelectHPLCBuffer(firstFitMinIndex, firstFitMaxIndex,
                firstPercent, secondFitMinIndex, secondFitMaxIndex, secondPercent,
                xSpectrum, intensityAndSigmaSpectra);
        int[] result;
        if (isEqualSelect) {
            // get ids
            result = ArrayUtils.toPrimitive(spectrumMapbyFrameId.keySet().toArray(
                    new Integer[spectrumMapbyFrameId.size()]));
        } else {
            result = new int[0];
        }
        return result;
    }

    /**
     * Select frames to build an HPLC clever average sample using values corresponding to the X ordinate / abscissa of
     * each spectrum.
     * 
     * @param fitMinIndex An <code>int</code> representing the X minimum value for the Guinier fit
     * @param fitMaxIndex An <code>int</code> representing the X maximum value for the Guinier fit
     * @param rgPercent A <code>double</code> representing the percent used on selection to limit the Rg value
     * @param qValues An array of <code>doubles</code> that corresponds to the Q range used on Guinier fit
     * @param intensityAndSigmaSpectra An array of arrays of <code>doubles</code> that represents several spectra
     * @return An arrays of <code>integers</code> that represents IDs for good frames found
     */
    public int[] cleverSelectHPLCSampleFrames(int fitMinIndex, int fitMaxIndex, double rgPercent, double[] qValues,
            double[][]... intensityAndSigmaSpectra) {
        // This keeps the unbroken run of frames around the I(0) maximum whose Rg lies within
        // rgPercent percent of that frame's Rg.
        cleverSelectType4(fitMinIndex, fitMaxIndex, rgPercent, qValues,
                intensityAndSigmaSpectra);
        // get ids
        return ArrayUtils.toPrimitive(spectrumMapbyFrameId.keySet().toArray(
                new Integer[spectrumMapbyFrameId.size()]));
    }

    public int[] cleverSelectHPLCSampleBisFrames(int fitMinIndex, int fitMaxIndex, double rgCoef, double[] qValues,
            double[][]... intensityAndSigmaSpectra) {
        // The Rg window is instead rgCoef standard deviations of the reference frame's Rg.
        cleverSelectType5(fitMinIndex, fitMaxIndex, rgCoef, qValues,
                intensityAndSigmaSpectra);
        // get ids
        return ArrayUtils.toPrimitive(spectrumMapbyFrameId.keySet().toArray(
                new Integer[spectrumMapbyFrameId.size()]));
    }

    /**
     * Select frames to build an HPLC clever average sample using the given spectra.
     * 
     * @param fitMinValue A <code>double</code> representing the X minimum value for the Guinier fit with units
     * @param fitMaxValue A <code>double</code> representing the X maximum value for the Guinier fit with units
     * @param rgCoef A <code>double</code> representing the coefficient applied to the reference Rg standard deviation
     *            to limit the Rg value
     * @param qMinFactor A <code>double</code> representing the Q minimum factor to compute the additional rule used on
     *            automatic Q range
     * @param qMaxFactor A <code>double</code> representing the Q maximum factor to compute the additional rule used on
     *            automatic Q range
     * @param qValues An array of <code>doubles</code> that corresponds to the Q range used on Guinier fit
     * @param usedFits A <code>Collection</code> of <code>AbstractRunnablefit</code> used to store the guinier fits
     *            performed. Cannot be <code>null</code>.
     * @param spectraNameToUse An array of array of 2 <code>Strings</code> that represents the intensity and the
     *            corresponding errors names used by the fit.
     * @param doAutoQRange A <code>boolean</code> if <code>true</code> auto Q range fit is used
     * @param windowsLength An <code>int</code> that represents the windows length used on dynamic maximum method
     * @return An arrays of <code>integers</code> that represents IDs for good frames found
     * @throws CalculationInputException
     */
    public int[] cleverSelectHPLCSampleTerFrames(double fitMinValue, double fitMaxValue, double rgCoef,
            double qMinFactor, double qMaxFactor, double[] qValues,
            Collection<AbstractRunnableFit> usedFits, String[][] spectraNameToUse,
            boolean doAutoQRange, int windowsLength,
            double[][]... intensityAndSigmaSpectra) throws CalculationInputException {
        // Auto Q range, when requested, updates the bounds stored in the shared fit before the
        // final selection.
        cleverSelectHPLCSample(fitMinValue, fitMaxValue, rgCoef, qMinFactor, qMaxFactor,
                qValues, usedFits, spectraNameToUse, doAutoQRange, windowsLength,
                intensityAndSigmaSpectra);
        // get ids
        return ArrayUtils.toPrimitive(spectrumMapbyFrameId.keySet().toArray(
                new Integer[spectrumMapbyFrameId.size()]));
    }

    /**
     * Select frames to build a Batch clever average buffer using values corresponding to the X ordinate / abscissa of
     * each spectrum.
     * 
     * @param firstFitMinIndex An <code>int</code> representing the X minimum value for the first fit
     * @param firstFitMaxIndex An <code>int</code> representing the X maximum value for the first fit
     * @param firstPercent A <code>double</code> representing the first percent used on selection for the negative index
     *            selection
     * @param secondFitMinIndex An <code>int</code> representing the X minimum value for the second fit
     * @param secondFitMaxIndex An <code>int</code> representing the X maximum value for the second fit
     * @param secondPercent A <code>double</code> representing the second percent used on selection for the positive
     *            index
     *            selection
     * @param stdDevCoefficient A <code>double</code> representing the number of standard deviation used on spike
     *            removing
     * @param xSpectrum An array of <code>doubles</code> that represents the X ordinate and corresponds to each frame Y
     *            values in intensityAndSigmaSpectra
     * @param intensityAndSigmaSpectra An array of arrays of <code>doubles</code> that represents several spectra
     */
    private void cleverSelectType1(int firstFitMinIndex, int firstFitMaxIndex, double firstPercent,
            int secondFitMinIndex, int secondFitMaxIndex, double secondPercent, double stdDevCoefficient,
            double[] xSpectrum, double[][]... intensityAndSigmaSpectra) {
        // Each fit runs only on frames that survived the previous cut. a0 is rebuilt after each
        // fit because positions shift as frames drop.
        fillSpectrumMap(intensityAndSigmaSpectra);
        // first polynomial fit
        doPolynomialFitAndFillResultsMap(0, firstFitMinIndex, firstFitMaxIndex, xSpectrum, intensityAndSigmaSpectra);
        // get result
        double[] a0 = buildFitResultSpectrum(a0MapBySpectrumId);
        // select frames
        selectFramesBetweenCalculateMinIndexAndGetMaxIndex(a0, firstPercent);
        // second polynomial fit
        doPolynomialFitAndFillResultsMap(0, secondFitMinIndex, secondFitMaxIndex, xSpectrum, intensityAndSigmaSpectra);
        // get result
        a0 = buildFitResultSpectrum(a0MapBySpectrumId);
        // select frames
        selectFramesBetweenGetMinIndexAndCalculateMaxIndex(a0, secondPercent);
        // remove spikes
        removeSpikes(stdDevCoefficient);
    }

    /**
     * Select frames to build a Batch clever average buffer using the given spectra and sigma based bounds.
     * 
     * @param firstFitMinIndex An <code>int</code> representing the X minimum value for the first fit
     * @param firstFitMaxIndex An <code>int</code> representing the X maximum value for the first fit
     * @param firstPercent A <code>double</code> representing the first percent used on selection for the negative index
     *            selection
     * @param secondFitMinIndex An <code>int</code> representing the X minimum value for the second fit
     * @param secondFitMaxIndex An <code>int</code> representing the X maximum value for the second fit
     * @param secondPercent A <code>double</code> representing the second percent used on selection for the positive
     *            index
     *            selection
     * @param stdDevCoefficient A <code>double</code> representing the number of standard deviation used on spike
     *            removing
     * @param xSpectrum An array of <code>doubles</code> that represents the X ordinate and corresponds to each frame Y
     *            values in intensityAndSigmaSpectra
     * @param intensityAndSigmaSpectra An array of arrays of <code>doubles</code> that represents several spectra
     */
    private void cleverSelectBatchBuffer(int firstFitMinIndex, int firstFitMaxIndex, double firstPercent,
            int secondFitMinIndex, int secondFitMaxIndex, double secondPercent, double stdDevCoefficient,
            double[] xSpectrum, double[][]... intensityAndSigmaSpectra) {
        fillSpectrumMap(intensityAndSigmaSpectra);
        // first polynomial fit
        doPolynomialFitAndFillResultsMap(0, firstFitMinIndex, firstFitMaxIndex, xSpectrum, intensityAndSigmaSpectra);
        // fillRangeSpectrumMap must follow the fit and precede the cut, because the sigma-based
        // bound reads the reference frame's filtered spectrum.
        double[] a0 = buildFitResultSpectrum(a0MapBySpectrumId);
        fillRangeSpectrumMap(firstFitMinIndex, firstFitMaxIndex, a0MapBySpectrumId.keySet());
        selectFramesBetweenCalculateMinIndexAndGetMaxIndex(a0, firstPercent, true);
        // second polynomial fit
        doPolynomialFitAndFillResultsMap(0, secondFitMinIndex, secondFitMaxIndex, xSpectrum, intensityAndSigmaSpectra);
        a0 = buildFitResultSpectrum(a0MapBySpectrumId);
        fillRangeSpectrumMap(secondFitMinIndex, secondFitMaxIndex, a0MapBySpectrumId.keySet());
        selectFramesBetweenGetMinIndexAndCalculateMaxIndex(a0, secondPercent, true);
        // remove spikes
        removeSpikes(stdDevCoefficient);
    }

    /**
     * Select frames to build a Batch clever average sample using values corresponding to the X ordinate / abscissa of
     * each spectrum.
     * 
     * @param firstFitMinIndex An <code>int</code> representing the X minimum value for the first fit
     * @param firstFitMaxIndex An <code>int</code> representing the X maximum value for the first fit
     * @param firstPercent A <code>double</code> representing the first percent used on selection for the negative index
     *            selection
     * @param secondFitMinIndex An <code>int</code> representing the X minimum value for the second fit
     * @param secondFitMaxIndex An <code>int</code> representing the X maximum value for the second fit
     * @param secondPercent A <code>double</code> representing the second percent used on selection for the positive index
     *            selection
     * @param thirdFitMinIndex An <code>int</code> representing the X minimum value for the third fit
     * @param thirdFitMaxIndex An <code>int</code> representing the X maximum value for the third fit
     * @param thirdPercent A <code>double</code> representing the third percent used on selection for the negative index
     *            selection
     * @param stdDevCoefficient A <code>double</code> representing the number of standard deviation used on spike
     *            removing
     * @param xSpectrum An array of <code>doubles</code> that represents the X ordinate and corresponds to each frame Y
     *            values in intensityAndSigmaSpectra
     * @param intensityAndSigmaSpectra An array of arrays of <code>doubles</code> that represents several spectra
     */
    private void cleverSelectType2(int firstFitMinIndex, int firstFitMaxIndex, double firstPercent,
            int secondFitMinIndex, int secondFitMaxIndex, double secondPercent, int thirdFitMinIndex, int thirdFitMaxIndex,
            double thirdPercent, double stdDevCoefficient, double[] xSpectrum, double[][]... intensityAndSigmaSpectra) {
        fillSpectrumMap(intensityAndSigmaSpectra);
        // first polynomial fit
        doPolynomialFitAndFillResultsMap(0, firstFitMinIndex, firstFitMaxIndex, xSpectrum, intensityAndSigmaSpectra);
        // get Result
        double[] a0 = buildFitResultSpectrum(a0MapBySpectrumId);
        // select Frames
        selectFramesBetweenCalculateMinIndexAndGetMaxIndex(a0, firstPercent);
        // second polynomial fit
        doPolynomialFitAndFillResultsMap(0, secondFitMinIndex, secondFitMaxIndex, xSpectrum, intensityAndSigmaSpectra);
        // get Result
        a0 = buildFitResultSpectrum(a0MapBySpectrumId);
        // select Frames
        selectFramesBetweenCalculateMinIndexAndGetMaxIndex(a0, secondPercent);
        // third polynomial fit
        doPolynomialFitAndFillResultsMap(0, thirdFitMinIndex, thirdFitMaxIndex, xSpectrum, intensityAndSigmaSpectra);
        // get Result
        a0 = buildFitResultSpectrum(a0MapBySpectrumId);
        // select Frames
        selectFramesBetweenGetMinIndexAndCalculateMaxIndex(a0, thirdPercent);
        // remove spikes
        removeSpikes(stdDevCoefficient);
    }

    /**
     * Select frames to build a Batch clever average sample using values corresponding to the X ordinate / abscissa of
     * each spectrum.
     * 
     * @param firstFitMinIndex An <code>int</code> representing the X minimum value for the first fit
     * @param firstFitMaxIndex An <code>int</code> representing the X maximum value for the first fit
     * @param firstPercent A <code>double</code> representing the first percent used on selection for the negative index
     *            selection
     * @param secondFitMinIndex An <code>int</code> representing the X minimum value for the second fit
     * @param secondFitMaxIndex An <code>int</code> representing the X maximum value for the second fit
     * @param secondPercent A <code>double</code> representing the second percent used on selection for the positive
     *            index
     *            selection
     * @param thirdFitMinIndex An <code>int</code> representing the X minimum value for the third fit
     * @param thirdFitMaxIndex An <code>int</code> representing the X maximum value for the third fit
     * @param thirdPercent A <code>double</code> representing the third percent used on selection for the negative index
     *            selection
     * @param stdDevCoefficient A <code>double</code> representing the number of standard deviation used on spike
     *            removing
     * @param xSpectrum An array of <code>doubles</code> that represents the X ordinate and corresponds to each frame Y
     *            values in intensityAndSigmaSpectra
     * @param intensityAndSigmaSpectra An array of arrays of <code>doubles</code> that represents several spectra
     */
    private void cleverSelectBatchSample(int firstFitMinIndex, int firstFitMaxIndex, double firstPercent,
            int secondFitMinIndex, int secondFitMaxIndex, double secondPercent, int thirdFitMinIndex, int thirdFitMaxIndex,
            double thirdPercent, double stdDevCoefficient, double[] xSpectrum, double[][]... intensityAndSigmaSpectra) {
        fillSpectrumMap(intensityAndSigmaSpectra);
        // first polynomial fit
        doPolynomialFitAndFillResultsMap(0, firstFitMinIndex, firstFitMaxIndex, xSpectrum, intensityAndSigmaSpectra);
        // fillRangeSpectrumMap must follow the fit and precede the cut, because the sigma-based
        // bound reads the reference frame's filtered spectrum.
        double[] a0 = buildFitResultSpectrum(a0MapBySpectrumId);
        fillRangeSpectrumMap(firstFitMinIndex, firstFitMaxIndex, a0MapBySpectrumId.keySet());
        selectFramesBetweenCalculateMinIndexAndGetMaxIndex(a0, firstPercent, true);
        // second polynomial fit
        doPolynomialFitAndFillResultsMap(0, secondFitMinIndex, secondFitMaxIndex, xSpectrum, intensityAndSigmaSpectra);
        a0 = buildFitResultSpectrum(a0MapBySpectrumId);
        fillRangeSpectrumMap(secondFitMinIndex, secondFitMaxIndex, a0MapBySpectrumId.keySet());
        selectFramesBetweenCalculateMinIndexAndGetMaxIndex(a0, secondPercent, true);
        // third polynomial fit
        doPolynomialFitAndFillResultsMap(0, thirdFitMinIndex, thirdFitMaxIndex, xSpectrum, intensityAndSigmaSpectra);
        a0 = buildFitResultSpectrum(a0MapBySpectrumId);
        fillRangeSpectrumMap(thirdFitMinIndex, thirdFitMaxIndex, a0MapBySpectrumId.keySet());
        selectFramesBetweenGetMinIndexAndCalculateMaxIndex(a0, thirdPercent, true);
        // remove spikes
        removeSpikes(stdDevCoefficient);
    }

    /**
     * Select frames to build an HPLC clever average buffer using values corresponding to the X ordinate / abscissa of
     * each spectrum.
     * 
     * @param firstFitMinIndex An <code>int</code> representing the X minimum value for the first fit
     * @param firstFitMaxIndex An <code>int</code> representing the X maximum value for the first fit
     * @param firstPercent A <code>double</code> representing the first percent used on selection for the negative index
     *            selection
     * @param secondFitMinIndex An <code>int</code> representing the X minimum value for the second fit
     * @param secondFitMaxIndex An <code>int</code> representing the X maximum value for the second fit
     * @param secondPercent A <code>double</code> representing the second percent used on selection for the positive
     *            index
     *            selection
     * @param xSpectrum An array of <code>doubles</code> that represents the X ordinate and corresponds to each frame Y
     *            values in intensityAndSigmaSpectra
     * @param intensityAndSigmaSpectra An array of arrays of <code>doubles</code> that represents several spectra
     * @return A <code>boolean</code> <code>true</code> if the second selection doesn't remove any frame
     */
    private boolean cleverSelectType3(int firstFitMinIndex, int firstFitMaxIndex, double firstPercent,
            int secondFitMinIndex, int secondFitMaxIndex, double secondPercent, double[] xSpectrum,
            double[][]... intensityAndSigmaSpectra) {
        // The second step only tests its cut, so the frame map reflects the first cut alone.
        fillSpectrumMap(intensityAndSigmaSpectra);
        // first polynomial fit
        doPolynomialFitAndFillResultsMap(0, firstFitMinIndex, firstFitMaxIndex, xSpectrum, intensityAndSigmaSpectra);
        // get Result
        double[] a0 = buildFitResultSpectrum(a0MapBySpectrumId);
        // select Frames
        selectFramesBetweenGetMinIndexAndCalculateMaxIndex(a0, firstPercent);
        // second polynomial fit
        doPolynomialFitAndFillResultsMap(0, secondFitMinIndex, secondFitMaxIndex, xSpectrum, intensityAndSigmaSpectra);
        // get Result
        a0 = buildFitResultSpectrum(a0MapBySpectrumId);
        // select Frames
        return isEqualSelectFramesBetweenCalculateMinIndexAndGetMaxIndex(a0, secondPercent);
    }

    /**
     * Select frames to build an HPLC clever average buffer using values corresponding to the X ordinate / abscissa of
     * each spectrum, with sigma based bounds.
     * 
     * @param firstFitMinIndex An <code>int</code> representing the X minimum value for the first fit
     * @param firstFitMaxIndex An <code>int</code> representing the X maximum value for the first fit
     * @param firstPercent A <code>double</code> representing the first percent used on selection for the negative index
     *            selection
     * @param secondFitMinIndex An <code>int</code> representing the X minimum value for the second fit
     * @param secondFitMaxIndex An <code>int</code> representing the X maximum value for the second fit
     * @param secondPercent A <code>double</code> representing the second percent used on selection for the positive
     *            index
     *            selection
     * @param xSpectrum An array of <code>doubles</code> that represents the X ordinate and corresponds to each frame Y
     *            values in intensityAndSigmaSpectra
     * @param intensityAndSigmaSpectra An array of arrays of <code>doubles</code> that represents several spectra
     * @return A <code>boolean</code> <code>true</code> if the second selection doesn't remove any frame
     */
    private boolean cleverSelectHPLCBuffer(int firstFitMinIndex, int firstFitMaxIndex, double firstPercent,
            int secondFitMinIndex, int secondFitMaxIndex, double secondPercent, double[] xSpectrum,
            double[][]... intensityAndSigmaSpectra) {
        // The second step only tests its cut, so the frame map reflects the first cut alone.
        fillSpectrumMap(intensityAndSigmaSpectra);
        // first polynomial fit
        doPolynomialFitAndFillResultsMap(0, firstFitMinIndex, firstFitMaxIndex, xSpectrum, intensityAndSigmaSpectra);
        // get Result
        double[] a0 = buildFitResultSpectrum(a0MapBySpectrumId);
        // The filtered spectra must match the fit just run, because the sigma-based cut below
        // reads them.
        fillRangeSpectrumMap(firstFitMinIndex, firstFitMaxIndex, a0MapBySpectrumId.keySet());
        // select Frames
        selectFramesBetweenGetMinIndexAndCalculateMaxIndex(a0, firstPercent, true);
        // second polynomial fit
        doPolynomialFitAndFillResultsMap(0, secondFitMinIndex, secondFitMaxIndex, xSpectrum, intensityAndSigmaSpectra);
        // get Result
        a0 = buildFitResultSpectrum(a0MapBySpectrumId);
        fillRangeSpectrumMap(secondFitMinIndex, secondFitMaxIndex, a0MapBySpectrumId.keySet());
        // select Frames
        return isEqualSelectFramesBetweenCalculateMinIndexAndGetMaxIndex(a0, secondPercent, true);
    }

    /**
     * Select frames to build an HPLC clever average sample using values corresponding to the X ordinate / abscissa of
     * each spectrum.
     * 
     * @param fitMinIndex An <code>int</code> representing the X minimum value for the Guinier fit
     * @param fitMaxIndex An <code>int</code> representing the X maximum value for the Guinier fit
     * @param rgPercent A <code>double</code> representing the percent used on selection to limit the Rg value
     * @param qValues An array of <code>doubles</code> that corresponds to the Q range used on Guinier fit
     * @param intensityAndSigmaSpectra An array of arrays of <code>doubles</code> that represents several spectra
     */
    private void cleverSelectType4(int fitMinIndex, int fitMaxIndex, double rgPercent, double[] qValues,
            double[][]... intensityAndSigmaSpectra) {
        // The Guinier fit may already drop frames whose results are NaN, or infinite when
        // infinities are refused.
        fillSpectrumMap(intensityAndSigmaSpectra);
        doGuinierFitAndFillFitResultsMap(fitMinIndex, fitMaxIndex, qValues, intensityAndSigmaSpectra);
        // get Result
        double[] i0 = buildFitResultSpectrum(i0MapBySpectrumId);
        double[] rg = buildFitResultSpectrum(rgMapBySpectrumId);
        // select Frames
        selectFramesBetweenCalculateMinIndexRgAndGetMaxIndexRg(i0, rg, rgPercent);
    }

    /**
     * Select frames to build an HPLC clever average sample using values corresponding to the X ordinate / abscissa of
     * each spectrum.
     * 
     * @param fitMinIndex An <code>int</code> representing the X minimum value for the Guinier fit
     * @param fitMaxIndex An <code>int</code> representing the X maximum value for the Guinier fit
     * @param rgCoef A <code>double</code> representing the coefficient applied to the Rg standard deviation to limit
     *            the Rg value
     * @param qValues An array of <code>doubles</code> that corresponds to the Q range used on Guinier fit
     * @param intensityAndSigmaSpectra An array of arrays of <code>doubles</code> that represents several spectra
     */
    private void cleverSelectType5(int fitMinIndex, int fitMaxIndex, double rgCoef, double[] qValues,
            double[][]... intensityAndSigmaSpectra) {
        fillSpectrumMap(intensityAndSigmaSpectra);
        doGuinierFitAndFillFitResultsMap(fitMinIndex, fitMaxIndex, qValues, intensityAndSigmaSpectra);
        // get Result
        double[] i0 = buildFitResultSpectrum(i0MapBySpectrumId);
        double[] rg = buildFitResultSpectrum(rgMapBySpectrumId);
        double[] rgStdDev = buildFitResultSpectrum(rgStdDevMapBySpectrumId);
        // select Frames
        selectFramesBetweenCalculateMinIndexRgAndGetMaxIndexRgWithRgStdDev(i0, rg, rgStdDev, rgCoef);
    }

    /**
     * Perform one automatic Q range iteration: run the Guinier fits and update the Q bounds of the fit.
     * 
     * @param fitMinIndex An <code>int</code> representing the X minimum value for the Guinier fit
     * @param fitMaxIndex An <code>int</code> representing the X maximum value for the Guinier fit
     * @param rgCoef A <code>double</code> representing the coefficient applied to the reference Rg standard deviation
     *            to limit the Rg value
     * @param qValues An array of <code>doubles</code> that corresponds to the Q range used on Guinier fit
     * @param usedFits A <code>Collection</code> of <code>AbstractRunnablefit</code> used to store the guinier fits
     *            performed. Cannot be <code>null</code>.
     * @param spectraNameToUse An array of array of 2 <code>Strings</code> that represents the intensity and the
     *            corresponding errors names used by the fit.
     * @param fitQmaxValue A <code>double</code> representing the Q maximum used on Guinier fit
     * @param fitQminValue A <code>double</code> representing the Q minimum used on Guinier fit
     * @param qMinFactor A <code>double</code> representing the Q minimum factor to compute the additional rule used on
     *            automatic Q range
     * @param qMaxFactor A <code>double</code> representing the Q maximum factor to compute the additional rule used on
     *            automatic Q range
     * @param windowsLength An <code>int</code> that represents the windows length used on dynamic maximum method
     * @return <code>boolean</code> <code>true</code> if exit condition for the current auto Q range iteration is
     *         reached, <code>false</code> otherwise
     * @throws CalculationInputException
     */
    private boolean doAutoQRangeProcess(int fitMinIndex, int fitMaxIndex, double rgCoef, double[] qValues,
            Collection<AbstractRunnableFit> usedFits, String[][] spectraNameToUse, double fitQmaxValue,
            double fitQminValue, double qMinFactor, double qMaxFactor, int windowsLength, double[][]... intensityAndSigmaSpectra)
            throws CalculationInputException {
        boolean stopAutoQRangeIteration = false;
        // Fits from these passes go to a throwaway copy, so usedFits receives only the fits of the
        // final selection pass.
        List<AbstractRunnableFit> tmpFits = new ArrayList<>(usedFits);
        fillSpectrumMap(intensityAndSigmaSpectra);
        doGuinierFitAndFillFitResultsMap(fitMinIndex, fitMaxIndex, qValues, tmpFits, spectraNameToUse,
                intensityAndSigmaSpectra);
        // Get results
        double[] i0 = buildFitResultSpectrum(i0MapBySpectrumId);
        double[] qMaxRg = buildFitResultSpectrum(qMaxRgMapBySpectrumId);
        // Get maximum of I(0)
        double[] i0MaxWithIndex = CalculationTools.getDynamicMaximumValueWithIndex(i0, windowsLength);
        // indexRef is a position in the I(0) array and is used directly in the QmaxRg array. Both
        // maps must therefore list the same frames in the same order.
        int indexRef = (int) i0MaxWithIndex[1];
        // Get the corresponding QmaxRg
        double qMaxRgRef = qMaxRg[indexRef];
        // Update Qminfit and Qmaxfit
        fitQmaxValue = fitQmaxValue * qMaxFactor / qMaxRgRef;
        // Qmin never drops below its previous value. It is raised to Qmax / qMinFactor when that
        // is larger. Example: Qmax 0.040625 and qMinFactor 4 raise Qmin to at least about 0.0102.
        fitQminValue = Math.max(fitQminValue, fitQmaxValue / qMinFactor);
        // The new factors and bounds are stored in the shared template fit. The caller reads them
        // back for the next pass and for the final selection.
        fit.setQMaxFactor(qMaxFactor);
        fit.setQMinFactor(qMinFactor);
        fit.setQMaxValue(fitQmaxValue);
        fit.setQMinValue(fitQminValue);
        double absRgCondition = Math.abs(qMaxRgRef - qMaxFactor);
        // Convergence is judged on the QmaxRg measured with this pass's bounds, before the update.
        // Example: 1.31 against qMaxFactor 1.3 stops the loop. The bounds have still been rescaled
        // once at that point.
        if (absRgCondition < 0.02) {
            stopAutoQRangeIteration = true;
        }
        return stopAutoQRangeIteration;
    }

    /**
     * Select frames to build an HPLC clever average sample using the given spectra.
     * 
     * @param fitMinIndex An <code>int</code> representing the X minimum value for the Guinier fit
     * @param fitMaxIndex An <code>int</code> representing the X maximum value for the Guinier fit
     * @param rgCoef A <code>double</code> representing the coefficient applied to the reference Rg standard deviation
     *            to limit the Rg value
     * @param qValues An array of <code>doubles</code> that corresponds to the Q range used on Guinier fit
     * @param usedFits A <code>Collection</code> of <code>AbstractRunnablefit</code> used to store the guinier fits
     *            performed.
     * @param spectraNameToUse An array of array of 2 <code>Strings</code> that represents the intensity and the
     *            corresponding errors names used by the fit.
     * @param windowsLength An <code>int</code> that represents the windows length used on dynamic maximum method
     * @throws CalculationInputException
     */
    private void cleverSelectHPLCSample(int fitMinIndex, int fitMaxIndex, double rgCoef, double[] qValues,
            Collection<AbstractRunnableFit> usedFits, String[][] spectraNameToUse, int windowsLength,
            double[][]... intensityAndSigmaSpectra) throws CalculationInputException {
        fillSpectrumMap(intensityAndSigmaSpectra);
        doGuinierFitAndFillFitResultsMap(fitMinIndex, fitMaxIndex, qValues, usedFits, spectraNameToUse,
                intensityAndSigmaSpectra);
        // Get results
        double[] i0 = buildFitResultSpectrum(i0MapBySpectrumId);
        double[] rg = buildFitResultSpectrum(rgMapBySpectrumId);
        double[] rgStdDev = buildFitResultSpectrum(rgStdDevMapBySpectrumId);
        // Select Frames
        selectFramesBetweenCalculateMinIndexRgAndGetMaxIndexRgWithRgStdDevForCA5Bis(i0, rg, rgStdDev, rgCoef,
                windowsLength);
    }

    /**
     * Select frames to build an HPLC clever average sample using the given spectra.
     * 
     * @param fitQminValue A <code>double</code> representing the X minimum value for the Guinier fit with units
     * @param fitQmaxValue A <code>double</code> representing the X maximum value for the Guinier fit with units
     * @param rgCoef A <code>double</code> representing the coefficient applied to the reference Rg standard deviation
     *            to limit the Rg value
     * @param qMinFactor A <code>double</code> representing the Q minimum factor to compute the additional rule used on
     *            automatic Q range
     * @param qMaxFactor A <code>double</code> representing the Q maximum factor to compute the additional rule used on
     *            automatic Q range
     * @param windowsLength An <code>int</code> that represents the windows length used on dynamic maximum method
     * @param qValues An array of <code>doubles</code> that corresponds to the Q range used on Guinier fit
     * @param usedFits A <code>Collection</code> of <code>AbstractRunnablefit</code> used to store the guinier fits
     *            performed. Cannot be <code>null</code>.
     * @param spectraNameToUse An array of array of 2 <code>Strings</code> that represents the intensity and the
     *            corresponding errors names used by the fit.
     * @param doAutoQRange A <code>boolean</code> if <code>true</code> auto Q range is used
     * @throws CalculationInputException
     */
    private void cleverSelectHPLCSample(double fitQminValue, double fitQmaxValue, double rgCoef, double qMinFactor,
            double qMaxFactor, double[] qValues, Collection<AbstractRunnableFit> usedFits,
            String[][] spectraNameToUse, boolean doAutoQRange, int windowsLength, double[][]... intensityAndSigmaSpectra)
            throws CalculationInputException {
        // Get Rg and i0 of the spectra, fit on each spectrum independantly
        int fitMinIndex = -1;
        int fitMaxIndex = -1;
        boolean rgQmaxCondition = false;
        int currentIteration = 0;
        // At most 10 auto Q range passes are made. If QmaxRg never settles within 0.02 of
        // qMaxFactor, the bounds left after the 10th pass are used.
        int maxIteration = 10;
        if (doAutoQRange) {
            while (!rgQmaxCondition && (currentIteration < maxIteration)) {
                // The first pass uses the caller's bounds. Later passes use the bounds
                // doAutoQRangeProcess stored in the fit.
                if (currentIteration > 0) {
                    fitQminValue = fit.getQMinValue();
                    fitQmaxValue = fit.getQMaxValue();
                }
                // Get fit indexes
                fitMinIndex = CalculationTools.getClosestIndexToSuperiorValue(qValues, fitQminValue);
                fitMaxIndex = CalculationTools.getClosestIndexToInferiorValue(qValues, fitQmaxValue);
                rgQmaxCondition = doAutoQRangeProcess(fitMinIndex, fitMaxIndex, rgCoef, qValues, usedFits,
                        spectraNameToUse, fitQmaxValue, fitQminValue, qMinFactor, qMaxFactor, windowsLength,
                        intensityAndSigmaSpectra);
                currentIteration++;
            }
            // After iterating, one plain pass runs with the converged bounds. That pass refills
            // the frame map, so rejections made during the passes do not carry over, and only that
            // pass fills usedFits.
            fitQminValue = fit.getQMinValue();
            fitQmaxValue = fit.getQMaxValue();
            cleverSelectHPLCSample(fitQminValue, fitQmaxValue, rgCoef, qMinFactor, qMaxFactor, qValues, usedFits,
                    spectraNameToUse, false, windowsLength, intensityAndSigmaSpectra);
        } else {
            // Q values are turned into index bounds of qValues before fitting.
            fitMinIndex = CalculationTools.getClosestIndexToSuperiorValue(qValues, fitQminValue);
            fitMaxIndex = CalculationTools.getClosestIndexToInferiorValue(qValues, fitQmaxValue);
            cleverSelectHPLCSample(fitMinIndex, fitMaxIndex, rgCoef, qValues, usedFits, spectraNameToUse, windowsLength,
                    intensityAndSigmaSpectra);
        }

    }

    /**
     * Fill a polynomial fit result map.
     * 
     * @param degree An <code>int</code> representing the degree of the polynomial
     * @param xMinIndex An <code>int</code> representing the X minimum value
     * @param xMaxIndex An <code>int</code> representing the X maximum value
     * @param xSpectrum An array of <code>doubles</code> that represents the X ordinate and corresponds to each frame Y
     *            values in intensityAndSigmaSpectra
     * @param intensityAndSigmaSpectra An array of arrays of <code>doubles</code> that represents several spectra
     */
    private void doPolynomialFitAndFillResultsMap(int degree, int xMinIndex, int xMaxIndex, double[] xSpectrum,
            double[][]... intensityAndSigmaSpectra) {
        // If either input is null, the previous a0 results are left untouched.
        if (xSpectrum != null && intensityAndSigmaSpectra != null) {
            a0MapBySpectrumId.clear();
            // do polynomial fit
            PolynomialFit polynomialFit = new PolynomialFit(degree);
            int i = 0;
            for (double[][] spectrum : intensityAndSigmaSpectra) {
                // Only frames still selected are fitted, so each fit covers just the survivors of
                // the previous cut. i remains the input position so keys match
                // spectrumMapbyFrameId.
                if (spectrumMapbyFrameId.get(i) != null) {
                    // The bounds are indexes into xSpectrum. Rows 0 and 1 of the spectrum are
                    // intensity and error, from which the weights are computed.
                    polynomialFit.prepareFit(xSpectrum, spectrum[0], FitUtils.computeWeights(spectrum[1]), 0, xMinIndex,
                            0, xMaxIndex, false);
                    try {
                        // A frame whose fit throws gets no a0 entry. It therefore cannot be among
                        // the frames kept by the next selection and is removed there.
                        double[] fittedData = polynomialFit.fit(new double[] { 0.1, 0 },
                                new boolean[] { false, true });
                        // Fill map
                        a0MapBySpectrumId.put(i, fittedData[0]);
                    } catch (MacroCompatibilityException e) {
                        e.printStackTrace();
                    }
                }
                i++;
            }
        }
    }

    /**
     * Remove frames for which value is not inside [a0Max-a0Max*a0Percent/100, a0Max]
     * 
     * @param a0 A <code>double[]</code> representing a 0 degree fit foreach frame
     * @param a0Percent A <code>double</code> representing the percent to adjust the minimum a0 tolerate
     */
    private void selectFramesBetweenCalculateMinIndexAndGetMaxIndex(double[] a0, double a0Percent) {
        selectFramesBetweenCalculateMinIndexAndGetMaxIndex(a0, a0Percent, false);
    }

    /**
     * Remove frames for which value is not inside [a0Max-a0Max*a0Percent/100, a0Max]
     * 
     * @param a0 A <code>double[]</code> representing a 0 degree fit foreach frame
     * @param a0Percent A <code>double</code> representing the percent to adjust the minimum a0 tolerate
     * @param withSigma A <code>boolean</code> <code>true</code> to use sigma computation
     */
    private void selectFramesBetweenCalculateMinIndexAndGetMaxIndex(double[] a0, double a0Percent, boolean withSigma) {
        // Without sigma the bounds are [a0Max * (1 - a0Percent / 100), a0Max].
        double[] a0MaxWihIndex = CalculationTools.getMaximumValueWithIndex(a0);
        double a0Max = a0MaxWihIndex[0];
        int a0MaxIndex = (int) a0MaxWihIndex[1];
        double a0Min;
        double sigmaRef = 0;
        if (withSigma) {
            // In the sigma branch the maximum is taken from the a0 map, and its index is passed to
            // getSigmaRef to pick the reference spectrum.
            double[] a0MaxWithIndexBis = CalculationTools.getMaximumValueWithIndex(a0MapBySpectrumId);
            double a0MaxBis = a0MaxWithIndexBis[0];
            int a0MaxIndexBis = (int) a0MaxWithIndexBis[1];
            sigmaRef = getSigmaRef(a0MaxIndexBis);
            // In this branch a0Percent counts sigmaRef units, not percent. Example: maximum 100,
            // a0Percent 3 and sigmaRef 1.58 give a0Min 95.26. getSigmaRef reads
            // filteredSpectrumMap, so fillRangeSpectrumMap must have run for the current fit
            // before this call.
            a0Min = a0MaxBis - a0Percent * sigmaRef;
            a0Max = a0MaxBis;
        } else {
            // Example: a0Max 200 and a0Percent 5 give a0Min 190, and the bounds are [190, 200].
            a0Min = a0Max * (1 - a0Percent / 100);
        }
        // Passing a0.length as the tolerance makes the walk a plain range filter. No run of
        // failures inside the array can exceed it, so every frame with a0 in [a0Min, a0Max]
        // survives, gaps or not.
        Set<Integer> indexTabA0ToKeep = selectFramesBetweenMinAndMax(a0, a0MaxIndex, a0Min, a0Max, a0.length);
        // Positions in a0 are turned back into frame ids through this map's key order, so a0 must
        // have been built from the same map state.
        int[] indexFrames = buildFrameIndexArray(a0MapBySpectrumId);
        Set<Integer> framesToKeep = getCorrespondingFrameSet(indexTabA0ToKeep, indexFrames);
        Set<Integer> allFrames = spectrumMapbyFrameId.keySet();
        // The symmetric difference yields every current frame that was not kept. Ids only present
        // in framesToKeep would also appear, but removing an absent key does nothing.
        Collection<?> framesToRemove = CollectionUtils.disjunction(allFrames, framesToKeep);
        removeFrames(framesToRemove);
    }

    /**
     * Compute sigma reference.
     * 
     * @param frameId an <code>int</code> representing the frame id of the selected spectrum for the sigma reference
     * @return an <code>double</code> representing the compute sigma
     */
    private double getSigmaRef(int frameId) {
        double sigmaRef = 0;
        double sumWeight = 0;
        double sumIntensities = 0;
        int i = 0;
        // The map holds only frames that had an a0 result when fillRangeSpectrumMap last ran.
        if (filteredSpectrumMap != null && filteredSpectrumMap.size() > 0
                && filteredSpectrumMap.get(frameId).length > 0) {
            double[] intensityRef = filteredSpectrumMap.get(frameId)[0];
            for (double sigma : filteredSpectrumMap.get(frameId)[1]) {
                // Points with a NaN sigma are left out of both sums. i still advances so that each
                // intensity stays paired with its own sigma.
                if (!Double.isNaN(sigma)) {
                    sumWeight += Math.pow(intensityRef[i], 2) / Math.pow(sigma, 2);
                    sumIntensities += Math.pow(intensityRef[i], 2);
                }
                i++;
            }
            // sigmaRef = sqrt(sum I^2 / sum (I/sigma)^2), an intensity-weighted typical error over
            // the filtered range. Example: I [2, 4] with sigma [1, 2] gives sumIntensities 20,
            // sumWeight 8 and sigmaRef sqrt(2.5), about 1.58.
            sigmaRef = Math.sqrt(sumIntensities / sumWeight);
        }
        // When every sigma is NaN both sums are 0 and 0/0 is NaN, so 1 is used instead. When
        // filteredSpectrumMap is empty, sigmaRef stays 0 and the sigma-based window shrinks to the
        // extreme value alone.
        if (Double.isNaN(sigmaRef)) {
            sigmaRef = 1;
        }
        return sigmaRef;
    }

    /**
     * Remove frames for which value is not inside [a0Min, a0Min+a0Min*a0Percent/100]
     * 
     * @param a0 A <code>double[]</code> representing a 0 degree fit foreach frame
     * @param a0Percent A <code>double</code> representing the percent to adjust the maximum a0 tolerate
     */
    private void selectFramesBetweenGetMinIndexAndCalculateMaxIndex(double[] a0, double a0Percent) {
        selectFramesBetweenGetMinIndexAndCalculateMaxIndex(a0, a0Percent, false);
    }

    /**
     * Remove frames for which value is not inside [a0Min, a0Min+a0Min*a0Percent/100]
     * 
     * @param a0 A <code>double[]</code> representing a 0 degree fit foreach frame
     * @param a0Percent A <code>double</code> representing the percent to adjust the maximum a0 tolerate
     * @param withSigma A <code>boolean</code> <code>true</code> to use sigma computation
     */
    private void selectFramesBetweenGetMinIndexAndCalculateMaxIndex(double[] a0, double a0Percent, boolean withSigma) {
        // Without sigma the bounds are [a0Min, a0Min * (1 + a0Percent / 100)].
        double[] a0MinWihIndex = CalculationTools.getMinimumValueWithIndex(a0);
        double a0Min = a0MinWihIndex[0];
        int startIndex = (int) a0MinWihIndex[1];
        double a0Max;
        double sigmaRef = 0;
        if (withSigma) {
            double[] a0MinWihIndexBis = CalculationTools.getMinimumValueWithIndex(a0MapBySpectrumId);
            double a0MinBis = a0MinWihIndexBis[0];
            int startIndexBis = (int) a0MinWihIndexBis[1];
            sigmaRef = getSigmaRef(startIndexBis);
            // a0Percent counts sigmaRef units here. Example: minimum 50, a0Percent 2 and sigmaRef
            // 1.5 give a0Max 53.
            a0Max = a0MinBis + a0Percent * sigmaRef;
            a0Min = a0MinBis;
        } else {
            // Example: a0Min 50 and a0Percent 10 give a0Max 55, and the bounds are [50, 55].
            a0Max = a0Min * (1 + a0Percent / 100);
        }
        Set<Integer> indexTabA0ToKeep = selectFramesBetweenMinAndMax(a0, startIndex, a0Min, a0Max, a0.length);
        int[] indexFrames = buildFrameIndexArray(a0MapBySpectrumId);
        Set<Integer> framesToKeep = getCorrespondingFrameSet(indexTabA0ToKeep, indexFrames);
        Set<Integer> allFrames = spectrumMapbyFrameId.keySet();
        Collection<?> framesToRemove = CollectionUtils.disjunction(allFrames, framesToKeep);
        removeFrames(framesToRemove);
    }

    /**
     * Return true if this cut would remove no current frame
     * 
     * @param a0 A <code>double[]</code> representing a 0 degree fit foreach frame
     * @param a0Percent A <code>double</code> representing the percent to adjust the minimum a0 tolerate
     * @return A <code>boolean</code> <code>true</code> if this cut would remove no current frame
     */
    private boolean isEqualSelectFramesBetweenCalculateMinIndexAndGetMaxIndex(double[] a0, double a0Percent) {
        return isEqualSelectFramesBetweenCalculateMinIndexAndGetMaxIndex(a0, a0Percent, false);
    }

    /**
     * Return true if this cut would remove no current frame
     * 
     * @param a0 A <code>double[]</code> representing a 0 degree fit foreach frame
     * @param a0Percent A <code>double</code> representing the percent to adjust the minimum a0 tolerate
     * @param withSigma A <code>boolean</code> <code>true</code> to use sigma computation
     * @return A <code>boolean</code> <code>true</code> if this cut would remove no current frame
     */
    private boolean isEqualSelectFramesBetweenCalculateMinIndexAndGetMaxIndex(double[] a0, double a0Percent, boolean withSigma) {
        // This computes the same cut as selectFramesBetweenCalculateMinIndexAndGetMaxIndex but
        // removes nothing. It returns true only when every current frame would be kept.
        boolean isEqual = false;
        double[] a0MaxWihIndex = CalculationTools.getMaximumValueWithIndex(a0);
        int startIndex = (int) a0MaxWihIndex[1];
        double a0Max = a0MaxWihIndex[0];
        double a0Min;
        double sigmaRef = 0;
        if (withSigma) {
            double[] a0MaxWihIndexBis = CalculationTools.getMaximumValueWithIndex(a0MapBySpectrumId);
            double a0MaxBis = a0MaxWihIndexBis[0];
            int a0MaxIndexBis = (int) a0MaxWihIndexBis[1];
            sigmaRef = getSigmaRef(a0MaxIndexBis);
            a0Min = a0MaxBis - a0Percent * sigmaRef;
        } else {
            a0Min = a0Max * (1 - a0Percent / 100);
        }
        Set<Integer> indexTabA0ToKeep = selectFramesBetweenMinAndMax(a0, startIndex, a0Min, a0Max, a0.length);
        int[] indexFrames = buildFrameIndexArray(a0MapBySpectrumId);
        Set<Integer> framesToKeep = getCorrespondingFrameSet(indexTabA0ToKeep, indexFrames);
        Set<Integer> allFrames = spectrumMapbyFrameId.keySet();
        Collection<?> framesToRemove = CollectionUtils.disjunction(allFrames, framesToKeep);
        if (framesToRemove.isEmpty()) {
            isEqual = true;
        }
        return isEqual;
    }

    /**
     * Remove frames for which the i0 maximum is not corresponding to a rg indexed coefficient compare to the rg of this
     * i0 max
     * 
     * @param i0 A <code>double[]</code> representing the I(0) value of each frame
     * @param rg A <code>double[]</code> representing the Rg for each frame
     * @param rgPercent A <code>double</code> representing the percent to adjust the limit Rg tolerate
     */
    private void selectFramesBetweenCalculateMinIndexRgAndGetMaxIndexRg(double[] i0, double[] rg, double rgPercent) {
        double[] i0MaxWithIndex = CalculationTools.getMaximumValueWithIndex(i0);
        int startIndex = (int) i0MaxWithIndex[1];

        // I0 max frame Rg
        double rgValueAtI0Max = rg[startIndex];
        // Rg values min and max
        double rgValueMax = rgValueAtI0Max * (1 + rgPercent / 100);
        // Example: an Rg of 20 at the I(0) maximum and rgPercent 10 give [18, 22].
        double rgValueMin = rgValueAtI0Max * (1 - rgPercent / 100);

        // A tolerance of 0 keeps only the unbroken run of in-range frames around the I(0) maximum.
        Set<Integer> rgPositionsToKeep = selectFramesBetweenMinAndMax(rg, startIndex, rgValueMin, rgValueMax, 0);
        // rg positions are mapped to frame ids through the I(0) map's keys, so both maps must list
        // the same frames in the same order.
        int[] indexFrames = buildFrameIndexArray(i0MapBySpectrumId);
        Set<Integer> framesToKeep = getCorrespondingFrameSet(rgPositionsToKeep, indexFrames);
        Set<Integer> allFrames = spectrumMapbyFrameId.keySet();
        Collection<?> framesToRemove = CollectionUtils.disjunction(allFrames, framesToKeep);
        removeFrames(framesToRemove);
    }

    /**
     * Remove frames for which the Rg differs from the Rg of the i0 maximum frame by more than rgCoef times its standard
     * deviation
     * 
     * @param i0 A <code>double[]</code> representing the I(0) value of each frame
     * @param rg A <code>double[]</code> representing the Rg for each frame
     * @param rgStdDev A <code>double[]</code> representing the Rg standard deviation for each frame
     * @param rgCoef A <code>double</code> representing the coefficient applied to the reference Rg standard deviation
     */
    private void selectFramesBetweenCalculateMinIndexRgAndGetMaxIndexRgWithRgStdDev(double[] i0, double[] rg,
            double[] rgStdDev, double rgCoef) {
        double[] i0MaxWithIndex = CalculationTools.getMaximumValueWithIndex(i0);
        int startIndex = (int) i0MaxWithIndex[1];

        // I0 max frame Rg
        double rgRef = rg[startIndex];
        // The reference sigma is the Rg deviation of the I(0) maximum frame and is applied to
        // every frame.
        double sigmaRgRef = rgStdDev[startIndex];

        Set<Integer> rgPositionsToKeep = selectFramesBetweenSigmaRgRef(rg, startIndex, rgRef, sigmaRgRef, rgCoef, 0);
        // rg positions are mapped to frame ids through the I(0) map's keys, which must match the
        // Rg map frame for frame.
        int[] indexFrames = buildFrameIndexArray(i0MapBySpectrumId);
        Set<Integer> framesToKeep = getCorrespondingFrameSet(rgPositionsToKeep, indexFrames);
        Set<Integer> allFrames = spectrumMapbyFrameId.keySet();
        Collection<?> framesToRemove = CollectionUtils.disjunction(allFrames, framesToKeep);
        removeFrames(framesToRemove);
    }

    /**
     * Remove frames for which the Rg differs from the Rg of the dynamic i0 maximum frame by more than rgCoef times its
     * standard deviation
     * 
     * @param i0 A <code>double[]</code> representing the I(0) value of each frame
     * @param rg A <code>double[]</code> representing the Rg for each frame
     * @param rgStdDev A <code>double[]</code> representing the Rg standard deviation for each frame
     * @param rgCoef A <code>double</code> representing the coefficient applied to the reference Rg standard deviation
     * @param windowsLength An <code>int</code> that represents the windows length used on dynamic maximum method
     * @throws CalculationInputException
     */
    private void selectFramesBetweenCalculateMinIndexRgAndGetMaxIndexRgWithRgStdDevForCA5Bis(double[] i0, double[] rg,
            double[] rgStdDev, double rgCoef, int windowsLength) throws CalculationInputException {
        // The reference frame is the dynamic maximum over windowsLength. A
        // CalculationInputException from that call propagates to the caller.
        double[] i0MaxWithIndex = CalculationTools.getDynamicMaximumValueWithIndex(i0, windowsLength);
        int startIndex = (int) i0MaxWithIndex[1];

        // I0 max frame Rg
        double rgRef = rg[startIndex];
        double sigmaRgRef = rgStdDev[startIndex];

        Set<Integer> rgPositionsToKeep = selectFramesBetweenSigmaRgRef(rg, startIndex, rgRef, sigmaRgRef, rgCoef, 0);
        int[] indexFrames = buildFrameIndexArray(i0MapBySpectrumId);
        Set<Integer> framesToKeep = getCorrespondingFrameSet(rgPositionsToKeep, indexFrames);
        Set<Integer> allFrames = spectrumMapbyFrameId.keySet();
        Collection<?> framesToRemove = CollectionUtils.disjunction(allFrames, framesToKeep);
        removeFrames(framesToRemove);
    }

    /**
     * Find all frames for which values are lower to maxValue and greater to minValue tolerating
     * numberOfOutOfScopeFramesIgnored consecutive out of scope values. Loop is break if on index follow each other we
     * get more than numberOfOutOfScopeFramesIgnored out of scope condition set point.
     * 
     * @param values A <code>double[]</code> representing values to compare to maxValue and minValue
     * @param startIndex An <code>int</code> representing index of starting input values (will test values[startIndex])
     * @param minValue A <code>double</code> representing the minimum value to comply (will test values[i] >= minValue)
     * @param maxValue A <code>double</code> representing the maximum value to comply (will test values[i] <= maxValue)
     * @param numberOfOutOfScopeFramesIgnored An <code>int</code> representing the number of out of scope condition set
     *            point allowed on the same loop before break
     * @return A <code>Set</code> of <code>Integer</code> representing frames Indexes to keep
     */
    private Set<Integer> selectFramesBetweenMinAndMax(double[] values, int startIndex, double minValue,
            double maxValue, int numberOfOutOfScopeFramesIgnored) {
        // secure loop on index left (descending)
        boolean ok = true;
        // Walks left from startIndex, then right, adding every position whose value lies in
        // [minValue, maxValue]. Each walk ends once more than numberOfOutOfScopeFramesIgnored
        // consecutive positions fail. Steps past either array edge also count as failures, so both
        // walks always end. Example: values [5, 9, 6, 1, 7], startIndex 1, range [5, 10]. With
        // tolerance 0 the result is {0, 1, 2}, because the walk stops at position 3 and never
        // reaches 7. With tolerance 5 the result is {0, 1, 2, 4}. Returned numbers are positions
        // in values, not frame ids.
        Set<Integer> framesToKeep = new HashSet<>();
        int outOfScopeCounter = 0;
        int frameIndex = startIndex;
        // When startIndex is not inside values the set stays empty, and every caller then removes
        // all current frames.
        if (values.length > frameIndex) {
            while (ok) {
                if (frameIndex >= 0) {
                    // startIndex is tested by both walks; the set absorbs the duplicate, and a NaN
                    // value always fails both comparisons.
                    if ((values[frameIndex] <= maxValue)
                            && (values[frameIndex] >= minValue)) {
                        outOfScopeCounter = 0;
                        framesToKeep.add(frameIndex);
                    } else {
                        outOfScopeCounter++;
                        if (outOfScopeCounter > numberOfOutOfScopeFramesIgnored) {
                            ok = false;
                        }
                    }
                    frameIndex--;
                } else {
                    outOfScopeCounter++;
                    if (outOfScopeCounter > numberOfOutOfScopeFramesIgnored) {
                        ok = false;
                    }
                    frameIndex--;
                }
            }
            // reset index
            frameIndex = startIndex;
            // reset loop state
            ok = true;
            // reset counter
            outOfScopeCounter = 0;
            // secure loop on index right (ascending)
            while (ok) {
                if (frameIndex < values.length) {
                    if ((values[frameIndex] <= maxValue)
                            && (values[frameIndex] >= minValue)) {
                        outOfScopeCounter = 0;
                        framesToKeep.add(frameIndex);
                    } else {
                        outOfScopeCounter++;
                        if (outOfScopeCounter > numberOfOutOfScopeFramesIgnored) {
                            ok = false;
                        }
                    }
                    frameIndex++;
                } else {
                    outOfScopeCounter++;
                    if (outOfScopeCounter > numberOfOutOfScopeFramesIgnored) {
                        ok = false;
                    }
                    frameIndex++;
                }
            }
        }
        return framesToKeep;
    }

    /**
     * This is the same two-way walk as selectFramesBetweenMinAndMax, but a value passes only when
     * |rg - rgRef| is strictly below rgCoef * sigmaRgRef. With sigmaRgRef or rgCoef equal to 0
     * nothing passes, not even startIndex, so callers remove every frame. Example: rgRef 20,
     * sigmaRgRef 0.5 and rgCoef 3 keep 18.5 < Rg < 21.5.
     */
    private Set<Integer> selectFramesBetweenSigmaRgRef(double[] rg, int startIndex, double rgRef, double sigmaRgRef,
            double rgCoef, int numberOfOutOfScopeFramesIgnored) {
        // secure loop on index left (descending)
        boolean ok = true;
        Set<Integer> framesToKeep = new HashSet<>();
        int badRgCounter = 0;
        int frameIndex = startIndex;
        if (rg.length > frameIndex) {
            while (ok) {
                if (frameIndex >= 0) {
                    double absRgValue = Math.abs(rg[frameIndex] - rgRef);
                    if (absRgValue < rgCoef * sigmaRgRef) {
                        badRgCounter = 0;
                        framesToKeep.add(frameIndex);
                    } else {
                        badRgCounter++;
                        if (badRgCounter > numberOfOutOfScopeFramesIgnored) {
                            ok = false;
                        }
                    }
                    frameIndex--;
                } else {
                    badRgCounter++;
                    if (badRgCounter > numberOfOutOfScopeFramesIgnored) {
                        ok = false;
                    }
                    frameIndex--;
                }
            }
            // reset index
            frameIndex = startIndex;
            // reset loop state
            ok = true;
            // reset counter
            badRgCounter = 0;
            // secure loop on index right (ascending)
            while (ok) {
                if (frameIndex < rg.length) {
                    double absRgValue = Math.abs(rg[frameIndex] - rgRef);
                    if (absRgValue < rgCoef * sigmaRgRef) {
                        badRgCounter = 0;
                        framesToKeep.add(frameIndex);
                    } else {
                        badRgCounter++;
                        if (badRgCounter > numberOfOutOfScopeFramesIgnored) {
                            ok = false;
                        }
                    }
                    frameIndex++;
                } else {
                    badRgCounter++;
                    if (badRgCounter > numberOfOutOfScopeFramesIgnored) {
                        ok = false;
                    }
                    frameIndex++;
                }
            }
        }
        return framesToKeep;
    }

    /**
     * Find the frame Set corresponding to each value index in the given <code>Set</code>
     * 
     * @param valueSet A <code>Set</code> of <code>Integer</code> representing value Indexes to keep
     * @param frameIndexes An <code>int</code> array representing frame Indexes to return
     * @return A <code>Set</code> of <code>Integer</code> representing frames Indexes to keep
     */
    private Set<Integer> getCorrespondingFrameSet(Set<Integer> valueSet, int[] frameIndexes) {
        Set<Integer> frameSet;
        // Each position in valueSet indexes frameIndexes, which lists frame ids in the order the
        // value array was built from. Example: frameIndexes [0, 2, 5] and valueSet {0, 2} give
        // frames {0, 5}. The result keeps frame order. null is returned when there are more
        // positions than frames.
        if (valueSet == null || frameIndexes == null || valueSet.size() > frameIndexes.length) {
            frameSet = null;
        } else {
            frameSet = new LinkedHashSet<>(valueSet.size());
            for (int i = 0; i < frameIndexes.length; i++) {
                if (valueSet.contains(i)) {
                    frameSet.add(frameIndexes[i]);
                }
            }
        }
        return frameSet;
    }

    /**
     * Remove spikes using the stdDevCoefficient corresponding to a coefficient of standard deviation
     * 
     * @param stdDevCoefficient A <code>double</code> representing the number of standard deviation used on spike
     *            removing
     */
    private void removeSpikes(double stdDevCoefficient) {
        if (!spectrumMapbyFrameId.isEmpty()) {
            Map.Entry<Integer, double[][]> entry = spectrumMapbyFrameId.entrySet().iterator().next();
            double[] intensity = entry.getValue()[0];
            // Every frame is assumed to be as long as the first remaining one. Each index is
            // checked across the frames still present, and a frame removed at one index is not
            // checked at later ones.
            for (int index = 0; index < intensity.length; index++) {
                removeSpikesAt(index, stdDevCoefficient);
            }
        }
    }

    /**
     * Remove spikes at the given index using the stdDevCoefficient corresponding to a coefficient of standard deviation
     * 
     * @param index An <code>int</code> representing the index used to remove spikes
     * @param stdDevCoefficient A <code>double</code> representing the number of standard deviation used on spike
     *            removing
     */
    private void removeSpikesAt(int index, double stdDevCoefficient) {
        // The reference window is the frame's own intensities at index-8..index-3 and
        // index+3..index+8, at most 12 points. The two points on each side of index are left out,
        // so a spike a few points wide does not raise its own mean. ArrayUtils.subarray clamps to
        // the array, so near either end the window shrinks; for example index 2 uses only 5..10.
        int firstStartIndex = index - 8;
        int firstEndIndex = index - 3;
        int secondStartIndex = index + 3;
        int secondEndIndex = index + 8;
        Mean localMeanCalculator = new Mean();
        StandardDeviation sdCalculator = new StandardDeviation();

        // Removals are collected and applied after the loop. Removing from spectrumMapbyFrameId
        // while iterating its key set would throw ConcurrentModificationException.
        Set<Integer> framesToRemove = new HashSet<>();
        double[] localFrameIntensitiesBefore;
        double[] localFrameIntensitiesAfter;
        double[] localFrameIntensities;
        double mean;
        double standardDeviation;
        double valueAtIndex;
        for (Integer frameId : spectrumMapbyFrameId.keySet()) {
            double[][] ias = spectrumMapbyFrameId.get(frameId);
            localFrameIntensitiesBefore = ArrayUtils.subarray(ias[0], firstStartIndex, firstEndIndex + 1);
            localFrameIntensitiesAfter = ArrayUtils.subarray(ias[0], secondStartIndex, secondEndIndex + 1);
            localFrameIntensities = ArrayUtils
                    .addAll(localFrameIntensitiesBefore, localFrameIntensitiesAfter);
            // Compute mean and standard deviation around the index
            mean = localMeanCalculator.evaluate(localFrameIntensities);
            standardDeviation = sdCalculator.evaluate(localFrameIntensities);
            // Get the rule to apply
            valueAtIndex = ias[0][index];
            // Only upward deviations count. Example: mean 10, standard deviation 2 and coefficient
            // 3 flag 16.5 but not 16. An empty window gives a NaN mean, the test is false and the
            // frame stays. A one-point window has a deviation of 0, so any value above that point
            // is flagged.
            if (valueAtIndex - mean > stdDevCoefficient * standardDeviation) {
                framesToRemove.add(frameId);
            }
        }

        removeFrames(framesToRemove);
    }

    /**
     * Fill the <code>spectrumMapbyFrameId</code> with the given spectra.
     * 
     * @param spectra An array of intensity / error spectra
     */
    private void fillSpectrumMap(double[][]... spectra) {
        // The frame id is the position in the input, counting null spectra, so ids can have gaps.
        // The map is rebuilt from scratch, discarding any earlier selection.
        int i = 0;
        spectrumMapbyFrameId.clear();
        for (double[][] spectrum : spectra) {
            if (spectrum != null) {
                spectrumMapbyFrameId.put(i, spectrum);
            }
            i++;
        }
    }

    /**
     * Fill the <code>filteredSpectrumMap</code> map, that contains all frame spectra with X-axis values comprised
     * between xMinIndex and XMaxIndex.
     * 
     * @param xMinIndex An <code>int</code> representing the X minimum value
     * @param xMaxIndex An <code>int</code> representing the X maximum value
     * @param keys A <code>Set</code> of <code>Integer</code> corresponding to the frames Ids
     */
    private void fillRangeSpectrumMap(int xMinIndex, int xMaxIndex, Set<Integer> keys) {
        // Only frames that have an a0 result and are still selected are stored. getSigmaRef reads
        // this map, so it must be refilled after each fit and before each sigma-based cut.
        filteredSpectrumMap.clear();
        for (int key : keys) {
            double[][] spectrum = spectrumMapbyFrameId.get(key);
            if (spectrum != null) {
                // The range is inclusive: xMinIndex 10 and xMaxIndex 19 copy 10 points. Indexes
                // outside the spectrum make System.arraycopy throw IndexOutOfBoundsException.
                double[][] filteredSpectrum = new double[2][xMaxIndex - xMinIndex + 1];
                // Fill the spectrum
                System.arraycopy(spectrum[0], xMinIndex, filteredSpectrum[0], 0, xMaxIndex - xMinIndex + 1);
                System.arraycopy(spectrum[1], xMinIndex, filteredSpectrum[1], 0, xMaxIndex - xMinIndex + 1);
                // Fill the map
                filteredSpectrumMap.put(key, filteredSpectrum);
            }
        }
    }

    /**
     * Fill I0 and Rg result maps for the given index/abscissa bounds and spectra.
     * 
     * @param xMinIndex An <code>int</code> representing the X minimum value
     * @param xMaxIndex An <code>int</code> representing the X maximum value
     * @param xSpectrum An array of <code>doubles</code> that represents the X ordinate and corresponds to each frame Y
     *            values in intensityAndSigmaSpectra
     * @param intensityAndSigmaSpectra An array of arrays of <code>doubles</code> that represents several spectra
     */
    private void doGuinierFitAndFillFitResultsMap(int xMinIndex, int xMaxIndex, double[] xSpectrum,
            double[][]... intensityAndSigmaSpectra) {
        if (xSpectrum != null && intensityAndSigmaSpectra != null) {
            // Every result map is cleared here, so the maps hold this call's frames only.
            i0MapBySpectrumId.clear();
            rgMapBySpectrumId.clear();
            rgStdDevMapBySpectrumId.clear();
            qMaxRgMapBySpectrumId.clear();
            // fill bounds and abscissa
            MacroInteractableSingle<DoubleSpectrumMacroElement> xMacroInteractable = FitUtils.getXParameter(fit);
            FitUtils.fillDoubleSpectrumMacroElement(xMacroInteractable, "Q", xSpectrum);
            // A failure while setting the bounds is only printed, and the spectra are still fitted
            // with the template as it stands.
            try {
                FitUtils.fillMinOrMax(fit, FitUtils.getMinParameter(fit), "min", "min error", (long) xMinIndex,
                        xSpectrum, CleverAverage.class.getSimpleName());
                FitUtils.fillMinOrMax(fit, FitUtils.getMaxParameter(fit), "max", "max error", (long) xMaxIndex,
                        xSpectrum, CleverAverage.class.getSimpleName());
            } catch (FitException e) {
                e.printStackTrace();
            }
            // do guinier fit and add value to maps
            int i = 0;
            for (double[][] iAndErrorSpectrum : intensityAndSigmaSpectra) {
                // A null frame, left out of spectrumMapbyFrameId, is not fitted.
                if (iAndErrorSpectrum == null) {
                    i++;
                    continue;
                }
                // Each spectrum gets its own clone of the template fit, which carries the shared Q
                // axis and min/max bounds. One spectrum's intensity and weights therefore never
                // reach the next fit.
                AbstractRunnableFit clone = fit.clone();
                // Row 0 is the intensity and row 1 its error, from which the weights are computed.
                // A one-row spectrum is fitted without weights.
                if (iAndErrorSpectrum.length >= 2) {
                    MacroInteractableSingle<DoubleSpectrumMacroElement> yMacroInteractable = FitUtils.getYParameter(clone);
                    FitUtils.fillDoubleSpectrumMacroElement(yMacroInteractable, "spectrum_" + (i + 1), iAndErrorSpectrum[0]);
                    MacroInteractableSingle<DoubleSpectrumMacroElement> weightMacroInteractable = FitUtils
                            .getWeightsParameter(clone);
                    FitUtils.fillDoubleSpectrumMacroElement(weightMacroInteractable, "weight_" + (i + 1),
                            FitUtils.computeWeights(iAndErrorSpectrum[1]));
                } else if (iAndErrorSpectrum.length == 1) {
                    MacroInteractableSingle<DoubleSpectrumMacroElement> yMacroInteractable = FitUtils.getYParameter(clone);
                    FitUtils.fillDoubleSpectrumMacroElement(yMacroInteractable, "spectrum_" + (i + 1), iAndErrorSpectrum[0]);
                }

                // A MacroCompatibilityException is only printed, and the result values are still
                // read from the clone afterwards.
                try {
                    // launch the fit
                    clone.run();
                } catch (MacroCompatibilityException e) {
                    e.printStackTrace();
                }
                // get results
                Number i0Value = FitUtils.getResultValue(clone, GuinierFunction.I0);
                Number rgValue = FitUtils.getResultValue(clone, GuinierFunction.RG);
                Number rgStdDevValue = FitUtils.getResultValue(clone, GuinierFunction.RG_STD_DEV);
                Number qMaxRgValue = FitUtils.getResultValue(clone, GuinierFunction.Q_MAX_RG);
                // i is the input position, matching the keys made by fillSpectrumMap. NaN always
                // rejects the frame. Infinity rejects it only when allowInfiniteI0 is false, and
                // that flag applies to Rg, its deviation and QmaxRg as well. A rejection removes
                // the frame from spectrumMapbyFrameId and from the result maps, and a null result
                // leaves the frame in place.
                if (i0Value != null) {
                    double i0 = i0Value.doubleValue();
                    // Fill map
                    if (Double.isNaN(i0) || !allowInfiniteI0 && Double.isInfinite(i0)) {
                        // Reject spectrum
                        spectrumMapbyFrameId.remove(i);
                    } else {
                        i0MapBySpectrumId.put(i, i0);
                    }
                }
                if (rgValue != null) {
                    double rg = rgValue.doubleValue();
                    // Fill map
                    if (Double.isNaN(rg) || !allowInfiniteI0 && Double.isInfinite(rg)) {
                        // Reject spectrum
                        spectrumMapbyFrameId.remove(i);
                    } else {
                        rgMapBySpectrumId.put(i, rg);
                    }
                }
                if (rgStdDevValue != null) {
                    double rgStdDev = rgStdDevValue.doubleValue();
                    // Fill map
                    if (Double.isNaN(rgStdDev) || !allowInfiniteI0 && Double.isInfinite(rgStdDev)) {
                        // Reject spectrum
                        spectrumMapbyFrameId.remove(i);
                    } else {
                        rgStdDevMapBySpectrumId.put(i, rgStdDev);
                    }
                }
                if (qMaxRgValue != null) {
                    double qMaxRg = qMaxRgValue.doubleValue();
                    // Fill map
                    if (Double.isNaN(qMaxRg) || !allowInfiniteI0 && Double.isInfinite(qMaxRg)) {
                        // Reject spectrum
                        spectrumMapbyFrameId.remove(i);
                    } else {
                        qMaxRgMapBySpectrumId.put(i, qMaxRg);
                    }
                }
                // A rejected frame is taken out of every result map, so that they all list the
                // same frames in the same order.
                if (!spectrumMapbyFrameId.containsKey(i)) {
                    i0MapBySpectrumId.remove(i);
                    rgMapBySpectrumId.remove(i);
                    rgStdDevMapBySpectrumId.remove(i);
                    qMaxRgMapBySpectrumId.remove(i);
                }
                i++;
            }
        }
    }

    /**
     * Fill I0 and Rg result maps for the given index/abscissa bounds and spectra.
     * 
     * @param xMinIndex An <code>int</code> representing the X minimum value
     * @param xMaxIndex An <code>int</code> representing the X maximum value
     * @param xSpectrum An array of <code>doubles</code> that represents the X ordinate and corresponds to each frame Y
     *            values in intensityAndSigmaSpectra
     * @param usedFits A <code>Collection</code> of <code>AbstractRunnablefit</code> used to store the guinier fits
     *            performed. May be <code>null</code>.
     * @param spectraNameToUse An array of array of 2 <code>Strings</code> that represents the intensity and the
     *            corresponding errors names used by the fit.
     * @param intensityAndSigmaSpectra An array of arrays of <code>doubles</code> that represents several spectra
     */
    private void doGuinierFitAndFillFitResultsMap(int xMinIndex, int xMaxIndex, double[] xSpectrum,
            Collection<AbstractRunnableFit> usedFits, String[][] spectraNameToUse, double[][]... intensityAndSigmaSpectra) {
        if (xSpectrum != null && intensityAndSigmaSpectra != null) {
            // Every result map is cleared here, so the maps hold this call's frames only.
            i0MapBySpectrumId.clear();
            rgMapBySpectrumId.clear();
            rgStdDevMapBySpectrumId.clear();
            qMaxRgMapBySpectrumId.clear();
            // fill bounds and abscissa
            MacroInteractableSingle<DoubleSpectrumMacroElement> xMacroInteractable = FitUtils.getXParameter(fit);
            FitUtils.fillDoubleSpectrumMacroElement(xMacroInteractable, "Q", xSpectrum);
            try {
                FitUtils.fillMinOrMax(fit, FitUtils.getMinParameter(fit), "min", "min error", (long) xMinIndex,
                        xSpectrum, CleverAverage.class.getSimpleName());
                FitUtils.fillMinOrMax(fit, FitUtils.getMaxParameter(fit), "max", "max error", (long) xMaxIndex,
                        xSpectrum, CleverAverage.class.getSimpleName());
            } catch (FitException e) {
                e.printStackTrace();
            }
            // do guinier fit and add value to maps
            int i = 0;
            for (double[][] iAndErrorSpectrum : intensityAndSigmaSpectra) {
                // A null frame, left out of spectrumMapbyFrameId, is not fitted.
                if (iAndErrorSpectrum == null) {
                    i++;
                    continue;
                }
                AbstractRunnableFit clone = fit.clone();
                if (iAndErrorSpectrum.length >= 2) {
                    MacroInteractableSingle<DoubleSpectrumMacroElement> yMacroInteractable = FitUtils.getYParameter(clone);
                    // spectraNameToUse needs one row per input spectrum, indexed by input
                    // position. Row element 0 names the intensity and element 1 names the weights.
                    FitUtils.fillDoubleSpectrumMacroElement(yMacroInteractable, spectraNameToUse[i][0], iAndErrorSpectrum[0]);
                    MacroInteractableSingle<DoubleSpectrumMacroElement> weightMacroInteractable = FitUtils
                            .getWeightsParameter(clone);
                    FitUtils.fillDoubleSpectrumMacroElement(weightMacroInteractable, spectraNameToUse[i][1],
                            FitUtils.computeWeights(iAndErrorSpectrum[1]));
                } else if (iAndErrorSpectrum.length == 1) {
                    MacroInteractableSingle<DoubleSpectrumMacroElement> yMacroInteractable = FitUtils.getYParameter(clone);
                    FitUtils.fillDoubleSpectrumMacroElement(yMacroInteractable, spectraNameToUse[i][0], iAndErrorSpectrum[0]);
                }

                try {
                    // launch the fit
                    clone.run();
                } catch (MacroCompatibilityException e) {
                    e.printStackTrace();
                }
                // Every clone is added, including those whose results are rejected below.
                if (usedFits != null) {
                    // Fill the Fit controls collection
                    usedFits.add(clone);
                }
                // get results
                Number i0Value = FitUtils.getResultValue(clone, GuinierFunction.I0);
                Number rgValue = FitUtils.getResultValue(clone, GuinierFunction.RG);
                Number rgStdDevValue = FitUtils.getResultValue(clone, GuinierFunction.RG_STD_DEV);
                Number qMaxRgValue = FitUtils.getResultValue(clone, GuinierFunction.Q_MAX_RG);
                // NaN always rejects the frame, and infinity rejects it only when allowInfiniteI0
                // is false. Rejection removes the frame from spectrumMapbyFrameId and the result maps.
                if (i0Value != null) {
                    double i0 = i0Value.doubleValue();
                    // Fill map
                    if (Double.isNaN(i0) || !allowInfiniteI0 && Double.isInfinite(i0)) {
                        // Reject spectrum
                        spectrumMapbyFrameId.remove(i);
                    } else {
                        i0MapBySpectrumId.put(i, i0);
                    }
                }
                if (rgValue != null) {
                    double rg = rgValue.doubleValue();
                    // Fill map
                    if (Double.isNaN(rg) || !allowInfiniteI0 && Double.isInfinite(rg)) {
                        // Reject spectrum
                        spectrumMapbyFrameId.remove(i);
                    } else {
                        rgMapBySpectrumId.put(i, rg);
                    }
                }
                if (rgStdDevValue != null) {
                    double rgStdDev = rgStdDevValue.doubleValue();
                    // Fill map
                    if (Double.isNaN(rgStdDev) || !allowInfiniteI0 && Double.isInfinite(rgStdDev)) {
                        // Reject spectrum
                        spectrumMapbyFrameId.remove(i);
                    } else {
                        rgStdDevMapBySpectrumId.put(i, rgStdDev);
                    }
                }
                if (qMaxRgValue != null) {
                    double qMaxRg = qMaxRgValue.doubleValue();
                    // Fill map
                    if (Double.isNaN(qMaxRg) || !allowInfiniteI0 && Double.isInfinite(qMaxRg)) {
                        // Reject spectrum
                        spectrumMapbyFrameId.remove(i);
                    } else {
                        qMaxRgMapBySpectrumId.put(i, qMaxRg);
                    }
                }
                // A rejected frame is taken out of every result map, so that they all list the
                // same frames in the same order.
                if (!spectrumMapbyFrameId.containsKey(i)) {
                    i0MapBySpectrumId.remove(i);
                    rgMapBySpectrumId.remove(i);
                    rgStdDevMapBySpectrumId.remove(i);
                    qMaxRgMapBySpectrumId.remove(i);
                }
                i++;
            }
        }
    }

    /**
     * Remove the frames corresponding to the given <code>Collection</code>
     * 
     * @param framesToRemove A <code>Collection</code> of <code>Objects</code> representing frames Ids
     */
    private void removeFrames(Collection<?> framesToRemove) {
        // Removing an id that is not present does nothing, so framesToRemove may contain ids that
        // are not in the map.
        for (Object frameToRemove : framesToRemove) {
            spectrumMapbyFrameId.remove(frameToRemove);
        }
    }

    /**
     * Build an array of <code>doubles</code> corresponding to the given <code>Map</code> of frames.
     * 
     * @param mapToUse A <code>Map</code> of <code>Integer</code> and <code>Double</code> to compute into an array of
     *            <code>doubles</code>
     * @return An array of <code>doubles</code>
     */
    private double[] buildFitResultSpectrum(Map<Integer, Double> mapToUse) {
        // Values come out in the map's insertion order, the same order buildFrameIndexArray
        // yields, so position k in both arrays refers to the same frame.
        double[] result = new double[mapToUse.size()];
        int position = 0;
        for (double value : mapToUse.values()) {
            result[position++] = value;
        }
        return result;
    }

    /**
     * Build an array of <code>ints</code> corresponding to the frame indexes of the given <code>Map</code>.
     * 
     * @param mapToUse A <code>Map</code> of <code>Integer</code> and <code>Double</code> to compute into an array of
     *            <code>ints</code>
     * @return An array of <code>ints</code>
     */
    private int[] buildFrameIndexArray(Map<Integer, Double> mapToUse) {
        // Keys come out in insertion order, which is ascending frame id.
        int[] result = new int[mapToUse.size()];
        int position = 0;
        for (int key : mapToUse.keySet()) {
            result[position++] = key;
        }
        return result;
    }

    /**
     * Compute the average of selected spectra and sigma values.
     * 
     * @return An array of 2 arrays of <code>doubles</code> that can be considered as an intensity / error spectrum.
     */
    public double[][] computeAverageOnSelectedFrames() {
        Object[] valuesArray = spectrumMapbyFrameId.values().toArray();
        // At least one frame must remain selected, otherwise iterator().next() throws
        // NoSuchElementException. The output length comes from the first frame, and every frame is
        // expected to share it.
        int spectrumlength = spectrumMapbyFrameId.values().iterator().next()[0].length;
        int i = 0;
        // These one-element rows are placeholders, replaced by the frames' own rows below.
        double[][] spectraToAverage = new double[valuesArray.length][1];
        double[][] spectraToQuadAverage = new double[valuesArray.length][1];
        double[][] result = new double[2][spectrumlength];

        for (Object spectrumObject : valuesArray) {
            if (spectrumObject instanceof double[][]) {
                spectraToAverage[i] = ((double[][]) spectrumObject)[0];
                spectraToQuadAverage[i] = ((double[][]) spectrumObject)[1];
                i++;
            }
        }
        result[0] = CalculationTools.meanSprectra(spectraToAverage);
        result[1] = CalculationTools.quadraticMean(spectrumlength, true, spectraToQuadAverage);
        // This is stored here too, so a direct call also updates getLastAverageResult.
        lastAverageResult = result;
        return result;
    }

    /**
     * Get last selected Frames done by the last frame selection
     * 
     * @return An arrays of <code>integers</code> that represents IDs for last good frames found
     */
    public int[] getLastFramesSelected() {
        // This is set only by the cleverAverage methods; the select methods return ids without
        // storing them here.
        return lastSelectedFrames;
    }

    /**
     * The flag applies to I(0), Rg, Rg deviation and QmaxRg, and takes effect on the next Guinier
     * run.
     */
    public void setAllowInfiniteI0(boolean allowInfiniteI0) {
        this.allowInfiniteI0 = allowInfiniteI0;
    }

    /**
     * Get last average result.
     * 
     * @return An double[][] corresponding intensity and error curve.
     */
    public double[][] getLastAverageResult() {
        return lastAverageResult;
    }

    /**
     * Get last X Bounds indexes used on clever average process.
     * 
     * @return An int[] corresponding to the last X bounds used. May be null.
     */
    public int[] getLastBoundsUsed() {
        return lastBoundsUsed;
    }

    /**
     * Clear the <code>Maps</code> and reset them.
     */
    public void resetParameters() {
        // The last average result and the last selected frames stay available through their
        // getters.
        this.i0MapBySpectrumId.clear();
        this.rgMapBySpectrumId.clear();
        this.rgStdDevMapBySpectrumId.clear();
        this.a0MapBySpectrumId.clear();
        this.spectrumMapbyFrameId.clear();
    }

    /**
     * 
     * @return An array of <code>double</code> representing i0 values computed for each spectrum of the last passed in
     *         clever average method by order of spectrum index.
     */
    public double[] getI0Values() {
        // Values are in ascending frame id order, only for frames whose I(0) was accepted in the
        // last Guinier run.
        return buildFitResultSpectrum(i0MapBySpectrumId);
    }

    /**
     * 
     * @return An array of <code>double</code> representing Rg values computed for each spectrum of the last passed in
     *         clever average method by order of spectrum index.
     */
    public double[] getRgValues() {
        return buildFitResultSpectrum(rgMapBySpectrumId);
    }

    /**
     * 
     * @return An array of <code>double</code> representing Rg standart deviation values computed for each spectrum of
     *         the last passed in clever average method by order of spectrum index.
     */
    public double[] getRgStdDevValues() {
        return buildFitResultSpectrum(rgStdDevMapBySpectrumId);
    }

    /**
     * The GuinierFit used to compute the I0 and Rg values
     * 
     * @return The {@link GuinierFit} object
     */
    public GuinierFit getFit() {
        // This returns the shared template fit, so changes to it, including bounds set by auto Q
        // range, affect later fits.
        return fit;
    }

}
