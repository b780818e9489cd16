package com.ibm.wca.dbconnect;

import com.ibm.wca.MassLoader.DbConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * The database connection MassLoader shares between its stages, and the
 * commands of the database's native load utility: the DB2 command line
 * (the default), Oracle SQL*Loader, and the CL commands of DB2 for iSeries.
 * It also turns the XML's dates and timestamps into the form their
 * destination takes: the load files of the native utility, or JDBC.
 */
public class DbConnectionImpl implements DbConnection
{
  private static final String ORACLE = "Oracle";
  private static final String ISERIES = "DB2/iSeries";
  private static final String CURRENT_TIMESTAMP = "CURRENT TIMESTAMP";

  private Connection theConnection = null;
  private String theVendorName = null;
  private String theProductName = null;
  private String theCustomizerResource = null;
  // no -method given (only -delete) means a JDBC run
  private boolean theJDBCModeFlag = true;
  private Timestamp theCurrentTimestamp = null;

  public DbConnectionImpl() {
  }

  // Connection management functions

  public void connect(String aDataSource, String aUserId, String aPassword) throws Exception {
    setConnection(getNewConnection(aDataSource, aUserId, aPassword));
  }

  public DbConnection create(String aDataSource, String aUserId, String aPassword) throws Exception {
    DbConnectionImpl connection = new DbConnectionImpl();
    connection.setCustomizerResource(theCustomizerResource);
    connection.connect(aDataSource, aUserId, aPassword);
    return connection;
  }

  public DbConnection create(Connection aConnection, String aHostName, String aCustomizerResource) throws Exception {
    DbConnectionImpl connection = new DbConnectionImpl();
    connection.setCustomizerResource(aCustomizerResource);
    connection.setConnection(aConnection);
    return connection;
  }

  // Work that was not committed is rolled back: a connection with an open transaction does not close.
  public void destroy(DbConnection aConnection) throws Exception {
    Connection connection = aConnection.getConnection();
    if (!connection.getAutoCommit())
      connection.rollback();
    connection.close();
  }

  public Connection getConnection() throws Exception {
    return theConnection;
  }

  // A JDBC URL is used as given; a bare name is a DB2 alias.
  public Connection getNewConnection(String aDataSource, String aUserId, String aPassword) throws Exception {
    String url = aDataSource.startsWith("jdbc:") ? aDataSource : "jdbc:db2:" + aDataSource;
    return DriverManager.getConnection(url, aUserId, aPassword);
  }

  private void setConnection(Connection aConnection) throws Exception {
    theConnection = aConnection;
    theProductName = aConnection.getMetaData().getDatabaseProductName();
    if (theProductName.startsWith(ORACLE))
      theVendorName = ORACLE;
    else if (theProductName.indexOf("AS/400") > -1 || theProductName.equals("AS")
             || theProductName.indexOf("iSeries") > -1)
      theVendorName = ISERIES;
    else
      theVendorName = theProductName;
  }

  // Export/Import properties

  public boolean hasNativeLoad() {
    return true;
  }

  public boolean hasNativeUpdate() {
    return true;
  }

  // The JDBC methods (sqlimport, delete) bind values; the others write load files.
  public void setOperationMode(String aMode) {
    ResourceBundle methods = ResourceBundle.getBundle("com.ibm.wca.MassLoader.MassLoaderProperty");
    theJDBCModeFlag = aMode.equals(methods.getString("LoadAndImport").trim())
                      || aMode.equals(methods.getString("DeleteOnly").trim());
  }

  public void setCustomizerResource(String aCustomizerResource) {
    theCustomizerResource = aCustomizerResource;
  }

  // Data formating

  // yyyy-mm-dd, what DB2's load files, SQL*Loader's mask and java.sql.Date take.
  public String formatDate(String aDateField) throws Exception {
    String date = aDateField.trim();
    return java.sql.Date.valueOf(date.length() > 10 ? date.substring(0, 10) : date).toString();
  }

  // Reads yyyy-mm-dd hh:mm:ss[.f] or DB2's yyyy-mm-dd-hh.mm.ss[.ffffff], and refuses
  // any other value; a current timestamp keyword is the time now in a load file.
  public String formatTimeStamp(String aTimeStampField) throws Exception {
    Timestamp timestamp = null;
    if (!theJDBCModeFlag && isCurrentTimestampString(aTimeStampField))
      timestamp = new Timestamp(System.currentTimeMillis());
    else {
      String value = aTimeStampField.trim().replaceFirst(
        "^(\\d{4}-\\d{1,2}-\\d{1,2})-(\\d{1,2})\\.(\\d{1,2})\\.(\\d{1,2})", "$1 $2:$3:$4");
      timestamp = Timestamp.valueOf(value.length() == 10 ? value + " 00:00:00" : value);
    }
    if (theJDBCModeFlag)
      return timestamp.toString();
    if (ORACLE.equals(theVendorName))
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(timestamp);
    String db2 = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.").format(timestamp);
    return db2 + String.format("%06d", timestamp.getNanos() / 1000);
  }

  public String formatCurrentTimestampString(String aUseOverride) throws Exception {
    return ORACLE.equals(theVendorName) ? "SYSDATE" : CURRENT_TIMESTAMP;
  }

  public boolean isCurrentTimestampString(String aValue) {
    String value = aValue.trim().toUpperCase();
    return value.equals(CURRENT_TIMESTAMP) || value.equals("CURRENT_TIMESTAMP") || value.equals("SYSDATE");
  }

  // The base timestamp of a record asks the database; the record's others take the same value.
  public synchronized Timestamp getCurrentTimestamp(String aTable, boolean aUseDatabase) throws Exception {
    if (aUseDatabase || theCurrentTimestamp == null) {
      String query = ORACLE.equals(theVendorName) ? "SELECT SYSTIMESTAMP FROM DUAL" : "VALUES CURRENT TIMESTAMP";
      try (Statement statement = theConnection.createStatement();
           ResultSet result = statement.executeQuery(query)) {
        result.next();
        theCurrentTimestamp = result.getTimestamp(1);
      }
    }
    return theCurrentTimestamp;
  }

  // DB Specific command composing functions

  public String getDbVendorName() {
    return theVendorName;
  }

  // args: data source, user, password
  public String getDBConnectCommand(String[] aArgs) {
    return "connect to " + aArgs[0] + " user " + aArgs[1] + " using " + aArgs[2] + ";";
  }

  public String formatLoadCommand(String[] aArgs) {
    return formatCommand(aArgs, "load", "insert", "*ADD");
  }

  // SQL*Loader has no update: an update always appends, so new rows go in and the others stay.
  public String formatUpdateCommand(String[] aArgs) {
    if (ORACLE.equals(theVendorName))
      aArgs = new String[] { aArgs[0], aArgs[1], aArgs[2], aArgs[3], aArgs[4], "APPEND" };
    return formatCommand(aArgs, "import", "insert_update", "*UPDADD");
  }

  // DB2: args are the data file, column and character delimiters, table and columns.
  // Oracle: the quoted data file and delimiters, table, columns, REPLACE or APPEND.
  // DB2/iSeries: the library, delimiters, table and columns; the rows are in
  // member <table> of <library>/IMPF.
  private String formatCommand(String[] aArgs, String aDB2Utility, String aDB2Action, String aISeriesOption) {
    if (ORACLE.equals(theVendorName))
      return "LOAD DATA INFILE " + aArgs[0] + " " + aArgs[5] + " INTO TABLE " + aArgs[3]
        + " FIELDS TERMINATED BY " + aArgs[1] + " OPTIONALLY ENCLOSED BY " + aArgs[2]
        + " TRAILING NULLCOLS (" + aArgs[4] + ")";
    if (ISERIES.equals(theVendorName))
      return "CPYFRMIMPF FROMFILE(" + aArgs[0] + "/IMPF " + aArgs[3] + ") TOFILE(" + aArgs[0] + "/" + aArgs[3]
        + ") MBROPT(" + aISeriesOption + ") RCDDLM(*EOR) DTAFMT(*DLM) STRDLM('" + aArgs[2]
        + "') FLDDLM('" + aArgs[1] + "')";
    return aDB2Utility + " from " + aArgs[0] + " of del modified by coldel" + aArgs[1] + " chardel" + db2Delimiter(aArgs[2])
      + " " + aDB2Action + " into " + aArgs[3] + " (" + aArgs[4] + ");";
  }

  // DB2 takes a double quote or an apostrophe as a modifier doubled.
  private static String db2Delimiter(String aDelimiter) {
    return aDelimiter.equals("\"") || aDelimiter.equals("'") ? aDelimiter + aDelimiter : aDelimiter;
  }

  // DB2: args are the log and command files. Oracle: the log and control files and user/password[@ds],
  // where sqlldr takes the connect part of a JDBC URL (after jdbc:oracle:<driver>:@).
  public String getLoadDBCommand(String[] aArgs) {
    if (ORACLE.equals(theVendorName))
      return "sqlldr userid=" + aArgs[2].replaceFirst("@jdbc:oracle:\\w+:@", "@") + " control=" + aArgs[1] + " log=" + aArgs[0];
    return "db2 -tvf " + aArgs[1] + " -z " + aArgs[0];
  }

  // After a DB2 load, takes the tables the load left check pending out of that state.
  public void checkConsistency(boolean aAfterLoad) {
    if (!aAfterLoad || !theProductName.startsWith("DB2"))
      return;
    try (Statement statement = theConnection.createStatement()) {
      ArrayList tables = new ArrayList();
      try (ResultSet result = statement.executeQuery(
             "SELECT TABSCHEMA, TABNAME FROM SYSCAT.TABLES WHERE STATUS = 'C'")) {
        while (result.next())
          tables.add("\"" + result.getString(1).trim() + "\".\"" + result.getString(2) + "\"");
      }
      for (int i = 0; i < tables.size(); i++)
        statement.execute("SET INTEGRITY FOR " + tables.get(i) + " IMMEDIATE CHECKED");
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
