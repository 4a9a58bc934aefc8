package com.melnenix.echos.agent.client.messages;

/**
 * Search for files
 */
public class FileSearch extends EchosAgentRequest {

    /**
     * Every option uses a boxed type so it can stay null when not given, which is different from 0
     * or false.
     */
    private String rootDir;
    private Integer maxDepth;
    private Boolean includeDirs;
    private Boolean includeFiles;
    private Integer maxResults;
    private String pattern;

    @Override
    public String toString() {
        // Unset options print as the text null, so the output shows which options were never
        // given.
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName() + " [");
        sb.append("rootDir=" + rootDir + ",");
        sb.append("maxDepth=" + maxDepth + ",");
        sb.append("includeDirs=" + includeDirs + ",");
        sb.append("maxResults=" + maxResults + ",");
        sb.append("pattern=" + pattern);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Get the value of rootDir
     *
     * @return the value of rootDir
     */
    public String getRootDir() {
        return rootDir;
    }

    /**
     * Set the value of rootDir
     *
     * @param rootDir new value of rootDir
     */
    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }

    /**
     * Get the value of maxDepth
     *
     * @return the value of maxDepth
     */
    public Integer getMaxDepth() {
        // Returns null when unset; unboxing it into an int throws NullPointerException.
        return maxDepth;
    }

    /**
     * Set the value of maxDepth
     *
     * @param maxDepth new value of maxDepth
     */
    public void setMaxDepth(Integer maxDepth) {
        this.maxDepth = maxDepth;
    }

    /**
     * Get the value of includeDirs
     *
     * @return the value of includeDirs
     */
    public Boolean getIncludeDirs() {
        // Returns null when unset; unboxing it into a boolean throws NullPointerException.
        return includeDirs;
    }

    /**
     * Set the value of includeDirs
     *
     * @param includeDirs new value of includeDirs
     */
    public void setIncludeDirs(Boolean includeDirs) {
        this.includeDirs = includeDirs;
    }

    /**
     * Get the value of includeFiles
     *
     * @return the value of includeFiles
     */
    public Boolean getIncludeFiles() {
        return includeFiles;
    }

    /**
     * Set the value of includeFiles
     *
     * @param includeFiles new value of includeFiles
     */
    public void setIncludeFiles(Boolean includeFiles) {
        this.includeFiles = includeFiles;
    }

    /**
     * Get the value of maxResults
     *
     * @return the value of maxResults
     */
    public Integer getMaxResults() {
        return maxResults;
    }

    /**
     * Set the value of maxResults
     *
     * @param maxResults new value of maxResults
     */
    public void setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
    }

    /**
     * Get the value of pattern
     *
     * @return the value of pattern
     */
    public String getPattern() {
        return pattern;
    }

    /**
     * Set the value of pattern
     *
     * @param pattern new value of pattern
     */
    public void setPattern(String pattern) {
        this.pattern = pattern;
    }
}
