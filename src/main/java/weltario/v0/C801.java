/*
 * Validates the C801 root element. checkTag reads the reporting year and month first. In extract
 * mode it returns right after them; otherwise it goes on to the total, the company and the
 * representative attributes, copying each value and OK flag from the shared validator. aggregation
 * checks the total against the validator's AMEF count and checks the representative's document
 * type against cif_rep and serie_ci_rep. initialization resets every captured field.
 */
package weltario.v0;

import dec.DECConst;

import java.util.Date;

public class C801 extends DataObjectRoot {

    public static final int TAG_COUNT = 1;
    public final static int ID_INT_C801 = 0;

    // Attributes

    long _decId;
    String _nrInregistrare;
    String _dataInregistrare;

    String _an_r;
    long _an_r_f;
    boolean _an_r_ok;
    String _luna_r;
    long _luna_r_f;
    boolean _luna_r_ok;
    String _totalPlata_A;
    long _totalPlata_A_f;
    boolean _totalPlata_A_ok;
    String _cif;
    boolean _cif_ok;
    String _den_soc;
    boolean _den_soc_ok;
    String _adresa_soc;
    boolean _adresa_soc_ok;
    String _cif_rep;
    boolean _cif_rep_ok;
    String _nume_rep;
    boolean _nume_rep_ok;
    String _adresa_rep;
    boolean _adresa_rep_ok;
    String _tip_act;
    long _tip_act_f;
    boolean _tip_act_ok;
    String _data_ci_rep;
    Date _data_ci_rep_f;
    boolean _data_ci_rep_ok;
    String _serie_ci_rep;
    boolean _serie_ci_rep_ok;
    String _nr_ci_rep;
    long _nr_ci_rep_f;
    boolean _nr_ci_rep_ok;
    String _eliberat_ci_rep;
    boolean _eliberat_ci_rep_ok;
    String _calitate_rep;
    boolean _calitate_rep_ok;

    public C801(ValidatorImpl validator, DataObjectRoot parent) {
        super(validator, parent, TAG_COUNT);
    }

    public void checkTag(int id) {
        startValidation(id);

        // The year must fall between 2018 and 2100, and the month on the next read between 1 and
        // 12.
        _an_r = _validator.nextAttributeInInterval(2018, 2100, "an_r", 0, 1, 1);
        _an_r_f = _validator._integerValue;
        _an_r_ok = _validator._attributeOK;
        _luna_r = _validator.nextAttributeInInterval(1, 12, "luna_r", 0, 1, 1);
        _luna_r_f = _validator._integerValue;
        _luna_r_ok = _validator._attributeOK;
        // only the reporting period is needed when extracting values
        if (_validator._extractValuesFlag == 1) {
            return;
        }
        // The bounds for the total come from the DECConst constants, and the parsed value feeds
        // the R3 count check.
        _totalPlata_A = _validator.nextAttributeInInterval(DECConst.M_LONG_15, DECConst.LONG_15, "totalPlata_A", 0, 1, 1);
        _totalPlata_A_f = _validator._integerValue;
        _totalPlata_A_ok = _validator._attributeOK;
        // cif is checked with nextAttributeAsCif, while cif_rep below uses nextAttributeAsNif, so
        // the two identifiers go through different validator checks.
        _cif = _validator.nextAttributeAsCif("cif", 1);
        _cif_ok = _validator._attributeOK;
        _den_soc = _validator.nextAttribute("den_soc", 200, 4, 1);
        _den_soc_ok = _validator._attributeOK;
        _adresa_soc = _validator.nextAttribute("adresa_soc", 200, 4, 1);
        _adresa_soc_ok = _validator._attributeOK;
        _cif_rep = _validator.nextAttributeAsNif("cif_rep", 1);
        _cif_rep_ok = _validator._attributeOK;
        _nume_rep = _validator.nextAttribute("nume_rep", 100, 4, 1);
        _nume_rep_ok = _validator._attributeOK;
        _adresa_rep = _validator.nextAttribute("adresa_rep", 200, 4, 1);
        _adresa_rep_ok = _validator._attributeOK;
        // tip_act is limited to 1 or 2; aggregation ties it to the first digit of cif_rep.
        _tip_act = _validator.nextAttributeInInterval(1, 2, "tip_act", 0, 1, 1);
        _tip_act_f = _validator._integerValue;
        _tip_act_ok = _validator._attributeOK;
        _data_ci_rep = _validator.nextAttribute("data_ci_rep", 0, 3, 1);
        _data_ci_rep_f = _validator._dateValue;
        _data_ci_rep_ok = _validator._attributeOK;
        _serie_ci_rep = _validator.nextAttribute("serie_ci_rep", 6, 4, 0);
        _serie_ci_rep_ok = _validator._attributeOK;
        // The document number is bounded by DECConst constants and kept as a long in _nr_ci_rep_f.
        _nr_ci_rep = _validator.nextAttributeInInterval(DECConst.LONG_0, DECConst.LONG_10, "nr_ci_rep", 0, 1, 1);
        _nr_ci_rep_f = _validator._integerValue;
        _nr_ci_rep_ok = _validator._attributeOK;
        _eliberat_ci_rep = _validator.nextAttribute("eliberat_ci_rep", 50, 4, 1);
        _eliberat_ci_rep_ok = _validator._attributeOK;
        _calitate_rep = _validator.nextAttribute("calitate_rep", 100, 4, 1);
        _calitate_rep_ok = _validator._attributeOK;

        endValidation(id);
    }

    public void aggregation(int id) {
    	// The parsed total must equal _cntAMEF, the AMEF count held on the validator. For example,
    	// a total of 3 with two AMEF elements gives R3, and the message shows the raw string "3"
    	// and "2".
    	if(_totalPlata_A_f != _validator._cntAMEF) {
    		_validator.addError(1, "R3", "",  _validator.fillParams(" TotalPlata_A (@0@) este diferit de numar aparitii AMEF (@1@)", _totalPlata_A,Long.toString(_validator._cntAMEF)));
    	}
       
        // A cif_rep starting with "9" requires tip_act 2, and any other cif_rep requires tip_act
        // 1. Both rules need tip_act present, so a missing tip_act raises neither. For example,
        // "9…" with tip_act 1 gives R10.
        if (_cif_rep  != null && _cif_rep.startsWith("9") && _tip_act != null && _tip_act_f != 2) {
        	_validator.addError(1, "R10", "", _validator.fillParams(" Daca cif_rep este NIF (@0@) atunci tip_act = 2 ", _cif_rep));
        }
        if (_cif_rep != null && !_cif_rep.startsWith("9") && _tip_act != null && _tip_act_f != 1) {
            _validator.addError(1, "R10", "", _validator.fillParams(" Daca cif_rep este CNP (@0@) atunci tip_act = 1 ", _cif_rep));
        }
        // Document type 1 requires serie_ci_rep. With type 2, a missing series is not flagged
        // here.
        if (_tip_act != null && _tip_act_f == 1 && _serie_ci_rep == null) {
        	_validator.addError(1, "R12", "", _validator.fillParams(" Daca tip_act este 1 atunci serie_ci_rep trebuie completat "));
        }
    }

    /**
     * Clears every field that checkTag sets, so that no result from an earlier read reaches
     * aggregation.
     */
    public void initialization() {
        _an_r = null;
        _an_r_f = 0;
        _an_r_ok = false;
        _luna_r = null;
        _luna_r_f = 0;
        _luna_r_ok = false;
        _totalPlata_A = null;
        _totalPlata_A_f = 0;
        _totalPlata_A_ok = false;
        _cif = null;
        _cif_ok = false;
        _den_soc = null;
        _den_soc_ok = false;
        _adresa_soc = null;
        _adresa_soc_ok = false;
        _cif_rep = null;
        _cif_rep_ok = false;
        _nume_rep = null;
        _nume_rep_ok = false;
        _adresa_rep = null;
        _adresa_rep_ok = false;
        _tip_act = null;
        _tip_act_f = 0;
        _tip_act_ok = false;
        _data_ci_rep = null;
        _data_ci_rep_f = null;
        _data_ci_rep_ok = false;
        _serie_ci_rep = null;
        _serie_ci_rep_ok = false;
        _nr_ci_rep = null;
        _nr_ci_rep_f = 0;
        _nr_ci_rep_ok = false;
        _eliberat_ci_rep = null;
        _eliberat_ci_rep_ok = false;
        _calitate_rep = null;
        _calitate_rep_ok = false;
    }

}
