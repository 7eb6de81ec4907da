// Inlocuitor (stub) pentru biblioteca comuna dec: doar constantele folosite de validator.
package dec;

public class DECConst {

    public static final long M_LONG_15 = -999999999999999L;
    public static final long LONG_15 = 999999999999999L;
    public static final long LONG_0 = 0L;
    public static final long LONG_10 = 9999999999L;
}
