/*
 * Reads a c801 declaration with StAX and hands the root element and each AMEF at depth 2 to the
 * C801 and AMEF objects through initialization, checkTag and aggregation. The attribute helpers
 * read one attribute of the current element, record its name for DataObjectRoot.endValidation, and
 * append any failure to one shared error list. When a DbAccessImpl is given, load steps run after
 * each element is checked, and only while that list is empty. With _extractValuesFlag set to 1,
 * reading stops after the root element, so getPeriod can report the declaration period.
 */
package weltario.v0;

import dec.DECDbAccessRoot;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Citeste declaratia c801 (radacina c801, copii AMEF) si o valideaza prin obiectele C801 si AMEF;
 * cand primeste un DbAccessImpl, o incarca in BD cat timp declaratia nu are erori.
 */
public class ValidatorImpl {

    /**
     * STRICT with uuuu rejects impossible dates such as 31.02.2020 instead of moving them to a
     * nearby valid day.
     */
    private static final DateTimeFormatter _formatData = DateTimeFormatter.ofPattern("dd.MM.uuuu").withResolverStyle(ResolverStyle.STRICT);
    private static final int[] _ponderiCif = {7, 5, 3, 2, 1, 7, 5, 3, 2};
    private static final int[] _ponderiCnp = {2, 7, 9, 1, 4, 6, 3, 5, 8, 2, 7, 9};

    // 1 = se extrage doar perioada declaratiei
    public int _extractValuesFlag;
    /**
     * Counts AMEF start tags and is never reset, so it keeps growing if the same instance
     * validates more than one file.
     */
    int _cntAMEF;

    // starea ultimului atribut citit
    boolean _attributeOK;
    /**
     * nextAttribute resets these three at each call, so range and list checks see only the value
     * just read; a value that is missing or fails to parse leaves _integerValue at 0 and
     * _dateValue at null.
     */
    long _integerValue;
    Date _dateValue;

    XMLStreamReader _reader;
    /**
     * A name is added even when the attribute is absent, so endValidation reports only attributes
     * that were present but never asked for.
     */
    Set<String> _atributeCitite = new HashSet<>();
    /**
     * Errors from the whole file collect here, and once the list is not empty, incarca skips every
     * later load step.
     */
    private List<String> _erori = new ArrayList<>();
    private C801 _c801 = new C801(this, null);
    private AMEF _amef = new AMEF(this, _c801);
    private DbAccessImpl _dbAccess;

    /**
     * nivel is the element depth. A start tag that is not c801 at depth 1 or AMEF at depth 2 gives
     * an ELEMENT error, so an element nested inside AMEF is also refused. A self-closing element
     * such as ALTUL still produces both events, so the depth stays balanced.
     */
    public List<String> validate(String fileName, DECDbAccessRoot dbAccess) {
        _dbAccess = (DbAccessImpl) dbAccess;
        try (InputStream in = new FileInputStream(fileName)) {
            _reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
            int nivel = 0;
            while (_reader.hasNext()) {
                int eveniment = _reader.next();
                if (eveniment == XMLStreamConstants.START_ELEMENT) {
                    nivel++;
                    String nume = _reader.getLocalName();
                    if (nivel == 1 && nume.equals("c801")) {
                        _c801.initialization();
                        _c801.checkTag(C801.ID_INT_C801);
                        // Breaking here skips the load steps and every AMEF, so only the root
                        // attributes are read before getPeriod is called.
                        if (_extractValuesFlag == 1) {
                            break;
                        }
                        // The SPV check runs first; a message from it becomes an error, and the
                        // two inserts that follow are then skipped.
                        incarca(() -> _dbAccess.validareCifInSPV(_c801));
                        incarca(() -> _dbAccess.insertC801(_c801));
                        incarca(() -> _dbAccess.insertC801Con2(_c801));
                    } else if (nivel == 2 && nume.equals("AMEF")) {
                        _cntAMEF++;
                        _amef.initialization();
                        _amef.checkTag(AMEF.ID_INT_AMEF);
                    } else {
                        addError(1, "ELEMENT", pozitie(), fillParams("Elementul @0@ nu este permis aici", nume));
                    }
                } else if (eveniment == XMLStreamConstants.END_ELEMENT) {
                    String nume = _reader.getLocalName();
                    if (nivel == 1 && nume.equals("c801")) {
                        // The certificate and the request are created only at the closing c801
                        // tag, after every AMEF has been aggregated and inserted.
                        _c801.aggregation(C801.ID_INT_C801);
                        incarca(() -> _dbAccess.creareCertificat((int) _c801._decId));
                        incarca(() -> _dbAccess.creareCerere());
                    } else if (nivel == 2 && nume.equals("AMEF")) {
                        _amef.aggregation(AMEF.ID_INT_AMEF);
                        incarca(() -> _dbAccess.insertAMEFCon2(_amef));
                    }
                    // The depth is decreased only after the checks, so they compare the element's
                    // own depth.
                    nivel--;
                }
            }
        } catch (XMLStreamException | IOException e) {
            addError(1, "XML", "", fillParams("Fisierul @0@ nu poate fi citit: @1@", fileName, e.getMessage()));
        }
        return _erori;
    }

    /**
     * Perioada declaratiei, aaaa-ll, dupa ce checkTag a citit an_r si luna_r.
     */
    public String getPeriod() {
        // Zero padding makes the result comparable as a string, for example year 2020 and month 3
        // give "2020-03".
        return String.format("%04d-%02d", _c801._an_r_f, _c801._luna_r_f);
    }

    /**
     * Un pas de incarcare ruleaza doar cu DbAccessImpl si cat timp declaratia nu are erori; un
     * raspuns nenul devine eroare si opreste incarcarea.
     */
    private void incarca(Supplier<String> pas) {
        if (_dbAccess != null && _erori.isEmpty()) {
            String rezultat = pas.get();
            if (rezultat != null) {
                addError(1, "INCARCARE", "", rezultat);
            }
        }
    }

    /**
     * Citeste atributul: tip 1 numar intreg, 3 data zz.ll.aaaa, 4 text; maxLen 0 nu verifica
     * lungimea; mandatory 1 il face obligatoriu. Intoarce null cand lipseste sau e gol.
     */
    public String nextAttribute(String name, int maxLen, int type, int mandatory) {
        _attributeOK = true;
        _integerValue = 0;
        _dateValue = null;
        _atributeCitite.add(name);
        String valoare = _reader.getAttributeValue(null, name);
        // An empty value counts as missing; a mandatory one gives only OBLIGATORIU, and the type
        // checks do not run.
        if (valoare == null || valoare.isEmpty()) {
            if (mandatory == 1) {
                eroareAtribut("OBLIGATORIU", "Atributul @0@ este obligatoriu", name);
            }
            return null;
        }
        // A length error does not stop the type check, but it clears _attributeOK, so the range
        // and list checks are then skipped.
        if (maxLen > 0 && valoare.length() > maxLen) {
            eroareAtribut("LUNGIME", "Atributul @0@ (@1@) depaseste lungimea maxima @2@", name, valoare, maxLen);
        }
        if (type == 1) {
            try {
                _integerValue = Long.parseLong(valoare);
            } catch (NumberFormatException e) {
                eroareAtribut("NUMAR", "Atributul @0@ (@1@) nu este numar intreg", name, valoare);
            }
        } else if (type == 3) {
            try {
                // The date is taken at the start of the day in the JVM's default time zone.
                _dateValue = Date.from(LocalDate.parse(valoare, _formatData).atStartOfDay(ZoneId.systemDefault()).toInstant());
            } catch (DateTimeParseException e) {
                eroareAtribut("DATA", "Atributul @0@ (@1@) nu este o data valida zz.ll.aaaa", name, valoare);
            }
        }
        return valoare;
    }

    public String nextAttributeInInterval(long min, long max, String name, int maxLen, int type, int mandatory) {
        String valoare = nextAttribute(name, maxLen, type, mandatory);
        // Only a value that passed nextAttribute is range-checked; for types other than 1,
        // _integerValue is 0, so the range is tested against 0.
        if (valoare != null && _attributeOK && (_integerValue < min || _integerValue > max)) {
            eroareAtribut("INTERVAL", "Atributul @0@ (@1@) nu este in intervalul [@2@, @3@]", name, valoare, min, max);
        }
        return valoare;
    }

    public String nextAttributeInList(String[] list, String name, int maxLen, int type, int mandatory) {
        String valoare = nextAttribute(name, maxLen, type, mandatory);
        // The match is exact and case-sensitive, so "05" does not match "5".
        if (valoare != null && _attributeOK && !Arrays.asList(list).contains(valoare)) {
            eroareAtribut("LISTA", "Atributul @0@ (@1@) nu este in lista valorilor permise", name, valoare);
        }
        return valoare;
    }

    public String nextAttributeAsCif(String name, int mandatory) {
        return nextAttributeCuControl(name, mandatory, ValidatorImpl::cifValid, "CIF", "un CIF");
    }

    public String nextAttributeAsNif(String name, int mandatory) {
        return nextAttributeCuControl(name, mandatory, ValidatorImpl::cnpValid, "CNP", "un CNP/NIF");
    }

    private String nextAttributeCuControl(String name, int mandatory, Predicate<String> valid, String code, String tip) {
        // Type 4 with maxLen 0 skips the length and type checks, so only the control digit
        // decides; a missing value gives at most OBLIGATORIU.
        String valoare = nextAttribute(name, 0, 4, mandatory);
        if (valoare != null && !valid.test(valoare)) {
            eroareAtribut(code, "Atributul @0@ (@1@) nu este @2@ valid", name, valoare, tip);
        }
        return valoare;
    }

    /**
     * CIF: 2-10 cifre, ultima de control (ponderi 753217532 pe corpul aliniat la dreapta; suma x 10
     * mod 11, 10 devine 0).
     */
    private static boolean cifValid(String cif) {
        if (!cif.matches("\\d{2,10}")) {
            return false;
        }
        int suma = 0;
        // The shift right-aligns the body, so its last digit always gets the last weight, 2. For
        // 18547290 the shift is 2, the sum is 111, and 1110 % 11 = 10, which becomes 0 and matches
        // the final 0.
        int deplasare = 10 - cif.length();
        for (int i = 0; i < cif.length() - 1; i++) {
            suma += (cif.charAt(i) - '0') * _ponderiCif[deplasare + i];
        }
        return suma * 10 % 11 % 10 == cif.charAt(cif.length() - 1) - '0';
    }

    /**
     * CNP, sau NIF care incepe cu 9: 13 cifre, ultima de control (ponderi 279146358279; suma mod
     * 11, 10 devine 1).
     */
    private static boolean cnpValid(String cnp) {
        if (!cnp.matches("\\d{13}")) {
            return false;
        }
        int suma = 0;
        for (int i = 0; i < 12; i++) {
            suma += (cnp.charAt(i) - '0') * _ponderiCnp[i];
        }
        // For 1800101221144 the sum is 136 and 136 % 11 = 4, which matches the last digit.
        int control = suma % 11 == 10 ? 1 : suma % 11;
        return control == cnp.charAt(12) - '0';
    }

    private void eroareAtribut(String code, String template, Object... params) {
        // Clearing the flag stops nextAttributeInInterval and nextAttributeInList from adding a
        // second error for the same value.
        _attributeOK = false;
        addError(1, code, pozitie(), fillParams(template, params));
    }

    String pozitie() {
        // Gives the current element's local name and line, for example "AMEF linia 12".
        return fillParams("@0@ linia @1@", _reader.getLocalName(), _reader.getLocation().getLineNumber());
    }

    public void addError(int level, String code, String detail, String message) {
        // Gives "[CODE] detail: message", or "[CODE]: message" when the detail is empty; the tests
        // cut each entry at the first ']' to get its code.
        _erori.add("[" + code + "]" + (detail.isEmpty() ? "" : " " + detail) + ": " + message.trim());
    }

    public String fillParams(String template, Object... params) {
        for (int i = 0; i < params.length; i++) {
            // Placeholders are replaced in index order, so "@0@" receives the first parameter.
            template = template.replace("@" + i + "@", String.valueOf(params[i]));
        }
        return template;
    }
}
