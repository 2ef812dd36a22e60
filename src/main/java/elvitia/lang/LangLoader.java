/*
 * Reads the UI strings for the current language from the classpath resource named lang plus
 * ".txt", one string per line, into a static array indexed by line number from zero. lang must be
 * set before load is called.
 */
package elvitia.lang;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LangLoader {
    public static String[] texts;
    public static String lang;

    public static void load() {
        try {
            InputStream is = LangLoader.class.getResourceAsStream(lang +".txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            texts = new String[740];
            String line;
            int i = 0;
            while ((line = br.readLine()) != null) {
                texts[i] = line;
                i++;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
