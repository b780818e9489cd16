package com.ibm.wca.MassLoader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A test of jobs on the README's example table, in a database and a working directory of its own. */
abstract class ExampleTableTest
{
  static final Path EXAMPLE = Paths.get("example").toAbsolutePath();
  /**
   * Rows as Database.rows gives them: two decimal places for the price, the timestamp with its
   * fraction, and null for SQL NULL.
   */
  static final String HAMMER = "1|Hammer|12.50|2026-01-15|2026-01-15 09:30:00.0";
  static final String SAW = "2|Saw|20.00|2026-02-01|2026-02-01 14:05:10.5";
  static final String NAILS = "3|Nails|null|null|null";

  @TempDir Path theDirectory;
  Database theDatabase;

  @BeforeEach
  void createTheExampleTable() throws Exception {
    // Every ';' is stripped because a JDBC statement takes none, so item.sql must hold a single
    // statement. NOTE is made without a primary key for the noprimary test.
    theDatabase = Database.create(Files.readString(EXAMPLE.resolve("item.sql")).replace(";", "").trim(),
                                  "CREATE TABLE NOTE (TXT VARCHAR(20))");
    // The inputs name item.dtd by a relative SYSTEM id, so it must sit in the working directory.
    Files.copy(EXAMPLE.resolve("item.dtd"), theDirectory.resolve("item.dtd"));
    Files.copy(EXAMPLE.resolve("items.xml"), theDirectory.resolve("items.xml"));
  }

  Program massLoad(String... aArgs) throws Exception {
    // The 6 connection slots (-dbname, -dbuser, -dbpwd and their values) come first, then the
    // test's own arguments.
    String[] args = new String[aArgs.length + 6];
    System.arraycopy(new String[] {"-dbname", theDatabase.url, "-dbuser", "wca", "-dbpwd", "wca"}, 0, args, 0, 6);
    System.arraycopy(aArgs, 0, args, 6, aArgs.length);
    return Program.run(theDirectory, args);
  }

  List<String> items() throws Exception {
    return theDatabase.rows("SELECT * FROM ITEM ORDER BY ID");
  }

  // An input file of the example's format holding the records.
  void write(String aFile, String aRecords) throws Exception {
    Files.writeString(theDirectory.resolve(aFile), "<?xml version=\"1.0\"?>\n<!DOCTYPE items SYSTEM \"item.dtd\">\n<items>\n"
                      + aRecords + "\n</items>\n");
  }

  // An input file whose one record is of the table NOSUCH, which no database has.
  void writeMissingTableRecord(String aFile) throws Exception {
    // The DTD is inline, so the file parses without item.dtd. Only the database lacks the table.
    Files.writeString(theDirectory.resolve(aFile), "<?xml version=\"1.0\"?>\n<!DOCTYPE items [\n"
      + "<!ELEMENT items (nosuch)*><!ELEMENT nosuch EMPTY><!ATTLIST nosuch id CDATA #REQUIRED>]>\n"
      + "<items><nosuch id=\"7\"/></items>\n");
  }
}
