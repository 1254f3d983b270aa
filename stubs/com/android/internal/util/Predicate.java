// Stand-in for the platform's hidden com.android.internal.util.Predicate, which Android 11 (API 30)
// removed. ACRA 4.9.2 reads text through it, first when it starts, so without it ACRA cannot start
// on this SDK.
package com.android.internal.util;

public interface Predicate<T> {

    boolean apply(T t);
}
