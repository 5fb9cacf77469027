/*
 * Computes a weighted length of a string by walking its code points and adding one weight per code
 * point. Hangul syllables get a computed weight, and all other code points get a weight from a
 * binary search over a sorted range table. Nothing is kept between calls.
 */
package guru.interlis.compiler.internal;

import java.util.Objects;

/** Weighted length counting over code points. */
final class TextLengths {
  /**
   * Only static members exist, so the class is never instantiated.
   */
  private TextLengths() {}

  /**
   * Sums a weight per code point: precomposed Hangul syllables count 2 without and 3 with a final
   * consonant, code points in {@link #WEIGHTS} count their listed weight, all others count 1.
   */
  static int canonicalLength(String text) {
    // Null fails fast with a NullPointerException naming "text"; an empty string returns 0.
    Objects.requireNonNull(text, "text");
    int result = 0;
    // i is advanced inside the body by the width of each code point rather than in the loop
    // header.
    for (int i = 0; i < text.length(); ) {
      int cp = text.codePointAt(i);
      // A supplementary code point spans two chars, so i moves by 2. An unpaired surrogate comes
      // back from codePointAt as itself and moves i by 1.
      i += Character.charCount(cp);
      // Hangul syllables are handled before the table search and never reach it.
      if (cp >= '\uAC00' && cp <= '\uD7A3') {
        // The offset from the block start modulo 28 decides the weight: U+AC00 has offset 0 and
        // gives 2, U+AC01 has offset 1 and gives 3, U+AC1C has offset 28 and gives 2.
        result += (cp - '\uAC00') % 28 == 0 ? 2 : 3;
        continue;
      }
      // low and high index triples, not ints, so high starts at the number of triples minus one.
      // weight starts at 1 so a code point matching no range counts 1.
      int low = 0, high = WEIGHTS.length / 3 - 1, weight = 1;
      while (low <= high) {
        // The unsigned shift keeps the midpoint non-negative even if low + high overflowed.
        var mid = (low + high) >>> 1;
        var off = mid * 3;
        // The search needs the triples sorted ascending and non-overlapping. A code point in a gap
        // ends with low above high; for example, 'A' (65) lies below every range start, so high
        // drops to -1 and the weight stays 1.
        if (cp < WEIGHTS[off]) high = mid - 1;
        else if (cp > WEIGHTS[off + 1]) low = mid + 1;
        else {
          // Listed weights may be 0, so such code points add nothing to the length.
          weight = WEIGHTS[off + 2];
          break;
        }
      }
      result += weight;
    }
    return result;
  }

  /** Sorted triples of inclusive first code point, last code point and weight. */
  private static final int[] WEIGHTS = {
    768, 846, 0, 848, 879, 0, 1155, 1159, 0, 1425, 1469, 0, 1471, 1471, 0, 1473,
    1474, 0, 1476, 1477, 0, 1479, 1479, 0, 1552, 1562, 0, 1611, 1631, 0, 1648, 1648, 0, 1750, 1756, 0, 1759,
    1764, 0, 1767, 1768, 0, 1770, 1773, 0, 1809, 1809, 0, 1840, 1866, 0, 2027, 2035, 0, 2045, 2045, 0, 2070,
    2073, 0, 2075, 2083, 0, 2085, 2087, 0, 2089, 2093, 0, 2137, 2139, 0, 2199, 2207, 0, 2250, 2273, 0, 2275,
    2303, 0, 2364, 2364, 0, 2381, 2381, 0, 2385, 2388, 0, 2492, 2492, 0, 2507, 2508, 2, 2509, 2509, 0, 2558,
    2558, 0, 2620, 2620, 0, 2637, 2637, 0, 2748, 2748, 0, 2765, 2765, 0, 2876, 2876, 0, 2888, 2888, 2, 2891,
    2892, 2, 2893, 2893, 0, 2964, 2964, 2, 3018, 3020, 2, 3021, 3021, 0, 3132, 3132, 0, 3149, 3149, 0, 3157,
    3158, 0, 3260, 3260, 0, 3264, 3264, 2, 3271, 3272, 2, 3274, 3274, 2, 3275, 3275, 3, 3277, 3277, 0, 3387,
    3388, 0, 3402, 3404, 2, 3405, 3405, 0, 3530, 3530, 0, 3548, 3550, 2, 3640, 3642, 0, 3656, 3659, 0, 3768,
    3770, 0, 3784, 3787, 0, 3864, 3865, 0, 3893, 3893, 0, 3895, 3895, 0, 3897, 3897, 0, 3907, 3907, 2, 3917,
    3917, 2, 3922, 3922, 2, 3927, 3927, 2, 3932, 3932, 2, 3945, 3945, 2, 3953, 3957, 0, 3962, 3965, 0, 3968,
    3972, 0, 3974, 3975, 0, 3987, 3987, 2, 3997, 3997, 2, 4002, 4002, 2, 4007, 4007, 2, 4012, 4012, 2, 4025,
    4025, 2, 4038, 4038, 0, 4134, 4134, 2, 4151, 4151, 0, 4153, 4154, 0, 4237, 4237, 0, 4957, 4959, 0, 5908,
    5909, 0, 5940, 5940, 0, 6098, 6098, 0, 6109, 6109, 0, 6313, 6313, 0, 6457, 6459, 0, 6679, 6680, 0, 6752,
    6752, 0, 6773, 6780, 0, 6783, 6783, 0, 6832, 6845, 0, 6847, 6877, 0, 6880, 6891, 0, 6918, 6918, 2, 6920,
    6920, 2, 6922, 6922, 2, 6924, 6924, 2, 6926, 6926, 2, 6930, 6930, 2, 6964, 6964, 0, 6971, 6971, 2, 6973,
    6973, 2, 6976, 6977, 2, 6979, 6979, 2, 6980, 6980, 0, 7019, 7027, 0, 7082, 7083, 0, 7142, 7142, 0, 7154,
    7155, 0, 7223, 7223, 0, 7376, 7378, 0, 7380, 7392, 0, 7394, 7400, 0, 7405, 7405, 0, 7412, 7412, 0, 7416,
    7417, 0, 7616, 7679, 0, 8400, 8412, 0, 8417, 8417, 0, 8421, 8432, 0, 11503, 11505, 0, 11647, 11647, 0,
    11744, 11775, 0, 12330, 12335, 0, 12441, 12442, 0, 42607, 42607, 0, 42612, 42621, 0, 42654, 42655, 0, 42736,
    42737, 0, 43014, 43014, 0, 43052, 43052, 0, 43204, 43204, 0, 43232, 43249, 0, 43307, 43309, 0, 43347, 43347,
    0, 43443, 43443, 0, 43456, 43456, 0, 43696, 43696, 0, 43698, 43700, 0, 43703, 43704, 0, 43710, 43711, 0,
    43713, 43713, 0, 43766, 43766, 0, 44013, 44013, 0, 64286, 64286, 0, 65056, 65071, 0, 66045, 66045, 0, 66272,
    66272, 0, 66422, 66426, 0, 68109, 68109, 0, 68111, 68111, 0, 68152, 68154, 0, 68159, 68159, 0, 68325, 68326,
    0, 68900, 68903, 0, 68969, 68973, 0, 69291, 69292, 0, 69370, 69371, 0, 69373, 69375, 0, 69446, 69456, 0,
    69506, 69509, 0, 69702, 69702, 0, 69744, 69744, 0, 69759, 69759, 0, 69817, 69818, 0, 69888, 69890, 0, 69934,
    69935, 2, 69939, 69940, 0, 70003, 70003, 0, 70080, 70080, 0, 70090, 70090, 0, 70197, 70198, 0, 70377, 70378,
    0, 70459, 70460, 0, 70475, 70476, 2, 70477, 70477, 0, 70502, 70508, 0, 70512, 70516, 0, 70531, 70531, 2,
    70533, 70533, 2, 70542, 70542, 2, 70545, 70545, 2, 70597, 70597, 2, 70599, 70600, 2, 70606, 70608, 0, 70722,
    70722, 0, 70726, 70726, 0, 70750, 70750, 0, 70843, 70844, 2, 70846, 70846, 2, 70850, 70851, 0, 71098, 71099,
    2, 71103, 71104, 0, 71231, 71231, 0, 71350, 71351, 0, 71467, 71467, 0, 71737, 71738, 0, 71992, 71992, 2,
    71997, 71998, 0, 72003, 72003, 0, 72160, 72160, 0, 72244, 72244, 0, 72263, 72263, 0, 72345, 72345, 0, 72767,
    72767, 0, 73026, 73026, 0, 73028, 73029, 0, 73111, 73111, 0, 73537, 73538, 0, 90401, 90405, 2, 90406, 90408,
    3, 90415, 90415, 0, 92912, 92916, 0, 92976, 92982, 0, 93544, 93545, 2, 93546, 93546, 3, 94192, 94193, 0,
    113822, 113822, 0, 119141, 119145, 0, 119149, 119154, 0, 119163, 119170, 0, 119173, 119179, 0, 119210,
    119213, 0, 119362, 119364, 0, 122880, 122886, 0, 122888, 122904, 0, 122907, 122913, 0, 122915, 122916, 0,
    122918, 122922, 0, 123023, 123023, 0, 123184, 123190, 0, 123566, 123566, 0, 123628, 123631, 0, 124140,
    124143, 0, 124398, 124399, 0, 124643, 124643, 0, 124646, 124646, 0, 124654, 124655, 0, 124661, 124661, 0,
    125136, 125142, 0, 125252, 125258, 0
  };
}
