package android.support.v4.util;

import java.util.HashSet;

/**
 * Stand-in for the support library's ArraySet: a plain set of distinct elements.
 */
public final class ArraySet<E> extends HashSet<E> {
}
