package com.oracle.weblogic.lifecycle.plugin.db;

/**
 * Keys used by the database partition plugin for property maps etc
 */
public class DBConstants {
    /** database user name key. See {@link com.oracle.weblogic.lifecycle.LifecycleRuntime#getRuntimeProperties} */
    public static final String USER_NAME = "username";
    /** database password key See {@link com.oracle.weblogic.lifecycle.LifecycleRuntime#getRuntimeProperties}*/
    public static final String PASSWORD = "password";
    /** database connection URL key See {@link com.oracle.weblogic.lifecycle.LifecycleRuntime#getRuntimeProperties}*/
    public static final String CONNECTION_URL = "connectionURL";
    /** pluggable database URL key */
    public static final String PDB_URL = "pdbURL";
    /** Name of the resource group. */
    public static final String RESOURCE_GROUP="resourcegroup";
    /** administrator username */
    public static final String ADMIN_USER= "admin user";
    /** administrator password */
    public static final String IDENTIFIED_BY = "identified by";
    /** drop the datafiles together with the pluggable database */
    public static final String INCLUDING = "including";
    /** source PDB */
    public static final String FROM = "from";
    /** storage size */
    public static final String STORAGE = "storage";
    /** name convert */
    public static final String FILE_NAME_CONVERT="file_name_convert";
    /** path to prefix to add to files */
    public static final String PATH_PREFIX="path_prefix";
    /** resource manager properties */
    public static final String RESOURCE_MANAGER = "resourceManager";
    /** pluggable database user properties */
    public static final String PDB_USER = "pdbUser";
    public static final String NAME = "name";

    public static final String DEFAULT_TABLESPACE = "default_tablespace";
    public static final String DATAFILE = "datafile";

    // SQL commands for pdb
    /** Base command to create a pluggable database */
    public static final String CREATE_STATEMENT = "CREATE PLUGGABLE DATABASE ";
    public static final String DELETE_STATEMENT = "DROP PLUGGABLE DATABASE ";
    public static final String UPDATE_STATEMENT = "ALTER PLUGGABLE DATABASE ";
    public static final String RESOURCE_MANAGER_STATEMENT = "call DBMS_RESOURCE_MANAGER.CREATE_CDB_PLAN_DIRECTIVE(#COMMAND#)";

    /** Base command to create a user */
    public static final String CREATE_USER_STATEMENT="CREATE USER ";
    public static final String GRANT="grant";
    public static final String PERMISSIONS="permissions";

    // delete parameter
    public static final String KEEP = "keep";
}
