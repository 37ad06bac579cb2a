// Stand-in for the host's contract of a proxy data source's callback that picks the real data source.
package weblogic.jdbc.extensions;

import javax.sql.DataSource;

public interface DataSourceSwitchingCallback {

  DataSource getDataSource(String proxyDataSourceName, String proxySwitchingProperties);
}
