// Inlocuitor (stub) pentru biblioteca comuna dec: jurnalul scrie la iesirea de erori.
package dec;

public class LogTrace {

    public static void log(String message, int level) {
        System.err.println("[" + level + "] " + message);
    }
}
