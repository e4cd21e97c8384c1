// Stand-in for the sign-in service: it keeps one account id on this device, from launch to launch.
// Callbacks are posted on the main looper.
package signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class SignInService {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("signin", Context.MODE_PRIVATE);
    }

    /** Signed out, this makes a new random account id; signed in, it keeps the one there is. */
    public static void signIn(Context context, Runnable done) {
        if (accountId(context).isEmpty()) {
            prefs(context).edit().putString("id", UUID.randomUUID().toString()).apply();
        }
        new Handler(Looper.getMainLooper()).post(done);
    }

    public static void signOut(Context context) {
        prefs(context).edit().remove("id").apply();
    }

    public static void deleteAccount(Context context, Runnable done) {
        signOut(context);
        new Handler(Looper.getMainLooper()).post(done);
    }

    /** "" when signed out. */
    public static String accountId(Context context) {
        return prefs(context).getString("id", "");
    }
}
