// Inlocuitor (stub) pentru biblioteca comuna dec: alege versiunea validatorului dupa perioada
// declaratiei si o ruleaza.
package dec;

import java.util.Arrays;
import java.util.List;

public class ValidatorRoot {

    protected String _name;
    protected String[] _dateVersionTable;

    public void initialize(String name, String[] dateVersionTable) {
        _name = name;
        _dateVersionTable = dateVersionTable;
    }

    /**
     * Ruleaza implementarea celui mai nou rand din tabel (cel valabil pana la 9999-12) doar pentru
     * perioada (an_r, luna_r), apoi valideaza cu versiunea randului cu cea mai tarzie perioada de
     * inceput care nu o depaseste.
     * Randul: "aaaa-ll eticheta versiune ...".
     */
    public List<String> validate(String fileName, DECDbAccessRoot dbAccess) throws Exception {
        Object extragere = implementare(randPentru("9999-12"));
        extragere.getClass().getField("_extractValuesFlag").setInt(extragere, 1);
        List<String> erori = invoca(extragere, fileName, null);
        if (!erori.isEmpty()) {
            return erori;
        }
        String perioada = (String) extragere.getClass().getMethod("getPeriod").invoke(extragere);

        String[] ales = randPentru(perioada);
        if (ales == null) {
            return Arrays.asList("Perioada " + perioada + " nu este acoperita de nicio versiune a validatorului " + _name);
        }
        return invoca(implementare(ales), fileName, dbAccess);
    }

    /**
     * Randul cu cea mai tarzie perioada de inceput care nu depaseste perioada data, sau null.
     */
    private String[] randPentru(String perioada) {
        String[] ales = null;
        for (String rand : _dateVersionTable) {
            String[] campuri = rand.split("\\s+");
            if (campuri[0].compareTo(perioada) <= 0 && (ales == null || campuri[0].compareTo(ales[0]) > 0)) {
                ales = campuri;
            }
        }
        return ales;
    }

    private Object implementare(String[] rand) throws Exception {
        String pachet = getClass().getPackage().getName();
        return Class.forName(pachet + ".v" + rand[2] + ".ValidatorImpl").getConstructor().newInstance();
    }

    @SuppressWarnings("unchecked")
    private List<String> invoca(Object validator, String fileName, DECDbAccessRoot dbAccess) throws Exception {
        return (List<String>) validator.getClass().getMethod("validate", String.class, DECDbAccessRoot.class)
                .invoke(validator, fileName, dbAccess);
    }
}
