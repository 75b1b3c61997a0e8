/*
 * Class loading creates a ThreadLocal and one instance of each of seven classes.
 */
package com.google.android.gms.dynamite;

public final class DynamiteModule {
    static {
        new ThreadLocal<>();
        new a_2();
        new b_2();
        new c();
        new d();
        new e();
        new f();
        new g();
    }
}
