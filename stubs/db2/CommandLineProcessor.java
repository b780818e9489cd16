// Stand-in for DB2's command line processor, a host program that cannot be had here, run by
// stubs/bin/db2 as: db2 -tvf <command file> -z <log file>. It runs the file's ;-terminated
// statements on the database that "connect to" names (a JDBC URL): DB2's
//   load from <file> of del modified by coldel<c> chardel<c> insert into <table> (<columns>)
//   import from <file> of del modified by coldel<c> chardel<c> insert_update into <table> (<columns>)
// through Derby's SYSCS_UTIL.SYSCS_IMPORT_DATA (insert_update merges a work table into the table
// by its primary key), and any other statement as SQL. Unquoted identifiers fold to upper case,
// as in DB2. Each statement and the rows read and written go to standard output and to the log;
// the exit code is 4 when a statement failed.
package db2;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandLineProcessor
{
  private static final Pattern CONNECT =
    Pattern.compile("connect to (\\S+) user (\\S+) using (\\S+)", Pattern.CASE_INSENSITIVE);
  private static final Pattern TRANSFER = Pattern.compile(
    "(load|import) from (\\S+) of del modified by (.*?) (insert|insert_update) into (\\S+) \\((.*)\\)",
    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private Connection theConnection = null;
  private PrintStream theLog = null;

  public static void main(String[] aArgs) throws Exception {
    CommandLineProcessor processor = new CommandLineProcessor();
    String commandFile = null;
    for (int i = 0; i < aArgs.length - 1; i++) {
      if (aArgs[i].equals("-z"))
        processor.theLog = new PrintStream(new FileOutputStream(aArgs[++i], true), true, "UTF-8");
      else if (aArgs[i].startsWith("-") && aArgs[i].endsWith("f"))
        commandFile = aArgs[++i];
    }
    int returnCode = 0;
    for (String statement : new String(Files.readAllBytes(Paths.get(commandFile))).split(";")) {
      statement = statement.trim();
      if (statement.length() == 0)
        continue;
      processor.say(statement.replaceFirst("(?i)( using )\\S+$", "$1********"));
      try {
        processor.run(statement);
      }
      catch (SQLException e) {
        // Derby's vendor error code stands where DB2 prints its own SQLCODE, so the number after
        // SQL is not the message number DB2 would show.
        processor.say("SQL" + Math.abs(e.getErrorCode()) + "N  " + e.getMessage() + "  SQLSTATE=" + e.getSQLState());
        returnCode = 4;
      }
      processor.say("");
    }
    if (processor.theConnection != null)
      processor.theConnection.close();
    System.exit(returnCode);
  }

  private void say(String aText) {
    System.out.println(aText);
    if (theLog != null)
      theLog.println(aText);
  }

  private void run(String aStatement) throws Exception {
    Matcher connect = CONNECT.matcher(aStatement);
    if (connect.matches()) {
      // The name after connect to goes straight to DriverManager, so it must be a JDBC URL, where
      // DB2's processor takes a database alias.
      theConnection = DriverManager.getConnection(connect.group(1), connect.group(2), connect.group(3));
      say("   Database server = " + theConnection.getMetaData().getDatabaseProductVersion());
      return;
    }
    if (theConnection == null)
      throw new SQLException("A database connection does not exist.", "08003", -1024);
    Matcher transfer = TRANSFER.matcher(aStatement);
    if (transfer.matches())
      transfer(transfer.group(2), transfer.group(3), transfer.group(4).equalsIgnoreCase("insert_update"),
               transfer.group(5), transfer.group(6));
    else {
      execute(aStatement);
      say("DB20000I  The SQL command completed successfully.");
    }
  }

  private void transfer(String aFile, String aModifiers, boolean aUpdateFlag, String aTable, String aColumns)
    throws Exception {
    String columnDelimiter = modifier(aModifiers, "coldel", ",");
    String characterDelimiter = modifier(aModifiers, "chardel", "\"");
    String[] name = aTable.toUpperCase().split("\\.");
    String schema = name.length > 1 ? name[0] : theConnection.getSchema();
    String table = schema + "." + name[name.length - 1];
    String columns = aColumns.replaceAll("\\s", "").toUpperCase();
    // Both load and import with plain insert take this path and print rows loaded, where DB2's
    // import reports rows inserted.
    if (!aUpdateFlag) {
      long before = count(table);
      importData(schema, name[name.length - 1], columns, aFile, columnDelimiter, characterDelimiter);
      long loaded = count(table) - before;
      say("Number of rows read         = " + Files.lines(Paths.get(aFile)).filter(l -> !l.isBlank()).count());
      say("Number of rows loaded       = " + loaded);
      return;
    }
    String work = "MLIMPORT" + ProcessHandle.current().pid();
    execute("CREATE TABLE " + schema + "." + work + " AS SELECT " + columns + " FROM " + table + " WITH NO DATA");
    try {
      importData(schema, work, columns, aFile, columnDelimiter, characterDelimiter);
      List<String> keys = new ArrayList<>();
      try (ResultSet result = theConnection.getMetaData().getPrimaryKeys(null, schema, name[name.length - 1])) {
        while (result.next())
          keys.add(result.getString("COLUMN_NAME"));
      }
      if (keys.isEmpty())
        throw new SQLException("INSERT_UPDATE needs a primary key on " + table + ".", "42000", -3203);
      List<String> match = new ArrayList<>();
      for (String key : keys)
        match.add("T." + key + " = S." + key);
      String on = String.join(" AND ", match);
      long read = count(schema + "." + work);
      long updated = count(schema + "." + work + " S WHERE EXISTS (SELECT 1 FROM " + table + " T WHERE " + on + ")");
      List<String> set = new ArrayList<>();
      for (String column : columns.split(","))
        if (!keys.contains(column))
          set.add(column + " = S." + column);
      execute("MERGE INTO " + table + " T USING " + schema + "." + work + " S ON " + on
              + (set.isEmpty() ? "" : " WHEN MATCHED THEN UPDATE SET " + String.join(", ", set))
              + " WHEN NOT MATCHED THEN INSERT (" + columns + ") VALUES (S." + columns.replace(",", ", S.") + ")");
      say("Number of rows read         = " + read);
      say("Number of rows inserted     = " + (read - updated));
      say("Number of rows updated      = " + updated);
    }
    finally {
      execute("DROP TABLE " + schema + "." + work);
    }
  }

  // The character after the modifier's name, e.g. coldel; or chardel"" (DB2 doubles a quote).
  private static String modifier(String aModifiers, String aName, String aDefault) {
    int at = aModifiers.toLowerCase().indexOf(aName);
    return at < 0 ? aDefault : aModifiers.substring(at + aName.length(), at + aName.length() + 1);
  }

  private void importData(String aSchema, String aTable, String aColumns, String aFile,
                          String aColumnDelimiter, String aCharacterDelimiter) throws SQLException {
    try (CallableStatement call = theConnection.prepareCall(
           "CALL SYSCS_UTIL.SYSCS_IMPORT_DATA(?, ?, ?, NULL, ?, ?, ?, 'UTF-8', 0)")) {
      call.setString(1, aSchema);
      call.setString(2, aTable);
      call.setString(3, aColumns);
      call.setString(4, aFile);
      call.setString(5, aColumnDelimiter);
      call.setString(6, aCharacterDelimiter);
      call.execute();
    }
  }

  private long count(String aFrom) throws SQLException {
    try (Statement statement = theConnection.createStatement();
         ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM " + aFrom)) {
      result.next();
      return result.getLong(1);
    }
  }

  private void execute(String aStatement) throws SQLException {
    try (Statement statement = theConnection.createStatement()) {
      statement.execute(aStatement);
    }
  }
}
