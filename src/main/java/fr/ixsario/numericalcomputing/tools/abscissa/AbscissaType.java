package fr.ixsario.numericalcomputing.tools.abscissa;

/**
 * Unit of the binning step of an abscissa calculation.
 */
public enum AbscissaType {
    TWO_THETA, Q;
}
