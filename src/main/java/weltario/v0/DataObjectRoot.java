package weltario.v0;

import dec.Params;

/**
 * Baza obiectelor de date (C801, AMEF): legatura cu validatorul, parametrii si evidenta
 * atributelor citite din elementul curent.
 */
public abstract class DataObjectRoot {

    protected ValidatorImpl _validator;
    protected Params _params = new Params();

    /**
     * Only the validator is kept; parent and tagCount are not stored here.
     */
    public DataObjectRoot(ValidatorImpl validator, DataObjectRoot parent, int tagCount) {
        _validator = validator;
    }

    public abstract void checkTag(int id);

    public abstract void aggregation(int id);

    public abstract void initialization();

    /**
     * Incepe evidenta atributelor citite pentru elementul curent.
     */
    protected void startValidation(int id) {
        // The set lives on the validator and is shared by every data object, so one element's
        // checks must end before the next element's start.
        _validator._atributeCitite.clear();
    }

    /**
     * Raporteaza fiecare atribut al elementului pe care checkTag nu l-a citit.
     */
    protected void endValidation(int id) {
        // Only attributes present on the element are reported, matched by local name. A name asked
        // for but missing from the element is never an error here.
        for (int i = 0; i < _validator._reader.getAttributeCount(); i++) {
            String nume = _validator._reader.getAttributeLocalName(i);
            if (!_validator._atributeCitite.contains(nume)) {
                _validator.addError(1, "ATRIBUT", _validator.pozitie(), _validator.fillParams("Atributul @0@ nu este permis", nume));
            }
        }
    }
}
