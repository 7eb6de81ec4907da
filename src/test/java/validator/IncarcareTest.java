/*
 * These tests run Example.run in load mode on samples/c801.xml against the database named by the
 * conDec parameter, and compare the printed output and row counts. Before each test the whole
 * /c801.sql schema is applied again, so each test starts from the script's initial data. The
 * helpers capture what Example prints and read single counts back over this test's own connection.
 */
package validator;

import dec.Params;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Incarcarea prin exemplul gazdei in PostgreSQL-ul local; fiecare test aplica schema din nou.
 */
class IncarcareTest {

    private Connection _conexiune;

    @BeforeEach
    void aplicaSchema() throws Exception {
        // This connection is separate from the one Example opens and keeps the default
        // auto-commit, so rows inserted here are visible to the load.
        _conexiune = DriverManager.getConnection(Params.getProperty("conDec"));
        try (InputStream in = getClass().getResourceAsStream("/c801.sql"); Statement st = _conexiune.createStatement()) {
            // The whole script is sent in one execute call.
            st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @AfterEach
    void inchide() throws Exception {
        // Removes the conAmef override set by conexiuneIndisponibila; the stub Params prefers
        // system properties, so a leftover value would reach later tests.
        System.clearProperty("conAmef");
        _conexiune.close();
    }

    private String incarca(String... args) throws Exception {
        ByteArrayOutputStream iesire = new ByteArrayOutputStream();
        Example.run(args, new PrintStream(iesire, true, StandardCharsets.UTF_8));
        return iesire.toString(StandardCharsets.UTF_8);
    }

    /**
     * Reads the first column of the first row, which is meant for single count(*) queries.
     */
    private long numar(String sql) throws Exception {
        try (Statement st = _conexiune.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    private void cifInSPV() throws Exception {
        try (Statement st = _conexiune.createStatement()) {
            // Registers the sample's CIF, without which the SPV check refuses the load, as
            // cifFaraContSPVEsteRefuzat shows.
            st.execute("insert into inreg_ivg values (18547290)");
        }
    }

    @Test
    void incarcaExemplul() throws Exception {
        cifInSPV();
        String iesire = incarca("samples/c801.xml", "incarcare");
        // A clean load prints state 0 on the end_declaratie line and ends with "0 erori".
        assertTrue(iesire.startsWith("end_declaratie: Declaratia C801-1 din ") && iesire.endsWith("are starea 0\n0 erori\n"), iesire);
        assertEquals(1, numar("select count(*) from c801_loader.declaratie join c801_loader.c801 using (dec_id, nr_inregistrare, data_inregistrare, cif)"));
        assertEquals(2, numar("select count(*) from c801_loader.amef where dec_id = 1"));
        assertEquals(1, numar("select count(*) from c801_loader.amef where jud = '40'"));
        assertEquals(1, numar("select count(*) from c801_loader.certificat where dec_id = 1"));
        assertEquals(1, numar("select count(*) from cereri_servicii.cerere where parametri = 'decId=1;certificatId=1'"));
    }

    @Test
    void cifFaraContSPVEsteRefuzat() throws Exception {
        String iesire = incarca("samples/c801.xml", "incarcare");
        // The refusal is an INCARCARE error and the transaction is rolled back, so all four tables
        // stay empty.
        assertTrue(iesire.contains("[INCARCARE]: Nu exista un cont SPV pt. CIF-ul din declaratie"), iesire);
        assertEquals(0, numar("select count(*) from c801_loader.declaratie") + numar("select count(*) from c801_loader.c801")
                + numar("select count(*) from c801_loader.amef") + numar("select count(*) from cereri_servicii.cerere"));
    }

    @Test
    void inlocuireaStergeDeclaratiaAnterioara() throws Exception {
        cifInSPV();
        incarca("samples/c801.xml", "incarcare");
        // The third argument, 1, makes Example pass decIdRef 1 with flag 1 to connectDB2; the old
        // rows for dec_id 1 disappear and the new AMEF rows are stored under dec_id 2.
        incarca("samples/c801.xml", "incarcare", "1");
        assertEquals(0, numar("select count(*) from c801_loader.c801 where dec_id = 1")
                + numar("select count(*) from c801_loader.amef where dec_id = 1") + numar("select count(*) from c801_loader.certificat where dec_id = 1"));
        assertEquals(2, numar("select count(*) from c801_loader.amef where dec_id = 2"));
    }

    @Test
    void conexiuneIndisponibila() throws Exception {
        cifInSPV();
        System.setProperty("conAmef", "jdbc:postgresql://127.0.0.1:5432/nimic?user=postgres");
        PrintStream err = System.err;
        ByteArrayOutputStream jurnal = new ByteArrayOutputStream();
        // Standard error is captured because LogTrace in the stub writes there, and it is restored
        // in finally even if the assertion fails.
        System.setErr(new PrintStream(jurnal, true, StandardCharsets.UTF_8));
        try {
            assertTrue(incarca("samples/c801.xml", "incarcare").endsWith("1 erori\n"));
        } finally {
            System.setErr(err);
        }
        assertTrue(jurnal.toString(StandardCharsets.UTF_8).contains("conectare la BD secundara (cod 4): Conexiunea conAmef nu poate fi deschisa"), jurnal.toString());
        assertEquals(0, numar("select count(*) from c801_loader.declaratie") + numar("select count(*) from c801_loader.c801"));
    }
}
