/*
 * Reports whether a database runtime is reachable by opening and closing a JDBC connection built
 * from the runtime's connectionURL, username and password properties. All of its other runtime
 * operations throw UnsupportedOperationException instead of acting.
 */
package com.oracle.weblogic.lifecycle.plugin.db;

import com.oracle.weblogic.lifecycle.LifecycleContext;
import com.oracle.weblogic.lifecycle.LifecycleException;
import com.oracle.weblogic.lifecycle.LifecycleRuntime;
import com.oracle.weblogic.lifecycle.LifecycleTask;
import com.oracle.weblogic.lifecycle.RuntimePlugin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jvnet.hk2.annotations.Service;

/**
 * Lifecycle runtime plugin for Oracle Database
 */
@Service(name = "database")
public class DatabaseRuntimePlugin extends RuntimePlugin {

    private Logger logger = Logger.getLogger( "LifeCycle" );

    public DatabaseRuntimePlugin() {
    }


    /**
     * Try-with-resources closes the connection at once. Any failure to connect arrives as a
     * LifecycleException and yields false. DriverManager.getConnection either returns a connection
     * or throws, so a completed open yields true.
     */
    @Override
    public boolean isRunning(LifecycleRuntime runtime) throws LifecycleException {
        try (Connection conn = getConnection(runtime.getRuntimeProperties())) {
            return (conn != null);
        }
        catch (LifecycleException le) {
            return false;
        }
        catch (SQLException ex) {
            // the connection was made; only closing it failed
            logger.log(Level.WARNING, ex.getMessage());
            return true;
        }
    }

    @Override
    public void create(String runtimeName, LifecycleContext ctx) throws LifecycleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void delete(String runtimeName, LifecycleContext ctx) throws LifecycleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void update(String runtimeName, LifecycleContext ctx) throws LifecycleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public LifecycleTask scaleUp(String runtimeName, int scaleFactor, LifecycleContext ctx) throws LifecycleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public LifecycleTask scaleDown(String runtimeName, int scaleFactor, LifecycleContext ctx) throws LifecycleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public LifecycleTask quiesce(String runtimeName, String phase, LifecycleContext ctx) throws LifecycleException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public LifecycleTask start(String runtimeName, String phase, LifecycleContext ctx) throws LifecycleException {
        throw new  UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Catches every Exception, not just SQLException, so any failure while connecting reaches
     * isRunning as a LifecycleException and reads as not running.
     */
    private Connection getConnection(Properties props) throws LifecycleException {
        try {
            return DriverManager.getConnection(props.getProperty(DBConstants.CONNECTION_URL),
                    props.getProperty(DBConstants.USER_NAME),
                    props.getProperty(DBConstants.PASSWORD) );
        }
        catch(Exception ex) {
            throw new LifecycleException( ex );
        }
    }
}
