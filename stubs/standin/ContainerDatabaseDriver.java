// Stand-in for a container database with pluggable databases, as a JDBC driver for URLs
// jdbc:cdb:<database>. Each database keeps its pluggable databases in memory and answers exactly
// the statements that the database lifecycle plug-in sends; any other statement, or one on a
// pluggable database that does not exist, fails as the real database would. Every statement that
// ran is recorded, and so is how many sessions are open.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContainerDatabaseDriver implements Driver {
  public static final String URL_PREFIX = "jdbc:cdb:";
  private static final Map<String, Database> DATABASES = new ConcurrentHashMap<String, Database>();

  static {
    // DriverManager instantiates the drivers named in META-INF/services; each registers itself.
    try {
      DriverManager.registerDriver(new ContainerDatabaseDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * The database of that name, created empty on first use.
   */
  public static Database database(String name) {
    return DATABASES.computeIfAbsent(name, n -> new Database());
  }

  public static class Pdb {
    public final String name;
    public final String guid = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    public String openMode = "MOUNTED";
    public final List<String> users = new ArrayList<String>();
    public final List<String> grants = new ArrayList<String>();
    public final Map<String, String> planDirective = new LinkedHashMap<String, String>();

    Pdb(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name + " " + openMode + " users=" + users + " grants=" + grants + " plan=" + planDirective;
    }
  }

  public static class Database {
    public final Map<String, Pdb> pdbs = new ConcurrentHashMap<String, Pdb>();
    public final List<String> statements = new ArrayList<String>();
    /** Sessions opened and not yet closed. */
    public final AtomicInteger sessions = new AtomicInteger();
    private boolean pendingArea;
    private String failAfterRunning;

    /**
     * Fault for a test: the next statement that starts with this text runs, then reports an error.
     */
    public synchronized void failAfterRunning(String statementStart) {
      failAfterRunning = statementStart.toUpperCase(Locale.ROOT);
    }

    public Pdb pdb(String name) {
      return pdbs.get(name.toUpperCase(Locale.ROOT));
    }

    private Pdb existing(String name) throws SQLException {
      Pdb pdb = pdb(name);
      if (pdb == null) {
        throw new SQLException("ORA-65011: Pluggable database " + name.toUpperCase(Locale.ROOT) + " does not exist.");
      }
      return pdb;
    }

    synchronized String run(Session session, String sql, List<Object> parameters) throws SQLException {
      String result = execute(session, sql.trim(), parameters);
      statements.add(sql);
      if (failAfterRunning != null && sql.trim().toUpperCase(Locale.ROOT).startsWith(failAfterRunning)) {
        failAfterRunning = null;
        throw new SQLException("ORA-00603: server session terminated by fatal error");
      }
      return result;
    }

    /**
     * Runs one statement; a query gives its one column's value, or null for no row.
     */
    private String execute(Session session, String sql, List<Object> parameters) throws SQLException {
      Matcher m;
      if ((m = match("SELECT (GUID|OPEN_MODE) from V\\$PDBS where UPPER\\(name\\) = UPPER\\(\\?\\)", sql)) != null) {
        Pdb pdb = pdb((String) parameters.get(0));
        return pdb == null ? null : m.group(1).equalsIgnoreCase("GUID") ? pdb.guid : pdb.openMode;
      }
      if ((m = match("CREATE PLUGGABLE DATABASE\\s+(\\S+)(.*)", sql)) != null) {
        if (pdb(m.group(1)) != null) {
          throw new SQLException("ORA-65012: Pluggable database " + m.group(1) + " already exists");
        }
        Matcher from = Pattern.compile("(?i)\\bfrom\\s+(\\S+)").matcher(m.group(2));
        if (from.find()) {
          existing(from.group(1));
        }
        pdbs.put(m.group(1).toUpperCase(Locale.ROOT), new Pdb(m.group(1)));
      } else if ((m = match("ALTER PLUGGABLE DATABASE\\s+(\\S+)\\s+(\\S.*)", sql)) != null) {
        Pdb pdb = existing(m.group(1));
        String clause = m.group(2).trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT);
        String mode = clause.equals("OPEN") || clause.equals("OPEN READ WRITE") ? "READ WRITE" :
                      clause.equals("OPEN READ ONLY") ? "READ ONLY" :
                      clause.equals("CLOSE") || clause.equals("CLOSE IMMEDIATE") ? "MOUNTED" : null;
        if (mode != null && mode.equals(pdb.openMode)) {
          throw new SQLException("ORA-65019: pluggable database " + pdb.name + " already " +
                                 (mode.equals("MOUNTED") ? "closed" : "open"));
        }
        if (mode != null) {
          pdb.openMode = mode;
        }
      } else if ((m = match("DROP PLUGGABLE DATABASE\\s+(\\S+)\\s+(INCLUDING|KEEP) DATAFILES", sql)) != null) {
        Pdb pdb = existing(m.group(1));
        if (!pdb.openMode.equals("MOUNTED")) {
          throw new SQLException("ORA-65025: Pluggable database " + pdb.name + " is not closed on all instances.");
        }
        pdbs.remove(m.group(1).toUpperCase(Locale.ROOT));
      } else if ((m = match("ALTER SESSION SET CONTAINER\\s*=\\s*(\\S+)", sql)) != null) {
        session.container = existing(m.group(1));
      } else if ((m = match("CREATE USER\\s+(\\S+).*", sql)) != null) {
        if (session.container == null) {
          throw new SQLException("ORA-65096: invalid common user or role name");
        }
        if (session.container.openMode.equals("MOUNTED")) {
          throw new SQLException("ORA-01109: database not open");
        }
        session.container.users.add(m.group(1));
      } else if ((m = match("grant\\s+(.+)\\s+TO\\s+(\\S+)", sql)) != null) {
        if (session.container == null || !session.container.users.contains(m.group(2))) {
          throw new SQLException("ORA-01917: user or role '" + m.group(2) + "' does not exist");
        }
        session.container.grants.add(m.group(1) + " to " + m.group(2));
      } else if (match("call dbms_resource_manager\\.clear_pending_area\\(\\)", sql) != null) {
        pendingArea = false;
      } else if (match("call dbms_resource_manager\\.create_pending_area\\(\\)", sql) != null) {
        pendingArea = true;
      } else if ((m = match("call DBMS_RESOURCE_MANAGER\\.CREATE_CDB_PLAN_DIRECTIVE\\((.*)\\)", sql)) != null) {
        if (!pendingArea) {
          throw new SQLException("ORA-29371: pending area is not active");
        }
        Map<String, String> directive = new LinkedHashMap<String, String>();
        Matcher argument = Pattern.compile("(\\w+)=>'([^']*)'").matcher(m.group(1));
        while (argument.find()) {
          directive.put(argument.group(1).toLowerCase(Locale.ROOT), argument.group(2));
        }
        String pdbName = directive.get("pluggable_database");
        existing(pdbName == null ? "" : pdbName).planDirective.putAll(directive);
      } else {
        throw new SQLException("ORA-00900: invalid SQL statement: " + sql);
      }
      return null;
    }

    private static Matcher match(String regex, String sql) {
      Matcher m = Pattern.compile("(?is)" + regex.replace(" ", "\\s+")).matcher(sql);
      return m.matches() ? m : null;
    }
  }

  /**
   * A connection's state: the container its session is set to (the root when null).
   */
  static class Session {
    Pdb container;
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    Database database = database(url.substring(URL_PREFIX.length()));
    Session session = new Session();
    database.sessions.incrementAndGet();
    return proxy(Connection.class, (proxy, method, args) -> {
      switch (method.getName()) {
      case "createStatement":
        return statement(database, session, null);
      case "prepareStatement":
      case "prepareCall":
        return statement(database, session, (String) args[0]);
      case "close":
        // Closing only lowers the session count, and each further close lowers it again. The
        // connection also keeps running statements after close, whereas a JDBC connection refuses
        // use after close and ignores a second close.
        database.sessions.decrementAndGet();
        return null;
      default:
        // Any other Connection method, commit and setAutoCommit among them, throws
        // SQLFeatureNotSupportedException here, while a full JDBC driver implements them.
        return unsupported(proxy, method.getName(), args);
      }
    });
  }

  /**
   * A Statement, PreparedStatement or CallableStatement; sql is null for a plain Statement.
   */
  private static Object statement(Database database, Session session, String sql) {
    List<Object> parameters = new ArrayList<Object>();
    return proxy(java.sql.CallableStatement.class, (proxy, method, args) -> {
      switch (method.getName()) {
      case "setString":
        // Each value is inserted at its index minus one, in call order, so parameters must be set
        // from 1 upward and each only once. Setting index 2 on an empty list throws
        // IndexOutOfBoundsException, and setting index 1 again inserts rather than replaces, while
        // JDBC allows any order and replaces a value set again.
        parameters.add((Integer) args[0] - 1, args[1]);
        return null;
      case "execute":
        database.run(session, args == null ? sql : (String) args[0], parameters);
        // This always returns false, even for a query, whereas JDBC's execute returns true when
        // the first result is a result set.
        return false;
      case "executeQuery":
        return resultSet(database.run(session, sql, parameters));
      case "close":
        return null;
      default:
        return unsupported(proxy, method.getName(), args);
      }
    });
  }

  private static ResultSet resultSet(String value) {
    Iterator<String> rows = (value == null ? new ArrayList<String>() : List.of(value)).iterator();
    String[] current = new String[1];
    return proxy(ResultSet.class, (proxy, method, args) -> {
      switch (method.getName()) {
      case "next":
        current[0] = rows.hasNext() ? rows.next() : null;
        return current[0] != null;
      case "getString":
        // The column index or label is ignored, so the row's one value comes back for any column,
        // where JDBC rejects a column that does not exist.
        return current[0];
      case "close":
        return null;
      default:
        return unsupported(proxy, method.getName(), args);
      }
    });
  }

  private static Object unsupported(Object proxy, String method, Object[] args) throws SQLException {
    switch (method) {
    case "toString":
      return "container database " + proxy.getClass().getInterfaces()[0].getSimpleName();
    case "hashCode":
      return System.identityHashCode(proxy);
    case "equals":
      return proxy == args[0];
    default:
      throw new SQLFeatureNotSupportedException(method);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return (T) Proxy.newProxyInstance(ContainerDatabaseDriver.class.getClassLoader(), new Class<?>[] { type }, handler);
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(URL_PREFIX);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }
}
