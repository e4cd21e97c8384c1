package allaza;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up translations in an ordered list of locale tables. Earlier tables take priority.
 */
public class Lang {


    /**
     * Parallel lists: entry i of translationLocales names table i of translations.
     */
    private static ArrayList<HashMap<String, String>> translations = new ArrayList<>();
    private static ArrayList<String> translationLocales = new ArrayList<>();

    public static String currentLocale() {
        if (translationLocales.size() > 0)
            return translationLocales.get(0);
        else
            return null;
    }

    /**
     * Replacements come in pairs: ("{n}", "3") turns "x {n}" into "x 3". An odd count throws. So
     * does a null default when no table has the key and replacements are given.
     */
    public static String get(String key, String def, String... replacements) {
        String result = def;
        for (HashMap<String, String> t : translations) {
            String r = t.get(key);
            if (r != null) {
                result = r;
                break;
            }
        }

        for (int x = 0; x < replacements.length; x += 2) {
            result = result.replace(replacements[x], replacements[x + 1]);
        }

        return result;
    }

    static Locale getCurrentLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Lenient mode compares only the language part, so "pt-BR" matches "lang_pt-PT.json". Strict
     * mode needs the exact file name.
     */
    private static boolean match(String current, String test, boolean lenient) {
        if (lenient) {
            String [] parts = current.split("-");
            String [] parts2 = test.replace("lang_", "").replace(".json", "").split("-");

            return parts[0].equals(parts2[0]);
        } else {
            return ("lang_" + current + ".json").equals(test);
        }
    }

    /**
     * Returns null only when the file cannot be opened. A read or parse error gives an empty or
     * partial map.
     */
    private static HashMap<String, String> readLocale(Context context, String candidate) {
        HashMap<String, String> result = new HashMap<>();

        InputStream inputStream = GCFileSystem.open(context, candidate);
        if (inputStream == null)
            return null;

        try {
            char buffer[] = new char[10240];
            StringBuilder sb = new StringBuilder();
            Reader in = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            int read;
            // read returns -1 at end of stream, which stops the loop.
            while ((read = in.read(buffer, 0, buffer.length)) > 0) {
                sb.append(buffer, 0, read);
            }
            inputStream.close();

            JSONObject obj = new JSONObject(sb.toString());
            Iterator<String> keys = obj.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                String val = obj.getString(key);

                if (val != null) {
                    result.put(key, val);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void setLocalePriority(Context context, String [] extraLocales, boolean multinational) {
        // In multinational mode the first successful load is kept. Otherwise the tables are
        // rebuilt on every call.
        if (multinational && translations != null && translations.size() > 0) {
            return;
        }

        ArrayList<String> locales = new ArrayList<>();
        // Explicit locales are added before the system locale, so they take priority over it.
        for (int x=0; x != extraLocales.length; x++) {
            locales.add(extraLocales[x]);
        }

        Locale loc = getCurrentLocale(context);
        if (loc != null) {
            String systemLocale = loc.toLanguageTag();
            if (systemLocale != null) {
                locales.add(systemLocale);
            }
        }

        for (int x=0; x < locales.size(); x++) {
            String locale = locales.get(x);
            // Maps script subtags to region codes, so "zh-Hant-HK" becomes "zh-TW".
            if (locale.toLowerCase().startsWith("zh-hans")) {
                locales.set(x, "zh-CN");
            } else if (locale.toLowerCase().startsWith("zh-hant")) {
                locales.set(x, "zh-TW");
            } else {
                locales.set(x, locale);
            }
        }


        translations = new ArrayList<>();
        translationLocales = new ArrayList<>();

        String [] candidates = GCFileSystem.list(context, "lang/");

        for (String want : locales) {
            boolean [] states = new boolean[] {
                    false,
                    true
            };
            // Exact matches come before lenient ones. A file can load more than once, because it
            // matches in both passes or for several wanted locales.
            for (boolean lenient : states) {
                for (String candidate : candidates) {
                    if (match(want, candidate, lenient)) {
                        HashMap<String, String> language = readLocale(context, "lang/" + candidate);
                        if (language != null) {
                            translations.add(language);
                            translationLocales.add(candidate.replace(".json", "").replace("lang_", ""));
                        }
                    }
                }
            }
        }


    }

}
