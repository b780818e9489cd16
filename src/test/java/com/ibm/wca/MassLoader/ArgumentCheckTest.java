/*
 * Runs the program with bad argument lists in a fresh temporary directory, then checks the console
 * output for the error message, the usage text and the failure line that each case prints.
 */
package com.ibm.wca.MassLoader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J9: the argument checks print their error and the usage on the console. */
class ArgumentCheckTest
{
  @TempDir Path theDirectory;

  @Test
  void noArgumentsPrintsTheErrorAndTheUsage() throws Exception {
    String out = Program.run(theDirectory).output;
    assertTrue(out.contains("ERROR com.ibm.wca.MassLoader.MassLoad.main: No arguments were given."), out);
    assertTrue(out.contains("Usage: MassLoad -infile"), out);
  }

  @Test
  void aMethodWithoutInputFileIsRefused() throws Exception {
    // Every other required option is given, so -infile is the one missing; the check names it, and
    // the run still ends with InvalidArguments.
    String out = Program.run(theDirectory, "-method", "load", "-dbname", "db", "-dbuser", "u", "-dbpwd", "p").output;
    assertTrue(out.contains("The input file (-infile) is required."), out);
    assertTrue(out.contains("The run failed: InvalidArguments"), out);
  }

  @Test
  void twoMethodsPrintTheUsage() throws Exception {
    // Here -method load and -delete together are two methods; the answer is the usage text and the
    // InvalidArguments line.
    String out = Program.run(theDirectory, "-infile", "in.xml", "-dbname", "db", "-dbuser", "u", "-dbpwd", "p",
                             "-method", "load", "-delete").output;
    assertTrue(out.contains("Usage: MassLoad -infile"), out);
    assertTrue(out.contains("The run failed: InvalidArguments"), out);
  }
}
