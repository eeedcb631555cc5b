/*
 * Turns a spark-submit style argument list into a SparkSubmit model. parse walks the tokens left
 * to right, splits the "--opt=value" form, and resolves each token through findCliOption against
 * the alias table opts. The value comes from the same token, from the next token, or is an empty
 * string for switches in noValueOpts. handle then applies each option to the model by setting a
 * field, adding to a list or conf, or changing the action. Other tokens go to handleUnknown, which
 * ends the scan at the first application resource, and the tokens after it become extra args.
 */
package org.apache.spark.launcher.utils;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.spark.launcher.models.Conf;
import org.apache.spark.launcher.models.SparkSubmit;

/**
 * Holds no mutable state: each method is static and writes only into the SparkSubmit it is given,
 * so separate parses share nothing.
 */
public class SparkSubmitOptionParser {
    /**
     * handle switches on these same constants; an option added to opts without its own case in
     * handle falls to the params map.
     */
    private static final String DETAIL = "--detail";
    private static final String KILL = "--kill";
    private static final String LIST = "--list";
    private static final String STATUS = "--status";
    private static final String MAX_RESULTS = "--max-results";
    private static final String NEXT_TOKEN = "--next-token";
    private static final String CLASS = "--class";
    private static final String CONF = "--conf";
    private static final String NUM_EXECUTORS = "--num-executors";
    private static final String DRIVER_CORES = "--driver-cores";
    private static final String DRIVER_MEMORY = "--driver-memory";
    private static final String EXECUTOR_CORES = "--executor-cores";
    private static final String EXECUTOR_MEMORY = "--executor-memory";
    private static final String FILES = "--files";
    private static final String JARS = "--jars";
    private static final String PY_FILES = "--py-files";
    private static final String ARCHIVES = "--archives";
    private static final String NAME = "--name";
    private static final String QUEUE = "--queue";
    private static final String DETACH = "--detach";
    private static final String SQLFILE = "-f";
    private static final String SQLEXPRESSION = "-e";
    private static final String SQLDEFINE = "-d";
    private static final String DEFINE = "--define";
    private static final String HIVEVAR = "--hivevar";
    private static final String RELEASE_VERSION = "--release-version";
    private static final String ENABLE_TEMPLATE = "--enable-template";
    private static final String TIMEOUT = "--timeout";
    private static final String PROXY_USER = "--proxy-user";
    private static final String REPOSITORIES = "--repositories";
    private static final String PACKAGES = "--packages";
    private static final String WORKSPACE_ID = "--workspace-id";
    private static final String ACCESS_KEY_ID = "--access-key-id";
    private static final String ACCESS_KEY_SECRET = "--access-key-secret";
    private static final String SECURITY_TOKEN = "--security-token";
    private static final String RAM_ROLE_NAME = "--ram-role-name";

    /**
     * This is the canonical list of spark-submit options. Each entry in the array contains the
     * different aliases for the same option; the first element of each entry is the "official"
     * name of the option, passed to {@link #handle(SparkSubmit, String, String)}.
     * <p>
     * Arguments not listed here result in a call to
     * {@link #handleUnknown(SparkSubmit, String)}.
     */
    static final String[][] opts = {
            { ARCHIVES },
            { CLASS },
            { CONF, "-c" },
            { DRIVER_CORES },
            { DRIVER_MEMORY },
            { EXECUTOR_CORES },
            { EXECUTOR_MEMORY },
            { FILES },
            { JARS },
            { NUM_EXECUTORS },
            { PY_FILES },
            { NAME },
            { QUEUE },
            { DETAIL },
            { DETACH },
            { KILL },
            { LIST },
            { STATUS },
            { MAX_RESULTS },
            { NEXT_TOKEN },
            { SQLFILE },
            { SQLEXPRESSION },
            { SQLDEFINE },
            { DEFINE },
            { HIVEVAR },
            { RELEASE_VERSION },
            { ENABLE_TEMPLATE },
            { TIMEOUT },
            { PROXY_USER },
            { REPOSITORIES },
            { PACKAGES },

            // Serverless SparkSubmit options.
            { WORKSPACE_ID },
            { ACCESS_KEY_ID },
            { ACCESS_KEY_SECRET },
            { SECURITY_TOKEN },
            { RAM_ROLE_NAME }
    };

    /**
     * List of switches (command line options that do not take parameters) recognized by spark-submit.
     */
    static final List<String> noValueOpts = Arrays.asList(
            LIST,
            DETACH,
            ENABLE_TEMPLATE
    );

    /**
     * Options may be given as "--opt value" or "--opt=value". Parsing stops at the first argument
     * ending in .py, .jar, .ipynb or .IPYNB, and everything after it becomes extra args for the
     * application.
     */
    public static SparkSubmit parse(List<String> args) {
        SparkSubmit sparkSubmit = new SparkSubmit();
        // Group 1 must start with "--" and contain no '=', and group 2 needs at least one
        // character. So "--name=a=b" splits into "--name" and "a=b", while "--name=" or "-f=x" is
        // left whole, finds no option and is skipped.
        Pattern eqSeparatedOpt = Pattern.compile("(--[^=]+)=(.+)");

        // Declared outside the loop because its value after the loop marks where the extra args
        // begin.
        int idx = 0;
        for (idx = 0; idx < args.size(); idx++) {
            String arg = args.get(idx);
            String value = null;

            Matcher m = eqSeparatedOpt.matcher(arg);
            if (m.matches()) {
                arg = m.group(1);
                value = m.group(2);
            }

            // Look for options with a value.
            String name = findCliOption(arg);
            if (name != null) {
                // Switches discard any inline value, so "--detach=false" still sets detach; the
                // empty string only marks the value as present, so no next token is consumed.
                if (noValueOpts.contains(name)) {
                    value = "";
                }

                // The next token is taken whatever it looks like, so "--name --detach" sets the
                // name to "--detach". An option in last position with no value is rejected, and
                // the message shows the option as split from any "=value".
                if (value == null) {
                    if (idx == args.size() - 1) {
                        throw new IllegalArgumentException(
                                String.format("Missing argument for option '%s'.", arg));
                    }
                    idx++;
                    value = args.get(idx);
                }

                handle(sparkSubmit, name, value);
                continue;
            }

            // Stop at the application resource; the remaining arguments are extra args.
            if (!handleUnknown(sparkSubmit, arg)) {
                // handleUnknown returns false only for an application resource, so idx is left
                // pointing at that resource.
                break;
            }
        }

        // Steps past the resource so it is not repeated among the extra args. Example: [--class,
        // Main, app.jar, a, b] breaks at idx 2, idx becomes 3 and the extra args are [a, b]. With
        // no resource the loop ends with idx equal to the size, and the extra args are empty.
        if (idx < args.size()) {
            idx++;
        }

        sparkSubmit.setExtraArgs(args.subList(idx, args.size()));

        return sparkSubmit;
    }

    /**
     * opt is always the first alias of its row in opts, so "-c" arrives here as "--conf". Numeric
     * options go through Integer.parseInt, and a non-integer value throws NumberFormatException,
     * which propagates out of parse.
     */
    private static void handle(SparkSubmit sparkSubmit, String opt, String value) {
        if (opt.equals(CONF)) {
            int idx = value.indexOf("=");
            // The key and value must both be non-empty, so "=x", "k=" or text with no '=' is
            // dropped silently. Splitting at the first '=' keeps later ones in the value: "a=b=c"
            // gives key "a" and value "b=c".
            if (idx <= 0 || idx == value.length() - 1) {
                return;
            }

            String confKey = value.substring(0, idx);
            String confValue = value.substring(idx + 1);
            // Because && binds tighter than ||, the value must open and close with the same quote
            // character. Such a value is decoded by Gson as a JSON string, which removes the
            // quotes and resolves escapes.
            if (confValue.startsWith("\"") && confValue.endsWith("\"")
                    || confValue.startsWith("'") && confValue.endsWith("'")) {
                confValue = new Gson().fromJson(confValue, String.class);
            }

            // Resource keys set the same fields as the dedicated flags and are not added to the
            // conf list. Whichever of the flag or the conf comes later on the command line wins.
            if (confKey.equals("spark.driver.cores")) {
                sparkSubmit.setSparkDriverCores(Integer.parseInt(confValue));
            } else if (confKey.equals("spark.driver.memory")) {
                sparkSubmit.setSparkDriverMemory(confValue);
            } else if (confKey.equals("spark.executor.cores")) {
                sparkSubmit.setSparkExecutorCores(Integer.parseInt(confValue));
            } else if (confKey.equals("spark.executor.memory")) {
                sparkSubmit.setSparkExecutorMemory(confValue);
            } else if (confKey.equals("spark.executor.instances")) {
                sparkSubmit.setSparkNumExecutors(Integer.parseInt(confValue));
            } else if (confKey.equals("spark.archives") && sparkSubmit.getSparkArchives() == null) {
                sparkSubmit.setSparkArchives(confValue);
            } else if (confKey.equals("spark.files") && sparkSubmit.getSparkFiles() == null) {
                sparkSubmit.setSparkFiles(confValue);
            } else if (confKey.equals("spark.jars") && sparkSubmit.getSparkJars() == null) {
                sparkSubmit.setSparkJars(confValue);
            } else if (confKey.equals("spark.submit.pyFiles") && sparkSubmit.getSparkPyFiles() == null) {
                sparkSubmit.setSparkPyFiles(confValue);
            } else if (confKey.equals("spark.app.name") && sparkSubmit.getName() == null) {
                sparkSubmit.setName(confValue);
            } else {
                // Keys matched here set a field and are still added to the conf list below, as is
                // every key that reaches this branch.
                switch (confKey) {
                    case "spark.yarn.queue":
                        sparkSubmit.setYarnQueueName(confValue);
                        break;
                    case "spark.emr.SKYNET_NODENAME":
                        sparkSubmit.setDwNodeName(confValue);
                        break;
                    case "spark.emr.JR_TIMEOUT":
                        sparkSubmit.setTimeout(Integer.parseInt(confValue));
                        break;
                    case "spark.emr.serverless.templateId":
                        sparkSubmit.setTemplateBizId(confValue);
                        break;
                }

                sparkSubmit.getConf().add(Conf.builder().key(confKey).value(confValue).build());
            }
        } else {
            switch (opt) {
                case DETAIL:
                case KILL:
                case STATUS:
                    // "--kill" becomes "KILL", which matches the action names
                    // ServerlessSparkSubmitMain switches on; the option value is the target job
                    // run id.
                    sparkSubmit.setAction(opt.replace("--", "").toUpperCase(Locale.ROOT));
                    sparkSubmit.setTargetJrId(value);
                    break;
                case LIST:
                    // A switch, so it sets no target id.
                    sparkSubmit.setAction("LIST");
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
                case SQLFILE:
                    sparkSubmit.setSqlFile(value);
                    break;
                case SQLEXPRESSION:
                    sparkSubmit.setSqlExpression(value);
                    break;
                case SQLDEFINE:
                case DEFINE:
                case HIVEVAR:
                    // The three options share one list in command-line order, so repeated options
                    // add entries instead of overwriting one another.
                    sparkSubmit.getSqlDefines().add(value);
                    break;
                case RELEASE_VERSION:
                    sparkSubmit.setReleaseVersion(value);
                    break;
                case ENABLE_TEMPLATE:
                    sparkSubmit.setEnableTemplate(true);
                    break;
                case TIMEOUT:
                    sparkSubmit.setTimeout(Integer.parseInt(value));
                    break;
                case PROXY_USER:
                    sparkSubmit.setProxyUser(value);
                    break;
                case REPOSITORIES:
                    // --repositories and --packages exist only as conf entries under the Spark
                    // keys, with no field of their own.
                    sparkSubmit.getConf().add(Conf.builder().key("spark.jars.repositories").value(value).build());
                    break;
                case PACKAGES:
                    sparkSubmit.getConf().add(Conf.builder().key("spark.jars.packages").value(value).build());
                    break;
                case WORKSPACE_ID:
                    sparkSubmit.setWorkspaceId(value);
                    break;
                case ACCESS_KEY_ID:
                    sparkSubmit.setAccessKeyId(value);
                    break;
                case ACCESS_KEY_SECRET:
                    sparkSubmit.setAccessKeySecret(value);
                    break;
                case SECURITY_TOKEN:
                    sparkSubmit.setSecurityToken(value);
                    break;
                case RAM_ROLE_NAME:
                    sparkSubmit.setRamRoleName(value);
                    break;
                // Of the options in opts, only --class has no case of its own, so its value is
                // stored under the key "--class".
                default:
                    // All other options go to the param map.
                    sparkSubmit.getParams().put(opt, value);
            }
        }
    }

    private static boolean handleUnknown(SparkSubmit sparkSubmit, String opt) {
        // Suffix matching is case-sensitive apart from the two .ipynb spellings, so "app.JAR" is
        // skipped like any other token. The value of an unlisted flag, as in "--verbose x", is
        // also skipped one token at a time, but a value ending in .jar would be taken as the
        // resource.
        if (opt.endsWith(".py") || opt.endsWith(".jar") || opt.endsWith(".ipynb") || opt.endsWith(".IPYNB")) {
            sparkSubmit.setAppResource(opt);
            return false;
        }

        // Other unknown arguments are skipped.
        return true;
    }

    /**
     * Look for options that are started with "--" or "-", such as "--num-executors 1" and
     * "-f test.sql".
     */
    private static String findCliOption(String name) {
        // Each row is checked in order using exact, case-sensitive equality on the whole token, so
        // "--Name" is not an option. The row's first alias is returned so that handle sees one
        // name per option.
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
