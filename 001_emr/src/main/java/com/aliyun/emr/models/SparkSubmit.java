/*
 * Carries one parsed command: the action and its per-action options, plus the spark-submit
 * resources and arguments for a submission. Lombok generates the accessors; action starts as
 * SUBMIT and detach as false.
 */
package com.aliyun.emr.models;

import lombok.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Data
public class SparkSubmit {
  private String action = "SUBMIT";
  // For DETAIL and STATUS and KILL
  private String targetJrId;
  // For list
  private Integer maxResults;
  private String nextToken;

  // For submit
  private Boolean detach = false;
  private String name;
  /**
   * conf and params start empty rather than null, so entries can be added directly, but extraArgs
   * has no initial value.
   */
  private List<String> conf = new ArrayList<>();
  private Map<String, String > params = new HashMap<>();
  // Spark Submit args
  private Integer sparkDriverCores;
  private String sparkDriverMemory;
  private Integer sparkExecutorCores;
  private String sparkExecutorMemory;
  private Integer sparkNumExecutors;
  private String queue;
  private String appResource;
  private List<String> extraArgs;
  private String sparkJars;
  private String sparkArchives;
  private String sparkFiles;
  private String sparkPyFiles;
}
