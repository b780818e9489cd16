/*
 * Gives each test its own Derby database on one network server that all tests in the JVM share.
 * create starts the server on its first call, then makes a uniquely named database and runs the
 * given statements in it. execute and rows each open their own short-lived connection as user wca,
 * so no connection outlives a call.
 */
package com.ibm.wca.MassLoader;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.apache.derby.drda.NetworkServerControl;

/**
 * A database of its own for one test, on the Derby network server that the
 * tests start once on a free localhost port.
 */
class Database
{
  /**
   * Zero means the server is not started yet; it is set once, under the class lock that create
   * holds.
   */
  private static int thePort = 0;
  private static int theCount = 0;

  final String url;

  private Database(String aUrl) {
    url = aUrl;
  }

  // A new database, holding the tables the statements create.
  static synchronized Database create(String... aStatements) throws Exception {
    if (thePort == 0) {
      // Binding port 0 makes the OS pick a free port; the socket is closed so that Derby can bind
      // that port.
      try (ServerSocket socket = new ServerSocket(0)) {
        thePort = socket.getLocalPort();
      }
      // Derby's system home is placed under target, so the database files are created there.
      System.setProperty("derby.system.home", new File("target/derby-home").getAbsolutePath());
      NetworkServerControl server = new NetworkServerControl(InetAddress.getByName("localhost"), thePort);
      server.start(new PrintWriter(System.out, true));
      // Polls until the server answers: up to 51 pings, 200 ms apart, about 10 seconds in all,
      // then rethrows the last error.
      for (int i = 0; ; i++) {
        try {
          server.ping();
          break;
        }
        catch (Exception e) {
          if (i == 50)
            throw e;
          Thread.sleep(200);
        }
      }
    }
    // nanoTime plus a counter keeps the names distinct even when two calls read the same nanoTime.
    Database database = new Database("jdbc:derby://localhost:" + thePort + "/test" + System.nanoTime() + theCount++);
    // create=true makes the database; that connection is closed at once.
    DriverManager.getConnection(database.url + ";create=true", "wca", "wca").close();
    database.execute(aStatements);
    return database;
  }

  void execute(String... aStatements) throws Exception {
    try (Connection connection = DriverManager.getConnection(url, "wca", "wca");
         Statement statement = connection.createStatement()) {
      for (String sql : aStatements)
        statement.execute(sql);
    }
  }

  // The rows the query answers, each as its values joined by |.
  List<String> rows(String aQuery) throws Exception {
    List<String> rows = new ArrayList<>();
    try (Connection connection = DriverManager.getConnection(url, "wca", "wca");
         Statement statement = connection.createStatement();
         ResultSet result = statement.executeQuery(aQuery)) {
      while (result.next()) {
        List<String> values = new ArrayList<>();
        // Columns are 1-based, and a SQL null joins as the word null, so NAILS reads
        // 3|Nails|null|null|null.
        for (int i = 1; i <= result.getMetaData().getColumnCount(); i++)
          values.add(result.getString(i));
        rows.add(String.join("|", values));
      }
    }
    return rows;
  }
}
