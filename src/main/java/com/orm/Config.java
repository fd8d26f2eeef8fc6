package com.orm;

/**
 * Settings handed to SugarApp.init to open the database.
 */
public class Config {
    private int databaseVersion;
    private String customDatabasePath;
    private String domainPackageName;

    /**
     * Defaults are version 1 and an empty path and package.
     */
    public Config() {
        this.databaseVersion = 1;
        this.customDatabasePath = "";
        this.domainPackageName = "";
    }

    public int getDatabaseVersion() {
        return databaseVersion;
    }

    /**
     * set database version which will be use in create databse or upgrade database
     *
     * @param databaseVersion database version
     */
    public void setDatabaseVersion(int databaseVersion) {
        // Stored as given, with no range check.
        this.databaseVersion = databaseVersion;
    }

    public String getCustomDatabasePath() {
        return customDatabasePath;
    }

    public String getDomainPackageName() {
        return domainPackageName;
    }

    /**
     * Such as "com.teltario.userfeedback.ufp.model"
     *
     * @param domainPackageName domain object package name
     */
    public void setDomainPackageName(String domainPackageName) {
        this.domainPackageName = domainPackageName;
    }
}
