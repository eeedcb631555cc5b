/*
 * Holds the parameters of one Spark submit request as a mutable bean. Every field is read and
 * written through a plain getter and setter that performs no checks, and equals, hashCode and
 * toString are all built from those same getters. Most fields start as null, but action, detach,
 * enableTemplate and the conf, params and sqlDefines collections start with non-null defaults.
 * Collection fields are kept by reference, so a list or map passed in or read out stays shared
 * with the object and changes its equality and hash. Equality and hashing cover all 45 fields,
 * credentials included, while toString hides three sensitive values.
 */
package org.apache.spark.launcher.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameters of a spark submit request.
 */
public class SparkSubmit {
    // common
    private String action = "SUBMIT";
    /**
     * Plain request fields with no default. They stay null until their setter runs, and equals,
     * hashCode and toString all accept null for each of them.
     */
    private String targetJrId;
    private Integer maxResults;
    private String nextToken;
    /**
     * Defaults to false rather than null. A fresh object therefore differs from one where
     * setDetach(null) was called, both in equals and in hashCode.
     */
    private Boolean detach = false;
    private String name;
    /**
     * Starts as an empty, non-null list, so callers can add to getConf() without a null check.
     * This holds only until setConf replaces it, and that replacement may be null.
     */
    private List<Conf> conf = new ArrayList<>();
    /**
     * Starts as an empty map. Equality compares its entries through Map.equals, so the order in
     * which entries are inserted has no effect on equals or hashCode.
     */
    private Map<String, String> params = new HashMap<>();


    // cluster
    private Integer sparkDriverCores;
    /**
     * Memory sizes are held as text and passed through unparsed. Cores and executor counts are
     * Integer, so those fields can also be null when not set.
     */
    private String sparkDriverMemory;
    private Integer sparkExecutorCores;
    private String sparkExecutorMemory;
    private Integer sparkNumExecutors;
    /**
     * Both queue and yarnQueueName are kept and compared separately. Nothing in this class copies
     * one into the other or picks between them.
     */
    private String queue;
    private String yarnQueueName;


    // application resources
    private String appResource;
    /**
     * Unlike conf, params and sqlDefines, this list has no initializer and starts as null. Code
     * reading getExtraArgs() must therefore handle null before iterating.
     */
    private List<String> extraArgs; // app args
    private String sparkJars;
    private String sparkArchives;
    private String sparkFiles;
    private String sparkPyFiles;

    // sql spark submit params
    private String sqlFile;
    private String sqlExpression;
    /**
     * Starts as an empty list. A null list and an empty list are unequal in equals and hash
     * differently (43 versus 1), so clearing it with setSqlDefines(null) changes equality.
     */
    private List<String> sqlDefines = new ArrayList<>();
    private String sqlTmpFile;

    // version
    private String releaseVersion;
    /**
     * Defaults to true, while fusion just below has no initializer. These Boolean fields can each
     * hold true, false or null, and callers that unbox them must handle null.
     */
    private Boolean enableTemplate = true;
    private String templateBizId;
    private Boolean fusion;
    private String displayVersion;

    /**
     * Held as an Integer with no unit or range checked here. A null value means unset, and it
     * compares equal only to another null.
     */
    private Integer timeout;

    // dataWorks
    private String dwNodeName;
    private String toolVersion;
    private String proxyUser;

    private String workspaceId;

    // credentials
    private String accessKeyId;
    /**
     * The raw secret is held in this field and returned by its getter. Only toString replaces it
     * with asterisks, while equals and hashCode both use its full value.
     */
    private String accessKeySecret;
    private String securityToken;

    private String ramRoleName;

    // kerberos
    private String keytab;
    private String principal;

    // spark template props
    private String templateName;
    private String driverClassPath;
    private String sparkJarsRepository;
    private String sparkJarsPackages;

    /**
     * Returns "SUBMIT" on a fresh object and keeps doing so until setAction stores another value,
     * which may be null.
     */
    public String getAction() {
        return action;
    }

    public String getTargetJrId() {
        return targetJrId;
    }

    public Integer getMaxResults() {
        return maxResults;
    }

    public String getNextToken() {
        return nextToken;
    }

    /**
     * Returns the boxed value. After setDetach(null) this is null, and unboxing it into a boolean
     * throws NullPointerException.
     */
    public Boolean getDetach() {
        return detach;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live list rather than a copy. Adding a Conf through this reference changes this
     * object's equals and hashCode, so an instance already used as a hash key would no longer be
     * found under its old bucket.
     */
    public List<Conf> getConf() {
        return conf;
    }

    /**
     * Returns the live map itself, so entries put through it land directly in this object and in
     * its equality.
     */
    public Map<String, String> getParams() {
        return params;
    }

    public Integer getSparkDriverCores() {
        return sparkDriverCores;
    }

    public String getSparkDriverMemory() {
        return sparkDriverMemory;
    }

    public Integer getSparkExecutorCores() {
        return sparkExecutorCores;
    }

    public String getSparkExecutorMemory() {
        return sparkExecutorMemory;
    }

    public Integer getSparkNumExecutors() {
        return sparkNumExecutors;
    }

    public String getQueue() {
        return queue;
    }

    public String getYarnQueueName() {
        return yarnQueueName;
    }

    public String getAppResource() {
        return appResource;
    }

    /**
     * May return null, because the field has no initial list.
     */
    public List<String> getExtraArgs() {
        return extraArgs;
    }

    public String getSparkJars() {
        return sparkJars;
    }

    public String getSparkArchives() {
        return sparkArchives;
    }

    public String getSparkFiles() {
        return sparkFiles;
    }

    public String getSparkPyFiles() {
        return sparkPyFiles;
    }

    public String getSqlFile() {
        return sqlFile;
    }

    public String getSqlExpression() {
        return sqlExpression;
    }

    /**
     * Returns the stored list itself, so the caller and this object share later additions.
     */
    public List<String> getSqlDefines() {
        return sqlDefines;
    }

    public String getSqlTmpFile() {
        return sqlTmpFile;
    }

    public String getReleaseVersion() {
        return releaseVersion;
    }

    /**
     * Returns true by default but can be null or false after the setter runs.
     */
    public Boolean getEnableTemplate() {
        return enableTemplate;
    }

    public String getTemplateBizId() {
        return templateBizId;
    }

    public Boolean getFusion() {
        return fusion;
    }

    public String getDisplayVersion() {
        return displayVersion;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public String getDwNodeName() {
        return dwNodeName;
    }

    public String getToolVersion() {
        return toolVersion;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    /**
     * Returns the unmasked secret. Masking applies only to the string built by toString.
     */
    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public String getRamRoleName() {
        return ramRoleName;
    }

    public String getKeytab() {
        return keytab;
    }

    public String getPrincipal() {
        return principal;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getDriverClassPath() {
        return driverClassPath;
    }

    public String getSparkJarsRepository() {
        return sparkJarsRepository;
    }

    public String getSparkJarsPackages() {
        return sparkJarsPackages;
    }

    /**
     * Replaces the "SUBMIT" default. Passing null is accepted and stored, and equals then matches
     * only another object whose action is also null.
     */
    public void setAction(String action) {
        this.action = action;
    }

    public void setTargetJrId(String targetJrId) {
        this.targetJrId = targetJrId;
    }

    public void setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
    }

    public void setNextToken(String nextToken) {
        this.nextToken = nextToken;
    }

    /**
     * Stores the value as given. A null here replaces the false default, and that null is what
     * getDetach then returns.
     */
    public void setDetach(Boolean detach) {
        this.detach = detach;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stores the caller's list by reference, so later changes the caller makes show up here.
     * Passing null drops the default empty list.
     */
    public void setConf(List<Conf> conf) {
        this.conf = conf;
    }

    /**
     * Keeps the given map as is, so later changes to that map show up in params.
     */
    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setSparkDriverCores(Integer sparkDriverCores) {
        this.sparkDriverCores = sparkDriverCores;
    }

    public void setSparkDriverMemory(String sparkDriverMemory) {
        this.sparkDriverMemory = sparkDriverMemory;
    }

    public void setSparkExecutorCores(Integer sparkExecutorCores) {
        this.sparkExecutorCores = sparkExecutorCores;
    }

    public void setSparkExecutorMemory(String sparkExecutorMemory) {
        this.sparkExecutorMemory = sparkExecutorMemory;
    }

    public void setSparkNumExecutors(Integer sparkNumExecutors) {
        this.sparkNumExecutors = sparkNumExecutors;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public void setYarnQueueName(String yarnQueueName) {
        this.yarnQueueName = yarnQueueName;
    }

    public void setAppResource(String appResource) {
        this.appResource = appResource;
    }

    /**
     * Keeps the caller's list by reference. Until this setter is called, extraArgs stays null.
     */
    public void setExtraArgs(List<String> extraArgs) {
        this.extraArgs = extraArgs;
    }

    public void setSparkJars(String sparkJars) {
        this.sparkJars = sparkJars;
    }

    public void setSparkArchives(String sparkArchives) {
        this.sparkArchives = sparkArchives;
    }

    public void setSparkFiles(String sparkFiles) {
        this.sparkFiles = sparkFiles;
    }

    public void setSparkPyFiles(String sparkPyFiles) {
        this.sparkPyFiles = sparkPyFiles;
    }

    public void setSqlFile(String sqlFile) {
        this.sqlFile = sqlFile;
    }

    public void setSqlExpression(String sqlExpression) {
        this.sqlExpression = sqlExpression;
    }

    /**
     * Replaces the default empty list with the caller's reference, which may be null.
     */
    public void setSqlDefines(List<String> sqlDefines) {
        this.sqlDefines = sqlDefines;
    }

    public void setSqlTmpFile(String sqlTmpFile) {
        this.sqlTmpFile = sqlTmpFile;
    }

    public void setReleaseVersion(String releaseVersion) {
        this.releaseVersion = releaseVersion;
    }

    /**
     * Overrides the true default, and null is allowed.
     */
    public void setEnableTemplate(Boolean enableTemplate) {
        this.enableTemplate = enableTemplate;
    }

    public void setTemplateBizId(String templateBizId) {
        this.templateBizId = templateBizId;
    }

    public void setFusion(Boolean fusion) {
        this.fusion = fusion;
    }

    public void setDisplayVersion(String displayVersion) {
        this.displayVersion = displayVersion;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public void setDwNodeName(String dwNodeName) {
        this.dwNodeName = dwNodeName;
    }

    public void setToolVersion(String toolVersion) {
        this.toolVersion = toolVersion;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    public void setRamRoleName(String ramRoleName) {
        this.ramRoleName = ramRoleName;
    }

    public void setKeytab(String keytab) {
        this.keytab = keytab;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setDriverClassPath(String driverClassPath) {
        this.driverClassPath = driverClassPath;
    }

    public void setSparkJarsRepository(String sparkJarsRepository) {
        this.sparkJarsRepository = sparkJarsRepository;
    }

    public void setSparkJarsPackages(String sparkJarsPackages) {
        this.sparkJarsPackages = sparkJarsPackages;
    }

    /**
     * Walks the fields through their getters and returns false at the first mismatch. The boxed
     * numeric and Boolean fields are checked first, then the strings and collections. Two nulls
     * count as equal, and a null never equals a non-null value.
     */
    @Override
    public boolean equals(Object o) {
        // Identity shortcut: an object always equals itself, so none of the field checks run for
        // that case.
        if (o == this) return true;
        // The instanceof test also returns false for a null argument, so the cast below cannot
        // fail.
        if (!(o instanceof SparkSubmit)) return false;
        SparkSubmit other = (SparkSubmit) o;
        // Asks the other object whether it accepts this one. A subclass that overrides canEqual to
        // accept only its own type then makes the comparison fail in both directions, which keeps
        // equals symmetric.
        if (!other.canEqual(this)) return false;
        // Integer.equals compares values, so two separately boxed 5s match. An Integer 5 never
        // matches a null.
        Object this$maxResults = getMaxResults(), other$maxResults = other.getMaxResults();
        if (this$maxResults == null ? other$maxResults != null : !this$maxResults.equals(other$maxResults))
            return false;
        Object this$detach = getDetach(), other$detach = other.getDetach();
        if (this$detach == null ? other$detach != null : !this$detach.equals(other$detach)) return false;
        Object this$sparkDriverCores = getSparkDriverCores(), other$sparkDriverCores = other.getSparkDriverCores();
        if (this$sparkDriverCores == null ? other$sparkDriverCores != null : !this$sparkDriverCores.equals(other$sparkDriverCores))
            return false;
        Object this$sparkExecutorCores = getSparkExecutorCores(), other$sparkExecutorCores = other.getSparkExecutorCores();
        if (this$sparkExecutorCores == null ? other$sparkExecutorCores != null : !this$sparkExecutorCores.equals(other$sparkExecutorCores))
            return false;
        Object this$sparkNumExecutors = getSparkNumExecutors(), other$sparkNumExecutors = other.getSparkNumExecutors();
        if (this$sparkNumExecutors == null ? other$sparkNumExecutors != null : !this$sparkNumExecutors.equals(other$sparkNumExecutors))
            return false;
        Object this$enableTemplate = getEnableTemplate(), other$enableTemplate = other.getEnableTemplate();
        if (this$enableTemplate == null ? other$enableTemplate != null : !this$enableTemplate.equals(other$enableTemplate))
            return false;
        Object this$fusion = getFusion(), other$fusion = other.getFusion();
        if (this$fusion == null ? other$fusion != null : !this$fusion.equals(other$fusion)) return false;
        Object this$timeout = getTimeout(), other$timeout = other.getTimeout();
        if (this$timeout == null ? other$timeout != null : !this$timeout.equals(other$timeout)) return false;
        Object this$action = getAction(), other$action = other.getAction();
        if (this$action == null ? other$action != null : !this$action.equals(other$action)) return false;
        Object this$targetJrId = getTargetJrId(), other$targetJrId = other.getTargetJrId();
        if (this$targetJrId == null ? other$targetJrId != null : !this$targetJrId.equals(other$targetJrId))
            return false;
        Object this$nextToken = getNextToken(), other$nextToken = other.getNextToken();
        if (this$nextToken == null ? other$nextToken != null : !this$nextToken.equals(other$nextToken))
            return false;
        Object this$name = getName(), other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        // Lists match when they have the same size and equal elements in the same order, using
        // each Conf element's own equals.
        Object this$conf = getConf(), other$conf = other.getConf();
        if (this$conf == null ? other$conf != null : !this$conf.equals(other$conf)) return false;
        Object this$params = getParams(), other$params = other.getParams();
        // Maps match when their entry sets are equal, so {a=1, b=2} equals {b=2, a=1} even if the
        // entries were inserted in a different order.
        if (this$params == null ? other$params != null : !this$params.equals(other$params)) return false;
        Object this$sparkDriverMemory = getSparkDriverMemory(), other$sparkDriverMemory = other.getSparkDriverMemory();
        if (this$sparkDriverMemory == null ? other$sparkDriverMemory != null : !this$sparkDriverMemory.equals(other$sparkDriverMemory))
            return false;
        Object this$sparkExecutorMemory = getSparkExecutorMemory(), other$sparkExecutorMemory = other.getSparkExecutorMemory();
        if (this$sparkExecutorMemory == null ? other$sparkExecutorMemory != null : !this$sparkExecutorMemory.equals(other$sparkExecutorMemory))
            return false;
        Object this$queue = getQueue(), other$queue = other.getQueue();
        if (this$queue == null ? other$queue != null : !this$queue.equals(other$queue)) return false;
        Object this$yarnQueueName = getYarnQueueName(), other$yarnQueueName = other.getYarnQueueName();
        if (this$yarnQueueName == null ? other$yarnQueueName != null : !this$yarnQueueName.equals(other$yarnQueueName))
            return false;
        Object this$appResource = getAppResource(), other$appResource = other.getAppResource();
        if (this$appResource == null ? other$appResource != null : !this$appResource.equals(other$appResource))
            return false;
        Object this$extraArgs = getExtraArgs(), other$extraArgs = other.getExtraArgs();
        // A null list and an empty list are unequal here, so an object whose extraArgs was set to
        // an empty list differs from a fresh one.
        if (this$extraArgs == null ? other$extraArgs != null : !this$extraArgs.equals(other$extraArgs)) return false;
        Object this$sparkJars = getSparkJars(), other$sparkJars = other.getSparkJars();
        if (this$sparkJars == null ? other$sparkJars != null : !this$sparkJars.equals(other$sparkJars)) return false;
        Object this$sparkArchives = getSparkArchives(), other$sparkArchives = other.getSparkArchives();
        if (this$sparkArchives == null ? other$sparkArchives != null : !this$sparkArchives.equals(other$sparkArchives))
            return false;
        Object this$sparkFiles = getSparkFiles(), other$sparkFiles = other.getSparkFiles();
        if (this$sparkFiles == null ? other$sparkFiles != null : !this$sparkFiles.equals(other$sparkFiles))
            return false;
        Object this$sparkPyFiles = getSparkPyFiles(), other$sparkPyFiles = other.getSparkPyFiles();
        if (this$sparkPyFiles == null ? other$sparkPyFiles != null : !this$sparkPyFiles.equals(other$sparkPyFiles))
            return false;
        Object this$sqlFile = getSqlFile(), other$sqlFile = other.getSqlFile();
        if (this$sqlFile == null ? other$sqlFile != null : !this$sqlFile.equals(other$sqlFile)) return false;
        Object this$sqlExpression = getSqlExpression(), other$sqlExpression = other.getSqlExpression();
        if (this$sqlExpression == null ? other$sqlExpression != null : !this$sqlExpression.equals(other$sqlExpression))
            return false;
        Object this$sqlDefines = getSqlDefines(), other$sqlDefines = other.getSqlDefines();
        // Same null-versus-empty rule as extraArgs. A fresh object, with its empty list, differs
        // from one that was given null.
        if (this$sqlDefines == null ? other$sqlDefines != null : !this$sqlDefines.equals(other$sqlDefines))
            return false;
        Object this$sqlTmpFile = getSqlTmpFile(), other$sqlTmpFile = other.getSqlTmpFile();
        if (this$sqlTmpFile == null ? other$sqlTmpFile != null : !this$sqlTmpFile.equals(other$sqlTmpFile))
            return false;
        Object this$releaseVersion = getReleaseVersion(), other$releaseVersion = other.getReleaseVersion();
        if (this$releaseVersion == null ? other$releaseVersion != null : !this$releaseVersion.equals(other$releaseVersion))
            return false;
        Object this$templateBizId = getTemplateBizId(), other$templateBizId = other.getTemplateBizId();
        if (this$templateBizId == null ? other$templateBizId != null : !this$templateBizId.equals(other$templateBizId))
            return false;
        Object this$displayVersion = getDisplayVersion(), other$displayVersion = other.getDisplayVersion();
        if (this$displayVersion == null ? other$displayVersion != null : !this$displayVersion.equals(other$displayVersion))
            return false;
        Object this$dwNodeName = getDwNodeName(), other$dwNodeName = other.getDwNodeName();
        if (this$dwNodeName == null ? other$dwNodeName != null : !this$dwNodeName.equals(other$dwNodeName))
            return false;
        Object this$toolVersion = getToolVersion(), other$toolVersion = other.getToolVersion();
        if (this$toolVersion == null ? other$toolVersion != null : !this$toolVersion.equals(other$toolVersion))
            return false;
        Object this$proxyUser = getProxyUser(), other$proxyUser = other.getProxyUser();
        if (this$proxyUser == null ? other$proxyUser != null : !this$proxyUser.equals(other$proxyUser))
            return false;
        Object this$workspaceId = getWorkspaceId(), other$workspaceId = other.getWorkspaceId();
        if (this$workspaceId == null ? other$workspaceId != null : !this$workspaceId.equals(other$workspaceId))
            return false;
        // The credential fields are compared by their full values, so two requests that differ
        // only in their secret or token are unequal.
        Object this$accessKeyId = getAccessKeyId(), other$accessKeyId = other.getAccessKeyId();
        if (this$accessKeyId == null ? other$accessKeyId != null : !this$accessKeyId.equals(other$accessKeyId))
            return false;
        Object this$accessKeySecret = getAccessKeySecret(), other$accessKeySecret = other.getAccessKeySecret();
        if (this$accessKeySecret == null ? other$accessKeySecret != null : !this$accessKeySecret.equals(other$accessKeySecret))
            return false;
        Object this$securityToken = getSecurityToken(), other$securityToken = other.getSecurityToken();
        if (this$securityToken == null ? other$securityToken != null : !this$securityToken.equals(other$securityToken))
            return false;
        Object this$ramRoleName = getRamRoleName(), other$ramRoleName = other.getRamRoleName();
        if (this$ramRoleName == null ? other$ramRoleName != null : !this$ramRoleName.equals(other$ramRoleName))
            return false;
        Object this$keytab = getKeytab(), other$keytab = other.getKeytab();
        if (this$keytab == null ? other$keytab != null : !this$keytab.equals(other$keytab)) return false;
        Object this$principal = getPrincipal(), other$principal = other.getPrincipal();
        if (this$principal == null ? other$principal != null : !this$principal.equals(other$principal)) return false;
        Object this$templateName = getTemplateName(), other$templateName = other.getTemplateName();
        if (this$templateName == null ? other$templateName != null : !this$templateName.equals(other$templateName))
            return false;
        Object this$driverClassPath = getDriverClassPath(), other$driverClassPath = other.getDriverClassPath();
        if (this$driverClassPath == null ? other$driverClassPath != null : !this$driverClassPath.equals(other$driverClassPath))
            return false;
        Object this$sparkJarsRepository = getSparkJarsRepository(), other$sparkJarsRepository = other.getSparkJarsRepository();
        if (this$sparkJarsRepository == null ? other$sparkJarsRepository != null : !this$sparkJarsRepository.equals(other$sparkJarsRepository))
            return false;
        Object this$sparkJarsPackages = getSparkJarsPackages(), other$sparkJarsPackages = other.getSparkJarsPackages();
        if (this$sparkJarsPackages == null ? other$sparkJarsPackages != null : !this$sparkJarsPackages.equals(other$sparkJarsPackages))
            return false;
        // Reached only after all 45 fields have matched.
        return true;
    }

    /**
     * Used from equals on the other object. A subclass that adds fields can override this to
     * refuse plain SparkSubmit instances.
     */
    protected boolean canEqual(Object other) {
        return other instanceof SparkSubmit;
    }

    /**
     * Combines the same 45 fields in the same order as equals, so objects that are equal always
     * produce equal hashes.
     */
    @Override
    public int hashCode() {
        // Each step multiplies the running value by 59 and then adds the field's hash, or adds 43
        // when the field is null.
        int PRIME = 59;
        int result = 1;
        Object $maxResults = getMaxResults();
        // Worked start: when maxResults is null, result = 1*59 + 43 = 102. With the default detach
        // of false, the next step gives 102*59 + Boolean.FALSE.hashCode() (1237) = 6018 + 1237 =
        // 7255.
        result = result * PRIME + ($maxResults == null ? 43 : $maxResults.hashCode());
        Object $detach = getDetach();
        result = result * PRIME + ($detach == null ? 43 : $detach.hashCode());
        Object $sparkDriverCores = getSparkDriverCores();
        result = result * PRIME + ($sparkDriverCores == null ? 43 : $sparkDriverCores.hashCode());
        Object $sparkExecutorCores = getSparkExecutorCores();
        result = result * PRIME + ($sparkExecutorCores == null ? 43 : $sparkExecutorCores.hashCode());
        Object $sparkNumExecutors = getSparkNumExecutors();
        result = result * PRIME + ($sparkNumExecutors == null ? 43 : $sparkNumExecutors.hashCode());
        Object $enableTemplate = getEnableTemplate();
        // Boolean hashes to 1231 for true and 1237 for false, so flipping enableTemplate or fusion
        // changes the result.
        result = result * PRIME + ($enableTemplate == null ? 43 : $enableTemplate.hashCode());
        Object $fusion = getFusion();
        result = result * PRIME + ($fusion == null ? 43 : $fusion.hashCode());
        Object $timeout = getTimeout();
        result = result * PRIME + ($timeout == null ? 43 : $timeout.hashCode());
        Object $action = getAction();
        result = result * PRIME + ($action == null ? 43 : $action.hashCode());
        Object $targetJrId = getTargetJrId();
        result = result * PRIME + ($targetJrId == null ? 43 : $targetJrId.hashCode());
        Object $nextToken = getNextToken();
        result = result * PRIME + ($nextToken == null ? 43 : $nextToken.hashCode());
        Object $name = getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        Object $conf = getConf();
        // An empty ArrayList hashes to 1 and an empty HashMap hashes to 0, while a null collection
        // adds 43. Defaults and nulls therefore hash differently.
        result = result * PRIME + ($conf == null ? 43 : $conf.hashCode());
        Object $params = getParams();
        result = result * PRIME + ($params == null ? 43 : $params.hashCode());
        Object $sparkDriverMemory = getSparkDriverMemory();
        result = result * PRIME + ($sparkDriverMemory == null ? 43 : $sparkDriverMemory.hashCode());
        Object $sparkExecutorMemory = getSparkExecutorMemory();
        result = result * PRIME + ($sparkExecutorMemory == null ? 43 : $sparkExecutorMemory.hashCode());
        Object $queue = getQueue();
        result = result * PRIME + ($queue == null ? 43 : $queue.hashCode());
        Object $yarnQueueName = getYarnQueueName();
        result = result * PRIME + ($yarnQueueName == null ? 43 : $yarnQueueName.hashCode());
        Object $appResource = getAppResource();
        result = result * PRIME + ($appResource == null ? 43 : $appResource.hashCode());
        Object $extraArgs = getExtraArgs();
        // The list hash depends on the order of its elements, so reordering the app args changes
        // the result.
        result = result * PRIME + ($extraArgs == null ? 43 : $extraArgs.hashCode());
        Object $sparkJars = getSparkJars();
        result = result * PRIME + ($sparkJars == null ? 43 : $sparkJars.hashCode());
        Object $sparkArchives = getSparkArchives();
        result = result * PRIME + ($sparkArchives == null ? 43 : $sparkArchives.hashCode());
        Object $sparkFiles = getSparkFiles();
        result = result * PRIME + ($sparkFiles == null ? 43 : $sparkFiles.hashCode());
        Object $sparkPyFiles = getSparkPyFiles();
        result = result * PRIME + ($sparkPyFiles == null ? 43 : $sparkPyFiles.hashCode());
        Object $sqlFile = getSqlFile();
        result = result * PRIME + ($sqlFile == null ? 43 : $sqlFile.hashCode());
        Object $sqlExpression = getSqlExpression();
        result = result * PRIME + ($sqlExpression == null ? 43 : $sqlExpression.hashCode());
        Object $sqlDefines = getSqlDefines();
        result = result * PRIME + ($sqlDefines == null ? 43 : $sqlDefines.hashCode());
        Object $sqlTmpFile = getSqlTmpFile();
        result = result * PRIME + ($sqlTmpFile == null ? 43 : $sqlTmpFile.hashCode());
        Object $releaseVersion = getReleaseVersion();
        result = result * PRIME + ($releaseVersion == null ? 43 : $releaseVersion.hashCode());
        Object $templateBizId = getTemplateBizId();
        result = result * PRIME + ($templateBizId == null ? 43 : $templateBizId.hashCode());
        Object $displayVersion = getDisplayVersion();
        result = result * PRIME + ($displayVersion == null ? 43 : $displayVersion.hashCode());
        Object $dwNodeName = getDwNodeName();
        result = result * PRIME + ($dwNodeName == null ? 43 : $dwNodeName.hashCode());
        Object $toolVersion = getToolVersion();
        result = result * PRIME + ($toolVersion == null ? 43 : $toolVersion.hashCode());
        Object $proxyUser = getProxyUser();
        result = result * PRIME + ($proxyUser == null ? 43 : $proxyUser.hashCode());
        Object $workspaceId = getWorkspaceId();
        result = result * PRIME + ($workspaceId == null ? 43 : $workspaceId.hashCode());
        Object $accessKeyId = getAccessKeyId();
        result = result * PRIME + ($accessKeyId == null ? 43 : $accessKeyId.hashCode());
        Object $accessKeySecret = getAccessKeySecret();
        // Credential values feed the hash just like any other string.
        result = result * PRIME + ($accessKeySecret == null ? 43 : $accessKeySecret.hashCode());
        Object $securityToken = getSecurityToken();
        result = result * PRIME + ($securityToken == null ? 43 : $securityToken.hashCode());
        Object $ramRoleName = getRamRoleName();
        result = result * PRIME + ($ramRoleName == null ? 43 : $ramRoleName.hashCode());
        Object $keytab = getKeytab();
        result = result * PRIME + ($keytab == null ? 43 : $keytab.hashCode());
        Object $principal = getPrincipal();
        result = result * PRIME + ($principal == null ? 43 : $principal.hashCode());
        Object $templateName = getTemplateName();
        result = result * PRIME + ($templateName == null ? 43 : $templateName.hashCode());
        Object $driverClassPath = getDriverClassPath();
        result = result * PRIME + ($driverClassPath == null ? 43 : $driverClassPath.hashCode());
        Object $sparkJarsRepository = getSparkJarsRepository();
        result = result * PRIME + ($sparkJarsRepository == null ? 43 : $sparkJarsRepository.hashCode());
        Object $sparkJarsPackages = getSparkJarsPackages();
        // The multiplications overflow int and wrap around silently, so the result can be any int,
        // including a negative one.
        result = result * PRIME + ($sparkJarsPackages == null ? 43 : $sparkJarsPackages.hashCode());
        return result;
    }

    /**
     * Prints the fields in declaration order, with this class's name as a prefix. A masked field
     * shows six asterisks whatever the length of its real value, so the output reveals only
     * whether that field was set.
     */
    @Override
    public String toString() {
        // Each value is rendered with its own toString, so nulls print as "null" and collections
        // print their elements. The secret, the token and the keytab print masked.
        return "SparkSubmit(action=" + this.getAction() + ", targetJrId=" + this.getTargetJrId() + ", maxResults=" + this.getMaxResults() + ", nextToken=" + this.getNextToken() + ", detach=" + this.getDetach() + ", name=" + this.getName() + ", conf=" + this.getConf() + ", params=" + this.getParams() + ", sparkDriverCores=" + this.getSparkDriverCores() + ", sparkDriverMemory=" + this.getSparkDriverMemory() + ", sparkExecutorCores=" + this.getSparkExecutorCores() + ", sparkExecutorMemory=" + this.getSparkExecutorMemory() + ", sparkNumExecutors=" + this.getSparkNumExecutors() + ", queue=" + this.getQueue() + ", yarnQueueName=" + this.getYarnQueueName() + ", appResource=" + this.getAppResource() + ", extraArgs=" + this.getExtraArgs() + ", sparkJars=" + this.getSparkJars() + ", sparkArchives=" + this.getSparkArchives() + ", sparkFiles=" + this.getSparkFiles() + ", sparkPyFiles=" + this.getSparkPyFiles() + ", sqlFile=" + this.getSqlFile() + ", sqlExpression=" + this.getSqlExpression() + ", sqlDefines=" + this.getSqlDefines() + ", sqlTmpFile=" + this.getSqlTmpFile() + ", releaseVersion=" + this.getReleaseVersion() + ", enableTemplate=" + this.getEnableTemplate() + ", templateBizId=" + this.getTemplateBizId() + ", fusion=" + this.getFusion() + ", displayVersion=" + this.getDisplayVersion() + ", timeout=" + this.getTimeout() + ", dwNodeName=" + this.getDwNodeName() + ", toolVersion=" + this.getToolVersion() + ", proxyUser=" + this.getProxyUser() + ", workspaceId=" + this.getWorkspaceId() + ", accessKeyId=" + this.getAccessKeyId() + ", accessKeySecret=" + (this.getAccessKeySecret() == null ? null : "******") + ", securityToken=" + (this.getSecurityToken() == null ? null : "******") + ", ramRoleName=" + this.getRamRoleName() + ", keytab=" + (this.getKeytab() == null ? null : "******") + ", principal=" + this.getPrincipal() + ", templateName=" + this.getTemplateName() + ", driverClassPath=" + this.getDriverClassPath() + ", sparkJarsRepository=" + this.getSparkJarsRepository() + ", sparkJarsPackages=" + this.getSparkJarsPackages() + ")";
    }
}
