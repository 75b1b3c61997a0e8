/*
 * Class loading runs a static block that builds character arrays for the tails of literals, then
 * creates one instance of each of eight classes.
 */
package com.google.android.gms.common.server.response;

public final class FastParser {
    static {
        // Remaining characters of the literals null, true and false
        char[] nullTail = {'u', 'l', 'l'};
        char[] trueTail = {'r', 'u', 'e'};
        // Quoted variants end with the closing double quote after the literal's tail.
        char[] trueQuoteTail = {'r', 'u', 'e', '"'};
        char[] falseTail = {'a', 'l', 's', 'e'};
        char[] falseQuoteTail = {'a', 'l', 's', 'e', '"'};
        (new char[1])[0] = '\n';
        new a_2();
        new b_2();
        new c();
        new d();
        new e();
        new f();
        new g();
        new h();
    }
}
