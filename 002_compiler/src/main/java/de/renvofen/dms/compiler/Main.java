/*
 * Fixes the console charset, parses --name arguments into a Properties map, then loads the
 * configuration, opens the database in the working directory and runs one AutomaticCompiler mode
 * chosen by the flags. Configuration, SQL and argument errors are logged and end the process with
 * exit code 1.
 */
package de.renvofen.dms.compiler;

import de.renvofen.dms.compiler.db.Database;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasse, die das Programm unabhängig ausführt und den automatischen Compiler in dem über die
 * Parameter gewählten Modus startet.
 */
public class Main {

  private static Logger logger;

  /**
   * Hauptmethode des Programms. Hier wird es gestartet und gerät anhand der übergebenen Parameter
   * in den einen oder anderen Modus.
   *
   * @param args Übergebene Parameter an das Programm
   */
  public static void main(String[] args) {
    // Set before the logger is created on the next line, so that the charset is in place when the
    // Log4j configuration is initialised.
    System.setProperty(
        ConsoleEncoding.LOG4J_CHARSET_PROPERTY,
        ConsoleEncoding.detect().name());
    logger = LoggerFactory.getLogger(Main.class);
    Properties params = new Properties();
    for (int i = 0; i < args.length; i++) {
      // Names are lowercased. Example: "--printInfo X --nocompile" gives printinfo=X and
      // nocompile=true, because a following token that starts with -- is never taken as a value.
      if (args[i].length() > 2 && args[i].startsWith("--")) {
        String param = args[i].substring(2).toLowerCase();
        if (i + 1 < args.length && !args[i + 1].startsWith("--")) {
          params.setProperty(param, args[++i]);
        } else {
          params.setProperty(param, "true");
        }
      }
    }

    // --wait only shows a dialog and returns before any configuration is loaded.
    if (params.getProperty("wait") != null) {
      JOptionPane.showConfirmDialog(null, "Mach was!");
      return;
    }

    try {
      UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
    } catch (Exception e) {
      // Ignorieren wir
      try {
        UIManager.setLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel");
      } catch (Exception e2) {
        // Ignorieren wir
      }
    }

    try {
      final CompilerConfiguration configuration = CompilerConfiguration.load();
      Database database = Database.getInstance(configuration.getWorkingDirectory());
      AutomaticCompiler automaticCompiler =
          new AutomaticCompiler(
              database,
              Boolean.parseBoolean(params.getProperty("nocompile", "false")),
              configuration);
      // Only the first matching flag in this order runs; with none of them, the standalone mode
      // runs.
      if (params.getProperty("printinfo") != null) {
        automaticCompiler.printEntryInformation(params.getProperty("printinfo"));
      } else if (params.getProperty("readdinvalid") != null) {
        automaticCompiler.readdInvalidFiles();
      } else if (params.getProperty("jit") != null) {
        automaticCompiler.initJIT();
      } else {
        automaticCompiler.initStandalone();
      }

    } catch (IOException | SQLException | IllegalArgumentException e) {
      logger.error(e.getLocalizedMessage(), e);
      System.exit(1);
    }
  }
}
