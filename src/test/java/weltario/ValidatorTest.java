/*
 * These tests validate edited copies of samples/c801.xml through weltario.Validator without a
 * database and compare only the bracketed error codes. fisier applies old/new text pairs and
 * writes the result to a temporary directory, and coduri reduces each error to its "[CODE]"
 * prefix. Expected codes are listed in the order the validator reports them.
 */
package weltario;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Validarea prin weltario.Validator, ca in exemplul gazdei, pe variante ale samples/c801.xml.
 */
class ValidatorTest {

    @TempDir
    Path _dir;

    /**
     * Scrie exemplul cu inlocuirile date (text vechi, text nou, ...).
     */
    private String fisier(String... inlocuiri) throws Exception {
        String xml = Files.readString(Path.of("samples/c801.xml"));
        for (int i = 0; i < inlocuiri.length; i += 2) {
            // Each text to be replaced must occur in the sample; otherwise a changed sample could
            // leave the file unchanged and the test would still pass.
            assertTrue(xml.contains(inlocuiri[i]), inlocuiri[i]);
            xml = xml.replace(inlocuiri[i], inlocuiri[i + 1]);
        }
        Path fisier = _dir.resolve("c801.xml");
        Files.writeString(fisier, xml);
        return fisier.toString();
    }

    private List<String> coduri(String... inlocuiri) throws Exception {
        return new Validator().validate(fisier(inlocuiri), null).stream()
                .map(eroare -> eroare.substring(0, eroare.indexOf(']') + 1)).collect(Collectors.toList());
    }

    @Test
    void exemplulEsteValid() throws Exception {
        assertEquals(List.of(), coduri());
    }

    @Test
    void verificarileAtributelor() throws Exception {
        // Each replacement breaks one check. For example, replacing "</c801>" with
        // "<ALTUL/></c801>" adds an element at depth 2 and gives ELEMENT, and adding extra="1"
        // gives ATRIBUT.
        assertEquals(List.of("[INTERVAL]", "[CIF]", "[OBLIGATORIU]", "[CNP]", "[NUMAR]", "[LUNGIME]", "[DATA]", "[LISTA]",
                        "[ATRIBUT]", "[ELEMENT]", "[R3]"),
                coduri("totalPlata_A=\"2\"", "totalPlata_A=\"1000000000000000\"", "cif=\"18547290\"", "cif=\"18547291\"",
                        "den_soc=\"SC Exemplu SRL\"", "den_soc=\"\"", "cif_rep=\"1800101221144\"", "cif_rep=\"1800101221145\"",
                        "nr_ci_rep=\"123456\"", "nr_ci_rep=\"12a\"", "nr_autoriz=\"A123\"", "nr_autoriz=\"A1234567890\"",
                        "data_autoriz=\"10.02.2020\"", "data_autoriz=\"31.02.2020\"", "jud=\"53\"", "jud=\"47\"",
                        "nr_autoriz=\"A124\"", "nr_autoriz=\"A124\" extra=\"1\"", "</c801>", "<ALTUL/></c801>"));
    }

    @Test
    void reguliC801() throws Exception {
        // Replacing serie_ci_rep="RX" with an empty string removes that attribute altogether.
        assertEquals(List.of("[R3]", "[R12]"), coduri("totalPlata_A=\"2\"", "totalPlata_A=\"3\"", "serie_ci_rep=\"RX\"", ""));
        assertEquals(List.of("[R10]"), coduri("tip_act=\"1\"", "tip_act=\"2\""));
        assertEquals(List.of("[R10]"), coduri("cif_rep=\"1800101221144\"", "cif_rep=\"9000000001236\""));
    }

    @Test
    void reguliAMEF() throws Exception {
        assertEquals(List.of("[R22]", "[R23]", "[R23a]", "[R24]", "[R26.1]", "[R22.1]", "[R23.1]", "[R26]", "[R26]"),
                coduri("tip_activitate=\"3\"", "tip_activitate=\"4\"", "tip_activitate=\"2\"", "tip_activitate=\"3\"",
                        "nr_taxi=\"B123ABC\"", "nr_taxi=\"B1ABC\""));
    }

    @Test
    void perioadaInainteDe2018_06EsteRefuzata() throws Exception {
        // When the version table has no row starting at or before 2018-05, the stub ValidatorRoot
        // returns only this message, without codes.
        assertEquals(List.of("Perioada 2018-05 nu este acoperita de nicio versiune a validatorului c801"),
                new Validator().validate(fisier("an_r=\"2020\" luna_r=\"3\"", "an_r=\"2018\" luna_r=\"5\""), null));
    }
}
