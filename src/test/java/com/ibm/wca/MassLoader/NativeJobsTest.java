/*
 * Runs the native methods load, import, createonly and loadonly, the OS390LoadWriter and a set of
 * error cases against the example ITEM table. The tests check the table, the generated files and
 * the console. Each test gets a fresh database and working directory from ExampleTableTest, with
 * item.dtd and items.xml copied in; several tests rewrite the DTD or write a customizer file there
 * before running.
 */
package com.ibm.wca.MassLoader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The native jobs (J1-J4, J8, J13, J15) on the README's example table, run through stubs/bin/db2. */
class NativeJobsTest extends ExampleTableTest
{
  @Test
  void loadWritesEveryRecordWithItsDateAndTimestamp() throws Exception {
    // The two records that carry every column share one load file, so a line reports 2 rows.
    // Nails, with only ID and NAME, goes to a second file.
    String out = massLoad("-infile", "items.xml", "-method", "load").output;
    assertEquals(List.of(HAMMER, SAW, NAILS), items());
    assertTrue(out.contains("Number of rows loaded       = 2"), out);

    // A value that cannot be formatted stops the load of its records.
    write("late.xml", "<item id=\"6\" name=\"Late\" changed=\"next tuesday\"/>");
    massLoad("-infile", "late.xml", "-method", "load");
    assertEquals(List.of(HAMMER, SAW, NAILS), items());
  }

  @Test
  void importUpdatesAnExistingRowAndInsertsANewOne() throws Exception {
    massLoad("-infile", "items.xml", "-method", "load");
    // Record 1 changes its name and price, and record 4 is new.
    write("changes.xml", "<item id=\"1\" name=\"Claw hammer\" price=\"14.00\"/><item id=\"4\" name=\"Drill\"/>");
    massLoad("-infile", "changes.xml", "-method", "import");
    // Import sets only the columns given, so record 1 keeps its added and changed values, and
    // record 4's missing columns are null.
    assertEquals(List.of("1|Claw hammer|14.00|2026-01-15|2026-01-15 09:30:00.0", SAW, NAILS, "4|Drill|null|null|null"),
                 items());
  }

  @Test
  void createonlyWritesTheFilesAndLoadsNothing() throws Exception {
    massLoad("-infile", "items.xml", "-method", "createonly");
    Path files = theDirectory.resolve("MassLoadOutputFiles");
    // The table is qualified as WCA.item, and the command lists only the ID and NAME columns of
    // the Nails file.
    assertTrue(Files.readString(files.resolve("MassLoaderCommand.cmd")).contains("insert into WCA.item (ID,NAME);"));
    // The second file holds Nails alone, with the numeric id unquoted and the name in the
    // character delimiter.
    assertEquals("3,\"Nails\"", Files.readString(files.resolve("WCA.item2.mld")).trim());
    // createonly loads nothing, so the table stays empty.
    assertEquals(List.of(), items());
  }

  @Test
  void loadonlyLoadsTheFilesOfACreateonlyRunFromAnotherDirectory() throws Exception {
    massLoad("-infile", "items.xml", "-method", "createonly");
    // Moving the directory shows that loadonly reads the files from -loaddir and not from the
    // default location.
    Path moved = Files.move(theDirectory.resolve("MassLoadOutputFiles"), theDirectory.resolve("moved"));
    // loadonly takes no -infile, because the records come from the files already written.
    massLoad("-method", "loadonly", "-loaddir", moved.toString());
    assertEquals(List.of(HAMMER, SAW, NAILS), items());
  }

  @Test
  void zosWriterWritesTheControlStatementsAndTheDataFile() throws Exception {
    // Selects OS390LoadWriter and sets an empty character delimiter.
    Files.writeString(theDirectory.resolve("MassLoadCustomizer.properties"),
                      "WriterName=com.ibm.wca.MassLoader.Writer.OS390LoadWriter\nCharacterDelimiter=\n");
    massLoad("-infile", "items.xml", "-method", "load");
    String control = Files.readString(theDirectory.resolve("cntlstmt.dat"));
    // CHANGED is a 26-character external timestamp, so it spans positions 78 to 103, since 78 plus
    // 26 minus 1 is 103.
    assertTrue(control.startsWith("0ITEM"), control);
    assertTrue(control.contains("\"CHANGED\" POSITION(78:103) TIMESTAMP EXTERNAL(26)"), control);
    // SAW's 14:05:10.5 is written in DB2 form with six fraction digits, .500000.
    assertTrue(Files.readString(theDirectory.resolve("ITEM.mld390")).contains("2026-02-01-14.05.10.500000"));
    // This writer only writes files, so the table stays empty.
    assertEquals(List.of(), items());

    // A value longer than its column ends the run with a failure status.
    write("long.xml", "<item id=\"7\" name=\"" + "x".repeat(41) + "\"/>");
    assertEquals(1, massLoad("-infile", "long.xml", "-method", "load").status);

    // A data file that cannot be written is reported.
    Files.delete(theDirectory.resolve("ITEM.mld390"));
    // A directory in place of the data file makes the write fail, and the message names the file.
    Files.createDirectory(theDirectory.resolve("ITEM.mld390"));
    String out = massLoad("-infile", "items.xml", "-method", "load").output;
    assertTrue(out.contains("OS390LoadWriter$WriteWorker.run: Exception: ITEM.mld390"), out);
  }

  @Test
  void aRecordOfAMissingTableGoesToTheErrorFile() throws Exception {
    // NOSUCH is not in the database, so the validator rejects the record, and it goes to
    // bad.error.xml with the reason TableNotExist.
    writeMissingTableRecord("bad.xml");
    String out = massLoad("-infile", "bad.xml", "-method", "load").output;
    assertTrue(out.contains("ERROR com.ibm.wca.MassLoader.Validator.DefaultValidator.event: The table NOSUCH does not exist."), out);
    String errors = Files.readString(theDirectory.resolve("bad.error.xml"));
    assertTrue(errors.contains("<nosuch id=\"7\">"), errors);
    assertTrue(errors.contains("id=\"TableNotExist\""), errors);
  }

  @Test
  void aRejectedRecordBeforeMoreRecordsThanTheQueueHoldsEndsTheRun() throws Exception {
    // Adds a color attribute that the DTD accepts but that ITEM has no column for.
    Files.writeString(theDirectory.resolve("item.dtd"), Files.readString(EXAMPLE.resolve("item.dtd"))
      .replace("changed CDATA #IMPLIED", "changed CDATA #IMPLIED color CDATA #IMPLIED"));
    // One record with the unknown color column comes ahead of 100 valid ones.
    write("many.xml", "<item id=\"9\" name=\"Red\" color=\"red\"/>" + "<item id=\"10\" name=\"More\"/>".repeat(100));
    String out = massLoad("-infile", "many.xml", "-method", "load", "-maxerror", "5").output;
    assertTrue(out.contains("The table ITEM has no column COLOR."), out);
  }

  @Test
  void loadFilesThatCannotBeWrittenAreReported() throws Exception {
    // A plain file named MassLoadOutputFiles takes the output directory's name, so WCA.item1.mld
    // cannot be written and the load is reported as failed.
    Files.writeString(theDirectory.resolve("MassLoadOutputFiles"), "");
    String out = massLoad("-infile", "items.xml", "-method", "load").output;
    assertTrue(out.contains("DefaultWriter$WriteWorker.run: Exception: MassLoadOutputFiles/WCA.item1.mld"), out);
    assertTrue(out.contains("DefaultWriter.loadTables: The load failed: "), out);
  }

  @Test
  void aMissingInputFileEndsTheRunWithItsError() throws Exception {
    String out = massLoad("-infile", "nothere.xml", "-method", "load").output;
    // nothere.xml does not exist, and the parser's error is printed.
    assertTrue(out.contains("ERROR com.ibm.wca.MassLoader.Parser.DefaultParser.execute: The input could not be read: "), out);
  }

  @Test
  void schemanameAndTheCustomizersSchemaNameLoadIntoThatSchema() throws Exception {
    // Creates WEB.ITEM from the same item.sql, next to the default ITEM.
    theDatabase.execute(Files.readString(EXAMPLE.resolve("item.sql")).replace(";", "").trim().replace("TABLE ITEM", "TABLE WEB.ITEM"));
    // The schema is given in lower case with -schemaname.
    massLoad("-infile", "items.xml", "-method", "load", "-schemaname", "web");
    // The second run names the schema in the file given with -customizer instead; PASync is turned
    // off in the default customizer file.
    Files.writeString(theDirectory.resolve("web.properties"), "SchemaName=WEB\n");
    write("more.xml", "<item id=\"4\" name=\"Drill\"/>");
    Files.writeString(theDirectory.resolve("MassLoadCustomizer.properties"), "PASyncEnabled=false\n");
    massLoad("-infile", "more.xml", "-method", "load", "-customizer", "web.properties");
    // Both runs land in WEB.ITEM, and the default ITEM stays empty.
    assertEquals(List.of(HAMMER, SAW, NAILS, "4|Drill|null|null|null"), theDatabase.rows("SELECT * FROM WEB.ITEM ORDER BY ID"));
    assertEquals(List.of(), items());
  }

  @Test
  void dtdOptionReplacesAMissingDTD() throws Exception {
    // After the rename, the DOCTYPE's item.dtd is missing, and -dtd supplies the real one.
    Files.move(theDirectory.resolve("item.dtd"), theDirectory.resolve("real.dtd"));
    massLoad("-infile", "items.xml", "-method", "load", "-dtd", theDirectory.resolve("real.dtd").toString());
    assertEquals(List.of(HAMMER, SAW, NAILS), items());
  }

  @Test
  void noprimaryDecidesForTheRowsOfATableWithoutKey() throws Exception {
    // Adds note, whose NOTE table has no primary key, to the DTD.
    Files.writeString(theDirectory.resolve("item.dtd"), Files.readString(EXAMPLE.resolve("item.dtd"))
      .replace("(item)*", "(item|note)*") + "<!ELEMENT note EMPTY><!ATTLIST note txt CDATA #REQUIRED>\n");
    write("notes.xml", "<item id=\"5\" name=\"Glue\"/><note txt=\"hello\"/>");
    Path files = theDirectory.resolve("MassLoadOutputFiles");

    // With skip, no file is made for note, though item's file is still written.
    massLoad("-infile", "notes.xml", "-method", "createonly", "-noprimary", "skip");
    assertTrue(Files.exists(files.resolve("WCA.item1.mld")));
    assertFalse(Files.exists(files.resolve("WCA.note1.mld")));

    // With insert, note's record is written to a file like any other record.
    massLoad("-infile", "notes.xml", "-method", "createonly", "-noprimary", "insert");
    assertEquals("\"hello\"", Files.readString(files.resolve("WCA.note1.mld")).trim());

    // The earlier file is deleted, so its absence afterwards shows that error mode wrote none.
    Files.delete(files.resolve("WCA.note1.mld"));
    massLoad("-infile", "notes.xml", "-method", "createonly", "-noprimary", "error");
    assertFalse(Files.exists(files.resolve("WCA.note1.mld")));
    assertTrue(Files.readString(theDirectory.resolve("notes.error.xml")).contains("id=\"TableNoKey\""));

    // Without a primary key, a load requires the columns of a unique index.
    theDatabase.execute("ALTER TABLE NOTE ADD COLUMN CODE INTEGER", "CREATE UNIQUE INDEX NOTE_CODE ON NOTE (CODE)");
    Files.writeString(theDirectory.resolve("item.dtd"), Files.readString(theDirectory.resolve("item.dtd"))
      .replace("txt CDATA #REQUIRED", "txt CDATA #REQUIRED code CDATA #IMPLIED"));
    // The record leaves out code, the column of the only unique index, so the load rejects it with
    // UniqueIndexRequired.
    write("codes.xml", "<note txt=\"hello\"/>");
    massLoad("-infile", "codes.xml", "-method", "load");
    assertTrue(Files.readString(theDirectory.resolve("codes.error.xml")).contains("id=\"UniqueIndexRequired\""));
    assertEquals(List.of(), theDatabase.rows("SELECT * FROM NOTE"));
  }
}
