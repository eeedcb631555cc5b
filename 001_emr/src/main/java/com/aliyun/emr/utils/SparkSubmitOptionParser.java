package com.aliyun.emr.utils;

import com.aliyun.emr.models.SparkSubmit;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses spark-submit style arguments into SparkSubmit. Option parsing stops at the first .py or
 * .jar, and everything after that file is passed to the application as its arguments.
 */
public class SparkSubmitOptionParser {

    /**
     * Use this parameter with jrId to query the execution details of a specific Spark application.
     */
    private final static String DETAIL = "--detail";

    /**
     * Use this parameter with jrId to terminate a specific Spark application.
     */
    private final static String KILL = "--kill";

    /**
     * Use this parameter to list Spark applications.
     */
    private final static String LIST = "--list";

    /**
     * Use this parameter with jrId to query the state of a specific Spark application.
     */
    private final static String STATUS = "--status";

    /**
     * Only used with the --list command, specifies the maximum number of items to return in the response.
     */
    private final static String MAX_RESULTS = "--max-results";

    /**
     * Only used with the --list command, split pages according to the maximum number of items returned by each page.
     */
    private final static String NEXT_TOKEN = "--next-token";

    /**
     * The full path to the Java application class.
     */
    private final static String CLASS = "--class";

    /**
     * Supports passing Spark parameters. The following are mapped to dedicated settings: spark.driver.cores, spark.driver.memory, spark.executor.cores, spark.executor.memory, spark.executor.instances, spark.archives, spark.files, spark.jars, spark.submit.pyFiles;
     * any other key is passed on as is.
     * Format: --conf <key>=<value> --conf <key2>=<value2>
     */
    private final static String CONF = "--conf";

    /**
     * The number of executors to launch for this application.
     */
    private final static String NUM_EXECUTORS = "--num-executors";

    /**
     * The number of cores to use for the driver.
     */
    private final static String DRIVER_CORES = "--driver-cores";

    /**
     * The amount of memory allocated to the driver.
     */
    private final static String DRIVER_MEMORY = "--driver-memory";

    /**
     * The number of cores to be used in each executor.
     */
    private final static String EXECUTOR_CORES = "--executor-cores";
    /**
     * The amount of memory allocated to each executor.
     */
    private final static String EXECUTOR_MEMORY = "--executor-memory";

    /**
     * Separate multiple resource files with commas (,).
     */
    private final static String FILES = "--files";

    /**
     * Separate multiple JAR packages with commas (,).
     */
    private final static String JARS = "--jars";

    /**
     * Separate multiple Python files with commas (,).
     */
    private final static String PY_FILES = "--py-files";

    /**
     * Separate multiple compressed packages with commas (,).
     */
    private final static String ARCHIVES = "--archives";

    /**
     * The name of the Spark application.
     */
    private final static String NAME = "--name";

    /**
     * The resource queue ID.
     */
    private final static String QUEUE = "--queue";

    /**
     * Indicates the task is submitted in asynchronous mode; the client returns after submission without polling the job state.
     */
    private final static String DETACH = "--detach";

    // Known options; the first entry of each row is the canonical name.
    static final String[][] opts = { { ARCHIVES }, { CLASS }, { CONF, "-c" }, { DRIVER_CORES },
            { DRIVER_MEMORY }, { EXECUTOR_CORES }, { EXECUTOR_MEMORY },
            { FILES }, { JARS }, { NUM_EXECUTORS },
            { PY_FILES }, { NAME }, { QUEUE },
            { DETAIL }, { DETACH }, { KILL },
            { LIST }, { STATUS }, { MAX_RESULTS },
            { NEXT_TOKEN }
    };

    // Options that do not take arguments.
    static final List<String> noValueOpts = Arrays.asList(
            LIST, DETACH
    );

    public static SparkSubmit parse(List<String> args) {
        SparkSubmit sparkSubmit = new SparkSubmit();
        int idx = 0;
        // Accepts "--opt=value" as well as "--opt value". The split is at the first '=', so
        // "--conf=a=b" yields option --conf and value "a=b".
        Pattern eqSeparatedOpt = Pattern.compile("(--[^=]+)=(.+)");
        for (idx = 0; idx < args.size(); idx++) {

            String arg = args.get(idx);
            String value = null;

            Matcher m = eqSeparatedOpt.matcher(arg);
            if (m.matches()) {
                arg = m.group(1);
                value = m.group(2);
            }

            // Look for known options.
            String name = findCliOption(arg);
            if (name != null) {
                // Flag options consume no following token. A value attached with '=' is replaced
                // by an empty string.
                if (noValueOpts.contains(name)) {
                    value = "";
                }
                if (value == null) {
                    if (idx == args.size() - 1) {
                        throw new IllegalArgumentException(
                                String.format("Missing argument for option '%s'.", arg));
                    }
                    // The next token is taken as the value even if it starts with "--".
                    idx++;
                    value = args.get(idx);
                }
                handle(sparkSubmit, name, value);
                continue;
            }

            // handle unknown
            if (!handleUnknown(sparkSubmit, arg)) {
                break;
            }
        }
        // After a break, idx points at the app resource, so moving one past it leaves only the
        // application arguments. If no resource was found, idx equals size and the arguments are
        // empty.
        if (idx < args.size()) {
            idx++;
        }
        // subList is a view backed by args, so args must not be structurally modified afterwards.
        sparkSubmit.setExtraArgs(args.subList(idx, args.size()));
        return sparkSubmit;
    }

    private static void handle(SparkSubmit sparkSubmit, String opt, String value) {
        if (opt.equals(CONF)) {
            // Values with more than one '=' are dropped here, the same rule used when building the
            // request.
            String[] confParts = value.split("=");
            if (confParts.length != 2) {
                return;
            }
            String confKey = confParts[0];
            String confValue = confParts[1];
            // A dedicated option such as --driver-cores wins if it came first. If the conf comes
            // first, a later dedicated option overwrites it. Once the field is set, a second conf
            // for the same key falls through to the generic conf list instead.
            if (confKey.equals("spark.driver.cores") && sparkSubmit.getSparkDriverCores() == null) {
                // A non-numeric core or instance count throws NumberFormatException out of parse.
                sparkSubmit.setSparkDriverCores(Integer.parseInt(confValue));
            } else if (confKey.equals("spark.driver.memory") && sparkSubmit.getSparkDriverMemory() == null) {
                sparkSubmit.setSparkDriverMemory(confValue);
            } else if (confKey.equals("spark.executor.cores") && sparkSubmit.getSparkExecutorCores() == null) {
                sparkSubmit.setSparkExecutorCores(Integer.parseInt(confValue));
            } else if (confKey.equals("spark.executor.memory") && sparkSubmit.getSparkExecutorMemory() == null) {
                sparkSubmit.setSparkExecutorMemory(confValue);
            } else if (confKey.equals("spark.executor.instances") && sparkSubmit.getSparkNumExecutors() == null) {
                sparkSubmit.setSparkNumExecutors(Integer.parseInt(confValue));
            } else if (confKey.equals("spark.archives") && sparkSubmit.getSparkArchives() == null) {
                sparkSubmit.setSparkArchives(confValue);
            } else if (confKey.equals("spark.files") && sparkSubmit.getSparkFiles() == null) {
                sparkSubmit.setSparkFiles(confValue);
            } else if (confKey.equals("spark.jars") && sparkSubmit.getSparkJars() == null) {
                sparkSubmit.setSparkJars(confValue);
            } else if (confKey.equals("spark.submit.pyFiles") && sparkSubmit.getSparkPyFiles() == null) {
                sparkSubmit.setSparkPyFiles(confValue);
            } else {
                sparkSubmit.getConf().add(value);
            }
        } else {
            switch (opt) {
                case DETAIL:
                case KILL:
                case STATUS:
                    // For example, "--kill" becomes action "KILL", and the value that follows is
                    // the job run ID.
                    sparkSubmit.setAction(opt.replace("--", "").toUpperCase(Locale.ROOT));
                    sparkSubmit.setTargetJrId(value);
                    break;
                case LIST:
                    sparkSubmit.setAction(LIST.replace("--", "").toUpperCase(Locale.ROOT));
                    break;
                case DETACH:
                    sparkSubmit.setDetach(true);
                    break;
                case MAX_RESULTS:
                    sparkSubmit.setMaxResults(Integer.parseInt(value));
                    break;
                case NEXT_TOKEN:
                    sparkSubmit.setNextToken(value);
                    break;
                case DRIVER_CORES:
                    sparkSubmit.setSparkDriverCores(Integer.parseInt(value));
                    break;
                case DRIVER_MEMORY:
                    sparkSubmit.setSparkDriverMemory(value);
                    break;
                case EXECUTOR_CORES:
                    sparkSubmit.setSparkExecutorCores(Integer.parseInt(value));
                    break;
                case EXECUTOR_MEMORY:
                    sparkSubmit.setSparkExecutorMemory(value);
                    break;
                case NUM_EXECUTORS:
                    sparkSubmit.setSparkNumExecutors(Integer.parseInt(value));
                    break;
                case NAME:
                    sparkSubmit.setName(value);
                    break;
                case QUEUE:
                    sparkSubmit.setQueue(value);
                    break;
                case ARCHIVES:
                    sparkSubmit.setSparkArchives(value);
                    break;
                case FILES:
                    sparkSubmit.setSparkFiles(value);
                    break;
                case PY_FILES:
                    sparkSubmit.setSparkPyFiles(value);
                    break;
                case JARS:
                    sparkSubmit.setSparkJars(value);
                    break;
                default:
                    // Reached only for options present in opts but without a case above, currently
                    // --class. These are forwarded as spark-submit parameters.
                    sparkSubmit.getParams().put(opt, value);
                    break;
            }
        }
    }

    /**
     * Callback for when an unknown command line option is parsed.
     *
     * @param opt Unrecognized command line option.
     * @return Whether to continue parsing the argument list.
     */
    private static boolean handleUnknown(SparkSubmit sparkSubmit, String opt) {
        // The file suffix alone decides the app resource. A value matching it is treated as the
        // entry point only when it is not consumed as an option value.
        if (opt.endsWith(".py") || opt.endsWith(".jar")) {
            sparkSubmit.setAppResource(opt);
            return false;
        }
        return true;
    }

    /**
     * Resolves an alias to its canonical name, so "-c" maps to "--conf". It returns null for
     * unknown tokens.
     */
    private static String findCliOption(String name) {
        for (String[] candidates : opts) {
            for (String candidate : candidates) {
                if (candidate.equals(name)) {
                    return candidates[0];
                }
            }
        }
        return null;
    }
}
