// Exemplu: face partea gazdei care incarca pluginul weltario.Validator.
//   Example <fisier.xml>                          valideaza declaratia
//   Example <fisier.xml> incarcare [decIdRef]     o valideaza si o incarca in BD (inlocuind decIdRef)
package validator;

import weltario.Validator;
import weltario.v0.DbAccessImpl;

import java.io.PrintStream;
import java.sql.Connection;
import java.util.List;

public class Example {

    public static void main(String[] args) throws Exception {
        System.exit(run(args, System.out));
    }

    /**
     * Tipareste fiecare eroare pe un rand, apoi numarul lor; intoarce 0 fara erori, 1 altfel.
     */
    public static int run(String[] args, PrintStream out) throws Exception {
        if (args.length < 2 || !args[1].equals("incarcare")) {
            return tipareste(new Validator().validate(args[0], null), out);
        }
        Connection conexiune = DECConnection.getConnection("conDec");
        if (conexiune == null) {
            out.println(DECConnection.getEroareConectare());
            return 1;
        }
        DbAccessImpl dbAccess = new DbAccessImpl();
        String eroare = dbAccess.connectDB(conexiune);
        if (eroare != null) {
            out.println(eroare);
            return 1;
        }
        long decIdRef = args.length > 2 ? Long.parseLong(args[2]) : 0;
        dbAccess.connectDB2(decIdRef, args.length > 2 ? 1 : 0);
        List<String> erori = new Validator().validate(args[0], dbAccess);
        out.println("end_declaratie: " + dbAccess.endDeclaratie(erori.isEmpty() ? 0 : -1));
        if (!conexiune.isClosed()) {
            if (erori.isEmpty()) {
                conexiune.commit();
            } else {
                conexiune.rollback();
            }
        }
        DECConnection.terminareAgentLaFinalDeclaratie();
        return tipareste(erori, out);
    }

    private static int tipareste(List<String> erori, PrintStream out) {
        for (String eroare : erori) {
            out.println(eroare);
        }
        out.println(erori.size() + " erori");
        return erori.isEmpty() ? 0 : 1;
    }
}
