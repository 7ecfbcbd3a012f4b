package de.renvofen.dms.compiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.Properties;

/**
 * Hält die geladene Konfiguration samt Konfigurationsdatei und Workingdirectory.
 */
public final class CompilerConfiguration {

  /**
   * The file is looked up beside the bin directory, or in user.dir outside a distribution layout.
   */
  private static final String CONFIGURATION_FILE_NAME = "properties.prop";
  /**
   * Used when compiler.work.path is missing or blank, and resolved against the folder of
   * properties.prop.
   */
  private static final String DEFAULT_WORK_DIRECTORY_NAME = "work";

  private final File configurationFile;
  private final Properties properties;
  private final File workingDirectory;

  /**
   * Privater Konstruktor; Konfigurationen werden ausschließlich über {@link #load()} erzeugt.
   *
   * @param configurationFile Konfigurationsdatei
   * @param properties bereits geladene Eigenschaften
   * @param workingDirectory absolute Laufzeit-Workingdirectory
   */
  private CompilerConfiguration(
      final File configurationFile, final Properties properties, final File workingDirectory) {
    this.configurationFile = configurationFile;
    this.properties = properties;
    this.workingDirectory = workingDirectory;
  }

  /**
   * Lädt die Konfiguration nach der produktiven Suchreihenfolge.
   *
   * <p>Liegt der Distributions-Startcode in {@code <Basis>/bin}, wird ausschließlich
   * {@code <Basis>/properties.prop} verwendet. Fehlt diese Datei, wird kein anderer Pfad geraten.
   * Nur außerhalb einer distributionsartigen Startstruktur wird das Arbeitsverzeichnis als
   * Fallback genutzt.
   *
   * @return geladene und validierte Konfiguration
   * @throws IOException wenn die Datei fehlt, nicht lesbar ist oder das Workingdirectory nicht
   *     benutzbar ist
   */
  public static CompilerConfiguration load() throws IOException {
    return load(locateConfigurationFile());
  }

  /**
   * Lädt eine explizite Konfigurationsdatei.
   *
   * @param configurationFile explizit zu verwendende Konfigurationsdatei
   * @return geladene und validierte Konfiguration
   * @throws IOException wenn die Datei fehlt, nicht lesbar ist oder das Workingdirectory nicht
   *     benutzbar ist
   */
  static CompilerConfiguration load(final File configurationFile) throws IOException {
    // A directory with this name is rejected too. The message names the file even when it came
    // from the user.dir fallback.
    if (!configurationFile.isFile()) {
      throw new IOException(
          "Die Konfigurationsdatei properties.prop wurde im Basisverzeichnis nicht gefunden: "
              + configurationFile.getAbsolutePath());
    }

    final Properties properties = new Properties();
    try (FileInputStream input = new FileInputStream(configurationFile)) {
      properties.load(input);
    }

    // The value is trimmed before the empty check, so a value of only spaces also falls back to
    // the default.
    String configuredWorkPath =
        properties.getProperty(Environment.COMPILER_WORK_PATH, DEFAULT_WORK_DIRECTORY_NAME).trim();
    if (configuredWorkPath.isEmpty()) {
      configuredWorkPath = DEFAULT_WORK_DIRECTORY_NAME;
    }

    // A bare relative file name has no parent; new File(null, path) then resolves against the
    // process working directory.
    final File workingDirectory = resolvePath(configurationFile.getParentFile(), configuredWorkPath);
    // exists() is checked first because mkdirs() returns false for a directory that already
    // exists.
    if (!workingDirectory.exists() && !workingDirectory.mkdirs()) {
      throw new IOException("Das Arbeitsverzeichnis konnte nicht angelegt werden: "
          + workingDirectory.getAbsolutePath());
    }
    // This catches a regular file at the configured path, which exists and so skipped mkdirs().
    if (!workingDirectory.isDirectory() || !workingDirectory.canWrite()) {
      throw new IOException("Das Arbeitsverzeichnis ist nicht beschreibbar: "
          + workingDirectory.getAbsolutePath());
    }

    // It is stored as an absolute path so later use does not depend on user.dir.
    return new CompilerConfiguration(
        configurationFile, properties, workingDirectory.getAbsoluteFile());
  }

  /**
   * @return verwendete Konfigurationsdatei
   */
  public File getConfigurationFile() {
    return configurationFile;
  }

  /**
   * Liefert die geladenen Rohwerte.
   *
   * @return unveränderte Eigenschaften aus {@code properties.prop}
   */
  public Properties getProperties() {
    // This returns the held instance itself, so changes by a caller are seen by every user of this
    // configuration.
    return properties;
  }

  /**
   * @return absolutes, beschreibbares Laufzeit-Workingdirectory
   */
  public File getWorkingDirectory() {
    return workingDirectory;
  }

  /**
   * Löst einen konfigurierten relativen Pfad gegen das Verzeichnis mit
   * {@code properties.prop} auf. Absolute Pfade bleiben unverändert.
   *
   * @param configuredPath aus {@code properties.prop} stammender Pfad
   * @return aufgelöster Dateisystempfad; die Existenz wird nicht geprüft
   */
  public File resolveConfiguredPath(final String configuredPath) {
    // Relative values resolve against the folder of properties.prop, not against user.dir.
    return resolvePath(configurationFile.getParentFile(), configuredPath);
  }

  /**
   * Beachtet die Distributionsstruktur zuerst.
   *
   * @return Konfigurationsdatei nach der festgelegten Suchreihenfolge
   */
  private static File locateConfigurationFile() {
    // A detected distribution layout wins even if its properties.prop is missing. load() then
    // fails instead of trying user.dir.
    final File distributionConfigurationFile = locateDistributionConfigurationFile();
    if (distributionConfigurationFile != null) {
      return distributionConfigurationFile;
    }

    return new File(System.getProperty("user.dir"), CONFIGURATION_FILE_NAME).getAbsoluteFile();
  }

  /**
   * @return {@code <Basis>/properties.prop} beim Start aus einer JAR-Datei in
   *     {@code <Basis>/bin}; {@code null} außerhalb dieser distributionsartigen Struktur
   */
  private static File locateDistributionConfigurationFile() {
    // The code source can be null; no distribution layout is assumed then.
    final CodeSource codeSource = Main.class.getProtectionDomain().getCodeSource();
    if (codeSource == null) {
      return null;
    }

    try {
      // toURI decodes escapes such as %20 in the path. A malformed URL falls back to the user.dir
      // lookup.
      final File codeLocation = new File(codeSource.getLocation().toURI());
      return locateDistributionConfigurationFile(codeLocation);
    } catch (final URISyntaxException exception) {
      return null;
    }
  }

  /**
   * Erkennt direkte JAR-Starts im Verzeichnis {@code bin}.
   *
   * @param codeLocation Datei, aus der die Anwendung geladen wurde
   * @return {@code properties.prop} neben {@code bin}; sonst {@code null}
   */
  static File locateDistributionConfigurationFile(final File codeLocation) {
    // Only a file location such as a JAR counts. A class directory returns null here.
    if (!codeLocation.isFile()) {
      return null;
    }

    final File binDirectory = codeLocation.getParentFile();
    // The comparison ignores case, so BIN and Bin also count as the bin directory.
    if (binDirectory == null || !"bin".equalsIgnoreCase(binDirectory.getName())) {
      return null;
    }

    final File baseDirectory = binDirectory.getParentFile();
    // This is null when bin has no parent in the given path, for example a relative bin/app.jar.
    return baseDirectory == null ? null : new File(baseDirectory, CONFIGURATION_FILE_NAME);
  }

  /**
   * Ergänzt einen relativen Pfad gegen das Verzeichnis der Konfigurationsdatei.
   *
   * @param baseDirectory Verzeichnis der properties.prop
   * @param configuredPath Wert aus {@code properties.prop}
   * @return aufgelöster Pfad
   */
  private static File resolvePath(final File baseDirectory, final String configuredPath) {
    final File configuredFile = new File(configuredPath);
    // Example: beside /opt/dms/properties.prop, "work" becomes /opt/dms/work, while an absolute
    // path stays unchanged.
    return configuredFile.isAbsolute() ? configuredFile : new File(baseDirectory, configuredPath);
  }
}
