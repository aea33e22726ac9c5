/*
 * Turns a set of integers into an ascending int array, e.g. {3, 1} gives [1, 3].
 */
package kd.mmc.fmm.common.util;

import java.util.Set;

public class MMCUtils {

  /**
   * 集合转为升序的int数组
   */
  public static int[] SetToInt(Set<Integer> allSet) {
    return allSet.stream().mapToInt(Integer::intValue).sorted().toArray();
  }
}
