/*
 * Stand-in for the Android support library's ArraySet
 * (Google's repository is not reachable here): a Set handing on to java.util.
 */
package android.support.v4.util;

import java.util.LinkedHashSet;

public final class ArraySet<E> extends LinkedHashSet<E>
{
}
