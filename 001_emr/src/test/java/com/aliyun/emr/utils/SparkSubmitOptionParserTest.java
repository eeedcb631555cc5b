/*
 * Checks SparkSubmitOptionParser.parse on plain argument lists: how values are split from options,
 * how switches and id options behave, where the options end, and how --conf interacts with the
 * fields that have options of their own.
 */
package com.aliyun.emr.utils;

import com.aliyun.emr.models.SparkSubmit;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SparkSubmitOptionParserTest {
    private static SparkSubmit parse(String... args) {
        return SparkSubmitOptionParser.parse(Arrays.asList(args));
    }

    @Test
    void valuesFollowASpaceOrTheFirstEqualsSignAndAliasesMapToTheirOption() {
        // "--name=a=b" splits at the first '=', so the name keeps "a=b". The -c alias lands in
        // conf, and "3" becomes the int 3.
        SparkSubmit sparkSubmit = parse("--name=a=b", "-c", "spark.k=v", "--max-results", "3", "x.py");
        assertEquals("a=b", sparkSubmit.getName());
        assertEquals(List.of("spark.k=v"), sparkSubmit.getConf());
        assertEquals(3, sparkSubmit.getMaxResults());
    }

    @Test
    void switchesTakeNoValueAndAnIdOptionSetsTheAction() {
        // --list ignores its "=yes", and --detach takes no value, so x.py is still read as the
        // resource.
        SparkSubmit list = parse("--list=yes", "--detach", "x.py");
        assertEquals("LIST", list.getAction());
        assertTrue(list.getDetach());
        assertEquals("x.py", list.getAppResource());
        SparkSubmit kill = parse("--kill", "jr-1");
        assertEquals("KILL", kill.getAction());
        assertEquals("jr-1", kill.getTargetJrId());
    }

    @Test
    void theFirstPyOrJarEndsTheOptionsAndWhatFollowsIsItsArguments() {
        // The unknown option is skipped and --queue takes a.jar as its value. b.jar is the first
        // resource, so the rest is kept unparsed and --name is never set. --class goes into
        // params.
        SparkSubmit sparkSubmit = parse("--unknown", "--class", "Main", "--queue", "a.jar", "b.jar", "--name", "n", "c.py");
        assertEquals("a.jar", sparkSubmit.getQueue());
        assertEquals("b.jar", sparkSubmit.getAppResource());
        assertEquals(List.of("--name", "n", "c.py"), sparkSubmit.getExtraArgs());
        assertNull(sparkSubmit.getName());
        assertEquals(Map.of("--class", "Main"), sparkSubmit.getParams());
        // With no resource, the extra arguments are an empty list, not null.
        assertEquals(List.of(), parse("--name", "n").getExtraArgs());
    }

    @Test
    void confSetsADedicatedFieldOnceAndKeepsTheRestWithOneEqualsSign() {
        // The first spark.driver.cores=3 sets the field and the second stays in conf; the later
        // --driver-cores 5 sets it to 5. --executor-memory 2g sets its field, so
        // spark.executor.memory=3g stays in conf. spark.files moves to its field, and a=b=c is
        // dropped for having two '='.
        SparkSubmit sparkSubmit = parse("--conf", "spark.driver.cores=3", "--conf", "spark.driver.cores=4",
                "--conf", "spark.files=a.csv", "--conf", "a=b=c", "--conf", "spark.x=1", "--executor-memory", "2g",
                "--conf", "spark.executor.memory=3g", "--driver-cores", "5", "x.py");
        assertEquals(5, sparkSubmit.getSparkDriverCores());
        assertEquals("2g", sparkSubmit.getSparkExecutorMemory());
        assertEquals("a.csv", sparkSubmit.getSparkFiles());
        assertEquals(List.of("spark.driver.cores=4", "spark.x=1", "spark.executor.memory=3g"), sparkSubmit.getConf());
    }
}
