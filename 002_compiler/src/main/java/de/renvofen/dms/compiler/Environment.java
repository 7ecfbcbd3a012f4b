/*
 * Collects the key names looked up in properties.prop. CompilerConfiguration and the two
 * parallel-settings classes read their entries through these constants, so changing a string here
 * changes which configuration entry is read.
 */
package de.renvofen.dms.compiler;

public interface Environment {

  public static final String __DEFAULT__COMPILER_PATH = "ccbl32";
  public static final String __DEFAULT__SP2_PATH = "sp2";
  public static final String BASE_PATH = "basepath";
  public static final String COMPILER_COPYFILES_PATHS = "compiler.copyfiles.paths";
  public static final String COMPILER_DEFAULT_SWITCHES = "compiler.default.switches";
  public static final String COMPILER_JIT_TIMEOUT = "compiler.jit.timeout";
  /**
   * Read by ParallelCompilationSettings; threads must be at least 1 and the threshold at least 0,
   * otherwise loading throws IllegalArgumentException.
   */
  public static final String COMPILER_PARALLEL_THREADS = "compiler.parallel.threads";
  public static final String COMPILER_PARALLEL_THRESHOLD = "compiler.parallel.threshold";
  public static final String COMPILER_PATH = "compiler.path";
  public static final String COMPILER_SOURCES_PATHS = "compiler.sources.paths";
  /**
   * Read by CompilerConfiguration.load; a missing or blank value falls back to "work", resolved
   * against the directory holding properties.prop.
   */
  public static final String COMPILER_WORK_PATH = "compiler.work.path";
  public static final String COMPILER2_DEFAULT_SWITCHES = "compiler2.default.switches";
  public static final String OUTPUT_PATH = "output.path";
  public static final String OUTPUT2_PATH = "output2.path";
  public static final String PANEL_MERGE_PARALLEL_PROCESSES =
      "panel.merge.parallel.processes";
  public static final String PANEL_MERGE_PARALLEL_THRESHOLD =
      "panel.merge.parallel.threshold";
  public static final String SERVICE_IO_FINGERPRINT_MAIL_TO =
      "serviceio.fingerprint.mail.to";
  public static final String SP2_PATH = "sp2.path";

}
