/*
 * Passes the declaration name and a one-entry date/version table to the inherited initialize call
 * when constructed.
 */
package weltario;

import dec.ValidatorRoot;

public class Validator extends ValidatorRoot {

    public static final String DECLARATION_name = "c801";

    private static String[] _dateVersionTable = {"2018-06 J1.0.3 0 0 2020-01-05"};

    public Validator() {
        initialize(DECLARATION_name, _dateVersionTable);
    }
}
