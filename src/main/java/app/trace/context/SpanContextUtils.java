/*
 * Stores an n_2 span in a b_2 context under a single key labelled "opencensus-trace-span-key" and
 * reads it back; getSpan returns i_2.e when the context holds no span.
 */
package app.trace.context;

import f4.b_2;

import j4.i_2;
import j4.n_2;

public final class SpanContextUtils {
    private static final b_2.d_2<n_2> SPAN_KEY =
            b_2.i("opencensus-trace-span-key");

    public static n_2 getSpan(b_2 context) {
        n_2 span = SPAN_KEY.a(i4.b_2.b(context, "context"));
        return (span == null) ? i_2.e : span;
    }

    public static b_2 withSpan(b_2 context, n_2 span) {
        return i4.b_2.b(context, "context").o(SPAN_KEY, span);
    }
}
