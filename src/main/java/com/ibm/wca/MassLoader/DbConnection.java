/*
 * Declares the database layer the mass loader works through: opening and releasing JDBC
 * connections, reporting whether native load and update are available, formatting date and
 * timestamp values, and composing vendor-specific connect, load and update commands. MassLoad
 * creates an implementation by reflection, calls setCustomizerResource before connect, then
 * setOperationMode, and at the end hands the same object to its own destroy method.
 */
package com.ibm.wca.MassLoader;

public interface DbConnection {
    // Connection management functions
    public abstract void connect (String dataSource, String userId, String password) throws Exception;
    public abstract DbConnection create (String dataSource, String userId, String password) throws Exception;
    public abstract DbConnection create (java.sql.Connection conn, String hostName, String customizerResource) throws Exception;
    /**
     * The connection to release is passed in as an argument, so MassLoad calls destroy on the
     * instance with the instance itself.
     */
    public abstract void destroy (DbConnection connection) throws Exception;
    public abstract java.sql.Connection getConnection () throws Exception;
    public abstract java.sql.Connection getNewConnection (String dataSource, String userId, String password) throws Exception;
    // Export/Import properties
    public abstract boolean hasNativeLoad ();
    public abstract boolean hasNativeUpdate ();
    public abstract void setOperationMode (String mode);
    public abstract void setCustomizerResource (String cust);
    // Data formating
    public abstract String formatDate (String dateField) throws Exception;
    public abstract String formatTimeStamp (String timeStampField) throws Exception;
    public abstract String formatCurrentTimestampString (String useOverride) throws Exception;
    public abstract boolean isCurrentTimestampString (String aValue);
    public abstract java.sql.Timestamp getCurrentTimestamp (String aTable, boolean useDatabase) throws Exception;
    // DB Specific command composing functions
    public abstract String getDbVendorName ();
    public abstract String getDBConnectCommand (String[] args);
    public abstract String formatLoadCommand (String[] args);
    public abstract String formatUpdateCommand (String[] args);
    public abstract String getLoadDBCommand (String[] args);
    public abstract void checkConsistency (boolean disableTriggers);
}
