package android.support.v4.c;

import java.util.HashMap;

/**
 * Stand-in for the support library's ArrayMap under its shortened name (the library is not served
 * here): a plain map.
 */
public class a<K, V> extends HashMap<K, V> {
}
