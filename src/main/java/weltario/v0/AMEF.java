/*
 * Validates one AMEF element. checkTag reads its attributes in a fixed order from the shared
 * validator. After each read it copies the raw string, the validator's OK flag and any parsed
 * integer or date into fields, because the validator keeps only the latest result. aggregation
 * then uses those fields to apply presence rules tied to tip_activitate and to check nr_taxi
 * against a plate pattern. initialization puts every field back to null, false or 0.
 */
package weltario.v0;

import java.util.Date;
import java.util.regex.Pattern;

public class AMEF extends DataObjectRoot {
    /**
     * Four alternatives, each anchored: one or two codes from the listed prefix set, then two or
     * three digits, then three uppercase letters. For example, "B123ABC" matches (prefix B, three
     * digits, three letters), while "XY12ABC" fails because XY is not in the prefix set.
     */
    private Pattern _autoPattern = Pattern.compile("(^((B|A[BGR]|B[CHNRTVZ]|C[JLSTV]|D[BJ]|G[JLR]|H[DR]|I[FLS]|M[HMS]|NT|OT|PH|S[BJMV]|T[LMR]|V[LNS]))\\d{2}[A-Z]{3}$)|(^((B|A[BGR]|B[CHNRTVZ]|C[JLSTV]|D[BJ]|G[JLR]|H[DR]|I[FLS]|M[HMS]|NT|OT|PH|S[BJMV]|T[LMR]|V[LNS]))\\d{3}[A-Z]{3}$)|(^((B|A[BGR]|B[CHNRTVZ]|C[JLSTV]|D[BJ]|G[JLR]|H[DR]|I[FLS]|M[HMS]|NT|OT|PH|S[BJMV]|T[LMR]|V[LNS])){2}\\d{2}[A-Z]{3}$)|(^((B|A[BGR]|B[CHNRTVZ]|C[JLSTV]|D[BJ]|G[JLR]|H[DR]|I[FLS]|M[HMS]|NT|OT|PH|S[BJMV]|T[LMR]|V[LNS])){2}\\d{3}[A-Z]{3}$)$");

    public static final int TAG_COUNT = 1;
    public static final int ID_INT_AMEF = 0;

    // Attributes

    String _tip;
    boolean _tip_ok;
    String _model;
    boolean _model_ok;
    String _config;
    boolean _config_ok;
    String _serie;
    boolean _serie_ok;
    String _nr_autoriz;
    boolean _nr_autoriz_ok;
    String _data_autoriz;
    Date _data_autoriz_f;
    boolean _data_autoriz_ok;
    String _jud;
    long _jud_f;
    boolean _jud_ok;
    String _loc;
    boolean _loc_ok;
    String _strada;
    boolean _strada_ok;
    String _rest_adr;
    boolean _rest_adr_ok;
    String _tip_activitate;
    long _tip_activitate_f;
    boolean _tip_activitate_ok;
    String _nr_taxi;
    boolean _nr_taxi_ok;

    public AMEF(ValidatorImpl validator, DataObjectRoot parent) {
        super(validator, parent, TAG_COUNT);
    }

    public void checkTag(int id) {
        startValidation(id);

        // Each read is followed at once by copying _attributeOK, since the next nextAttribute call
        // overwrites that flag.
        _tip = _validator.nextAttribute("tip", 100, 4, 1);
        _tip_ok = _validator._attributeOK;
        _model = _validator.nextAttribute("model", 100, 4, 1);
        _model_ok = _validator._attributeOK;
        _config = _validator.nextAttribute("config", 100, 4, 1);
        _config_ok = _validator._attributeOK;
        _serie = _validator.nextAttribute("serie", 50, 4, 1);
        _serie_ok = _validator._attributeOK;
        _nr_autoriz = _validator.nextAttribute("nr_autoriz", 10, 4, 1);
        _nr_autoriz_ok = _validator._attributeOK;
        _data_autoriz = _validator.nextAttribute("data_autoriz", 0, 3, 1);
        // The parsed date sits in the validator's _dateValue only until the next read, so it is
        // copied here.
        _data_autoriz_f = _validator._dateValue;
        _data_autoriz_ok = _validator._attributeOK;
        _jud = _validator.nextAttributeInList(_params._listaCodJud, "jud", 0, 1, 0);
        // The parsed number is captured before the remap below, so _jud_f keeps the original code.
        // For example, an input of 55 leaves _jud as "40" but _jud_f as 55.
        _jud_f = _validator._integerValue;
        // county codes 53-57 are treated as code 40
        if(_jud_f == 53  || _jud_f == 54 || _jud_f == 55 || _jud_f == 56 || _jud_f == 57) {
        	_jud = "40";
        }
        // The remap calls nothing on the validator, so _attributeOK still reflects the jud read.
        _jud_ok = _validator._attributeOK;
        _loc = _validator.nextAttribute("loc", 100, 4, 0);
        _loc_ok = _validator._attributeOK;
        _strada = _validator.nextAttribute("strada", 100, 4, 0);
        _strada_ok = _validator._attributeOK;
        _rest_adr = _validator.nextAttribute("rest_adr", 100, 4, 0);
        _rest_adr_ok = _validator._attributeOK;
        // The interval arguments limit tip_activitate to 1 through 4, and aggregation branches on
        // this parsed value.
        _tip_activitate = _validator.nextAttributeInInterval(1, 4, "tip_activitate", 0, 1, 1);
        _tip_activitate_f = _validator._integerValue;
        _tip_activitate_ok = _validator._attributeOK;
        _nr_taxi = _validator.nextAttribute("nr_taxi", 8, 4, 0);
        _nr_taxi_ok = _validator._attributeOK;

        endValidation(id);
    }

    public void aggregation(int id) {
        // jud and loc must be present exactly when tip_activitate is 3. For example, tip 1 with
        // jud set gives R22, and tip 3 without loc gives R23.1.
        if (_jud != null && _tip_activitate_f != 3) {
            _validator.addError(1, "R22", "", "Daca tip activitate este diferit de 3 atunci atributul jud nu trebuie completat");
        }
        if (_jud == null && _tip_activitate_f == 3) {
            _validator.addError(1, "R22.1", "", "Daca tip activitate este 3 atunci atributul jud trebuie completat");
        }
        if (_loc != null && _tip_activitate_f != 3) {
            _validator.addError(1, "R23", "", "Daca tip activitate este diferit de 3 atunci atributul loc nu trebuie completat");
        }
        if (_loc == null && _tip_activitate_f == 3) {
            _validator.addError(1, "R23.1", "", "Daca tip activitate este 3 atunci atributul loc trebuie completat");
        }
        // strada and rest_adr are only forbidden for tips other than 3; neither has a rule
        // requiring it for tip 3.
        if (_strada != null && _tip_activitate_f != 3) {
            _validator.addError(1, "R23a", "", "Daca tip activitate este diferit de 3 atunci atributul strada nu trebuie completat");
        }
        if (_rest_adr != null && _tip_activitate_f != 3) {
            _validator.addError(1, "R24", "", "Daca tip activitate este diferit de 3 atunci atributul test_adr nu trebuie completat");
        }
        // The else branch runs when nr_taxi is absent or the tip is 2 or 4. There, a missing
        // nr_taxi with tip 2 or 4 gives R26.1.
        if (_nr_taxi != null && (_tip_activitate_f != 2 &&  _tip_activitate_f != 4)) {
            _validator.addError(1, "R26", "", "Daca tip activitate este diferit de 2 sau 4 atunci atributul nr. taxi sau al autoturismului pentru activitate transport alternativ prin platforme digitale nu trebuie completat");
        } else {
            if (_nr_taxi == null && (_tip_activitate_f == 2 || _tip_activitate_f == 4)) {
                _validator.addError(1, "R26.1", "", "Daca tip activitate este 2 sau 4 atunci atributul nr. taxi sau al autoturismului pentru activitate transport alternativ prin platforme digitale trebuie completat");
            }
        }
        // The format check runs whatever the tip is. So with tip 1, an nr_taxi that passed the
        // basic read but fails the pattern raises R26 twice, once above and once here.
        if (_nr_taxi_ok && _nr_taxi != null) {
        	if (!_autoPattern.matcher(_nr_taxi).matches()) {
        		_validator.addError(1, "R26", "", _validator.fillParams("numar auto taxi incorect (@0@)", _nr_taxi));
        	}
        }
    }

    /**
     * Clears every captured value so that no result from an earlier read reaches aggregation.
     */
    public void initialization() {
        _tip = null;
        _tip_ok = false;
        _model = null;
        _model_ok = false;
        _config = null;
        _config_ok = false;
        _serie = null;
        _serie_ok = false;
        _nr_autoriz = null;
        _nr_autoriz_ok = false;
        _data_autoriz = null;
        _data_autoriz_f = null;
        _data_autoriz_ok = false;
        _jud = null;
        _jud_f = 0;
        _jud_ok = false;
        _loc = null;
        _loc_ok = false;
        _strada = null;
        _strada_ok = false;
        _rest_adr = null;
        _rest_adr_ok = false;
        _tip_activitate = null;
        _tip_activitate_f = 0;
        _tip_activitate_ok = false;
        _nr_taxi = null;
        _nr_taxi_ok = false;
    }

}
