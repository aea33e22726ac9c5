/*
 * Looks keys up in the shared DataStore.PARAMS map, so a value put there by anyone is seen on the
 * next call.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.servicehelper.DataStore;

/**
 * PDM参数读取
 */
public class PdmParamSetHelper {

  /**
   * 参数值字符串，未设置时为空串
   */
  public static String getStringParamValue(String paramKey) {
    String value = DataStore.PARAMS.get(paramKey);
    return value == null ? "" : value;
  }
}
