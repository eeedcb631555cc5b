/*
 * Checks how SparkSubmitOptionParser.parse turns arguments into a SparkSubmit. The tests cover how
 * option values are split, how options stop at the application file, which --conf entries fill
 * typed fields, and how SQL defines collect. The conf helper flattens the conf list to key=value
 * strings, so whole lists can be compared in order.
 */
package org.apache.spark.launcher.utils;

import org.apache.spark.launcher.models.SparkSubmit;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SparkSubmitOptionParserTest {
    private static SparkSubmit parse(String... args) {
        return SparkSubmitOptionParser.parse(Arrays.asList(args));
    }

    private static List<String> conf(SparkSubmit sparkSubmit) {
        return sparkSubmit.getConf().stream().map(conf -> conf.getKey() + "=" + conf.getValue()).collect(Collectors.toList());
    }

    @Test
    void valuesFollowASpaceOrTheFirstEqualsSignOfALongOptionAndSwitchesTakeNone() {
        // A long option splits at its first '=', so --name=a=b names a=b. -f=x.sql is not read
        // that way and leaves the SQL file null. --enable-template=no still gives true, because
        // switches take no value.
        SparkSubmit sparkSubmit = parse("--name=a=b", "-c", "spark.k=v", "-f=x.sql", "--enable-template=no", "--detach", "--timeout", "5");
        assertEquals("a=b", sparkSubmit.getName());
        assertEquals(List.of("spark.k=v"), conf(sparkSubmit));
        assertNull(sparkSubmit.getSqlFile());
        assertTrue(sparkSubmit.getEnableTemplate());
        assertTrue(sparkSubmit.getDetach());
        assertEquals(5, sparkSubmit.getTimeout());
    }

    @Test
    void theApplicationEndsTheOptionsAndOtherFilesAreSkipped() {
        // job.txt and --unknown are passed over. nb.IPYNB matches whatever its case and is kept as
        // typed. Everything after it goes to the extra args instead of setting the name.
        SparkSubmit notebook = parse("job.txt", "--unknown", "nb.IPYNB", "--name", "n");
        assertEquals("nb.IPYNB", notebook.getAppResource());
        assertEquals(List.of("--name", "n"), notebook.getExtraArgs());
        assertNull(notebook.getName());
        assertEquals("nb.ipynb", parse("nb.ipynb").getAppResource());
        // With no application file, options after job.txt are still read, and the extra args are
        // an empty list rather than null.
        SparkSubmit none = parse("job.txt", "-e", "select 1");
        assertNull(none.getAppResource());
        assertEquals("select 1", none.getSqlExpression());
        assertEquals(List.of(), none.getExtraArgs());
    }

    @Test
    void confGoesToFieldsOrToTheListAndIsUnquoted() {
        SparkSubmit sparkSubmit = parse("--conf", "spark.driver.cores=3", "--driver-cores", "2", "--conf", "spark.driver.cores=4",
                "--conf", "spark.archives=a.zip", "--conf", "spark.archives=b.zip", "--name", "n", "--conf", "spark.app.name=m",
                "--conf", "spark.yarn.queue=y", "--conf", "spark.emr.SKYNET_NODENAME=node", "--conf", "spark.emr.JR_TIMEOUT=9",
                "--conf", "spark.emr.serverless.templateId=t", "--conf", "=x", "--conf", "key=", "--conf", "novalue",
                "--conf", "spark.x=\"a b\"", "--conf", "spark.y='c'", "--packages", "g:a:1", "--repositories", "r", "x.py");
        // The answer is 4 because the later --conf overrides both the earlier 3 and --driver-cores
        // 2, and no spark.driver.cores entry stays in the list.
        assertEquals(4, sparkSubmit.getSparkDriverCores());
        assertEquals("a.zip", sparkSubmit.getSparkArchives());
        assertEquals("n", sparkSubmit.getName());
        assertEquals("y", sparkSubmit.getYarnQueueName());
        assertEquals("node", sparkSubmit.getDwNodeName());
        assertEquals(9, sparkSubmit.getTimeout());
        assertEquals("t", sparkSubmit.getTemplateBizId());
        // Only the first spark.archives leaves the list. spark.app.name=m stays listed without
        // replacing --name. Entries with an empty key, an empty value or no '=' are dropped, and
        // quotes are stripped. --packages and --repositories come last, as spark.jars entries.
        assertEquals(List.of("spark.archives=b.zip", "spark.app.name=m", "spark.yarn.queue=y", "spark.emr.SKYNET_NODENAME=node",
                "spark.emr.JR_TIMEOUT=9", "spark.emr.serverless.templateId=t", "spark.x=a b", "spark.y=c",
                "spark.jars.packages=g:a:1", "spark.jars.repositories=r"), conf(sparkSubmit));
    }

    @Test
    void definesAccumulateInOrder() {
        SparkSubmit sparkSubmit = parse("-d", "a=1", "--define", "b=2", "--hivevar", "c=3", "-f", "q.sql");
        assertEquals(List.of("a=1", "b=2", "c=3"), sparkSubmit.getSqlDefines());
        assertEquals("q.sql", sparkSubmit.getSqlFile());
    }
}
