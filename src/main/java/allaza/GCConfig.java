/*
 * Reads gcconfig.json from the app's assets into a new GCConfig and publishes it through the
 * static field C, where ProductsQuery reads the product IDs. Only googleplay.products[].ProductID
 * is taken from the JSON. The list is built in a local object and C is assigned once at the end.
 * After a read or JSON error, the error is logged and C holds only the products added before it.
 */
package allaza;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import allaza.utilities.Log;

/**
 * The SDK's settings, read by Rockstar.init from the asset gcconfig.json.
 */
public class GCConfig {
    private static final Log log = new Log("GCConfig");

    public static GCConfig C = new GCConfig();

    public GooglePlayConfig googleplay = new GooglePlayConfig();

    public static class GooglePlayConfig {
        public ArrayList<Product> products = new ArrayList<>();

        public static class Product {
            /**
             * "$package" stands for the app's package name.
             */
            public String ProductID;
        }
    }

    static void load(Context context) {
        GCConfig config = new GCConfig();
        try (InputStream in = GCFileSystem.open(context, "gcconfig.json")) {
            JSONArray products = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("googleplay").getJSONArray("products");
            for (int x = 0; x < products.length(); x++) {
                GooglePlayConfig.Product product = new GooglePlayConfig.Product();
                // getString throws when ProductID is absent, which ends the loop, so only the
                // entries before it are kept.
                product.ProductID = products.getJSONObject(x).getString("ProductID");
                config.googleplay.products.add(product);
            }
        } catch (IOException | JSONException e) {
            log.error("gcconfig.json could not be read", e, false);
        }
        C = config;
    }
}
