package fr.ixsario.numericalcomputing.tools.abscissa;

import fr.ixsario.numericalcomputing.exception.NumericalComputingException;
import fr.ixsario.numericalcomputing.tools.SigmaType;

/**
 * Pass protocol driven by computeAbscissa: initData, then computeAbscissaData (or its simplified
 * form) for each pixel, then abscissaLoopDone, which may return a calculator for a further pass.
 */
public interface IAbscissaCalculator<D> {

    public void initData();

    public boolean hasSimplifiedAlgorithm();

    public void computeAbscissaData(int x, int z, int matrixOriginX, int matrixOriginZ, double x1, double y1,
            double z1, double norm, double intensity, double wavelength, double poniX, double poniZ,
            SigmaType sigmaType, boolean xValuesRefined, boolean pixelSplitting, AbscissaType stepAbscissaType)
            throws NumericalComputingException;

    public void computeAbscissaDataSimplified(int x, int z, int matrixOriginX, int matrixOriginZ, double x1,
            double y1, double z1, double norm, double intensity, double wavelength, double poniX, double poniZ,
            SigmaType sigmaType, boolean xValuesRefined, boolean pixelSplitting, AbscissaType stepAbscissaType)
            throws NumericalComputingException;

    public IAbscissaCalculator<?> abscissaLoopDone(double wavelength, AbscissaType stepAbscissaType)
            throws NumericalComputingException;

    public D getData();
}
