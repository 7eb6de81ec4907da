// Inlocuitor (stub) pentru furnizorul de conexiuni al gazdei: deschide conexiuni JDBC la URL-ul
// dat in parametri (dec.Params) pentru fiecare nume de conexiune.
package validator;

import dec.Params;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DECConnection {

    private static final List<Connection> _conexiuni = new ArrayList<>();
    private static String _eroareConectare;

    /**
     * Conexiune fara auto-commit, sau null cand nu se poate conecta (motivul in
     * getEroareConectare).
     */
    public static Connection getConnection(String name) {
        try {
            Connection conexiune = DriverManager.getConnection(Params.getProperty(name));
            conexiune.setAutoCommit(false);
            _conexiuni.add(conexiune);
            return conexiune;
        } catch (SQLException e) {
            _eroareConectare = "Conexiunea " + name + " nu poate fi deschisa: " + e.getMessage();
            return null;
        }
    }

    public static String getEroareConectare() {
        return _eroareConectare;
    }

    /**
     * Inchide conexiunile deschise; ce nu s-a confirmat se pierde.
     */
    public static void terminareAgentLaFinalDeclaratie() {
        for (Connection conexiune : _conexiuni) {
            try {
                conexiune.close();
            } catch (SQLException e) {
            }
        }
        _conexiuni.clear();
    }
}
