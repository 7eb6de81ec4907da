// Inlocuitor (stub) pentru biblioteca comuna dec: baza accesului la BD a validatoarelor.
package dec;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class DECDbAccessRoot {

    protected Connection _connection;

    public String connectDB(Connection conn) {
        _connection = conn;
        return null;
    }

    /**
     * Parametrul de iesire 1 este textul, 2 codul; un cod peste 1 este eroare.
     */
    public String establishResults(CallableStatement cstmt, String operatie) throws SQLException {
        return establishResults(cstmt.getString(1), cstmt.getInt(2), operatie);
    }

    /**
     * Intoarce null cand codul nu e de eroare; altfel scrie in jurnal si intoarce mesajul.
     */
    public String establishResults(String mesaj, int cod, String operatie) {
        if (cod <= 1) {
            return null;
        }
        String rezultat = "Eroare la " + operatie + " (cod " + cod + "): " + mesaj;
        LogTrace.log(rezultat, 2);
        return rezultat;
    }
}
