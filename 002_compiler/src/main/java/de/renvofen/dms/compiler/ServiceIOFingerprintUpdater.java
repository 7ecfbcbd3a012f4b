package de.renvofen.dms.compiler;

import de.renvofen.cobol.tools.fd.FD;
import de.renvofen.cobol.tools.fd.FDLayoutFingerprint;
import de.renvofen.cobol.tools.fd.FDParser;
import de.renvofen.cobol.tools.fd.FDParserIgnoredFiles;
import de.renvofen.cobol.tools.fd.ServiceIOLayoutFingerprint;
import de.renvofen.cobol.tools.fd.ServiceIOSourceHints;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Erzeugt Layout-Fingerprints für ServiceIO-Sourcen.
 */
final class ServiceIOFingerprintUpdater {

    /**
     * Sources are read and written back in the same charset, so characters the update does not
     * touch come out as they went in.
     */
    private static final Charset COBOL_CHARSET = Charset.forName("IBM850");

    /**
     * Vorbereiteter Lauf über eine Menge von ServiceIO-Sourcen.
     * <p>
     * Gleiche FD-/Select-Verzeichnispaare werden dabei mit einem einzigen
     * {@link FDParser}-Lauf verarbeitet. Alle für den Fingerprint benötigten
     * Daten liegen nach der Vorbereitung bereits als {@link FD} vor.
     * </p>
     */
    static final class Batch {

        /**
         * Keys are absolute files. Lookups must use getAbsoluteFile as well, or a relative path to
         * the same file would not match.
         */
        private final Map<File, PreparedService> services;
        private final int parserRunCount;

        private Batch(Map<File, PreparedService> services, int parserRunCount) {
            this.services = services;
            this.parserRunCount = parserRunCount;
        }

        int getParserRunCount() {
            return parserRunCount;
        }

        int getPreparedServiceCount() {
            return services.size();
        }

        /**
         * Aktualisiert einen ServiceIO-Fingerprint aus dem bereits geparsten Layout.
         *
         * @param serviceFile ServiceIO-Source, deren physische Datei beschrieben werden soll
         * @return Name der geänderten FD nur dann, wenn tatsächlich hinzugefügt oder ersetzt wurde
         * @throws IOException falls die ServiceIO-Datei nicht gelesen oder geschrieben werden kann
         */
        Optional<String> update(File serviceFile) throws IOException {
            // Files that had no source hints during prepare, or were never passed to it, are not
            // in the map. They return empty and are never written.
            PreparedService preparedService = services.get(serviceFile.getAbsoluteFile());
            if (preparedService == null) {
                return Optional.empty();
            }

            // The source is read again here rather than reused from prepare, so edits made between
            // prepare and update are kept.
            String source = Files.readString(serviceFile.toPath(), COBOL_CHARSET);
            String updatedSource = ServiceIOLayoutFingerprint.update(
                    source,
                    FDLayoutFingerprint.calculate(preparedService.fd));
            // Without a change nothing is written, so the file's timestamp stays as it was and no
            // FD is reported.
            if (updatedSource.equals(source)) {
                return Optional.empty();
            }

            Files.writeString(serviceFile.toPath(), updatedSource, COBOL_CHARSET);
            // The FD name comes from the hints, not from the parsed FD, so its case follows the
            // source.
            return Optional.of(preparedService.hints.getFdName());
        }
    }

    private ServiceIOFingerprintUpdater() {
    }

    /**
     * Aktualisiert den Layout-Fingerprint einer einzelnen ServiceIO-Source.
     *
     * @param serviceFile ServiceIO-Source, deren physische Datei beschrieben werden soll
     * @param copyPaths Verzeichnisse der benötigten FD-Copybook-Sourcen
     * @return Name der geänderten FD nur dann, wenn tatsächlich hinzugefügt oder ersetzt wurde
     * @throws IOException falls eine Datei nicht gelesen werden kann, ein Copybook
     *         nicht gefunden wird oder widersprüchlich ist
     */
    static Optional<String> update(File serviceFile, Collection<File> copyPaths) throws IOException {
        // Even a single file costs one full parser run. A file without hints returns empty.
        return prepare(Arrays.asList(serviceFile), copyPaths).update(serviceFile);
    }

    /**
     * Bereitet alle ServiceIO-Sourcen vor und parst jedes betroffene Verzeichnispaar
     * nur einmal.
     *
     * @param serviceFiles lokale ServiceIO-Sourcen; Dateien ohne Quellhinweise werden ignoriert
     * @param copyPaths Verzeichnisse der benötigten FD-Copybook-Sourcen
     * @return vorbereiteter Lauf mit Parser-Ergebnissen je ServiceIO-Source
     * @throws IOException falls fehlende Copybooks oder widersprüchliche
     *         Parser-Ergebnisse gefunden werden
     */
    static Batch prepare(Collection<File> serviceFiles, Collection<File> copyPaths) throws IOException {
        // Insertion order keeps parser runs in the order directory pairs are first seen. Services
        // sharing the same FD and select directories share one parse, by record equality.
        Map<DirectoryPair, List<ServiceDescription>> descriptionsByDirectory = new LinkedHashMap<>();
        for (File serviceFile : serviceFiles) {
            String source = Files.readString(serviceFile.toPath(), COBOL_CHARSET);
            Optional<ServiceIOSourceHints.SourceHints> hints = ServiceIOSourceHints.parse(source);
            if (hints.isEmpty()) {
                continue;
            }

            // A missing copybook throws here, so the whole batch fails before any parser runs.
            File fdFile = findCopybook(hints.get().getFdFileName(), copyPaths).getAbsoluteFile();
            File selectFile = findCopybook(hints.get().getSelectFileName(), copyPaths).getAbsoluteFile();
            DirectoryPair directoryPair = new DirectoryPair(fdFile.getParentFile(), selectFile.getParentFile());
            descriptionsByDirectory.computeIfAbsent(directoryPair, ignored -> new ArrayList<>())
                    .add(new ServiceDescription(serviceFile.getAbsoluteFile(), hints.get()));
        }

        Map<File, PreparedService> preparedServices = new LinkedHashMap<>();
        int parserRunCount = 0;
        for (Map.Entry<DirectoryPair, List<ServiceDescription>> entry : descriptionsByDirectory.entrySet()) {
            // The parser gets the union of FDs requested by all services in this directory pair.
            Set<String> requestedFds = collectRequestedFds(entry.getValue());
            FDParser parser = new FDParser(
                    entry.getKey().fdDirectory(),
                    entry.getKey().selectDirectory(),
                    requestedFds,
                    FDParserIgnoredFiles.create());
            parser.start();
            parserRunCount++;

            for (ServiceDescription description : entry.getValue()) {
                // A missing or mismatching FD throws and aborts prepare, so no partial Batch is
                // ever returned.
                FD fd = findParsedFD(parser.getFds(), description.hints());
                // If the same file appears twice in serviceFiles, the later entry replaces the
                // earlier one.
                preparedServices.put(description.serviceFile(), new PreparedService(description.hints(), fd));
            }
        }
        return new Batch(preparedServices, parserRunCount);
    }

    private static Set<String> collectRequestedFds(List<ServiceDescription> descriptions) {
        Set<String> requestedFds = new HashSet<>();
        for (ServiceDescription description : descriptions) {
            ServiceIOSourceHints.SourceHints hints = description.hints();
            // Names are lowercased before being handed to the parser. The parent FD is requested
            // too, whenever the hints name one.
            requestedFds.add(hints.getFdName().toLowerCase());
            if (hints.getParentFdName() != null) {
                requestedFds.add(hints.getParentFdName().toLowerCase());
            }
        }
        return requestedFds;
    }

    private static FD findParsedFD(Collection<FD> parsedFds, ServiceIOSourceHints.SourceHints hints) throws IOException {
        for (FD fd : parsedFds) {
            // The first FD whose name matches, ignoring case, is taken and must then pass
            // validateSourceHints.
            if (fd.getFDName().equalsIgnoreCase(hints.getFdName())) {
                validateSourceHints(fd, hints);
                return fd;
            }
        }
        throw new IOException("Die FD " + hints.getFdName() + " wurde nicht aus den ServiceIO-Quellhinweisen gelesen");
    }

    /**
     * Directories are tried in copyPaths order. An exact name wins. Otherwise a case-insensitive
     * match counts only if it is unique, and zero or several matches move on to the next
     * directory.
     */
    private static File findCopybook(String fileName, Collection<File> copyPaths) throws IOException {
        for (File directory : copyPaths) {
            File candidate = new File(directory, fileName);
            if (candidate.isFile()) {
                return candidate;
            }
            File[] files = directory.listFiles((dir, name) -> name.equalsIgnoreCase(fileName));
            // listFiles returns null when the entry is not a readable directory, which is skipped
            // like no match.
            if (files != null && files.length == 1) {
                return files[0];
            }
        }
        throw new IOException("Das in den ServiceIO-Quellhinweisen angegebene Copybook " + fileName + " wurde nicht gefunden");
    }

    /**
     * The parsed FD must come from the very copybooks named in the hints. A same-named FD from
     * another file in the directory is rejected.
     */
    private static void validateSourceHints(FD fd, ServiceIOSourceHints.SourceHints hints) throws IOException {
        if (!fd.getFdFile().getFile().getName().equalsIgnoreCase(hints.getFdFileName())
                || !fd.getSelectFile().getFile().getName().equalsIgnoreCase(hints.getSelectFileName())) {
            throw new IOException("Die ServiceIO-Quellhinweise verweisen nicht eindeutig auf die FD " + hints.getFdName());
        }
    }

    private record ServiceDescription(File serviceFile, ServiceIOSourceHints.SourceHints hints) {
    }

    private record PreparedService(ServiceIOSourceHints.SourceHints hints, FD fd) {
    }

    private record DirectoryPair(File fdDirectory, File selectDirectory) {
    }
}
