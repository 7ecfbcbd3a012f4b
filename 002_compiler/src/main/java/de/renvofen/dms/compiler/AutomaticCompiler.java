package de.renvofen.dms.compiler;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

import de.renvofen.dms.compiler.beans.FileChangedStats;
import de.renvofen.dms.compiler.beans.Paneldir;
import de.renvofen.dms.compiler.db.Database;
import de.renvofen.dms.compiler.db.DatabaseException;
import de.renvofen.dms.compiler.db.Panelfile;
import de.renvofen.dms.compiler.db.Sourcefile;

import jakarta.mail.MessagingException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchEvent.Kind;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutomaticCompiler {

    public static enum FileType {
        CobolCopyfile, CobolSourcefile, QPRPanelfile, SP2Panelfile, Unknown
    }
    class FileWatcherThread extends Thread {
        private HashMap<WatchKey,Path> keys;
        private WatchService watcher;

        public FileWatcherThread() {
            super("FileWatcher");
            try {
                this.watcher = FileSystems.getDefault().newWatchService();
                this.keys = new HashMap<WatchKey, Path>();

                for (File dir : copyPaths)
                    this.addDir(dir);
                for (File dir : sourcePaths)
                    this.addDir(dir);
                for (File dir : panelDirectories.keySet())
                    this.addDir(dir);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        @Override
        public void run() {
            for (;;) {

                // wait for key to be signaled
                WatchKey key;
                try {
                    key = watcher.take();
                } catch (InterruptedException x) {
                    return;
                } catch (ClosedWatchServiceException x) {
                    return;
                }

                Path dir = keys.get(key);
                if (dir == null)
                    continue;

                for (WatchEvent<?> event : key.pollEvents()) {
                    Kind<?> kind = event.kind();

                    // Verlorene Events ignorieren
                    if (kind == OVERFLOW) {
                        continue;
                    }

                    // Ok, etwas passiert
                    WatchEvent<Path> ev = cast(event);
                    Path name = ev.context();
                    Path child = dir.resolve(name);

                    File file = child.toFile();
                    FileType fileType = getFileType(file);
                    if (fileType == FileType.Unknown || (kind != ENTRY_DELETE && !file.isFile()))
                        continue;

                    if (sourcePaths.contains(file.getParentFile()) && (fileType != FileType.CobolSourcefile))
                        continue;
                    else if (copyPaths.contains(file.getParentFile()) && (fileType != FileType.CobolCopyfile))
                        continue;
                    else if (panelDirectories.containsKey(file.getParentFile()) && (fileType != FileType.QPRPanelfile && fileType != FileType.SP2Panelfile))
                        continue;

                    if (isInternallyUpdatedServiceIOFile(file, kind))
                        continue;

                    if (kind == ENTRY_CREATE) {
                        jitCompiler.addFileAction(file, jitCompiler.FILE_CREATED);
                    } else if (kind == ENTRY_MODIFY) {
                        jitCompiler.addFileAction(file, jitCompiler.FILE_MODIFIED);
                    } else if (kind == ENTRY_DELETE) {
                        jitCompiler.addFileAction(file, jitCompiler.FILE_DELETED);
                    }
                }

                // Key zurücksetzen, um weitere Events zu erhalten
                boolean valid = key.reset();
                if (!valid) {
                    keys.remove(key);

                    // alle Verzeichnise weg
                    if (keys.isEmpty())
                        break;
                }
            }
        }

        public void stopThread() {
            try {
                this.watcher.close();
            } catch (IOException e) {
            }
        }
        private void addDir(File dir) throws IOException {
            Path path = Paths.get(dir.getAbsolutePath());
            WatchKey key = path.register(watcher, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
            keys.put(key, path);
        }
    }
    class JITCompiler extends Thread {
        public final int FILE_DELETED = 1;
        public final int FILE_CREATED = 2;
        public final int FILE_MODIFIED = 3;

        private boolean active = true;
        private HashMap<File, Integer> fileActions = new HashMap<File, Integer>();
        private FileWatcherThread fileChangeListener;
        private boolean postponeNotify = false;
        public JITCompiler() {
            super("JIT Compiler");
            logger.info("Prüfungs und Kompilierungsdurchgang wird gestartet");
            long start = System.currentTimeMillis();
            logger.info("Phase 1: Prüfe eingestellte Pfade nach veränderten Dateien");
            refreshFiles();
            logger.info("Phase 2: Aktualisiere Copystreckenverlinkungen");
            refreshLinks(true);
            logger.info("Phase 3: Kompiliere nötige Sourcen");
            executeNeededActions();
            logger.info("Durchgänge abgeschlossen. Benötigte Zeit: " + (System.currentTimeMillis() - start) + "ms");

            logger.info("Eingestelltes Timeout für den JIT-Compiler: " + JIT_TIMEOUT + "ms");

            this.fileChangeListener = new FileWatcherThread();
        }

        public synchronized void addFileAction(File file, int action) {
            fileActions.put(file, action);
            postponeNotify = true;
            notify();

        }
        @Override
        public void run() {

            fileChangeListener.start();

            Map<File, Integer> fileActionsLocal = null;
            while (true) {
                synchronized (this) {
                    while (fileActions.size() == 0) {
                        try {
                            wait();
                            while (postponeNotify) {
                                postponeNotify = false;
                                this.wait(JIT_TIMEOUT);
                            }
                        } catch (InterruptedException e) {
                        }

                        if (! active)
                            // Thread abbruchbedingung
                            return;
                    }

                    fileActionsLocal = fileActions;
                    fileActions = new HashMap<File, Integer>();
                }

                int sourceFilesChanged = 0;

                for (File file : fileActionsLocal.keySet()) {
                    FileType fileType = getFileType(file);
                    int action = fileActionsLocal.get(file);

                    switch (action) {
                        case FILE_DELETED: {
                            logger.info("Die Datei '" + file.getAbsolutePath() + "' wurde gelöscht");
                            switch (fileType) {
                                case CobolCopyfile:
                                case CobolSourcefile: {
                                    database.deleteSourcefile(file);
                                    sourceFilesChanged++;
                                    break;
                                }
                                case QPRPanelfile:
                                case SP2Panelfile: {
                                    database.deletePanelfile(file);
                                    break;
                                }
                                default:
                                    break;
                            }

                            break;
                        }
                        case FILE_CREATED:
                        case FILE_MODIFIED: {
                            logger.info("Die Datei '" + file.getAbsolutePath() + "' wurde verändert oder erstellt");
                            switch (fileType) {
                                case CobolCopyfile:
                                case CobolSourcefile: {
                                    Sourcefile sourcefile = database.getSourcefileByFile(file);
                                    if (sourcefile != null) {
                                        try {
                                            String newMd5 = Utils.buildMD5(file);
                                            if (!sourcefile.getMd5sum().equals(newMd5)) {
                                                sourcefile.setFlags(Sourcefile.FLAG_COMPILE | Sourcefile.FLAG_CHECK_LINKS);
                                                sourcefile.setMd5sum(newMd5);
                                            }
                                            sourcefile.setFilesize(file.length());
                                            sourcefile.setLastModified(file.lastModified());
                                            database.updateSourcefile(sourcefile);
                                        } catch (NoSuchAlgorithmException e) {
                                        } catch (IOException e) {
                                        }
                                    } else {
                                        database.createNewSourcefileEntry(file, fileType == FileType.CobolCopyfile, true, true);
                                    }

                                    sourceFilesChanged++;
                                    break;
                                }
                                case QPRPanelfile:
                                case SP2Panelfile: {
                                    Panelfile panelfile = database.getPanelfileByFile(file);
                                    if (panelfile != null) {
                                        try {
                                            String newMd5 = Utils.buildMD5(file);
                                            if (!panelfile.getMd5sum().equals(newMd5)) {
                                                panelfile.setNeedmerge(true);
                                                panelfile.setMd5sum(newMd5);
                                            }
                                            panelfile.setFilesize(file.length());
                                            panelfile.setLastModified(file.lastModified());
                                            database.updatePanelfile(panelfile);
                                        } catch (NoSuchAlgorithmException e) {
                                        } catch (IOException e) {
                                        }
                                    } else {
                                        database.createNewPanelfileEntry(file, fileType == FileType.SP2Panelfile ? Panelfile.FILETYPE_SP2 : Panelfile.FILETYPE_QPR, true);
                                    }
                                    break;
                                }
                                case Unknown:
                                default:
                                    break;
                            }

                            break;
                        }

                        default: {
                            logger.error("Unbekannte Dateiaktion " + action + " für Datei " + file.getAbsolutePath());
                            break;
                        }

                    }
                }

                if (sourceFilesChanged > 0) {
                    // Linknachlauf machen
                    refreshLinks(sourceFilesChanged > 10);
                }

                executeNeededActions();

                fileActionsLocal.clear();
                fileActionsLocal = null;
            }

        }

        public synchronized void stopThread() {
            this.active = false;
            this.fileChangeListener.stopThread();

            notify();
        }
    }

    class ShutdownHook extends Thread {
        public ShutdownHook() {
            super("ShutdownHook");
        }
        @Override
        public void run() {
            logger.info("Beenden...");

            if (jitCompiler != null) {
                logger.info("Beenden des JIT-Compilers...");
                jitCompiler.stopThread();
            }

            database.close();
        }
    }

    public static final String VERSION = "2.0.0";
    private static String cobolErrOutLog = "ccbl32.err.log";
    private static String cobolStdOutLog = "ccbl32.out.log";
    private static String failedCompilesList = "errorfiles.log";
    private static int JIT_TIMEOUT = 1000;
    private static final AtomicInteger TEMP_PANEL_SEQUENCE = new AtomicInteger((int) System.nanoTime());
    static <T> WatchEvent<T> cast(WatchEvent<?> e) {
        return (WatchEvent<T>)e;
    }
    private static int showConfirmDialog(String message, String title, int optionType, int messageType) {
        JOptionPane pane = new JOptionPane(message, messageType, optionType);
        JDialog dialog = pane.createDialog(title);

        // Auf always on top stellen
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);

        // Mit dem Schließen-Knopf geschlossen: kein Integer-Wert, wie bei JOptionPane.showConfirmDialog
        Object value = pane.getValue();
        return value instanceof Integer ? ((Integer) value).intValue() : JOptionPane.CLOSED_OPTION;
    }


    private static Logger logger = LoggerFactory.getLogger(AutomaticCompiler.class);

    private boolean activateSecondCompile = false;

    private File basePath;
    private Set<String> cobolCopyfileExtensions = null;
    private Set<String> cobolSourcefileExtensions = null;
    private File compilerPath;
    private PrintStream compilerErrOut;
    private PrintStream compilerStdOut;

    private HashSet<File> copyPaths = new HashSet<File>();
    private Database database;
    private boolean ignoreCompile = false;
    private final Map<File, String> internallyUpdatedServiceIOFiles = new ConcurrentHashMap<>();
    private final Set<File> internallyUpdatingServiceIOFiles = ConcurrentHashMap.newKeySet();
    private final Map<String, ServiceIOFingerprintChange> serviceIOFingerprintChanges = new LinkedHashMap<>();
    private ServiceIOFingerprintUpdater.Batch serviceIOFingerprintBatch;
    private JITCompiler jitCompiler = null;

    private BufferedWriter nonSuccessfulCompiles = null;

    private File output2Path;
    private File outputPath;
    private Map<File, Paneldir> panelDirectories = new HashMap<File, Paneldir>();
    private File panOutputPath;
    private final CompilerConfiguration configuration;
    private final ParallelCompilationSettings parallelCompilationSettings;
    private final ParallelPanelMergeSettings parallelPanelMergeSettings;
    private final File workingDirectory;

    private Properties prop;

    private HashSet<File> sourcePaths = new HashSet<File>();
    private File sp2Path;

    public AutomaticCompiler(Database database, boolean ignoreCompile, CompilerConfiguration configuration) {
        logger.info("Starte AutomaticCompiler Version " + VERSION);

        this.database = database;
        this.ignoreCompile = ignoreCompile;
        this.configuration = configuration;
        this.workingDirectory = configuration.getWorkingDirectory();
        this.prop = configuration.getProperties();

        try {
            this.compilerStdOut = new PrintStream(new File(workingDirectory, cobolStdOutLog));
            this.compilerErrOut = new PrintStream(new File(workingDirectory, cobolErrOutLog));
        } catch (FileNotFoundException e) {
        }

        // Liste der fehlgeschlagenen Kompilierungen
        try {
            this.nonSuccessfulCompiles = new BufferedWriter(new FileWriter(new File(workingDirectory, failedCompilesList)));
        } catch (IOException e) {
        }

        JIT_TIMEOUT = Integer.parseInt(prop.getProperty("compiler.jit.timeout", "1000"));
        this.parallelCompilationSettings = ParallelCompilationSettings.from(
                prop, Runtime.getRuntime().availableProcessors());
        logger.info("Parallele Kompilierung ab mehr als {} Dateien mit {} Compilerprozessen konfiguriert",
                Integer.valueOf(parallelCompilationSettings.getThreshold()),
                Integer.valueOf(parallelCompilationSettings.getThreads()));
        this.parallelPanelMergeSettings = ParallelPanelMergeSettings.from(
                prop, Runtime.getRuntime().availableProcessors());
        logger.info("Parallele Panel-Merges je Ziel-PAN ab mehr als {} Panels mit {} Prozessen konfiguriert",
                Integer.valueOf(parallelPanelMergeSettings.getThreshold()),
                Integer.valueOf(parallelPanelMergeSettings.getProcesses()));

        // Den Basispfad validieren
        this.basePath = configuration.resolveConfiguredPath(prop.getProperty("basepath"));
        if (!(this.basePath.isDirectory() && this.basePath.canRead())) {
            logger.error("Der Basispfad '" + this.basePath.getAbsolutePath() + "' ist entweder kein Verzeichnis, oder er ist nicht lesbar!");
            System.exit(1);
        }

        // Prüfen, ob Ausgabepfad schreibbar ist
        this.outputPath = configuration.resolveConfiguredPath(prop.getProperty("output.path"));
        if (!outputPath.exists()) {
            outputPath.mkdir();
        } else {
            if (!outputPath.isDirectory() || !outputPath.canWrite()) {
                logger.error("Der Ausgabepfad '" + outputPath.getAbsolutePath() + "' ist entweder kein Verzeichnis, oder er ist nicht schreibbar!");
                System.exit(1);
            }
        }

        if (prop.getProperty("compiler2.default.switches") != null && prop.getProperty("output2.path") != null) {
            output2Path = configuration.resolveConfiguredPath(prop.getProperty("output2.path"));
            activateSecondCompile = true;
            if (!output2Path.exists()) {
                output2Path.mkdir();
            } else {
                if (!output2Path.isDirectory() || !output2Path.canWrite()) {
                    logger.error("Der zweite Ausgabepfad '" + output2Path.getAbsolutePath() + "' ist entweder kein Verzeichnis, oder er ist nicht schreibbar!");
                    System.exit(1);
                }
            }
        }

        // Das Zielverzeichnis für die erstellten Panelfiles
        this.panOutputPath = new File(outputPath, "pan");
        if (!panOutputPath.exists()) {
            panOutputPath.mkdir();
        } else {
            if (!panOutputPath.isDirectory() || !panOutputPath.canWrite()) {
                logger.error("Der PAN-Ausgabepfad '" + panOutputPath.getAbsolutePath() + "' ist entweder kein Verzeichnis, oder er ist nicht schreibbar!");
                System.exit(1);
            }
        }

        // Compilerpfad überprüfen
        this.compilerPath = configuration.resolveConfiguredPath(prop.getProperty("compiler.path", "ccbl32"));
        if (!compilerPath.isDirectory()) {
            logger.error("Der Pfad für den Compiler '" + compilerPath.getAbsolutePath() + "' ist entweder kein Verzeichnis, oder er existiert nicht!");
            System.exit(1);
        }

        // sp2Path überprüfen
        this.sp2Path = configuration.resolveConfiguredPath(prop.getProperty("sp2.path", "sp2"));
        if (!sp2Path.isDirectory()) {
            logger.error("Der Pfad für den SP2 Compiler '" + sp2Path.getAbsolutePath() + "' ist entweder kein Verzeichnis, oder er existiert nicht!");
            System.exit(1);
        }

        Set<String> copyPathsStrings = new HashSet<String>();
        Set<String> sourcesPathsStrings = new HashSet<String>();

        // Alle Pfade mit Copystrecken sammeln und in den copyPathsStrings speichern
        String[] paths = prop.getProperty("compiler.copyfiles.paths").split(",");
        for (String path : paths) {
            copyPathsStrings.add(path.trim().toLowerCase());
        }

        // Alle Pfade mit den Quelldateien speichern und in sourcesPathsStrings speichern
        paths = prop.getProperty("compiler.sources.paths").split(",");
        for (String path : paths) {
            sourcesPathsStrings.add(path.trim().toLowerCase());
        }

        // Das Verzeichnis der ServiceIO-Programme ist immer ein Quelltextverzeichnis
        sourcesPathsStrings.add("services");

        File[] dirs = this.basePath.listFiles();
        // Alle übrigen verzeichnisse durchsuchen
        for (File dir : dirs) {
            if (copyPathsStrings.remove(dir.getName().toLowerCase())) {
                // Diesen Pfad in die copyPaths aufnehmen
                copyPaths.add(dir);
            }
            if (sourcesPathsStrings.remove(dir.getName().toLowerCase())) {
                // Diesen Pfad in die sourcePaths aufnehmen
                sourcePaths.add(dir);
            }
        }

        // Noch nicht gefundene Pfade reklamieren
        boolean isError = false;
        if (copyPathsStrings.size() > 0) {
            for (String path : copyPathsStrings) {
                logger.error("Fehlendes Copystreckenvereichnis: " + path + " wurde in " + this.basePath.getAbsolutePath() + " nicht gefunden!");
                isError = true;
            }
        }

        if (sourcesPathsStrings.size() > 0) {
            for (String path : sourcesPathsStrings) {
                logger.error("Fehlendes Quelltextverzeichnis: " + path + " wurde in " + this.basePath.getAbsolutePath() + " nicht gefunden!");
                isError = true;
            }
        }

        if (isError)
            System.exit(1);

        // Die bekannten Panelverzeichnisse unterhalb von 'pan' werden fest
        // eingetragen, sofern sie vorhanden sind
        File panBasePath = new File(this.basePath, "pan");

        File panPath = new File(panBasePath, "kfz_sp2_panels");
        if (panPath.isDirectory())
            panelDirectories.put(panPath, new Paneldir(panPath, true, panOutputPath, "r6.pan"));
        panPath = new File(panBasePath, "kfzadmi_sp2_panels");
        if (panPath.isDirectory())
            panelDirectories.put(panPath, new Paneldir(panPath, true, panOutputPath, "kfzadmi.pan"));
        panPath = new File(panBasePath, "fibu_sp2_panels");
        if (panPath.isDirectory())
            panelDirectories.put(panPath, new Paneldir(panPath, true, panOutputPath, "f6.pan"));
        panPath = new File(panBasePath, "kfz_qpr_panels");
        if (panPath.isDirectory())
            panelDirectories.put(panPath, new Paneldir(panPath, false, panOutputPath, "r6dru.pan"));
        panPath = new File(panBasePath, "fibu_qpr_panels");
        if (panPath.isDirectory())
            panelDirectories.put(panPath, new Paneldir(panPath, false, panOutputPath, "f6dru.pan"));

        // Standardendungen für COBOL-Dateien speichern
        cobolCopyfileExtensions = new HashSet<String>();
        cobolSourcefileExtensions = new HashSet<String>();

        cobolCopyfileExtensions.add("cbl");
        cobolCopyfileExtensions.add("cpy");
        cobolCopyfileExtensions.add("cps");
        cobolCopyfileExtensions.add("hcp");
        cobolCopyfileExtensions.add("def");

        cobolSourcefileExtensions.add("000");
        cobolSourcefileExtensions.add("100");
        cobolSourcefileExtensions.add("200");
        cobolSourcefileExtensions.add("300");
        cobolSourcefileExtensions.add("400");
        cobolSourcefileExtensions.add("500");
        cobolSourcefileExtensions.add("600");
        cobolSourcefileExtensions.add("700");
        cobolSourcefileExtensions.add("800");
        cobolSourcefileExtensions.add("900");

        // Shutdown-Thread starten, der dann geladene Ressourcen schließt
        Runtime.getRuntime().addShutdownHook(new ShutdownHook());

        // Den ProgramProperties den Zeitstempel der letzten Durchführung hinzufügen
        prop.setProperty("lastRun", "" + System.currentTimeMillis());
    }

    /**
     * Überprüft den Dateityp
     *
     * @param file
     *            File
     * @return FileType
     */
    public FileType getFileType(File file) {
        String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();

        if (this.cobolCopyfileExtensions.contains(ext))
            return FileType.CobolCopyfile;
        else if (this.cobolSourcefileExtensions.contains(ext))
            return FileType.CobolSourcefile;
        else if ("pan".equals(ext)) {
            Paneldir dir = this.panelDirectories.get(file.getParentFile());
            if (dir != null) {
                return dir.isSp2Panels() ? FileType.SP2Panelfile : FileType.QPRPanelfile;
            }

            return FileType.Unknown;
        }

        return FileType.Unknown;
    }

    public void initJIT() {
        // Datenbank überprüfen
        if (!this.database.isDatabaseOpen()) {
            logger.error("Datenbank ist nicht bereit");
        }

        logger.info("Starte den JIT-Compiler. Bitte warten...");
        jitCompiler = new JITCompiler();
        jitCompiler.start();
        logger.info("JIT-Compiler gestartet");
    }

    public void initStandalone() {
        // Datenbank überprüfen
        if (!this.database.isDatabaseOpen()) {
            logger.error("Datenbank ist nicht bereit");
        }

        logger.info("Starte Prüfungs und Kompilierungsdurchgang");
        long start = System.currentTimeMillis();
        logger.info("Phase 1: Prüfe eingestellte Pfade nach veränderten Dateien");
        refreshFiles();
        logger.info("Phase 2: Aktualisiere Copystreckenverlinkungen");
        refreshLinks(true);
        logger.info("Phase 3: Kompiliere nötige Sourcen");
        executeNeededActions();
        logger.info("Durchgänge abgeschlossen. Benötigte Zeit: " + (System.currentTimeMillis() - start) + "ms");

        // Alle Ressourcen schliessen
        System.exit(0);
    }

    /**
     * Gibt Informationen über den gewünschten Eintrag aus
     *
     * @param name
     *            String
     */
    public void printEntryInformation(String name) {
        // Datenbank überprüfen
        if (!this.database.isDatabaseOpen()) {
            logger.error("Datenbank ist nicht bereit");
        }

        name = name.toLowerCase();
        Sourcefile source = database.getSourcefileByName(name);
        if (source != null) {
            StringBuilder b = new StringBuilder();

            b.append(System.getProperty("line.separator"));
            b.append("Path             : ").append(source.getPath()).append(System.getProperty("line.separator"));
            b.append("File             : ").append(source.getFilename()).append(System.getProperty("line.separator"));
            b.append("md5sum           : ").append(source.getMd5sum()).append(System.getProperty("line.separator"));
            b.append("Not Compileable  : ").append(source.isFlag_NotCompileable()).append(System.getProperty("line.separator"));
            b.append("Dirty Flag       : ").append(source.isFlag_CheckLinks()).append(System.getProperty("line.separator"));
            b.append("Compile Flag     : ").append(source.isFlag_Compile()).append(System.getProperty("line.separator"));

            logger.info(b.toString());
        } else {
            logger.warn("Die angegebene Datei '" + name + "' ist unbekannt");
        }
    }

    public void readdInvalidFiles() {
        // Datenbank überprüfen
        if (!database.isDatabaseOpen()) {
            logger.error("Datenbank ist nicht bereit");
        }

        for (Sourcefile sourcefile : this.database.getSourcefilesWithFlag(Sourcefile.FLAG_NOT_COMPILEABLE)) {
            logger.info("Lösche Invalid-Flag für Datei " + sourcefile.getPath() + "/" + sourcefile.getFilename());
            sourcefile.setFlag_NotCompileable(false);
            this.database.updateSourcefile(sourcefile);
        }

        this.database.close();
    }

    /**
     * Kompiliert alle Dateien, die zum kompilieren anstehen
     *
     */
    private void compileNeededSourcefiles() {
        List<Sourcefile> toCompile = this.database.getSourcefilesWithFlag(Sourcefile.FLAG_COMPILE, Sourcefile.FLAG_NOT_COMPILEABLE);
        logger.info("Anzahl der zu kompilierenden Dateien: " + toCompile.size());
        long compilationStartedAt = System.nanoTime();
        boolean parallelCompilation = !ignoreCompile && parallelCompilationSettings.shouldParallelize(toCompile.size());
        int compilerProcessCount = parallelCompilation
                ? Math.min(parallelCompilationSettings.getThreads(), toCompile.size()) : 1;
        prepareServiceIOFingerprintBatch(toCompile);
        List<Boolean> compileResults;
        try {
            if (parallelCompilation) {
                compileResults = compileSourcefilesInParallel(toCompile);
            } else {
                logger.info("Die COBOL-Dateien werden seriell kompiliert");
                compileResults = compileSourcefilesSerially(toCompile);
            }
        } finally {
            serviceIOFingerprintBatch = null;
        }

        int successCompiles = 0;
        int falseCompiles = 0;
        for (int index = 0; index < toCompile.size(); index++) {
            Sourcefile sourcefile = toCompile.get(index);
            if (compileResults.get(index)) {
                successCompiles++;
                sourcefile.setFlag_Compile(false);
            } else {
                sourcefile.setFlag_NotCompileable(true);
                logNonCompiledSourcefile(sourcefile);
                falseCompiles++;
            }
            database.updateSourcefile(sourcefile);
        }
        logger.info(successCompiles + " erfolgreiche Kompilierungen");
        String falseCompileMsg = falseCompiles + " fehlerhafte Kompilierungen";
        if (falseCompiles > 0) {
            logger.error(falseCompileMsg);
        } else {
            logger.info(falseCompileMsg);
        }
        logger.info(CompilationPerformance.format(toCompile.size(), System.nanoTime() - compilationStartedAt,
                parallelCompilation, compilerProcessCount));
    }

    private void prepareServiceIOFingerprintBatch(List<Sourcefile> sourcefiles) {
        serviceIOFingerprintBatch = null;
        if (ignoreCompile) {
            return;
        }

        List<File> serviceFiles = new ArrayList<>();
        for (Sourcefile sourcefile : sourcefiles) {
            if (isServiceIOProgram(sourcefile)) {
                serviceFiles.add(new File(this.basePath,
                        sourcefile.getPath() + File.separatorChar + sourcefile.getFilename()));
            }
        }
        if (serviceFiles.isEmpty()) {
            return;
        }

        try {
            serviceIOFingerprintBatch = ServiceIOFingerprintUpdater.prepare(serviceFiles, copyPaths);
            int parserRunCount = serviceIOFingerprintBatch.getParserRunCount();
            String parserRuns = parserRunCount == 1 ? "einem gemeinsamen FDParser-Durchgang"
                    : parserRunCount + " gemeinsamen FDParser-Durchgängen";
            logger.debug("{} ServiceIO-Programme wurden mit {} vorbereitet",
                    Integer.valueOf(serviceIOFingerprintBatch.getPreparedServiceCount()),
                    parserRuns);
        } catch (IOException | RuntimeException e) {
            logger.warn("Gemeinsame Vorbereitung der ServiceIO-Fingerprints nicht möglich; es wird auf einzelne Parser-Durchgänge zurückgefallen: {}",
                    e.getMessage());
            logger.debug("Fehler bei der gemeinsamen ServiceIO-Fingerprint-Vorbereitung", e);
        }
    }

    private boolean isServiceIOProgram(Sourcefile sourcefile) {
        return sourcefile.getFilename().regionMatches(true, 0, "ServiceIO-", 0, "ServiceIO-".length());
    }

    private List<Boolean> compileSourcefilesSerially(List<Sourcefile> sourcefiles) {
        List<Boolean> results = new ArrayList<>(sourcefiles.size());
        for (Sourcefile sourcefile : sourcefiles) {
            results.add(Boolean.valueOf(compileSourcefile(sourcefile)));
        }
        return results;
    }

    private List<Boolean> compileSourcefilesInParallel(List<Sourcefile> sourcefiles) {
        int threadCount = Math.min(parallelCompilationSettings.getThreads(), sourcefiles.size());
        logger.info("Die COBOL-Dateien werden parallel mit {} Compilerprozessen kompiliert",
                Integer.valueOf(threadCount));
        ExecutorService executor = Executors.newFixedThreadPool(threadCount);
        List<Future<Boolean>> futures = new ArrayList<>(sourcefiles.size());

        try {
            for (Sourcefile sourcefile : sourcefiles) {
                if (!prepareSourcefileForCompile(sourcefile)) {
                    futures.add(null);
                    continue;
                }

                futures.add(executor.submit(() -> compilePreparedSourcefile(sourcefile)));
            }

            List<Boolean> results = new ArrayList<>(sourcefiles.size());
            for (int index = 0; index < futures.size(); index++) {
                Future<Boolean> future = futures.get(index);
                if (future == null) {
                    results.add(Boolean.valueOf(false));
                    continue;
                }

                try {
                    results.add(future.get());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.error("Parallele Kompilierung wurde unterbrochen", e);
                    results.add(Boolean.valueOf(false));
                } catch (ExecutionException e) {
                    Sourcefile sourcefile = sourcefiles.get(index);
                    logger.error("Unerwarteter Fehler beim Kompilieren von "
                            + sourcefile.getPath() + "/" + sourcefile.getFilename(), e.getCause());
                    results.add(Boolean.valueOf(false));
                }
            }
            return results;
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * Kompiliert die angegebene Quelldatei
     *
     * @param sourcefile Sourcefile Die zu kompilierende Datei
     * @return boolean True, wenn die Compilierung erfolgreich war, False
     *         andernfalls
     */
    private boolean compileSource(Sourcefile sourcefile, String compilerflags, File outputPath) throws CompileException {
        String cobFileName = sourcefile.getFilename();
        cobFileName = cobFileName.substring(0, cobFileName.length() - 3) + "cob";

        // Die Copyfilepfade als String zusammensetzen
        String spPaths = StringUtils.join(copyPaths, ";");

        // Den Pfad der zu kompilierenden Datei anhängen
        spPaths = spPaths + ";" + sourcefile.getPath();

        File sourcefileFile = new File(this.basePath, sourcefile.getPath() + File.separatorChar + sourcefile.getFilename());

        // Das Kommando zusammenkloppen
        StringBuilder cmd = new StringBuilder();
        cmd.append(compilerPath.getAbsolutePath()).append(File.separatorChar).append("ccbl32.exe -o ");
        cmd.append(outputPath.getAbsolutePath()).append(File.separatorChar).append(cobFileName).append(" ");
        cmd.append("-Sp ").append(spPaths).append(" ");
        cmd.append(compilerflags).append(" ");
        cmd.append(sourcefileFile.getAbsolutePath());

        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmd.toString(), null, workingDirectory);

            // Der Child-Prozess schreibt Standard und Fehlerausgabe in eigene
            // Stream-Objekte. Diese werden dann hier gelesen.

            Thread errorCollector = collectProcessOutput(process.getErrorStream(), compilerErrOut,
                    sourcefile.getFilename(), "stderr");
            Thread outputCollector = collectProcessOutput(process.getInputStream(), compilerStdOut,
                    sourcefile.getFilename(), "stdout");

            // Warten, bis wir fertig sind
            int exit = process.waitFor();
            errorCollector.join();
            outputCollector.join();

            switch (exit) {
                case 0:
                    // alles ok
                    return true;
                case 1:
                    // Warnungen
                    logger.warn("Warnungen beim Kompilieren von '" + sourcefileFile.getAbsolutePath() + "'");
                    return true;
                default:
                    logger.error("Fehler beim Kompilieren von '" + sourcefile.getFilename());
                    logger.debug("Kommando war:  [" + cmd.toString() + "]");
                    break;
            }
        } catch (IOException e) {
            throw new CompileException("Fehler während des Kompilierens von '" + sourcefileFile.getAbsolutePath() + "'. Fehler:" + e.getLocalizedMessage(), e);
        } catch (InterruptedException e) {
            if (process != null)
                process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new CompileException("Fehler während des Kompilierens von '" + sourcefileFile.getAbsolutePath() + "'. Fehler:" + e.getLocalizedMessage(), e);
        }

        return false;
    }
    private Thread collectProcessOutput(
            InputStream input, PrintStream output, String sourceName, String streamName) {
        Thread collector = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (output != null) {
                        synchronized (output) {
                            output.println("[" + sourceName + "] " + line);
                            output.flush();
                        }
                    }
                }
            } catch (IOException e) {
                logger.warn("Die {}-Ausgabe von {} konnte nicht vollständig gelesen werden",
                        streamName, sourceName, e);
            }
        }, "Prozessausgabe-" + streamName + "-" + sourceName);
        collector.start();
        return collector;
    }

    private boolean compileSourcefile(Sourcefile sourcefile) {
        if (!prepareSourcefileForCompile(sourcefile)) {
            return false;
        }
        return compilePreparedSourcefile(sourcefile);
    }

    private boolean prepareSourcefileForCompile(Sourcefile sourcefile) {
        if (ignoreCompile) {
            return true;
        }

        try {
            // Bei ServiceIO-Programmen vor dem Kompilieren den
            // Layout-Fingerprint aktualisieren
            updateServiceIOFingerprint(sourcefile);
            return true;
        } catch (CompileException e) {
            logger.error(e.getLocalizedMessage(), e);
            return false;
        }
    }

    private boolean compilePreparedSourcefile(Sourcefile sourcefile) {
        logger.debug("Datei '" + sourcefile.getPath() + "/" + sourcefile.getFilename() + "' wird kompiliert...");
        if (ignoreCompile) {
            logger.trace("Flag ignoreCompile gesetzt. Ignoriere Kompiliervorgang und melde ok");
            return true;
        }

        try {
            boolean result = compileSource(sourcefile, prop.getProperty("compiler.default.switches"), this.outputPath);
            if (!result) {
                return false;
            }
            if (activateSecondCompile) {
                result = compileSource(sourcefile, prop.getProperty("compiler2.default.switches"), this.output2Path);
            }

            return result;
        } catch (CompileException e) {
            logger.error(e.getLocalizedMessage(), e);
            return false;
        }
    }
    private void executeNeededActions() {
        serviceIOFingerprintChanges.clear();
        try {
            compileNeededSourcefiles();
            mergeNeededPanels();
        } finally {
            sendServiceIOFingerprintNotification();
        }
    }

    private void sendServiceIOFingerprintNotification() {
        if (serviceIOFingerprintChanges.isEmpty()) {
            return;
        }

        String recipient = this.prop.getProperty(
                "serviceio.fingerprint.mail.to", ServiceIOFingerprintNotification.DEFAULT_RECIPIENT).trim();
        if (recipient.isEmpty()) {
            logger.warn("Die ServiceIO-Fingerprint-Mail wurde nicht versendet, weil kein Empfänger konfiguriert ist");
            serviceIOFingerprintChanges.clear();
            return;
        }

        try {
            CompilerExecutionContext executionContext =
                    CompilerExecutionContext.detect(this.basePath);
            ServiceIOFingerprintNotification.send(serviceIOFingerprintChanges.values(),
                    executionContext, recipient);
            logger.info("ServiceIO-Fingerprint-Zusammenfassung für {} Programme wurde an {} versendet",
                    Integer.valueOf(serviceIOFingerprintChanges.size()), recipient);
        } catch (MessagingException | RuntimeException e) {
            logger.error("Die ServiceIO-Fingerprint-Zusammenfassung konnte nicht an {} versendet werden", recipient, e);
        } finally {
            serviceIOFingerprintChanges.clear();
        }
    }

    private boolean isInternallyUpdatedServiceIOFile(File file, WatchEvent.Kind<?> kind) {
        File absoluteFile = file.getAbsoluteFile();
        if (internallyUpdatingServiceIOFiles.contains(absoluteFile)) {
            return true;
        }
        if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
            internallyUpdatedServiceIOFiles.remove(absoluteFile);
            return false;
        }
        String expectedMd5 = internallyUpdatedServiceIOFiles.get(absoluteFile);
        if (expectedMd5 == null) {
            return false;
        }
        try {
            if (expectedMd5.equals(Utils.buildMD5(absoluteFile))) {
                logger.debug("Intern erzeugtes Dateisystem-Event für {} wird ignoriert", absoluteFile.getName());
                return true;
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            logger.warn("MD5 der intern aktualisierten ServiceIO-Datei {} konnte nicht geprüft werden", absoluteFile.getAbsolutePath(), e);
        }
        // Die Datei wurde seit der internen Aktualisierung verändert und
        // wird daher wieder wie jede andere Änderung behandelt
        internallyUpdatedServiceIOFiles.remove(absoluteFile);
        return false;
    }
    private void linkCopyFile(boolean useCache) throws IOException {
        List<Sourcefile> sourceFiles = this.database.getSourcefiles();
        Set<Integer> linksTo = null;
        if (useCache) {
            this.database.startUseCachedSourcefiles();
        }

        for (Sourcefile sourcefile : sourceFiles) {
            if (sourcefile.isFlag_CheckLinks() && !sourcefile.isFlag_NotCompileable()) {
                // Datei überprüfen
                logger.debug("Suche Verweise auf Copystrecken in Datei '" + sourcefile.getPath() + "/" + sourcefile.getFilename() + "'");
                linksTo = new HashSet<Integer>();

                File file = new File(this.basePath, sourcefile.getPath() + File.separatorChar + sourcefile.getFilename());
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(file));
                    String line = null;

                    int lineNr = 0;
                    boolean aborted = false;
                    while ((line = reader.readLine()) != null) {
                        lineNr++;

                        // Die Zeile überprüfen
                        line = line.toLowerCase();

                        // Zeilen mit weniger als 7 Zeichen ignorieren
                        if (line.length() < 7)
                            continue;

                        // Bei '000XXXX ' beginnen
                        line = line.substring(6);

                        // Kommentare ignorieren
                        if (line.startsWith("*"))
                            continue;

                        // Noch ein Char abkappen
                        line = line.substring(1);
                        line = line.trim();

                        if (line.startsWith("copy ")) {
                            // Alles abkappen, was nicht zur Copyfileangabe gehört
                            String copyFileString = line.substring(5).trim();
                            String parserError = null;

                            if (copyFileString.charAt(0) == '"') {
                                // Schließendes Hochkomma suchen
                                int correspondencePos = copyFileString.indexOf("\"", 1);
                                if (correspondencePos == -1) {
                                    // Kein schließendes Hochkomma bis zum Zeilenende
                                    parserError = "Kein korrespondierendes '\"' gefunden";
                                } else {
                                    // Führendes Hochkomma entfernen
                                    copyFileString = copyFileString.substring(1);
                                    // Bis zum schließenden Hochkomma kürzen
                                    copyFileString = copyFileString.substring(0, copyFileString.indexOf("\""));
                                }
                            } else {
                                // Dateiname bis zum ersten Punkt oder Leerzeichen
                                Pattern p = Pattern.compile("([^\\. ]*).*");
                                Matcher m = p.matcher(copyFileString);
                                if (!m.matches()) {
                                    parserError = "Kein korrespondierendes '\"' gefunden";
                                }

                                copyFileString = m.group(1);
                                copyFileString = copyFileString + ".cbl";
                            }

                            if (parserError != null) {
                                // Parserfehler erzeugen
                                String log = "Parserfehler für Copystreckensuche '" + parserError + "' in Datei '" + sourcefile.getPath() + "/" + sourcefile.getFilename() + "' (Zeile " + lineNr + ": " + line + ")";
                                logger.warn(log);

                                sourcefile.setFlag_NotCompileable(true);
                                this.database.updateSourcefile(sourcefile);

                                // Wir brechen hier einfach ab
                                aborted = true;
                                break;
                            }

                            // Diese Copystrecke suchen
                            Sourcefile copy = this.database.getCopyfile(copyFileString);
                            if (copy == null) {
                                // Copystrecke nicht gefunden.
                                // Wir melden also einen Fehler und gehen direkt zur nächsten Datei
                                String log = "Gesuchte Copystrecke '" + copyFileString + "' in Datei '" + sourcefile.getPath() + "/" + sourcefile.getFilename() + "' konnte nicht gefunden! Diese Datei wird ab jetzt ignoriert (Zeile " + lineNr + ": " + line + ")";

                                logger.warn(log);

                                sourcefile.setFlag_NotCompileable(true);
                                this.database.updateSourcefile(sourcefile);

                                // Wir brechen hier einfach ab
                                aborted = true;
                                break;
                            }

                            // es kann nur _eine_ derartige Datei geben, also einfach hinzufügen
                            linksTo.add(copy.getId());

                            logger.debug("Copystrecke '" + copy.getFilename() + "' verlinkt");
                        }
                    }

                    // Nur links speichern, wenn die Datei vollständig gelesen wurde
                    if (!aborted) {
                        if (linksTo.size() > 0) {
                            try {
                                this.database.setLinks(sourcefile.getId(), linksTo);
                            } catch (DatabaseException e) {
                                logger.error(e.getLocalizedMessage(), e);
                                System.exit(1);
                            }
                        }

                        // Flag_Check löschen
                        sourcefile.setFlag_CheckLinks(false);

                        // und speichern
                        this.database.updateSourcefile(sourcefile);
                    }
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }

        this.database.stopUseCachedSourcefiles();
    }

    /**
     * Fügt eine Datei zu der Liste der fehlgeschlagenen Kompilationen hinzu
     *
     * @param sourcefile Sourcefile die nicht kompilierbare Datei
     */
    private void logNonCompiledSourcefile(Sourcefile sourcefile) {
        if (this.nonSuccessfulCompiles != null) {
            try {
                this.nonSuccessfulCompiles.write(sourcefile.getPath() + File.separatorChar + sourcefile.getFilename() + System.getProperty("line.separator"));
                this.nonSuccessfulCompiles.flush();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Fügt einen Panel zu der Liste der fehlgeschlagenen Merges hinzu
     *
     * @param panelfile Panelfile Panel, der nicht gemerget werden konnte
     */
    private void logNonMergedPanelfile(Panelfile panelfile) {
        if (this.nonSuccessfulCompiles != null) {
            try {
                this.nonSuccessfulCompiles.write(panelfile.getPath() + File.separatorChar + panelfile.getFilename() + System.getProperty("line.separator"));
                this.nonSuccessfulCompiles.flush();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Mergt die Panels, die neue Sourcen erhalten haben
     *
     */
    private void mergeNeededPanels() {
        List<Panelfile> toMerge = this.database.getPanelfilesNeedsMerge();
        logger.info("Anzahl der zu mergenden Panels: " + toMerge.size());
        long mergeStartedAt = System.nanoTime();
        Map<Paneldir, List<Panelfile>> panelsByTarget = new LinkedHashMap<>();
        List<Panelfile> panelsWithoutTarget = new ArrayList<>();

        for (Panelfile panelfile : toMerge) {
            Paneldir paneldir = getPaneldir(panelfile);
            if (paneldir == null) {
                panelsWithoutTarget.add(panelfile);
                continue;
            }
            panelsByTarget.computeIfAbsent(paneldir, ignored -> new ArrayList<>()).add(panelfile);
        }

        int successMerges = 0;
        int falseMerges = panelsWithoutTarget.size();
        boolean parallelMergeUsed = false;
        int maximumProcessCount = 1;

        for (Panelfile panelfile : panelsWithoutTarget) {
            logger.error("Für das Panel {}/{} ist keine Ziel-PAN konfiguriert",
                    panelfile.getPath(), panelfile.getFilename());
            logNonMergedPanelfile(panelfile);
        }

        for (Map.Entry<Paneldir, List<Panelfile>> entry : panelsByTarget.entrySet()) {
            Paneldir paneldir = entry.getKey();
            List<Panelfile> panels = entry.getValue();
            boolean parallel = !ignoreCompile && parallelPanelMergeSettings.shouldParallelize(panels.size());
            int processCount = parallel ? Math.min(parallelPanelMergeSettings.getProcesses(), panels.size()) : 1;
            parallelMergeUsed |= parallel;
            maximumProcessCount = Math.max(maximumProcessCount, processCount);

            if (parallel) {
                logger.info("{} Panels werden mit {} Prozessen parallel in {} zusammengeführt",
                        Integer.valueOf(panels.size()), Integer.valueOf(processCount),
                        paneldir.getMergePanel());
            }

            boolean merged = ignoreCompile || mergePanelGroup(paneldir, panels, processCount);
            if (merged) {
                for (Panelfile panelfile : panels) {
                    panelfile.setNeedmerge(false);
                    database.updatePanelfile(panelfile);
                    successMerges++;
                }
            } else {
                for (Panelfile panelfile : panels) {
                    logNonMergedPanelfile(panelfile);
                    falseMerges++;
                }
            }
        }

        logger.info(successMerges + " erfolgreiche Merges");
        String falseMergeMsg = falseMerges + " fehlerhafte Merges";
        if (falseMerges > 0) {
            logger.error(falseMergeMsg);
        } else {
            logger.info(falseMergeMsg);
        }
        logger.info(PanelMergePerformance.format(toMerge.size(), System.nanoTime() - mergeStartedAt,
                parallelMergeUsed, maximumProcessCount));
    }

    private Paneldir getPaneldir(Panelfile panelfile) {
        File panelFile = getPanelFile(panelfile);
        return panelDirectories.get(panelFile.getParentFile());
    }

    private File getPanelFile(Panelfile panelfile) {
        return new File(this.basePath, "pan" + File.separatorChar + panelfile.getPath()
                + File.separatorChar + panelfile.getFilename());
    }

    private boolean mergePanelGroup(Paneldir paneldir, List<Panelfile> panels, int processCount) {
        Path mergeWorkDirectory = null;
        Path candidatePanel = null;
        List<Path> temporaryPanels = new ArrayList<>();
        List<Path> reservations = new ArrayList<>();
        File destinationPanel = new File(paneldir.getPanelOutputPath(), paneldir.getMergePanel());

        try {
            // Temporäres Arbeitsverzeichnis für die Merge-Prozesse im
            // Arbeitsverzeichnis des Compilers anlegen
            mergeWorkDirectory = Files.createTempDirectory(
                    workingDirectory.toPath(), "panel-merge-");
            candidatePanel = reserveShortPanelPath('c', reservations);

            // Eine vorhandene Ziel-PAN dient als Ausgangsbasis
            if (destinationPanel.isFile()) {
                Files.copy(destinationPanel.toPath(), candidatePanel,
                        StandardCopyOption.REPLACE_EXISTING);
            }

            if (processCount > 1) {
                List<List<Panelfile>> partitions =
                        PanelMergePlanner.partitionContiguous(panels, processCount);
                if (!mergePartitions(paneldir, partitions, mergeWorkDirectory, temporaryPanels,
                        reservations)) {
                    return false;
                }

                for (int index = 0; index < temporaryPanels.size(); index++) {
                    Path temporaryPanel = temporaryPanels.get(index);
                    Path finalMergeDirectory = Files.createDirectory(
                            mergeWorkDirectory.resolve("final-" + index));
                    if (!executePanelMerge(temporaryPanel.toFile(), candidatePanel.toFile(),
                            paneldir, finalMergeDirectory.toFile())) {
                        return false;
                    }
                }
            } else {
                Path workerDirectory = Files.createDirectory(
                        mergeWorkDirectory.resolve("worker"));
                if (!mergePanelChunk(paneldir, panels, candidatePanel, workerDirectory)) {
                    return false;
                }
            }

            if (!Files.isRegularFile(candidatePanel)) {
                logger.error("Das Panel-Tool hat die erwartete Ziel-Datei {} nicht erzeugt", candidatePanel);
                return false;
            }

            // Erst nach vollständigem Erfolg wird die Kandidatendatei möglichst
            // atomar im eigentlichen Zielverzeichnis sichtbar gemacht.
            publishPanel(candidatePanel, destinationPanel.toPath());
            candidatePanel = null;
            return true;
        } catch (IOException e) {
            logger.error("Die Ziel-PAN {} konnte nicht vollständig erstellt werden",
                    destinationPanel.getAbsolutePath(), e);
            return false;
        } finally {
            deleteIfExists(candidatePanel);
            for (Path temporaryPanel : temporaryPanels) {
                deleteIfExists(temporaryPanel);
            }
            for (Path reservation : reservations) {
                deleteIfExists(reservation);
            }
            deleteDirectoryTree(mergeWorkDirectory);
        }
    }

    private boolean mergePartitions(Paneldir paneldir, List<List<Panelfile>> partitions,
            Path mergeWorkDirectory, List<Path> temporaryPanels, List<Path> reservations)
            throws IOException {
        ExecutorService executor = Executors.newFixedThreadPool(partitions.size());
        List<Future<Boolean>> futures = new ArrayList<>(partitions.size());
        try {
            for (int index = 0; index < partitions.size(); index++) {
                Path temporaryPanel = reserveShortPanelPath('p', reservations);
                temporaryPanels.add(temporaryPanel);
                Path workerDirectory = Files.createDirectory(mergeWorkDirectory.resolve("worker-" + index));
                List<Panelfile> partition = partitions.get(index);
                futures.add(executor.submit(() ->
                        mergePanelChunk(paneldir, partition, temporaryPanel, workerDirectory)));
            }

            boolean success = true;
            for (Future<Boolean> future : futures) {
                try {
                    success &= future.get().booleanValue();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.error("Der parallele Panel-Merge wurde unterbrochen", e);
                    return false;
                } catch (ExecutionException e) {
                    logger.error("Unerwarteter Fehler in einem parallelen Panel-Merge", e.getCause());
                    success = false;
                }
            }
            return success;
        } finally {
            executor.shutdownNow();
        }
    }

    private boolean mergePanelChunk(Paneldir paneldir, List<Panelfile> panels,
            Path destinationPanel, Path workerDirectory) {
        for (Panelfile panelfile : panels) {
            File sourcePanel = getPanelFile(panelfile);
            logger.debug("Panel '{}/{}' wird nach {} gemerged",
                    panelfile.getPath(), panelfile.getFilename(), destinationPanel.getFileName());
            if (!executePanelMerge(sourcePanel, destinationPanel.toFile(), paneldir, workerDirectory.toFile())) {
                return false;
            }
        }
        return true;
    }

    private boolean executePanelMerge(File sourcePanel, File destinationPanel,
            Paneldir paneldir, File processWorkingDirectory) {
        String toolName = paneldir.isSp2Panels() ? "sp2check.exe" : "qprcheck.exe";
        File tool = new File(this.sp2Path, toolName);
        Process process = null;

        try {
            ProcessBuilder processBuilder = new ProcessBuilder("cmd", "/c",
                    tool.getAbsolutePath(), sourcePanel.getAbsolutePath(),
                    destinationPanel.getAbsolutePath());
            processBuilder.directory(processWorkingDirectory);
            process = processBuilder.start();
            String operationName = sourcePanel.getName() + " -> " + destinationPanel.getName();
            Thread errorCollector = collectProcessOutput(
                    process.getErrorStream(), compilerErrOut, operationName, "stderr");
            Thread outputCollector = collectProcessOutput(
                    process.getInputStream(), compilerStdOut, operationName, "stdout");
            int exitCode = process.waitFor();
            errorCollector.join();
            outputCollector.join();

            if (exitCode != 0) {
                logger.error("Fehler beim Mergen von {} nach {}. Exitcode: {}",
                        sourcePanel.getAbsolutePath(), destinationPanel.getAbsolutePath(),
                        Integer.valueOf(exitCode));
                return false;
            }
            return destinationPanel.isFile();
        } catch (IOException e) {
            logger.error("Fehler während des Mergens von {} nach {}",
                    sourcePanel.getAbsolutePath(), destinationPanel.getAbsolutePath(), e);
        } catch (InterruptedException e) {
            if (process != null) {
                process.destroyForcibly();
            }
            Thread.currentThread().interrupt();
            logger.error("Panel-Merge von {} nach {} wurde unterbrochen",
                    sourcePanel.getAbsolutePath(), destinationPanel.getAbsolutePath(), e);
        }
        return false;
    }

    /**
     * Reserviert über eine Sperrdatei einen kurzen, noch nicht vergebenen
     * temporären PAN-Dateinamen im PAN-Ausgabeverzeichnis.
     */
    private Path reserveShortPanelPath(char type, List<Path> reservations) throws IOException {
        for (int attempt = 0; attempt < 4096; attempt++) {
            String token = Integer.toUnsignedString(TEMP_PANEL_SEQUENCE.incrementAndGet(), 36);
            if (token.length() > 5) {
                token = token.substring(token.length() - 5);
            }
            Path panel = this.panOutputPath.toPath().resolve("~" + type + token + ".pan");
            Path reservation = this.panOutputPath.toPath().resolve(
                    panel.getFileName().toString() + ".lck");
            try {
                Files.createFile(reservation);
                if (Files.exists(panel)) {
                    Files.deleteIfExists(reservation);
                    continue;
                }
                reservations.add(reservation);
                return panel;
            } catch (FileAlreadyExistsException e) {
                // Name bereits reserviert, nächsten Namen versuchen
            }
        }
        throw new IOException("Es konnte kein kurzer temporärer PAN-Dateiname reserviert werden");
    }

    /**
     * Verschiebt die fertige Kandidatendatei an ihr Ziel, wenn möglich atomar.
     */
    private void publishPanel(Path candidatePanel, Path destinationPanel) throws IOException {
        try {
            Files.move(candidatePanel, destinationPanel,
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(candidatePanel, destinationPanel, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void deleteIfExists(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            logger.warn("Temporäre Merge-Datei {} konnte nicht gelöscht werden", path, e);
        }
    }

    private void deleteDirectoryTree(Path directory) {
        if (directory == null || !Files.exists(directory)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(directory)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException e) {
                    logger.warn("Temporäres Merge-Verzeichnis {} konnte nicht vollständig gelöscht werden", directory, e);
                }
            });
        } catch (IOException e) {
            logger.warn("Temporäres Merge-Verzeichnis {} konnte nicht bereinigt werden", directory, e);
        }
    }

    /**
     * Schaut auf die angegebenen Verzeichnisse, und sucht nach Dateiänderungen
     *
     */
    private void refreshFiles() {
        long scanStart = System.nanoTime();
        HashSet<Integer> deleteSourceMarker = new HashSet<Integer>();
        HashSet<Integer> deletePanelMarker = new HashSet<Integer>();
        Map<String, Sourcefile> sourcefileIndex = new HashMap<>();
        for (Sourcefile sourcefile : database.getSourcefiles()) {
            deleteSourceMarker.add(sourcefile.getId());
            sourcefileIndex.put(
                    fileIndexKey(sourcefile.getPath(), sourcefile.getFilename()),
                    sourcefile);
        }

        Map<String, Panelfile> panelfileIndex = new HashMap<>();
        for (Panelfile panelfile : database.getPanelfiles()) {
            deletePanelMarker.add(panelfile.getId());
            panelfileIndex.put(
                    fileIndexKey(panelfile.getPath(), panelfile.getFilename()),
                    panelfile);
        }

        // Wir zählen mal, wieviele Dateien wir hier zu prüfen haben. Wir
        // brauchen diesen Wert für den ProgressMonitor
        int count = 0;
        for (File dir : this.copyPaths) {
            count += dir.list().length;
        }
        for (File dir : this.sourcePaths) {
            count += dir.list().length;
        }
        for (Paneldir dir : panelDirectories.values()) {
            count += dir.getPanelsBaseDir().list().length;
        }

        ProgressMonitor monitor = new ProgressMonitor();
        monitor.setShowDialog(true);
        monitor.setWindowTitle("Cobol-Compiler – Prüfung der Quelldateien");
        monitor.setMaxiumum(count);

        monitor.start();

        try {
            FileChangedStats stats = new FileChangedStats();

            // Alle Quelldateien in den Copystreckenverzeichnissen scannen
            for (File dir : this.copyPaths) {
                monitor.setStatusText("<html>Durchsuche Copystreckenpfad <b>" + dir.getName() + "</b></html>");
                stats.addFileChangedStats(this.searchForChangedFiles(dir, sourcefileIndex, deleteSourceMarker, monitor));
            }

            // Alle Quelldateien in den anderen Quelltextverzeichnissen scannen
            for (File dir : this.sourcePaths) {
                monitor.setStatusText("<html>Durchsuche Quelltextpfad <b>" + dir.getName() + "</b></html>");
                stats.addFileChangedStats(this.searchForChangedFiles(dir, sourcefileIndex, deleteSourceMarker, monitor));
            }

            // Alle PAN-Dateien in den PAN-Verzeichnissen scannen
            for (Paneldir dir : panelDirectories.values()) {
                monitor.setStatusText("<html>Durchsuche Panelverzeichnis <b>" + dir.getPanelsBaseDir().getName() + "</b></html>");
                stats.addFileChangedStats(this.searchForChangedPanelfiles(dir.getPanelsBaseDir(),
                        dir.isSp2Panels(), panelfileIndex, deletePanelMarker, monitor,
                        !dir.existsDestinationPanel()));
            }

            // Alle Dateien, die int letzen Durchgang nicht gefunden wurden, löschen
            for (Integer id : deleteSourceMarker) {
                Sourcefile sourcefile = this.database.deleteSourcefile(id);

                logger.info("Datei '" + sourcefile.getFilename() + "' wurde gelöscht und wird aus der Datenbank entfernt");
                stats.addDeletedFile();
            }
            for (Integer id : deletePanelMarker) {
                Panelfile panelfile = this.database.deletePanelfile(id);

                logger.info("Datei '" + panelfile.getFilename() + "' wurde gelöscht und wird aus der Datenbank entfernt");
                stats.addDeletedFile();
            }

            // Uuuuund wie sah die Bilanz aus?
            logger.info("Unveränderte Dateien : " + stats.getUncangedFiles());
            logger.info("Veränderte Dateien   : " + stats.getChangedFiles());
            logger.info("Neue Dateien         : " + stats.getNewFiles());
            logger.info("Gelöschte Dateien    : " + stats.getDeletedFiles());
        } catch (NoSuchAlgorithmException e) {
            logger.error(e.getLocalizedMessage(), e);
            System.exit(1);
        } catch (IOException e) {
            logger.error(e.getLocalizedMessage(), e);
            System.exit(1);
        }

        monitor.stop();

        logger.info("Dateiprüfung abgeschlossen. Benötigte Zeit: {} ms für {} Verzeichniseinträge",
                Long.valueOf((System.nanoTime() - scanStart) / 1_000_000L),
                Integer.valueOf(count));
    }

    /**
     * Erstellt den Lookup-Schlüssel aus Pfad und Dateiname
     */
    private static String fileIndexKey(String path, String filename) {
        return path + '\u0000' + filename;
    }

    /**
     * Verlinkt wo nötig die Copystrecken, und setzt die entsprechenden Flags
     *
     */
    private void refreshLinks(boolean useCache) {
        // Wir verlinken die Copystrecken
        try {
            this.linkCopyFile(useCache);
        } catch (FileNotFoundException e) {
            logger.error(e.getLocalizedMessage(), e);
            System.exit(1);
        } catch (IOException e) {
            logger.error(e.getLocalizedMessage(), e);
            System.exit(1);
        }

        // Jetzt sollten alle veränderten Dateien wieder unter sich sein. Wir
        // schieben nun von unten nach oben die Flags
        if (database.isNewDatabase()) {
            database.markAllForCompile();
        } else {
            transportCompileFlagBottomUp();
        }
    }

    /**
     * Startet einen Scanvorgang, und scannt alle Dateien nach veränderten
     * md5 Summen
     *
     * @return FileChangedStats Statistik-Objekt mit Dateizähler
     */
    private FileChangedStats searchForChangedFiles(File baseDir, Map<String, Sourcefile> sourcefileIndex,
            HashSet<Integer> deleteMarkers, ProgressMonitor globalMonitor) throws NoSuchAlgorithmException, IOException {
        File[] files = baseDir.listFiles();

        logger.debug("Durchsuche " + baseDir.getAbsolutePath() + " nach Veränderungen (" + files.length + " Dateien)");

        // Für die Statistik brauchen wir eine Zeitmessung
        long start = System.currentTimeMillis();
        FileChangedStats stats = new FileChangedStats();

        // Um immer wieder neue erzeugen zu vermeiden, deklarieren wir das hier
        // vorher
        String fileName = null;
        Sourcefile sourceFile = null;

        for (File file : files) {
            if (globalMonitor != null) {
                globalMonitor.progress();
            }

            // Nur reguläre Dateien berücksichtigen
            BasicFileAttributes fileAttributes = Files.readAttributes(file.toPath(),
                    BasicFileAttributes.class);
            if (fileAttributes.isRegularFile()) {
                fileName = file.getName();
                boolean isCopyFiles = false;

                // Nur COBOL-Copystrecken und -Quelldateien berücksichtigen
                switch (getFileType(file)) {
                    case CobolCopyfile:
                        isCopyFiles = true;
                        break;
                    case CobolSourcefile:
                        isCopyFiles = false;
                        break;
                    default:
                        // Datei ignorieren, siehe case-> break
                        continue;
                }

                // Dateizustand wird anhand einer Map mit bekannten Dateien
                // verglichen, um reihenweise Abfragen an die Datenbank zu
                // vermeiden
                sourceFile = sourcefileIndex.get(
                    fileIndexKey(file.getParentFile().getName(), file.getName()));
                if (sourceFile == null) {
                    // Datei neu erstellt. Wir müssen einen neuen Eintragg
                    // erzeugen, und das Objekt holen
                    sourceFile = database.createNewSourcefileEntry(file, isCopyFiles, true, true);
                    stats.addNewFile();
                } else {
                    // Datei ist bereits bekannt, diese wird nicht gelöscht
                    deleteMarkers.remove(sourceFile.getId());

                    // md5 prüfen
                    long filesize = fileAttributes.size();
                    long lastModified = fileAttributes.lastModifiedTime().toMillis();
                    if (FileChangeDetector.metadataMatches(
                            sourceFile.getFilesize(), sourceFile.getLastModified(),
                            filesize, lastModified)) {
                        // Beide metadaten stimmen ueberein, dann besteht keine
                        // notwenidigkeit die pruefsumme zu bilden.
                        stats.addUnchangedFile();
                    } else {
                        String md5sum = Utils.buildMD5(file);
                        boolean contentChanged = !md5sum.equals(sourceFile.getMd5sum());
                        if (contentChanged) {
                            sourceFile.setMd5sum(md5sum);

                            sourceFile.setFlags(Sourcefile.FLAG_COMPILE | Sourcefile.FLAG_CHECK_LINKS);
                            logger.debug("Datei '" + fileName + "' wurde geändert. [" + sourceFile + "]");
                            stats.addChangedFile();
                        } else {
                            stats.addUnchangedFile();
                        }

                        sourceFile.setFilesize(filesize);
                        sourceFile.setLastModified(lastModified);
                        database.updateSourcefile(sourceFile);
                    }
                }
            }
        }

        logger.debug("Vorgang abgeschlossen. Benötigte Zeit: " + (System.currentTimeMillis() - start) + "ms");

        return stats;
    }

    /**
     * Startet einen Scanvorgang, und scannt alle Panels nach veränderten
     * md5 Summen
     *
     * @return FileChangedStats Statistik-Objekt mit Dateizähler
     */
    private FileChangedStats searchForChangedPanelfiles(File baseDir, boolean sp2Panels,
            Map<String, Panelfile> panelfileIndex, HashSet<Integer> deleteMarkers,
            ProgressMonitor globalMonitor, boolean forceRefresh) throws NoSuchAlgorithmException, IOException {
        File[] files = baseDir.listFiles();

        logger.debug("Durchsuche " + baseDir.getAbsolutePath() + " nach Veränderungen (" + files.length + " Dateien)");

        // Für die Statistik brauchen wir eine Zeitmessung
        long start = System.currentTimeMillis();
        FileChangedStats stats = new FileChangedStats();

        // Um immer wieder neue erzeugen zu vermeiden, deklarieren wir das hier
        // vorher
        String fileName = null;
        Panelfile panelfile = null;

        for (File file : files) {
            if (globalMonitor != null) {
                globalMonitor.progress();
            }

            // Nur reguläre Dateien berücksichtigen
            BasicFileAttributes fileAttributes = Files.readAttributes(file.toPath(),
                    BasicFileAttributes.class);
            if (fileAttributes.isRegularFile()) {
                fileName = file.getName();
                if (fileName.toLowerCase().endsWith(".pan")) {
                    panelfile = panelfileIndex.get(
                        fileIndexKey(file.getParentFile().getName(), file.getName()));
                    if (panelfile == null) {
                        // Datei neu erstellt. Wir müssen einen neuen Eintragg
                        // erzeugen, und das Objekt holen
                        panelfile = database.createNewPanelfileEntry(file, sp2Panels ? Panelfile.FILETYPE_SP2 : Panelfile.FILETYPE_QPR, true);
                        stats.addNewFile();
                    } else {
                        // Datei ist bereits bekannt, diese wird nicht gelöscht
                        deleteMarkers.remove(panelfile.getId());

                        // md5 prüfen
                        long filesize = fileAttributes.size();
                        long lastModified = fileAttributes.lastModifiedTime().toMillis();
                        boolean metadataMatches = FileChangeDetector.metadataMatches(
                                panelfile.getFilesize(), panelfile.getLastModified(),
                                filesize, lastModified);
                        if (metadataMatches) {
                            if (forceRefresh) {
                                panelfile.setNeedmerge(true);
                                database.updatePanelfile(panelfile);
                                logger.debug("Datei '" + fileName + "' wurde zum merge forciert. [" + panelfile + "]");
                                stats.addChangedFile();
                            } else {
                                stats.addUnchangedFile();
                            }
                        } else {
                            String md5sum = Utils.buildMD5(file);
                            boolean contentChanged = !md5sum.equals(panelfile.getMd5sum());
                            if (contentChanged) {
                                long oldSize = panelfile.getFilesize();
                                if (oldSize > 0) {
                                    double factor = (double) file.length() / oldSize;
                                    while (factor > 1.3) {
                                        String msg = MessageFormat.format("<html>Das Panel {0}/{1} ist auf {2, number, percent} sehr stark angewachsen<br><b>Bitte kontrollieren!</b><br>Soll die Datei erneut überprüft werden?<ul><li><b>Ja</b> überprüft die Datei erneut<li><b>nein</b> übernimmt das Panel wie es ist<li><b>abbrechen</b> beendet das Programm</ul></html>", panelfile.getPath(), panelfile.getFilename(), Double.valueOf(factor));
                                        int answer = showConfirmDialog(msg, "Dateigröße stark angewachsen", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

                                        if (answer == JOptionPane.CANCEL_OPTION)
                                            System.exit(1);
                                        else if (answer == JOptionPane.NO_OPTION)
                                            break;

                                        // Erneute Prüfsumme erzeugen
                                        md5sum = Utils.buildMD5(file);
                                        factor = (double) file.length() / oldSize;
                                    }
                                } else {
                                    panelfile.setFilesize(file.length());
                                }

                                panelfile.setMd5sum(md5sum);

                                panelfile.setNeedmerge(true);
                                logger.debug("Datei '" + fileName + "' wurde geändert. [" + panelfile + "]");
                                stats.addChangedFile();
                            } else if (forceRefresh) {
                                panelfile.setNeedmerge(true);
                                logger.debug("Datei '" + fileName + "' wurde zum merge forciert. [" + panelfile + "]");
                                stats.addChangedFile();
                            } else {
                                stats.addUnchangedFile();
                            }

                            panelfile.setFilesize(filesize);
                            panelfile.setLastModified(lastModified);
                            database.updatePanelfile(panelfile);
                        }
                    }
                }
            }
        }

        logger.debug("Vorgang abgeschlossen. Benötigte Zeit: " + (System.currentTimeMillis() - start) + "ms");

        return stats;
    }

    /**
     * Transportiert das needCompile Flag von unten nach Oben
     *
     */
    private void transportCompileFlagBottomUp() {
        // Alle Dateien rausfinden, die gleich compiliert werden müssen
        LinkedList<Sourcefile> compileCopyfiles = new LinkedList<Sourcefile>();
        HashSet<Integer> visitedNodes = new HashSet<Integer>();
        for (Sourcefile sourcefile : this.database.getSourcefilesWithFlag(Sourcefile.FLAG_COMPILE)) {
            if (sourcefile.isCopyfile())
                compileCopyfiles.add(sourcefile);
        }

        Sourcefile next = null;
        int loops = 0;
        int innerLoops = 0;
        while ((next = compileCopyfiles.pollFirst()) != null) {
            loops++;
            for (Sourcefile predecessor : database.getSourcefilesLinksToThis(next)) {
                innerLoops++;
                if (predecessor.isCopyfile()) {
                    // Wenn das Flag noch nciht gesetzt ist, dann setze es und
                    // füge den Vorgänger ebenfalls an die Liste an
                    if (!predecessor.isFlag_Compile() && !visitedNodes.contains(predecessor.getId())) {
                        predecessor.setFlags(Sourcefile.FLAG_COMPILE);
                        database.updateSourcefile(predecessor);
                        compileCopyfiles.push(predecessor);
                    }
                } else {
                    // Hier also ein Sourcefile
                    predecessor.setFlags(Sourcefile.FLAG_COMPILE);
                    database.updateSourcefile(predecessor);
                }
            }

            visitedNodes.add(next.getId());
            next.setFlag_Compile(false);
            database.updateSourcefile(next);
        }

        logger.debug("CompileFlag Durchläufe: " + loops);
        logger.debug("Aufwärtsdurchläufe: " + innerLoops);
        // Fehler :(
        for (Sourcefile sourcefile : this.database.getSourcefilesWithFlag(Sourcefile.FLAG_COMPILE)) {
            if (sourcefile.isCopyfile()) {
                logger.error("Folgende Datei hat noch das Flag needCompile: " + sourcefile);
            }
        }
    }
    private void updateServiceIOFingerprint(Sourcefile sourcefile) throws CompileException {
        if (!isServiceIOProgram(sourcefile))
            return;

        File sourceFile = new File(this.basePath,
                sourcefile.getPath() + File.separatorChar + sourcefile.getFilename());
        File absoluteSourceFile = sourceFile.getAbsoluteFile();
        internallyUpdatingServiceIOFiles.add(absoluteSourceFile);
        try {
            Optional<String> changedFdName;
            if (serviceIOFingerprintBatch == null) {
                changedFdName = ServiceIOFingerprintUpdater.update(
                        sourceFile, this.copyPaths);
            } else {
                changedFdName = serviceIOFingerprintBatch.update(sourceFile);
            }
            if (changedFdName.isPresent()) {
                serviceIOFingerprintChanges.put(sourcefile.getFilename(),
                        new ServiceIOFingerprintChange(
                                sourcefile.getFilename(), changedFdName.get()));
                String md5sum = Utils.buildMD5(sourceFile);
                sourcefile.setMd5sum(md5sum);
                sourcefile.setFilesize(sourceFile.length());
                this.database.updateSourcefile(sourcefile);
                internallyUpdatedServiceIOFiles.put(absoluteSourceFile, md5sum);
                logger.warn("Layout-Fingerprint in ServiceIO-{} wurde neu generiert. Die Java-IO-Klassen müssen mit dem FDConverter ebenfalls neu generiert werden.",
                        sourcefile.getFilename());
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new CompileException("Der Layout-Fingerprint von " + sourceFile.getAbsolutePath()
                    + " konnte nicht aktualisiert werden", e);
        } finally {
            internallyUpdatingServiceIOFiles.remove(absoluteSourceFile);
        }
    }

}
