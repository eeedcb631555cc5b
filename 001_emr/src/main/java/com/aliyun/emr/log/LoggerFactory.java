/*
 * Returns a new SimpleLogger on each call, tagged with the given class's simple name.
 */
package com.aliyun.emr.log;

public class LoggerFactory {
  public static Logger get(Class clazz) {
    return new SimpleLogger(clazz);
  }
}
