/*
 * Runs cadelete against two tables, and the MassLoadSubSystem class against the example table.
 * Each test uses the database and working directory that ExampleTableTest sets up for it. The
 * subsystem runs go through Program.start, with the built jar on the class path and the class
 * name.
 */
package com.ibm.wca.MassLoader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;

/** cadelete (J7) and the MassLoadSubSystem envelope (J10). */
class CadeleteAndSubSystemTest extends ExampleTableTest
{
  @Test
  void cadeleteDeletesEachIdFromTheTableThatHoldsIt() throws Exception {
    // TA holds ids 1 to 3 and TB holds 11 to 13, so each id in the input belongs to exactly one
    // table.
    theDatabase.execute("CREATE TABLE TA (GEN_ID INTEGER NOT NULL PRIMARY KEY)", "CREATE TABLE TB (OID INTEGER NOT NULL)",
                        "INSERT INTO TA VALUES 1, 2, 3", "INSERT INTO TB VALUES 11, 12, 13");
    // The single ITEM entry becomes TA and a lowercase tb, keyed by GEN_ID and a lowercase oid,
    // and id 3 becomes ids 12 and 13; the DTD is widened so the extra note attribute is valid.
    Files.writeString(theDirectory.resolve("delete.xml"), Files.readString(EXAMPLE.resolve("delete.xml"))
      .replace("<TableInfo table=\"ITEM\" key=\"ID\"/>", "<TableInfo table=\"TA\" key=\"GEN_ID\"/><TableInfo table=\"tb\" key=\"oid\"/>")
      .replace("<Oid id=\"3\"/>", "<Oid id=\"12\" note=\"x\"/><Oid id=\"13\"/>")
      .replace("<!ATTLIST Oid id CDATA #REQUIRED>", "<!ATTLIST Oid id CDATA #REQUIRED note CDATA #IMPLIED>"));
    String out = massLoad("-infile", "delete.xml", "-method", "cadelete").output;
    assertFalse(out.contains("No row holds"), out);
    // Id 2 left TA and ids 12 and 13 left TB, so the lowercase table and key names matched TB and
    // OID.
    assertEquals(List.of("1", "3"), theDatabase.rows("SELECT * FROM TA ORDER BY 1"));
    assertEquals(List.of("11"), theDatabase.rows("SELECT * FROM TB"));
  }

  @Test
  void anEnvelopeRunsTheProgramAndAnswersItsOutcome() throws Exception {
    // Swaps the example's Derby URL for this test's database.
    Files.writeString(theDirectory.resolve("envelope.xml"), Files.readString(EXAMPLE.resolve("envelope.xml"))
      .replace("jdbc:derby://localhost:1527/wca", theDatabase.url));
    assertTrue(subSystem("envelope.xml").endsWith("SUCCESS"));
    assertEquals(List.of(HAMMER, SAW, NAILS), items());

    writeMissingTableRecord("bad.xml");
    // The same envelope, now pointing at the record of the missing table NOSUCH, must answer
    // FAILED.
    Files.writeString(theDirectory.resolve("failing.xml"), Files.readString(theDirectory.resolve("envelope.xml"))
      .replace("items.xml", "bad.xml"));
    assertTrue(subSystem("failing.xml").endsWith("FAILED"));

    // A file: path with a space and no such file must still fail as a run, not as a call with no
    // arguments.
    String out = subSystem("file:my envelope.xml");
    assertTrue(out.endsWith("FAILED") && !out.contains("No arguments were given."), out);
  }

  String subSystem(String aEnvelope) throws Exception {
    // Trimmed so that endsWith sees the outcome word that ends the output.
    return Program.start(theDirectory, "-cp", Program.JAR.getPath(), "com.ibm.wca.MassLoader.MassLoadSubSystem", aEnvelope)
      .output.trim();
  }
}
