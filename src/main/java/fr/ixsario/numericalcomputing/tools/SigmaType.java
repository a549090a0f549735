package fr.ixsario.numericalcomputing.tools;

/**
 * Enumeration for the type of sigma types
 */
public enum SigmaType {
    POISSON("Poisson"), VARIANCE("Variance"), MAX("Max Poisson/Variance");

    private String name;

    private SigmaType(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static SigmaType fromTypeName(final String typeName) {
        // A null string or one that matches no name gives POISSON.
        return fromTypeName(typeName, POISSON);
    }

    public static SigmaType fromTypeName(final String typeName, final SigmaType defaultValue) {
        SigmaType type = defaultValue;
        if (typeName != null) {
            boolean found = false;
            for (SigmaType sigmaType : values()) {
                // This is a substring test, and the first constant in declaration order wins, so
                // reordering the constants changes the result for strings that hold more than one
                // name. A later name that holds the one found, as MAX's holds POISSON's, wins over it.
                if (typeName.contains(sigmaType.getName()) && (!found || sigmaType.getName().contains(type.getName()))) {
                    type = sigmaType;
                    found = true;
                }
            }
        }
        return type;
    }
}
