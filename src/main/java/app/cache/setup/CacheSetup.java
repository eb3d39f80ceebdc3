/*
 * Rebuilds the given config when it lacks a d() value, hands it to d_2.g, then runs b_2.e() and
 * m1.a_2.b() in that order. createEntry wraps three strings in a new generic entry.
 */
package app.cache.setup;

import android.content.Context;

import m1.b_2;
import m1.d_2;

import o1.c_2;

import r4.x_2;

public class CacheSetup {
    public static void initCache(Context context, x_2 initialConfig) {
        x_2 config = initialConfig;
        // A null config skips this step and goes to d_2.g as null. A non-null config that already
        // has a d() value is passed on as it is.
        if (config != null && config.d() == null) {
            config = config.u()
                    .d(c_2.d(context.getApplicationContext(), 10485760, "cache_an"))
                    .c();
        }
        d_2.g(config);
        b_2.e();
        m1.a_2.b();
    }

    public static h1.a_2.j_2 createEntry(String app, String category, String message) {
        return new h1.a_2.j_2<>(app, category, message);
    }
}
