/*
 * Runs the built jar, or whatever start's first two arguments name instead of -jar and the jar,
 * with the test JVM's own java executable. It waits up to 120 seconds and returns standard output
 * and error, mixed into one text, together with the exit status.
 */
package com.ibm.wca.MassLoader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the packaged program the way the README does, as its own process,
 * in a working directory of the test's, and keeps what it printed.
 */
class Program
{
  static final File JAR = new File("target/massloader.jar").getAbsoluteFile();
  static final File STUBS_BIN = new File("stubs/bin").getAbsoluteFile();

  final String output;
  final int status;

  private Program(String aOutput, int aStatus) {
    output = aOutput;
    status = aStatus;
  }

  static Program run(Path aDirectory, String... aArgs) throws Exception {
    return start(aDirectory, "-jar", JAR.getPath(), aArgs);
  }

  static Program start(Path aDirectory, String aFirst, String aSecond, String... aArgs) throws Exception {
    List<String> command = new ArrayList<>(List.of(
      new File(System.getProperty("java.home"), "bin/java").getPath(), aFirst, aSecond));
    command.addAll(Arrays.asList(aArgs));
    ProcessBuilder builder = new ProcessBuilder(command).directory(aDirectory.toFile()).redirectErrorStream(true);
    // stubs/bin goes ahead of the inherited PATH so that a command the program starts by name is
    // found there first.
    builder.environment().put("PATH", STUBS_BIN + File.pathSeparator + System.getenv("PATH"));
    // Output goes to a file in the working directory instead of a pipe, so a long output cannot
    // stall the process while waitFor blocks.
    Path log = Files.createTempFile(aDirectory, "run", ".out");
    Process process = builder.redirectOutput(log.toFile()).start();
    if (!process.waitFor(120, TimeUnit.SECONDS)) {
      process.destroyForcibly();
      throw new AssertionError("the program did not end:\n" + Files.readString(log));
    }
    return new Program(Files.readString(log, StandardCharsets.UTF_8), process.exitValue());
  }
}
