package org.apache.spark.launcher.models;

import lombok.Builder;
import lombok.Data;

/**
 * One spark conf entry, key=value.
 */
@Data
@Builder
public class Conf {
  /**
   * Values arrive here with surrounding quotes already stripped by the parser.
   */
  private String key;
  private String value;
}
