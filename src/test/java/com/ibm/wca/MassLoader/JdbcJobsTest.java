/*
 * Runs the JDBC methods sqlimport and delete, and the PASync scheduling, against the example ITEM
 * table. A native load first fills the table with HAMMER, SAW and NAILS. Each test then checks the
 * table rows, the console output and the error file.
 */
package com.ibm.wca.MassLoader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The JDBC jobs (J5, J6) and PASync (J14) on the README's example table. */
class JdbcJobsTest extends ExampleTableTest
{
  @Test
  void sqlimportInsertsUpdatesAndReportsTheRowsThatBreakAConstraintOrHaveABadValue() throws Exception {
    massLoad("-infile", "items.xml", "-method", "load");
    // The check constraint is added after the load, so record 5's negative price fails in the
    // database and not in formatting.
    theDatabase.execute("ALTER TABLE ITEM ADD CONSTRAINT PRICE_POSITIVE CHECK (PRICE >= 0)");
    // Record 5 breaks the constraint, record 1 updates with a DB2-style timestamp, record 6 has a
    // timestamp that cannot be parsed, and record 4 is new.
    write("changes.xml", "<item id=\"5\" name=\"Bad\" price=\"-1\"/>"
          + "<item id=\"1\" name=\"Claw hammer\" price=\"14.00\" changed=\"2026-03-01-10.00.00.250000\"/>"
          + "<item id=\"6\" name=\"Late\" changed=\"next tuesday\"/>"
          + "<item id=\"4\" name=\"Drill\" added=\"2026-03-02\"/>");
    // With -maxerror 3, the two rejected records do not stop the run before record 4.
    String out = massLoad("-infile", "changes.xml", "-method", "sqlimport", "-maxerror", "3").output;
    // The DB2 form 2026-03-01-10.00.00.250000 is stored as 10:00:00.25, record 4 leaves price and
    // changed null, and neither 5 nor 6 is in the table.
    assertEquals(List.of("1|Claw hammer|14.00|2026-01-15|2026-03-01 10:00:00.25", SAW, NAILS, "4|Drill|null|2026-03-02|null"),
                 items());
    assertTrue(out.contains("ERROR com.ibm.wca.MassLoader.Writer.JDBCWriter.write: SQL error: The check constraint"), out);
    // Rejected records go to the input name plus .error.xml with their reason id, and record 6
    // comes back with its attributes in alphabetical order.
    String errors = Files.readString(theDirectory.resolve("changes.error.xml"));
    assertTrue(errors.contains("<item id=\"5\" name=\"Bad\" price=\"-1\">"), errors);
    assertTrue(errors.contains("id=\"SQLException\""), errors);
    assertTrue(errors.contains("<item changed=\"next tuesday\" id=\"6\" name=\"Late\">"), errors);
    assertTrue(errors.contains("id=\"FormattingError\""), errors);
  }

  @Test
  void deleteRemovesTheNamedRows() throws Exception {
    massLoad("-infile", "items.xml", "-method", "load");
    // Ids 1 and 3 are deleted, which leaves only SAW.
    write("gone.xml", "<item id=\"1\" name=\"-\"/><item id=\"3\" name=\"-\"/>");
    massLoad("-infile", "gone.xml", "-method", "delete");
    assertEquals(List.of(SAW), items());
  }

  @Test
  void pasyncSchedulesTheSearchSpaceJobsOfTheWrittenRows() throws Exception {
    // These are the search space and scheduler tables that PASync reads and writes; search space
    // 100 holds item 8.
    theDatabase.execute("CREATE TABLE SRCHSPACE (SRCHSPACE_ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(40))",
      "CREATE TABLE SRCHSPITEM (SRCHSPACE_ID INTEGER NOT NULL, ITEM_ID INTEGER NOT NULL)",
      "CREATE TABLE SCHCONFIG (SCCJOBREFNUM INTEGER, MEMBER_ID BIGINT, SCCAPPTYPE VARCHAR(20), SCCPATHINFO VARCHAR(254),"
      + " SCCQUERY VARCHAR(3000), SCCSTART TIMESTAMP, SCCINTERVAL INTEGER, SCCPRIORITY INTEGER)",
      "CREATE TABLE SCHSTATUS (SCSINSTREFNUM INTEGER, SCSJOBNBR INTEGER, SCSSTATE CHAR(1), SCSPREFSTART TIMESTAMP,"
      + " SCSATTLEFT INTEGER, SCSSEQUENCE INTEGER)",
      "INSERT INTO SRCHSPACE VALUES (100, 'all')", "INSERT INTO SRCHSPITEM VALUES (100, 8)");
    massLoad("-infile", "items.xml", "-method", "load");
    // The customizer file in the working directory turns PASync on for the runs that follow; the
    // first load ran without it.
    Files.writeString(theDirectory.resolve("MassLoadCustomizer.properties"), "PASyncEnabled=true\n");
    write("more.xml", "<item id=\"8\" name=\"Glue\"/><item id=\"1\" name=\"Claw hammer\"/>");
    // Item 8 is new and belongs to space 100, so it is added to that space; item 1 already exists,
    // so its spaces are updated.
    massLoad("-infile", "more.xml", "-method", "sqlimport");
    assertEquals(List.of("AddProductsToSearchSpace|categoryId=100&productId=8", "UpdateSearchSpaces|productId=1"),
                 theDatabase.rows("SELECT SCCPATHINFO, SCCQUERY FROM SCHCONFIG ORDER BY SCCQUERY"));
    // Each job gets one status row in state I.
    assertEquals(List.of("I", "I"), theDatabase.rows("SELECT SCSSTATE FROM SCHSTATUS"));

    // A job whose status row cannot be written is not stored at all.
    theDatabase.execute("DELETE FROM SCHCONFIG", "DROP TABLE SCHSTATUS");
    massLoad("-infile", "more.xml", "-method", "sqlimport");
    assertEquals(List.of(), theDatabase.rows("SELECT * FROM SCHCONFIG"));
  }
}
