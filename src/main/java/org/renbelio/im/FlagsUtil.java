/*
 * Manipulates bit flags held either as boolean arrays or as 64-bit long masks. It checks, sets,
 * clears and toggles positions, merges and subtracts arrays, packs an array into longs, lists set
 * bits and renders arrays as 0/1 strings. Positions are checked against the array length or 0–63,
 * and out-of-range ones throw IllegalArgumentException, except in the long setFlags, setFlags2 and
 * setFlags3 varargs forms, which skip them. setFlags2 and setFlags3 write positions 64–191 into a
 * second or third word, matching the word layout that castFlags produces.
 */
package org.renbelio.im;

import java.util.HashSet;
import java.util.Set;

public class FlagsUtil {

  /**
   * The default limit of 64 covers bits 0–63 of a long mask.
   */
  private static void checkValue(int position) {
    checkValue(position, 64);
  }

  private static void checkValue(int position, int limit) {
    // Accepts only the half-open range [0, limit); the exception carries no message.
    if (position < 0 || position >= limit) {
      throw new IllegalArgumentException();
    }
  }

  public static boolean isSet(boolean[] flags, int position) {
    // Checking here makes a bad index raise IllegalArgumentException rather than
    // ArrayIndexOutOfBoundsException.
    checkValue(position, flags.length);
    return flags[position];
  }

  public static boolean isNotSet(boolean[] flags, int position) {
    return !isSet(flags, position);
  }

  public static void set(boolean[] flags, int position) {
    set(flags, position, true);
  }

  public static void unset(boolean[] flags, int position) {
    set(flags, position, false);
  }

  public static void set(boolean[] flags, int position, boolean v) {
    checkValue(position, flags.length);
    flags[position] = v;
  }

  /**
   * Positions are applied in order, so an invalid one throws after the earlier ones were already
   * written into flags.
   */
  public static void setFlags(boolean[] flags, boolean value, int... positions) {
    for (int position : positions)
      set(flags, position, value);
  }

  public static long[] castFlags(boolean[] flags) {
    // The word count is rounded up: 70 flags give 70 / 64 = 1 plus 1 for the remainder, so 2
    // words; an empty array gives a zero-length result.
    int len = flags.length / 64;
    if (flags.length % 64 != 0) {
      len++;
    }
    long[] result = new long[len];
    int scale = 0;
    int pos = 0;
    long mask = 0;
    for (boolean f : flags) {
      // Array index i lands at bit i % 64 of word i / 64; with 70 flags, flags[65] becomes bit 1
      // of result[1].
      mask = set(mask, scale++, f);
      if (scale == 64) {
        result[pos++] = mask;
        // The reset keeps a trailing partial word zero above its last flag, since set only
        // rewrites the bits it is given.
        mask = 0;
        scale = 0;
      }
    }
    // store the trailing partial word
    if (scale > 0) {
      result[pos] = mask;
    }
    return result;
  }

  public static boolean[] createFlags(int size, int... setValues) {
    // Positions outside [0, size) throw, and repeated positions are harmless.
    boolean[] flags = new boolean[size];
    for (int position : setValues)
      set(flags, position);
    return flags;
  }

  public static boolean[] mergeFlags(boolean[]... flags) {
    int maxCount = 0;
    for (int j = 0; j < flags.length; ++j) {
      int length = flags[j].length;
      if (maxCount < length) {
        maxCount = length;
      }
    }
    // The result is as long as the longest input, and shorter arrays OR in only their prefix:
    // [T,F] with [F,F,T] gives [T,F,T]; no arguments give an empty array.
    boolean[] result = new boolean[maxCount];
    for (int i = 0; i < flags.length; ++i) {
      for (int j = 0; j < flags[i].length; ++j)
        result[j] |= flags[i][j];
    }
    return result;
  }

  public static boolean[] unset(boolean[] source, boolean[] clear) {
    // Works on a copy so source stays unchanged; only the shorter of the two lengths is compared,
    // so entries past the end of clear are kept.
    boolean[] target = source.clone();
    int maxCount = source.length < clear.length ? source.length : clear.length;
    for (int i = 0; i < maxCount; ++i) {
      if (clear[i]) {
        target[i] = false;
      }
    }
    return target;
  }

  public static boolean isSet(long mask, int position) {
    checkValue(position);
    // The 1L literal lets shifts up to 63 reach the high bits, whereas an int 1 would wrap at 32.
    return (mask & (1L << position)) != 0;
  }

  /**
   * Stops at the first clear position; an empty positions list yields true.
   */
  public static boolean isSetAll(long mask, int... positions) {
    for (int position : positions) {
      if (FlagsUtil.isNotSet(mask, position)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Stops at the first set position; an empty positions list yields false.
   */
  public static boolean isSetAny(long mask, int... positions) {
    for (int position : positions) {
      if (FlagsUtil.isSet(mask, position)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isNotSet(long mask, int position) {
    checkValue(position);
    return (mask & (1L << position)) == 0;
  }

  public static long set(long mask, int position) {
    checkValue(position);
    return mask | (1L << position);
  }

  public static long unset(long mask, int position) {

    checkValue(position);
    return mask & ~(1L << position);
  }

  public static long set(long mask, int position, boolean v) {
    return v ? set(mask, position) : unset(mask, position);
  }

  public static long setFlags(long mask, boolean value, int... positions) {
    for (int position : positions) {
      // Out-of-range positions are skipped silently rather than thrown.
      if (position >= 0 && position <= 63)
        mask = set(mask, position, value);
    }
    return mask;
  }

  public static long setFlags2(long mask, boolean value, int... positions) {
    for (int position : positions) {
      // Maps positions 64–127 onto bits 0–63 of the second word; for example, 70 becomes bit 6.
      if (position >= 64 && position <= 127)
        mask = set(mask, (position - 64), value);
    }
    return mask;
  }

  public static long setFlags3(long mask, boolean value, int... positions) {
    for (int position : positions) {
      // Maps positions 128–191 onto the third word; for example, 130 becomes bit 2.
      if (position >= 128 && position <= 191)
        mask = set(mask, (position - 128), value);
    }
    return mask;
  }

  public static long setFlags(long mask, boolean value, Integer[] positions) {
    // Unlike the varargs form, positions outside 0–63 throw here via checkValue.
    for (int position : positions)
      mask = set(mask, position, value);
    return mask;
  }

  public static Set<Integer> getSetFlags(long mask) {
    Set<Integer> result = new HashSet<Integer>();
    // Tests all 64 bits, so a zero mask gives an empty set.
    for (int i = 0; i < 64; i++) {
      if (isSet(mask, i))
        result.add(i);
    }
    return result;
  }

  public static long toggle(long mask, int position) {
    return isSet(mask, position) ? unset(mask, position) : set(mask, position);
  }

  public static long toggleFlags(long mask, int... positions) {
    // A position listed twice is flipped twice and ends unchanged.
    for (int position : positions)
      mask = toggle(mask, position);
    return mask;
  }

  public static String asString(boolean[] flags) {
    StringBuilder str = new StringBuilder(flags.length);
    // Index 0 comes first, so [T,F,T] renders as "101".
    for (boolean f : flags)
      str.append(f ? "1" : "0");
    return str.toString();
  }

  public static String asName(int bit) {
    // Only bit positions 16–41 have names; any other value returns "UNKNOWN".
    switch (bit) {
    case 16:
      return "WEB_TYPE_FLAG";
    case 17:
      return "JAVA_TYPE_FLAG";
    case 18:
      return "SERVER_FLAG";
    case 19:
      return "AGENT_FLAG";
    case 20:
      return "OPEN_BROWSER_FLAG";
    case 21:
      return "ON_CONNECTED_FLAG";
    case 22:
      return "ON_ACCEPTED_FLAG";
    case 23:
      return "ON_DISCONNECTED_FLAG";
    case 24:
      return "ON_DISPOSITIONED_FLAG";
    case 25:
      return "MANUALLY_STARTED";
    case 26:
      return "OPEN_NEW_BROWSER";
    case 27:
      return "ON_CRM_SELECTED_FLAG";
    case 28:
      return "USE_POST_METHOD";
    case 29:
      return "ADD_WORKSHEET";
    case 30:
      return "ON_WARM_TRANSFER_INITIATED_FLAG";
    case 31:
      return "ON_PREVIEW_FLAG";
    case 32:
      return "OPEN_EXTERNAL_BROWSER";
    case 33:
      return "ALLOW_DURING_PREVIEW_FLAG";
    case 34:
      return "ON_CHAT_ARRIVAL";
    case 35:
      return "ON_CHAT_TRANSFER";
    case 36:
      return "ON_CHAT_TERMINATION";
    case 37:
      return "ON_CHAT_CLOSE";
    case 38:
      return "ON_EMAIL_ARRIVAL";
    case 39:
      return "ON_EMAIL_TRANSFER";
    case 40:
      return "ON_EMAIL_TERMINATION";
    case 41:
      return "ON_EMAIL_CLOSE";
    default:
      return "UNKNOWN";
    }
  }

}
