// Inlocuitor (stub) pentru biblioteca comuna dec: parametrii din params.properties (classpath);
// o proprietate de sistem cu acelasi nume o inlocuieste pe cea din fisier.
package dec;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class Params {

    private static final Properties _properties = new Properties();

    static {
        try (InputStream in = Params.class.getResourceAsStream("/params.properties")) {
            _properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String[] _listaCodJud = getProperty("listaCodJud").split(",");

    public static String getProperty(String name) {
        return System.getProperty(name, _properties.getProperty(name));
    }
}
