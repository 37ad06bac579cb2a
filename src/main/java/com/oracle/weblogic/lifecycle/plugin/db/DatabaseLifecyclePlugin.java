/*
 * Runs the lifecycle steps of a database partition as SQL statements sent over JDBC to a pluggable
 * database (PDB). Each public operation opens its own connection with getConnection from the
 * runtime's connectionURL, username and password, and closes it with close in a finally block. The
 * create, update and delete steps build CREATE, ALTER or DROP PLUGGABLE DATABASE text from the
 * context property map; nested maps under resourceManager and pdbUser become a resource plan
 * directive call and a CREATE USER plus grant. The partition id is the GUID that V$PDBS holds for
 * the name. Associate and dissociate copy the partition's user, password and URL into the context
 * of a partition of type "wls".
 */
package com.oracle.weblogic.lifecycle.plugin.db;

import com.oracle.weblogic.lifecycle.LifecycleContext;
import com.oracle.weblogic.lifecycle.LifecycleException;
import com.oracle.weblogic.lifecycle.LifecyclePartition;
import com.oracle.weblogic.lifecycle.LifecycleRuntime;
import com.oracle.weblogic.lifecycle.LifecycleTask;
import com.oracle.weblogic.lifecycle.PartitionPlugin;
import com.oracle.weblogic.lifecycle.core.LifecyclePartitionImpl;
import com.oracle.weblogic.lifecycle.core.LifecycleUtils;
import com.oracle.weblogic.lifecycle.properties.PropertyValue;
import com.oracle.weblogic.lifecycle.properties.PropertyValueFactory;
import com.oracle.weblogic.lifecycle.properties.StringPropertyValue;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jvnet.hk2.annotations.Service;

/**
 * Partition plugin for database
 */
@Service(name = "database")
public class DatabaseLifecyclePlugin extends PartitionPlugin {

    private final Logger logger = Logger.getLogger("LifeCycle");

    /**
     * Every key must be a String. The values of resourceManager and pdbUser (keys matched ignoring
     * case) must not be Strings, because later steps read them as maps; every other value must be
     * a String. A null value for an ordinary key therefore throws, while a null resourceManager
     * value passes. Example: {"storage": "2G"} passes and {"pdbUser": "scott"} throws.
     */
    private void validate(Map properties) throws LifecycleException {
        Iterator iter = properties.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            if (!(key instanceof String)) {
                throw new LifecycleException( key + " not specified correctly. It should be a String.");
            }
            String sKey = (String)key;
            Object value = properties.get(key);
            if (!sKey.equalsIgnoreCase(DBConstants.RESOURCE_MANAGER) && !sKey.equalsIgnoreCase(DBConstants.PDB_USER)) {
                if (!(value instanceof String)) {
                    throw new LifecycleException("value for " + sKey + " should be a String");
                }
            } else {
                if (value instanceof String) {
                    throw new LifecycleException("value for " + sKey + " not specified correctly.");
                }
            }
        }
    }

    @Override
    public LifecyclePartition create(String partitionName, LifecycleContext ctx, LifecycleRuntime runtime) throws LifecycleException {
        Objects.requireNonNull(partitionName);
        Objects.requireNonNull(ctx);
        Objects.requireNonNull(runtime);
        // Validation runs before any connection is opened, so malformed properties fail without
        // touching the database.
        validate(ctx.getProperties());
        Connection conn = null;
        try {
            conn = getConnection(runtime.getRuntimeProperties());
            // check if the partition already exists.
            String partitionId = getPartitionId(conn, partitionName);
            // A GUID means a PDB of this name already exists; V$PDBS names are compared ignoring
            // case.
            if (partitionId != null) {
                throw new LifecycleException(partitionName + " already exists in the database");
            }
            // A failed CREATE is held rather than thrown, because the PDB may exist even though
            // the statement reported an error; the lookup that follows decides.
            LifecycleException createError = null;
            try {
                execute(conn, getCreateStatement(ctx, partitionName));
            }
            catch (LifecycleException lex) {
                createError = lex;
                // The cause is the SQLException that execute wrapped, so its message leaves out
                // the command text that execute puts before the wrapper's message.
                String message = lex.getCause() != null ? lex.getCause().getMessage() : lex.getMessage();
                if (message != null) {
                    logger.log(Level.SEVERE, message);
                }
            }
            // The id is read again: the original error is thrown only when no PDB exists.
            // Otherwise setup goes on, and this GUID becomes the partition id.
            partitionId = getPartitionId(conn, partitionName);
            if (createError != null && partitionId == null) {
                throw createError;
            }
            // Null when the context has no resourceManager map, which skips the whole resource
            // plan block.
            String resMgr = getResourceManagerStatement(ctx, partitionName);
            if (resMgr != null) {
                try {
                    // Any old pending area is cleared and a new one is created before the
                    // directive call. Failures of either call are only debug-logged, and a failed
                    // directive is only a warning, so resource plan problems never stop create.
                    CallableStatement callableStatement = conn.prepareCall("call dbms_resource_manager.clear_pending_area()");
                    callableStatement.execute();
                }
                catch (SQLException ex) {
                    if (LifecycleUtils.isDebugEnabled()) {
                        LifecycleUtils.debug(ex.getMessage());
                    }
                }

                try {
                    CallableStatement callableStatement = conn.prepareCall("call dbms_resource_manager.create_pending_area()");
                    callableStatement.execute();
                } catch (SQLException ex) {
                    if (LifecycleUtils.isDebugEnabled()) {
                        LifecycleUtils.debug(ex.getMessage());
                    }
                }
                try {
                    CallableStatement callableStatement = conn.prepareCall(resMgr);
                    callableStatement.execute();
                }
                catch (SQLException ex) {
                    logger.log(Level.WARNING, ex.getMessage());
                }
            }
            // Construct a property map
            Map<String,PropertyValue> props = new HashMap<>();
            // add in pdb url as a property
            Object pdbURL = ctx.getProperties().get(DBConstants.PDB_URL);
            // Stored on the partition so that putProperties can later prefer it over the runtime's
            // connection URL.
            if (pdbURL != null && pdbURL instanceof String) {
                props.put(DBConstants.PDB_URL, PropertyValueFactory.getStringPropertyValue((String) pdbURL));
            }
            try {
                // Only SQLException is caught here. A LifecycleException from createUser, such as
                // a missing user name or a failed CREATE USER or grant, leaves create, and the
                // finally block still closes the connection.
                Map userMap = getUserMap(ctx);
                if (userMap != null) {
                    createUser(conn, userMap, partitionName);
                    // The password is stored as a confidential value and the name as a plain
                    // string; putProperties reads both back through getStringValue.
                    props.put(DBConstants.USER_NAME, PropertyValueFactory.getStringPropertyValue(getUserName(userMap)));
                    props.put(DBConstants.PASSWORD, PropertyValueFactory.getConfidentialPropertyValue(getPassword(userMap)));
                }
            }
            catch (SQLException ex) {
                logger.log(Level.WARNING, ex.getMessage());
            }

            try {
                // Opens the PDB. A failure, for example because createUser already opened it, is
                // only debug-logged.
                execute(conn, "alter pluggable database " + partitionName + " open ");
            } catch (LifecycleException ex) {
                if (LifecycleUtils.isDebugEnabled()) {
                    LifecycleUtils.debug(ex.getMessage());
                }
            }
            // Type "database" is the value putProperties requires of a database partition.
            return new LifecyclePartitionImpl(partitionId, partitionName, "database", runtime.getRuntimeType(), props );
        }
        finally {
            close(conn);
        }
    }


    /**
     * Not yet supported.
     *
     * @param partitionName
     * @param phase
     * @param ctx
     * @param runtime
     * @return
     * @throws LifecycleException
     */
    @Override
    public LifecyclePartition migrate(
        String partitionName, String phase, LifecycleContext ctx,
        LifecycleRuntime runtime) throws LifecycleException {
        return null;
    }

    /** not yet supported.
     *
     * @param partitionName
     * @param phase
     * @param ctx
     * @param runtime
     * @return
     * @throws LifecycleException
     */
    @Override
    public List<LifecycleTask> quiesce(
            String partitionName, String phase, LifecycleContext ctx,
            LifecycleRuntime runtime) throws LifecycleException {
        return null;
    }

    /**
     * Reads the PDB's OPEN_MODE. Unless the mode contains both "READ" and "WRITE", the PDB is
     * opened read write: "MOUNTED" or "READ ONLY" triggers the open, while "READ WRITE" leaves it
     * as is. A null mode does nothing, and a missing PDB throws.
     */
    @Override
    public List<LifecycleTask> start(
            String partitionName, String phase, LifecycleContext ctx,
            LifecycleRuntime runtime) throws LifecycleException {
        Objects.requireNonNull(partitionName);
        Objects.requireNonNull(ctx);
        Objects.requireNonNull(runtime);
        String command = "SELECT OPEN_MODE from V$PDBS where UPPER(name) = UPPER(?)";
        Connection conn = null;
        try {
            conn = getConnection(runtime.getRuntimeProperties());
            PreparedStatement stmt = conn.prepareStatement(command);
            stmt.setString(1, partitionName);
            ResultSet resultSet = stmt.executeQuery();
            if (!resultSet.next()) {
                throw new LifecycleException("Pluggable database not found : " + partitionName);
            }
            String openMode = resultSet.getString(1);
            if (openMode != null) {
                if (openMode.indexOf("READ") <0 || openMode.indexOf("WRITE") <0) {
                    execute(conn, "alter pluggable database " + partitionName + " open read write");
                    logger.log(Level.INFO, "Pluggable database started : " + partitionName);
                }
            }
        }
        catch (SQLException ex) {
            if (LifecycleUtils.isDebugEnabled()) {
                LifecycleUtils.debug(ex.getMessage());
            }
            // Only SQLExceptions from the query are wrapped here; a LifecycleException from
            // execute passes through unchanged.
            throw new LifecycleException(ex);
        }
        finally {
            close(conn);
        }
        return null;
    }

    /**
     * The PDB is closed with "close immediate" first, and a failure there (for example, it is
     * already closed) is only debug-logged. A failed DROP propagates.
     */
    @Override
    public void delete(String partitionName, LifecycleContext ctx, LifecycleRuntime runtime) throws LifecycleException {
        Objects.requireNonNull(partitionName);
        Objects.requireNonNull(ctx);
        Objects.requireNonNull(runtime);
        Connection conn = null;
        try {
            conn = getConnection(runtime.getRuntimeProperties());
            try {
                execute(conn, "alter pluggable database " + partitionName + " close immediate");
            }
            catch (Exception ex) {
                if (LifecycleUtils.isDebugEnabled()) {
                    LifecycleUtils.debug(ex.getMessage());
                }
            }
            execute(conn, getDeleteStatement(ctx, partitionName));
        }
        finally {
            close(conn);
        }
    }

    /**
     * When the context property "source" equals "wls" ignoring case, the partition is returned
     * without any database work. Otherwise the session is switched into the PDB's container, with
     * failure debug-logged only, and the ALTER built from the remaining properties is run. The
     * returned object is the runtime's partition as fetched before the ALTER.
     */
    @Override
    public LifecyclePartition update(String partitionName, LifecycleContext ctx,
                                     LifecycleRuntime runtime) throws LifecycleException {
        Objects.requireNonNull(partitionName);
        Objects.requireNonNull(ctx);
        Objects.requireNonNull(runtime);
        LifecyclePartition partition = runtime.getPartition(partitionName);
        Map map = ctx.getProperties();
        if (map != null) {
            Object source = map.get("source");
            if (source != null && source instanceof String) {
                if (((String)source).equalsIgnoreCase("wls")) {
                    return partition;
                }
            }
        }
        Connection conn = null;
        try {
            conn = getConnection(runtime.getRuntimeProperties());
            try {
                execute(conn, "alter session set container = " + partitionName);
            }
            catch (Exception ex) {
                if (LifecycleUtils.isDebugEnabled()) {
                    LifecycleUtils.debug(ex.getMessage());
                }
            }
            execute(conn, getUpdateStatement(ctx, partitionName));
        }
        finally {
            close(conn);
        }
        return partition;
    }

    /**
     * Runs only when a user map exists. The session is first switched into the PDB's container so
     * the user is created there, and the PDB is opened; both failures are debug-logged only.
     * CREATE USER and the optional grant then propagate any failure. The session stays in that
     * container afterwards, so create's later open statement runs there.
     */
    private void createUser(Connection conn, Map userMap, String partitionName) throws SQLException, LifecycleException {
        String userStatement = getUserStatement(userMap);
        if (userStatement != null) {
            try {
                execute(conn, "ALTER SESSION SET CONTAINER = " + partitionName);
            } catch (LifecycleException ex) {
                if (LifecycleUtils.isDebugEnabled()) {
                    LifecycleUtils.debug(ex.getMessage());
                }
            }
            try {
                execute(conn, "ALTER PLUGGABLE DATABASE " + partitionName + " open");
            } catch (LifecycleException ex) {
                if (LifecycleUtils.isDebugEnabled()) {
                    LifecycleUtils.debug(ex.getMessage());
                }
            }
            execute(conn, userStatement);
            String grantStatement = getGrantStatement(userMap);
            if (grantStatement != null) {
                execute(conn, grantStatement);
            }
        }
    }

    /**
     * Returns the GUID of the first matching row, or null when no PDB has that name; query errors
     * become a LifecycleException.
     */
    private String getPartitionId(Connection conn, String partitionName) throws LifecycleException {
        String command = "SELECT GUID from V$PDBS where UPPER(name) = UPPER(?)";
        try {
            PreparedStatement stmt = conn.prepareStatement(command);
            stmt.setString(1, partitionName);
            ResultSet resultSet = stmt.executeQuery();
            if (!resultSet.next()) {
                return null;
            }
            return resultSet.getString(1);

        } catch (SQLException ex) {
            throw new LifecycleException(ex);
        }

    }

    /**
     * A new Statement is created for each call. The thrown message begins with the command text,
     * and the SQLException is kept as the cause, which create relies on for logging.
     */
    private void execute(Connection conn, String command) throws LifecycleException {
        try {
            Statement stmt = conn.createStatement();
            stmt.execute(command);
        } catch (SQLException ex) {
            throw new LifecycleException(command + " " + ex.getMessage(), ex);
        }
    }


    /**
     * Associate the database partition with another partition.
     *
     * The database partition particulars are added to the context
     * properties for the other partition.
     *
     * @param ctx
     * @param dbPartition
     * @param otherPartition
     * @param runtime
     * @throws LifecycleException
     */
    @Override
    public void associate(LifecycleContext ctx, LifecyclePartition dbPartition, LifecyclePartition otherPartition, LifecycleRuntime runtime) throws LifecycleException {
        Objects.requireNonNull(ctx);
        Objects.requireNonNull(runtime);
        Objects.requireNonNull(otherPartition);
        Objects.requireNonNull(dbPartition);
        putProperties(ctx, dbPartition, otherPartition, runtime);
    }

    /**
     * The db partition must have type "database" ignoring case, or this throws. Only when the
     * other partition's type is exactly "wls" (case-sensitive) is anything written: a "pdb" map
     * keyed by the db partition name, holding pdbUser, pdbPassword, pdbUrl and pdbDataSourceName.
     * That entry replaces any earlier "pdb" value in the context.
     */
    private void putProperties(LifecycleContext ctx, LifecyclePartition dbPartition, LifecyclePartition otherPartition, LifecycleRuntime runtime) throws LifecycleException {
        if (!dbPartition.getPartitionType().equalsIgnoreCase("database")) {
            throw new LifecycleException("None of the partitions in associate are of type 'database'");
        }
        Properties runtimeProps = runtime.getRuntimeProperties();
        String otherPartitionType = otherPartition.getPartitionType();
        Map<String,PropertyValue> dbPartitionProperties = dbPartition.getProperties();
        if (otherPartitionType.equals("wls")) {
            HashMap<String, String> pdbInfo = new HashMap<>();
            // getStringValue yields null for a missing entry or for any value that is not a
            // StringPropertyValue.
            pdbInfo.put("pdbUser", getStringValue(dbPartitionProperties.get(DBConstants.USER_NAME)));
            pdbInfo.put("pdbPassword", getStringValue(dbPartitionProperties.get(DBConstants.PASSWORD)));
            // get the PDB url first from partition. If not present get it from the runtime
            String sURL;
            // The URL comes from the partition's pdbURL when present, else from the runtime's
            // connectionURL; a value of any other type throws.
            Object pdbURL = dbPartitionProperties.get(DBConstants.PDB_URL);
            if (pdbURL == null) {
                sURL =runtimeProps.getProperty(DBConstants.CONNECTION_URL);
            }
            else if (pdbURL instanceof StringPropertyValue) {
                sURL = ((StringPropertyValue)pdbURL).getValue();
            }
            else if (pdbURL instanceof String) {
                sURL = (String)pdbURL;
            }
            else {
                throw new LifecycleException(DBConstants.PDB_URL + " property not specified properly");
            }
            pdbInfo.put("pdbUrl", sURL);
            pdbInfo.put("pdbDataSourceName", dbPartition.getPartitionName());
            HashMap<String, Object> pdbInfos = new HashMap<>();
            pdbInfos.put(dbPartition.getPartitionName(), pdbInfo);
            ctx.getProperties().put("pdb", pdbInfos);
        }
    }

    /**
     * Puts the database partition particulars into the context properties,
     * as done for associate.
     *
     * @param ctx
     * @param dbPartition
     * @param otherPartition
     * @param runtime
     * @throws LifecycleException
     */
    @Override
    public void dissociate(LifecycleContext ctx, LifecyclePartition dbPartition, LifecyclePartition otherPartition, LifecycleRuntime runtime) throws LifecycleException {
        Objects.requireNonNull(ctx);
        Objects.requireNonNull(runtime);
        Objects.requireNonNull(otherPartition);
        Objects.requireNonNull(dbPartition);
        putProperties(ctx, dbPartition, otherPartition, runtime);
    }

    private String getStringValue(PropertyValue value) {
        return value instanceof StringPropertyValue ? ((StringPropertyValue)value).getValue() : null;
    }

    /**
     * For partition "pdb1" and the map {shares: "3"}, this gives "call
     * DBMS_RESOURCE_MANAGER.CREATE_CDB_PLAN_DIRECTIVE(pluggable_database=>'pdb1',shares=>'3')".
     * Entries whose values are not Strings are dropped.
     */
    private String getResourceManagerStatement(LifecycleContext ctx, String partitionName) {
        Object resMgr = ctx.getProperties().get(DBConstants.RESOURCE_MANAGER);
        if (resMgr != null && resMgr instanceof Map) {
            Map resMgrMap = (Map)resMgr;
            StringBuilder resMgrStatement = new StringBuilder("pluggable_database=>'").append(partitionName).append("',");
            addResourceManagerProperties(resMgrMap, resMgrStatement);
            return DBConstants.RESOURCE_MANAGER_STATEMENT.replaceAll("#COMMAND#", resMgrStatement.toString());
        }
        return null;
    }

    /**
     * Throws when the map has no String "name". For {name: "u1", "identified by": "pw"} the result
     * is "CREATE USER u1 identified by pw"; the order of the other clauses follows the map's
     * iteration order.
     */
    private String getUserStatement(Map userMap) throws LifecycleException {
        if (userMap != null) {
            String name = getUserName(userMap);
            if (name == null) {
                throw new LifecycleException("user name not specified");
            }
            StringBuilder userStatement = new StringBuilder(DBConstants.CREATE_USER_STATEMENT).append(name);
            addUserProperties(userMap, userStatement);
            return userStatement.toString();
        }
        return null;
    }

    /**
     * Keys are found with matches, so "IDENTIFIED   BY" counts too. The first String value in
     * iteration order wins.
     */
    private String getPassword(Map userMap) {
        if (userMap == null) {
            return null;
        }
        Iterator iter = userMap.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            if (matches(key,DBConstants.IDENTIFIED_BY) ) {
                Object value = userMap.get(key);
                if (value instanceof String) {
                    return (String)value;
                }
            }
        }
        return null;
    }

    private Map getUserMap(LifecycleContext ctx) {
        Object user = ctx.getProperties().get(DBConstants.PDB_USER);
        if (user != null && user instanceof Map) {
            return (Map)user;
        }
        return null;
    }

    /**
     * Both strings are split on runs of whitespace and compared word by word, ignoring case.
     * "Identified  By" matches "identified by", but "identifiedby" has one word against two and
     * fails. A key with leading whitespace also fails, because the split yields an empty first
     * word.
     */
    private boolean matches(Object key, String target) {
        if (!(key instanceof String)) {
            return false;
        }
        String keyString = (String)key;
        String[] keyWords = keyString.split("\\s+");
        String[] targetWords = target.split("\\s+");
        if (keyWords.length != targetWords.length) {
            return false;
        }
        for (int i=0; i< keyWords.length; i++) {
            if (!keyWords[i].equalsIgnoreCase(targetWords[i])) {
                return false;
            }
        }
        return true;
    }


    private String getUserName(Map userMap) {
        if (userMap == null) {
            return null;
        }
        Object value = userMap.get(DBConstants.NAME);
        if (value != null && value instanceof String) {
            return (String)value;
        }
        return null;
    }
    /**
     * The grant map's "permissions" value is joined in through its toString. For {name: "u1",
     * grant: {permissions: "connect, resource"}} the result is "grant connect, resource TO u1".
     * Without a grant map or permissions the result is null.
     */
    private String getGrantStatement(Map userMap) throws LifecycleException {
        if (userMap != null) {
            String name = getUserName(userMap);
            if (name == null) {
                throw new LifecycleException("user name not specified");
            }
            Object grant = userMap.get(DBConstants.GRANT);
            if (grant instanceof Map) {
                Map grantProps = (Map)grant;
                Object permissions = grantProps.get(DBConstants.PERMISSIONS);
                if (permissions != null) {
                    return "grant "+ permissions + " TO " +name;
                }
                }
            }
        return null;
    }

    /**
     * Skips "name" and "grant" (exact, case-sensitive keys). Non-String values, including the
     * grant map itself, are dropped.
     */
    private void addUserProperties(Map map, StringBuilder sb) {
        Iterator iter = map.keySet().iterator();
        while(iter.hasNext()) {
            Object key = iter.next();
            if (!key.equals(DBConstants.NAME) && !key.equals(DBConstants.GRANT)) {
                Object value = map.get(key);
                // check if the value is a string, our db pdb plugin supports only string values.
                if (value instanceof String) {
                    sb.append(" ").append(key).append(" ").append(value);
                }
            }
        }
    }
    /**
     * Each entry adds "key=>'value'," and the last character is then removed. The builder always
     * starts with the pluggable_database clause, which ends in a comma, so the character removed
     * is always a comma, even when no entries were added.
     */
    private void addResourceManagerProperties(Map resMgrMap, StringBuilder sb) {
        Iterator iter = resMgrMap.keySet().iterator();
        while(iter.hasNext()) {
            Object key = iter.next();
            Object value = resMgrMap.get(key);
            if (value instanceof String) {
                sb.append(key).append("=>'").append(value).append("',");
            }
        }
        if (sb.length() > 1) {
            sb.deleteCharAt(sb.length() - 1); // trim the last ','
        }
    }
    /**
     * fixParams edits the context's own map. Admin user, identified by and from come first, in
     * that order, and addProperties leaves them out. For {"admin user": "adm", "identified by":
     * "pw", "storage": "2G"} on pdb1, the result is "CREATE PLUGGABLE DATABASE  pdb1  admin user
     * adm identified by pw storage (2G)".
     */
    private String getCreateStatement(LifecycleContext ctx, String partitionName) {
        Map props = ctx.getProperties();
        fixParams(props);
        StringBuilder command = new StringBuilder(DBConstants.CREATE_STATEMENT).append(" ").append(partitionName).append(" ");
        addProperty(command, DBConstants.ADMIN_USER, props.get(DBConstants.ADMIN_USER));
        addProperty(command, DBConstants.IDENTIFIED_BY, props.get(DBConstants.IDENTIFIED_BY));
        addProperty(command, DBConstants.FROM , props.get(DBConstants.FROM ));
        addProperties(command, props);
        return command.toString();
    }

    /**
     * Any non-null "keep" value, even "false", selects KEEP. For pdb1 without it, the result is
     * "DROP PLUGGABLE DATABASE  pdb1 including DATAFILES".
     */
    private String getDeleteStatement(LifecycleContext ctx, String partitionName) {
        Map props = ctx.getProperties();
        StringBuilder command =
                new StringBuilder(DBConstants.DELETE_STATEMENT).append(" ").append(partitionName).append(" ");
        if(props.get(DBConstants.KEEP)!= null) {
            command.append(DBConstants.KEEP);
        }
        else {
            command.append(DBConstants.INCLUDING);
        }
        command.append(" DATAFILES");
        return command.toString();
    }

    /**
     * For {"storage": "unlimited"} on pdb1, the result is "ALTER PLUGGABLE DATABASE  pdb1  storage
     * (unlimited)".
     */
    private String getUpdateStatement(LifecycleContext ctx, String partitionName) {
        Map props = ctx.getProperties();
        fixParams(props);
        StringBuilder command = new StringBuilder(DBConstants.UPDATE_STATEMENT).append(" ").append(partitionName).append(" ");
        addProperties(command, props);
        return command.toString();
    }

    /**
     * The excluded keys (compared ignoring case) are handled elsewhere: three are emitted first by
     * getCreateStatement, resourceManager and pdbUser become separate statements, pdbURL is stored
     * on the partition, and source is checked by update.
     */
    private void addProperties(StringBuilder b, Map<String,Object> props) {
        for (String key : props.keySet()) {
            if ((!key.equalsIgnoreCase(DBConstants.ADMIN_USER)) &&  //not dropping/updating these properties
                (!key.equalsIgnoreCase(DBConstants.IDENTIFIED_BY)) &&
                (!key.equalsIgnoreCase(DBConstants.FROM)) &&
                (!key.equalsIgnoreCase(DBConstants.RESOURCE_MANAGER)) &&
                (!key.equalsIgnoreCase(DBConstants.PDB_USER)) &&
                (!key.equalsIgnoreCase(DBConstants.PDB_URL)) &&
                (!key.equalsIgnoreCase("source")) ) {
                addProperty(b, key, props.get(key));
            }
        }
    }

    /**
     * Null values add nothing. A StringPropertyValue is unwrapped, and any other value is written
     * through toString as " key value".
     */
    private void addProperty(StringBuilder b, Object key, Object value) {
        if (value != null) {
            String stringValue;
            if (value instanceof StringPropertyValue) {
                stringValue = ((StringPropertyValue)value).getValue();
            }
            else {
                stringValue = value.toString();
            }
            b.append(" ").append(key.toString()).append(" ").append(stringValue);
        }
    }

    /**
     * Missing runtime properties are passed to DriverManager as null; connection errors become a
     * LifecycleException.
     */
    private Connection getConnection(Properties props) throws LifecycleException {
        try {
            return DriverManager.getConnection(props.getProperty(DBConstants.CONNECTION_URL),
                                               props.getProperty(DBConstants.USER_NAME),
                                               props.getProperty(DBConstants.PASSWORD));
        } catch (SQLException ex) {
            throw new LifecycleException(ex);
        }
    }
    /**
     * Close errors are only logged, so they never replace an exception thrown by the caller's try
     * block.
     */
    private void close(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException ex) {
                logger.log(Level.WARNING, ex.getMessage());
            }
        }
    }

    /**
     * Wraps the trimmed value in parentheses: " 2G " becomes "(2G)", and "(MAXSIZE 2G)" stays as
     * it is. The trimmed value is always written back; non-String values are left untouched.
     */
    private void fixStorageParam(Map props) {
        String value = getTrimmedValue(props, DBConstants.STORAGE);
        if (value == null) {
            return;
        }
        if (!value.startsWith("(")) {
            value = "(" + value;
        }
        if (!value.endsWith(")")) {
            value = value + ")";
        }
        props.put(DBConstants.STORAGE, value);
    }

    /**
     * "/u01/x" becomes "=/u01/x". The value is written back only when the "=" was missing, so an
     * entry that already starts with "=" keeps its original whitespace.
     */
    private void fixPathPrefixParam(Map props) {
        String value = getTrimmedValue(props, DBConstants.PATH_PREFIX);
        if (value != null) {
            if (!value.startsWith("=")) {
                value = "=" + value;
                props.put(DBConstants.PATH_PREFIX, value);
            }
        }
    }

    /**
     * Both passes are idempotent, because a second call finds the parentheses or "=" already
     * present.
     */
    private void fixParams(Map props) {
        fixStorageParam(props);
        fixPathPrefixParam(props);
    }

    /**
     * Returns null for an absent or non-String value.
     */
    private String getTrimmedValue(Map props, String key) {
        Object o = props.get(key);
        if (o != null && o instanceof String) {
            return o.toString().trim();
        }
        return null;
    }

}
