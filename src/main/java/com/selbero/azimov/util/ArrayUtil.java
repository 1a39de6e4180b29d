package com.selbero.azimov.util;

/**
 * The core ArrayUtil under the app's util package.
 */
public class ArrayUtil extends com.pritelor.core.util.ArrayUtil {
}
