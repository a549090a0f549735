/*
 * Holds one shared message manager, bound to the numerical computing resource bundle, for looking
 * up text.
 */
package fr.ixsario.numericalcomputing.tools;

import fr.ixsario.lib.project.resource.MessageManager;

/**
 * Common constants for calculation utilities
 * 
 */
public interface ICalculationUtilities {
    public static final MessageManager MESSAGE_MANAGER = new MessageManager("fr.ixsario.numericalcomputing.resources");
}
