package de.renvofen.dms.compiler.db;

import de.renvofen.dms.compiler.Utils;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verwaltet die Datenbank
 */
public class Database
{
	/** DB-Version */
	private final static int DB_VERSION = 4;
	/**
	 * Instanz dieser Klasse besteht nur 1x (Singleton-Pattern) Um bei mehrmaligem Aufruf immer das gleiche Objekt
	 * zurückzuliefern
	 */
	private static Database instance;
	/** Logger */
	private static Logger logger = LoggerFactory.getLogger(Database.class);
	/**
	 * Liefert eine Instanz dieser Klasse
	 *
	 * @return Instanz
	 * @throws SQLException
	 */
	public static Database getInstance(File workingDirectory) throws SQLException {
		// The first call fixes the working directory for the whole run; later calls return the
		// same object and ignore their argument.
		if (instance == null) {
			instance = new Database(workingDirectory);
		}
		return instance;
	}
	/** Verbindungsobjekt */
	private Connection connection;
	/** Flag, ob die Datenbank frisch erstellt wurde */
	private boolean newDatabase = false;
	/** Cache der bereits bekannten Sourcefiles */
	private HashMap<String, Sourcefile> sourcefileCacheByName = null;
	/** Flag, ob der Sourcefile-Cache genutzt werden soll oder nicht */
	private boolean useCache = false;
	/**
	 * Konstruktor
	 * 
	 * @throws SQLException
	 */
	private Database(File workingDirectory) throws SQLException {
		// The database files live in a file named "database" inside the working directory; HSQLDB
		// creates them if they are absent.
		File databaseFile = new File(workingDirectory, "database");

		// With shutdown=true HSQLDB shuts the database down and writes it to disk once the last
		// connection closes, so close() is what persists the data.
		connection = DriverManager.getConnection("jdbc:hsqldb:file:" + databaseFile.getAbsolutePath()
				+ ";shutdown=true", "SA", "");
		// Every statement is committed on its own; only setLinks switches this off, and it
		// switches it back on before returning.
		connection.setAutoCommit(true);

		// Prüfen ob DB existiert, ansonsten neu erstellen
		DatabaseMetaData md = connection.getMetaData();
		// A missing OPTIONS table means a fresh database. createEmptyDatabase builds the current
		// schema and writes DB_VERSION, so the upgrade loop below finds nothing to do.
		ResultSet rs = md.getTables(null, "PUBLIC", "OPTIONS", null);
		if (rs.next() == false) {
			createEmptyDatabase();
			newDatabase = true;
		}
		rs.close();

		// Datenbankversion abrufen. Wenn zu alt wird Upgrade ausgeführt
		rs = connection.prepareStatement("select value from options where key='dbversion'").executeQuery();
		// If there is no 'dbversion' row, no upgrade runs.
		if (rs.next()) {
			int currentVer = rs.getInt(1);
			// The ifs run in sequence within one pass, so a version 1 database goes 1→2→3→4 in a
			// single iteration. Each step expects the schema left by the step before it, so a new
			// step must be appended here in order.
			while (currentVer < DB_VERSION) {
				if (currentVer == 1) {
					upgradeV1_TO_V2();
					currentVer++;
				}

				if (currentVer == 2) {
					upgradeV2_TO_V3();
					currentVer++;
				}
				
				if (currentVer == 3) {
					upgradeV3_TO_V4();
					currentVer++;
				}
			}
		}
		rs.close();
	}
	/**
	 * Fügt einen neuen Link zwischen 2 Sourcefiles hinzu
	 *
	 * @param fromId Link von
	 * @param toId Link nach
	 */
	public void addLink(int fromId, int toId) throws DatabaseException {
		// While the read cache is active, every write method rejects the call, because the cached
		// objects would no longer match the database.
		if (useCache) {
			throw new RuntimeException(
					"Der Lesecache ist aktiviert. In diesem Zustand werden keine Schreiboperationen akzeptiert");
		}
		try {
			// An existing link makes the call a no-op. The primary key (FROM_ID,TO_ID) would
			// otherwise reject the insert with an exception.
			String sql = "select * from links where from_id=? and to_id=?";

			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setInt(1, fromId);
			ps.setInt(2, toId);
			if (ps.executeQuery().next()) {
				// Es gibt schon einen Eintrag
				ps.close();
				return;
			}
			ps.close();

			// Both ends must exist in sourcefiles, otherwise a DatabaseException is thrown and
			// nothing is inserted.
			Sourcefile from = getSourcefileById(fromId);
			if (from == null) {
				throw new DatabaseException("fromId " + fromId + " wurde nicht gefunden");
			}
			Sourcefile to = getSourcefileById(toId);
			if (to == null) {
				throw new DatabaseException("toId " + toId + " wurde nicht gefunden");
			}

			sql = "insert into links (from_id,to_id) VALUES (?,?)";
			ps = connection.prepareStatement(sql);
			ps.setInt(1, fromId);
			ps.setInt(2, toId);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}
	/**
	 * Fügt einen neuen Link zwischen 2 Sourcefiles hinzu
	 *
	 * @param from Link von
	 * @param to Link nach
	 */
	public void addLink(Sourcefile from, Sourcefile to) throws DatabaseException {
		if (useCache) {
			throw new RuntimeException(
					"Der Lesecache ist aktiviert. In diesem Zustand werden keine Schreiboperationen akzeptiert");
		}

		// Prüfen ob benötigte Obejekte übergeben wurden
		if (from == null || to == null) {
			// A null end is ignored silently. Unlike the id variant, this overload does not check
			// that the ids exist in sourcefiles.
			return;
		}

		try {
			String sql = "select * from links where from_id=? and to_id=?";

			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setInt(1, from.getId());
			ps.setInt(2, to.getId());
			if (ps.executeQuery().next()) {
				// Es gibt schon einen Eintrag
				ps.close();
				return;
			}
			ps.close();

			sql = "insert into links (from_id,to_id) VALUES (?,?)";
			ps = connection.prepareStatement(sql);
			ps.setInt(1, from.getId());
			ps.setInt(2, to.getId());
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			throw new DatabaseException(e);
		}
	}
	/**
	 * Schließt die Datenbankverbindung
	 */
	public void close() {
		try {
			// Errors are only logged; callers cannot tell whether the close succeeded.
			connection.close();
		} catch (SQLException e) {
			logger.error(e.getLocalizedMessage(), e);
		}
	}
	/**
	 * Erstellt einen neuen Eintrag in der Datenbank für ein Panelfile mit den übergebenen Parametern
	 * 
	 * @param file Datei
	 * @param filetype Dateityp
	 * @param needmerge
	 * @return Panelfile
	 */
	public Panelfile createNewPanelfileEntry(File file, int filetype, boolean needmerge) {
		if (useCache) {
			throw new RuntimeException(
					"Der Lesecache ist aktiviert. In diesem Zustand werden keine Schreiboperationen akzeptiert");
		}
		Panelfile panelfile = null;
		try {
			// The fields are set first and the insert comes last, so the row is written complete.
			// The generated id is stored into the returned object.
			panelfile = Panelfile.parsePanelfile(file);
			panelfile.setFiletype(filetype);
			panelfile.setNeedmerge(needmerge);
			panelfile.setFilesize(file.length());
			panelfile.setMd5sum(Utils.buildMD5(file));

			insertNewPanelfile(panelfile);
		} catch (NoSuchAlgorithmException e) {
			// Any hashing, I/O or SQL failure ends the process with exit code 1, so a caller never
			// receives a half-filled object.
			logger.error(e.getLocalizedMessage(), e);
			System.exit(1);
		} catch (IOException e) {
			logger.error(e.getLocalizedMessage(), e);
			System.exit(1);
		} catch (SQLException e) {
			logger.error(e.getLocalizedMessage(), e);
			System.exit(1);
		}
		return panelfile;
	}
	/**
	 * Erstellt einen neuen Eintrag in der Datenbank für ein Sourcefile mit den übergebenen Parametern
	 * 
	 * @param file Datei
	 * @param copyFile Flag, ob copyfile gesetzt werden soll
	 * @param checkLinks Flag, ob bei Dateiänderung die vorherigen Links berechnet werden müssen
	 * @param compile Flag, ob bei Dateiänderung kompiliert werden soll
	 * @return Sourcefile
	 */
	public Sourcefile createNewSourcefileEntry(File file, boolean copyFile, boolean checkLinks, boolean compile) {
		if (useCache) {
			throw new RuntimeException(
					"Der Lesecache ist aktiviert. In diesem Zustand werden keine Schreiboperationen akzeptiert");
		}
		Sourcefile sourcefile = null;
		try {
			sourcefile = Sourcefile.parseSourcefile(file);
			sourcefile.setCopyfile(copyFile);
			sourcefile.setFlag_CheckLinks(checkLinks);
			sourcefile.setFlag_Compile(compile);
			sourcefile.setMd5sum(Utils.buildMD5(file));

			insertNewSourcefile(sourcefile);
		} catch (NoSuchAlgorithmException e) {
			logger.error(e.getLocalizedMessage(), e);
			System.exit(1);
		} catch (IOException e) {
			logger.error(e.getLocalizedMessage(), e);
			System.exit(1);
		} catch (SQLException e) {
			logger.error(e.getLocalizedMessage(), e);
			System.exit(1);
		}
		return sourcefile;
	}
	/**
	 * Löscht ein Panelfile.
	 * 
	 * @param file Datei
	 * @return gelöschtes Panelfile
	 */
	public Panelfile deletePanelfile(File file) {
		if (useCache) {
			throw new RuntimeException(
					"Der Lesecache ist aktiviert. In diesem Zustand werden keine Schreiboperationen akzeptiert");
		}
		// The lookup uses only the parent directory name and the file name, not the full path. It
		// matches both exactly, case included.
		Panelfile deletedPanelfile = getPanelfileByPath(file.getParentFile().getName(), file.getName());
		return deletePanelfile(deletedPanelfile);
	}
	/**
	 * Löscht ein Panelfile.
	 * 
	 * @param id ID des Panelfiles
	 * @return gelöschtes Panelfile
	 */
	public Panelfile deletePanelfile(int id) {
		if (useCache) {
			throw new RuntimeException(
					"Der Lesecache ist aktiviert. In diesem Zustand werden keine Schreiboperationen akzeptiert");
		}
		Panelfile deletedPanelfile = getPanelfileById(id);
		return deletePanelfile(deletedPanelfile);
	}
	/**
	 * Löscht ein Panelfile.
	 * 
	 * @param deletedPanelfile Panelfileobjekt
	 * @return gelöschtes Panelfile
	 */
	public Panelfile deletePanelfile(Panelfile deletedPanelfile) {
		if (useCache) {
			throw new RuntimeException(
					"Der Lesecache ist aktiviert. In diesem Zustand werden keine Schreiboperationen akzeptiert");
		}
		// An unknown file or id ends up here and yields null without touching the database.
		if (deletedPanelfile == null) {
			return null;
		}

		try {
			// Datei aus der Datenbank entfernen
			String sql = "DELETE FROM panelfiles WHERE id=" + deletedPanelfile.id;
			connection.createStatement().executeUpdate(sql);
		} catch (SQLException e) {
			logger.error(e.getLocalizedMessage(), e);
			System.exit(1);
		}
		return deletedPanelfile;
	}
	/**
	 * Löscht eine Datei und alle Links die zu dieser Datei hinführen.
	 * 
	 * @param file
	 * @return Objekt Sourcefile
	 */
	public Sourcefile deleteSourcefile(File file) {
		if (useCache) {
			throw new RuntimeException(
					"Der Lesecache ist aktiviert. In diesem Zustand werden keine Schreiboperationen akzeptiert");
		}
		// Only the parent directory name and file name are used; this lookup ignores case.
		Sourcefile deletedSourcefile = getSourcefileByPath(file.getParentFile().getName(), file.getName());
		return deleteSourcefile(deletedSourcefile);
	}
	/**
	 * Löscht eine Datei und alle Links die zu dieser Datei hinführen.
	 * 
	 * @param id
	 * @return Objekt Sourcefile
	 */
	public Sourcefile deleteSourcefile(int id) {
		if (useCache) {
			throw new RuntimeException(
					"Der Lesecache ist aktiviert. In diesem Zustand werden keine Schreiboperationen akzeptiert");
		}
		Sourcefile deletedSourcefile = getSourcefileById(id);
		return deleteSourcefile(deletedSourcefile);
	}
	/**
	 * Löscht eine Datei und alle Links die zu dieser Datei hinführen.
	 * 
	 * @param deletedSourcefile zu löschendes Sourcefile
	 * @return Objekt Sourcefile
	 */
	public Sourcefile deleteSourcefile(Sourcefile deletedSourcefile) {
		if (useCache) {
			throw new RuntimeException(
					"Der Lesecache ist aktiviert. In diesem Zustand werden keine Schreiboperationen akzeptiert");
		}
		if (deletedSourcefile == null) {
			return null;
		}

		int id = deletedSourcefile.id;

		try {
			String sql = null;
			ResultSet rs = null;

			// Only copy files have their incoming links removed and the linking files flagged. For
			// other files, links that point to them stay in the links table.
			if (deletedSourcefile.isCopyfile()) {
				// Diese Datei ist eine Kopie, d.h. dass alle Dateien, die zu dieser Datei Links haben nun als nicht mehr
				// compilierbar markiert werden sollen
				// Die Dateien sollen aber keine Links mehr haben

				// Erstellt ein Set aller Dateien, die zu dieser Datei einen Link haben
				Set<Integer> ids = new HashSet<>();
				// The linking ids must be collected before the incoming links are deleted below,
				// otherwise there is nothing left to mark.
				sql = "SELECT from_id FROM links WHERE links.to_id=" + id;
				rs = connection.createStatement().executeQuery(sql);
				while (rs.next()) {
					ids.add(rs.getInt(1));
				}
				rs.close();

				// markiert die Dateien im Set als nicht compilierbar
				for (Integer idToMark : ids) {
					Sourcefile sourcefile = getSourcefileById(idToMark);
					sourcefile.setFlag_NotCompileable(true);
					updateSourcefile(sourcefile);
				}

				// Links zu dieser Datei entfernen
				sql = "DELETE FROM links WHERE links.to_id=" + id;
				connection.createStatement().executeUpdate(sql);
			}

			// Links zu anderen Datein entfernen
			sql = "DELETE FROM links WHERE links.from_id=" + id;
			connection.createStatement().executeUpdate(sql);

			// Datei selbst aus der Datenbank entfernen
			deletedSourcefile = getSourcefileById(id);
			sql = "DELETE FROM sourcefiles WHERE id=" + id;
			connection.createStatement().executeUpdate(sql);
		} catch (SQLException e) {
			logger.error(e.getLocalizedMessage(), e);
			System.exit(1);
		}
		return deletedSourcefile;
	}
	/**
	 * Löscht eine Datei und alle Links die zu dieser Datei hinführen.
	 * 
	 * @param path Pfad der zu löschenden Datei
	 * @param filename Name der zu löschenden Datei
	 * @return Objekt Sourcefile
	 */
	public Sourcefile deleteSourcefile(String path, String filename) {
		if (useCache) {
			throw new RuntimeException(
					"Der Lesecache ist aktiviert. In diesem Zustand werden keine Schreiboperationen akzeptiert");
		}
		Sourcefile deletedSourcefile = getSourcefileByPath(path, filename);
		return deleteSourcefile(deletedSourcefile);
	}
	/**
	 * Liefert alle als Copyfile markierten Sourcedateien
	 * 
	 * @return Liste von Sourcefile-Objekten, wenn es keine Kopien gibt, ist die Liste leer
	 */
	public List<Sourcefile> getAllCopyfiles() {
		List<Sourcefile> copyfiles = new ArrayList<>();
		try {
			// Returns an empty list when there are no copies; an SQL error ends the process.
			String sql = "SELECT * from sourcefiles WHERE copyfile = true";
			ResultSet rs = connection.createStatement().executeQuery(sql);
			while (rs.next()) {
				copyfiles.add(Sourcefile.parseSourcefile(rs, "sourcefiles"));
			}
			rs.getStatement().close();
		} catch (SQLException e) {
			logger.error(e.getLocalizedMessage(), e);
			System.exit(1);
		}
		return copyfiles;
	}

	public HashSet<Integer> getAllPanelfileIDs() {
		HashSet<Integer> ids = new HashSet<>();
		try {
			String sql = "SELECT id FROM panelfiles";
			ResultSet rs = connection.createStatement().executeQuery(sql);
			while (rs.next()) {
				ids.add(rs.getInt(1));
			}
			rs.getStatement().close();
		} catch (SQLException e) {
			logger.error(e.getLocalizedMessage(), e);
			System.exit(1);
		}
		return ids;
	}
	/**
	 * Liefert eine Liste aller IDs der aktuell in der Datenbank befindlichen Dateien
	 * 
	 * @return Liste von Zahlen
	 */
	public HashSet<Integer> getAllSourcefileIDs() {
		HashSet<Integer> ids = new HashSet<>();
		try {
			String sql = "SELECT id FROM sourcefiles";
			ResultSet rs = connection.createStatement().executeQuery(sql);
			while (rs.next()) {
				ids.add(rs.getInt(1));
			}
			rs.getStatement().close();
		} catch (SQLException e) {
			logger.error(e.getLocalizedMessage(), e);
			System.exit(1);
		}
		return ids;
	}

	/**
	 * Liefert die Datei, wenn sie als copy vorhanden ist
	 * 
	 * @param filename
	 * @return Sourcefile
	 */
	public Sourcefile getCopyfile(String filename) {
		Sourcefile sourcefile = null;
		// The cache holds only the copy files, keyed by lower-case file name (see
		// buildSourcefileCache), like the database branch below.
		if (useCache) {
			sourcefile = sourcefileCacheByName.get(filename.toLowerCase());
		} else {
			try {
				// The database branch compares names without regard to case. With several matches,
				// only the first row read is returned.
				String sql = "SELECT * from sourcefiles WHERE LCASE(filename)=? and copyfile=true";
				PreparedStatement ps = connection.prepareStatement(sql);
				ps.setString(1, filename.toLowerCase());
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					sourcefile = Sourcefile.parseSourcefile(rs, "sourcefiles");
				}
				rs.close();
				ps.close();
			} catch (SQLException e) {
				logger.error(e.getLocalizedMessage(), e);
				System.exit(1);
			}
		}
		return sourcefile;
	}

	/**
	 * Gibt ein Panelfile auf Basis des Dateien zurück
	 * 
	 * @param file
	 * @return Panelfile
	 */
	public Panelfile getPanelfileByFile(File file) {
		// Prüfung ob überhaupt Dateinaem übergeben wurde
		if (file == null) {
			return null;
		}

		try {
			String sql = null;
			sql = "select * from panelfiles where path=? and filename=?";

			PreparedStatement ps = connection.prepareStatement(sql);
			// The path column holds only the name of the parent directory, not a full path.
			// Matching is exact, including case.
			ps.setString(1, file.getParentFile().getName());
			ps.setString(2, file.getName());
			ResultSet rs = ps.executeQuery();
			if (rs.next() == false) {
				// Es wurde nichts in der DB gefunden
				ps.close();
				return null;
			}

			Panelfile pf = Panelfile.parsePanelfile(rs, "panelfiles");
			ps.close();
			return pf;
		} catch (SQLException e) {
			// Lookup errors yield null here, while the list methods end the process.
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}
	}

	/**
	 * Liefert ein Panelfilobjekt mit der übergeben id
	 * 
	 * @param id
	 */
	public Panelfile getPanelfileById(int id) {
		try {
			String sql = null;
			// The id is an int, so concatenating it cannot change the statement.
			sql = "select * from panelfiles where id = " + id;

			ResultSet rs = connection.createStatement().executeQuery(sql);
			if (rs.next() == false) {
				// Es wurde nichts in der DB gefunden
				rs.getStatement().close();
				return null;
			}

			Panelfile panelfile = Panelfile.parsePanelfile(rs, "panelfiles");
			rs.getStatement().close();
			return panelfile;
		} catch (SQLException e) {
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}
	}
	/**
	 * Gibt ein Panelfile-Objekt mit übergebene Pfad und Dateiname zurück
	 * 
	 * @param path Pfad
	 * @param filename Name der Datei OHNE Pfad
	 * @return Panelfile-Objekt
	 */
	public Panelfile getPanelfileByPath(String path, String filename) {
		// Prüfung ob alle benötigten Daten übergeben wurden
		if (path == null || filename == null) {
			// The panelfile lookup compares path and file name exactly, case included; the
			// sourcefile lookup ignores case.
			return null;
		}

		Panelfile panelfile = null;
		try {
			String sql = null;
			// Prüfen ob es einen Eintrag für diese Datei gibt
			sql = "select * from panelfiles where path=? AND filename=?";

			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, path);
			ps.setString(2, filename);
			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				panelfile = Panelfile.parsePanelfile(rs, "panelfiles");
			}
			// Else: Es wurde nichts in der DB gefunden
			ps.close();
			rs.close();
		} catch (SQLException e) {
			logger.error(e.getLocalizedMessage(), e);
		}
		return panelfile;
	}
	/**
	 * Liefert alle Einträge aus der Panelfiletabelle zurück, die Mergebedarf haben
	 *
	 * @return Liste
	 */
	public List<Panelfile> getPanelfilesNeedsMerge() {
		List<Panelfile> panelfiles = new ArrayList<>();
		try {
			// Ordered by id, so entries come in insertion order of their generated keys.
			String sql = "SELECT * from panelfiles WHERE needmerge = true ORDER BY id";
			ResultSet rs = connection.createStatement().executeQuery(sql);
			while (rs.next()) {
				panelfiles.add(Panelfile.parsePanelfile(rs, "panelfiles"));
			}
			rs.close();
		} catch (SQLException e) {
			logger.error(e.getLocalizedMessage(), e);
			System.exit(1);
		}
		return panelfiles;
	}
	/**
	 * Liefert alle Einträge aus der Panelfiletabelle zurück
	 * 
	 * @return Liste
	 */
	public List<Panelfile> getPanelfiles() {
		List<Panelfile> panelfiles = new ArrayList<>();
		try {
			ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM panelfiles");
			while (rs.next()) {
				panelfiles.add(Panelfile.parsePanelfile(rs, "panelfiles"));
			}
			rs.close();
		} catch (SQLException e) {
			logger.error(e.getLocalizedMessage(), e);
			System.exit(1);
		}
		return panelfiles;
	}

	/**
	 * Gibt ein Sourcefile auf Basis des Dateien zurück
	 * 
	 * @param file
	 * @return Sourcefile
	 */
	public Sourcefile getSourcefileByFile(File file) {
		// Prüfung ob überhaupt Dateinaem übergeben wurde
		if (file == null) {
			return null;
		}

		try {
			String sql = null;
			sql = "select * from sourcefiles where path=? and filename=?";

			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, file.getParentFile().getName());
			ps.setString(2, file.getName());
			ResultSet rs = ps.executeQuery();
			if (rs.next() == false) {
				// Es wurde nichts in der DB gefunden
				ps.close();
				return null;
			}

			Sourcefile sf = Sourcefile.parseSourcefile(rs, "sourcefiles");
			ps.close();
			// The File passed in is attached to the result; objects from the other lookups carry
			// none from here.
			sf.setFile(file);
			return sf;
		} catch (SQLException e) {
			// On an SQL error null is returned, the same as for "not found".
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}
	}

	/**
	 * Liefert ein Sourcefilobjekt mit der übergeben id
	 * 
	 * @param id
	 */
	public Sourcefile getSourcefileById(int id) {
		try {
			String sql = null;
			sql = "select * from sourcefiles where id = " + id;

			ResultSet rs = connection.createStatement().executeQuery(sql);
			if (rs.next() == false) {
				// Es wurde nichts in der DB gefunden
				rs.getStatement().close();
				return null;
			}

			Sourcefile sourcefile = Sourcefile.parseSourcefile(rs, "sourcefiles");
			rs.getStatement().close();
			return sourcefile;
		} catch (SQLException e) {
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}
	}

	/**
	 * Gibt ein Sourcefile-Objekt mit übergebenem Dateinamen zurück.
	 * 
	 * @param filename Name der Datei
	 * @return Sourcefile-Objekt
	 */
	public Sourcefile getSourcefileByName(String filename) {
		// Prüfung ob alle benötigten Daten übergeben wurden
		if (filename == null) {
			return null;
		}

		Sourcefile sourcefile = null;
		try {
			String sql = null;
			// Prüfen ob es einen Eintrag für diese Datei gibt
			sql = "select * from sourcefiles where LCASE(filename)=?";

			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, filename.toLowerCase());
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				sourcefile = Sourcefile.parseSourcefile(rs, "sourcefiles");
			}
			// Else: Es wurde nichts in der DB gefunden
			rs.close();
			ps.close();
		} catch (SQLException e) {
			logger.error(e.getLocalizedMessage(), e);
		}
		return sourcefile;
	}

	/**
	 * Gibt ein Sourcefile-Objekt mit übergebene Pfad und Dateiname zurück
	 * 
	 * @param path Pfad
	 * @param filename Name der Datei OHNE Pfad
	 * @return Sourcefile-Objekt
	 */
	public Sourcefile getSourcefileByPath(String path, String filename) {
		// Prüfung ob alle benötigten Daten übergeben wurden
		if (path == null || filename == null) {
			return null;
		}

		Sourcefile sourcefile = null;
		try {
			String sql = null;
			// Prüfen ob es einen Eintrag für diese Datei gibt
			sql = "select * from sourcefiles where LCASE(path)=? AND LCASE(filename)=?";

			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setString(1, path.toLowerCase());
			ps.setString(2, filename.toLowerCase());
			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				sourcefile = Sourcefile.parseSourcefile(rs, "sourcefiles");
			}
			// Else: Es wurde nichts in der DB gefunden
			ps.close();
			rs.close();
		} catch (SQLException e) {
			logger.error(e.getLocalizedMessage(), e);
		}
		return sourcefile;
	}

	/**
	 * Liefert alle in der Sourcefiletabelle befindlichen Einträge zurück
	 * 
	 * @return Liste von Einträgen
	 */
	public List<Sourcefile> getSourcefiles() {
		List<Sourcefile> sourcefiles = new ArrayList<>();
		try {
			String sql = "SELECT * from sourcefiles";
			ResultSet rs = connection.createStatement().executeQuery(sql);
			while (rs.next()) {
				sourcefiles.add(Sourcefile.parseSourcefile(rs, "sourcefiles"));
			}
			rs.close();
		} catch (SQLException e) {
			logger.error(e.getLocalizedMessage(), e);
			System.exit(1);
		}
		return sourcefiles;
	}
	/**
	 * Liefert alle Sourcefiles zurück, die in der Linktabelle auf das übergebene Sourcefile verweisen
	 *
	 * @param sourcefile Sourcefileobjekt
	 * @return Liste von Sourcefileobjekten
	 */
	public List<Sourcefile> getSourcefilesLinksToThis(Sourcefile sourcefile) {
		List<Sourcefile> sourcefiles = new ArrayList<>();
		try {
			// Join over links: returns the files whose from_id points to the given file, meaning
			// the files that link to it.
			String sql = "SELECT * from sourcefiles, links WHERE links.from_id=sourcefiles.id AND links.to_id="
					+ sourcefile.id;
			ResultSet rs = connection.createStatement().executeQuery(sql);
			while (rs.next()) {
				sourcefiles.add(Sourcefile.parseSourcefile(rs, "sourcefiles"));
			}
			rs.getStatement().close();
		} catch (SQLException e) {
			logger.error(e.getLocalizedMessage(), e);
			System.exit(1);
		}
		return sourcefiles;
	}
	/**
	 * Liefert alle Sourcefilobjekte zurück, die das übergebene Flag haben
	 *
	 * @param flags Flag, wonach gesucht wird
	 * @return Liste von Sourcefileobjekten, wenn es keine Treffer gibt, ist die Liste leer
	 */
	public List<Sourcefile> getSourcefilesWithFlag(int flags) {
		List<Sourcefile> sourcefiles = new ArrayList<>();
		try {
			// Matches rows that have every bit of flags set. Example: flags=6 matches a row with 7
			// but not one with 4. flags=0 matches every row.
			String sql = "SELECT * from sourcefiles WHERE BITAND (flags," + flags + ")=" + flags;
			ResultSet rs = connection.createStatement().executeQuery(sql);
			while (rs.next()) {
				sourcefiles.add(Sourcefile.parseSourcefile(rs, "sourcefiles"));
			}
			rs.close();
		} catch (SQLException e) {
			logger.error(e.getLocalizedMessage(), e);
			System.exit(1);
		}
		return sourcefiles;
	}
	/**
	 * Liefert alle Sourcefilobjekte zurück, die das übergebene needFlag haben und das mustNotFlag nicht.
	 * 
	 * @param needFlag Flag, wonach gesucht wird
	 * @param mustNotFlag Flag, das nicht gesetzt sein darf
	 * @return Liste von Sourcefileobjekten, wenn es keine Treffer gibt, ist die Liste leer
	 */
	public List<Sourcefile> getSourcefilesWithFlag(int needFlag, int mustNotFlag) {
		List<Sourcefile> sourcefiles = new ArrayList<>();
		try {
			// Every bit of needFlag must be set and no bit of mustNotFlag. Example: needFlag=4,
			// mustNotFlag=1 keeps flags 4 and 6 but drops 5. mustNotFlag=0 excludes nothing.
			String sql = "SELECT * from sourcefiles WHERE BITAND (flags,?)=? AND NOT BITAND (flags,?)>0";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setInt(1, needFlag);
			ps.setInt(2, needFlag);
			ps.setInt(3, mustNotFlag);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				sourcefiles.add(Sourcefile.parseSourcefile(rs, "sourcefiles"));
			}
			ps.close();
			rs.close();
		} catch (SQLException e) {
			logger.error(e.getLocalizedMessage(), e);
			System.exit(1);
		}
		return sourcefiles;
	}
	/**
	 * Gibt NUR zurück, ob die Datenbankverbindung offen ist, und sonst nichts
	 *
	 * @return true, wenn DB-Verbindung offen ist
	 */
	public boolean isDatabaseOpen() {
		try {
			// Any exception while checking is treated as a closed connection.
			return !connection.isClosed();
		} catch (SQLException e) {
			// Hier ist ein Fehler passiert, die DB ist definitiv nicht mehr offen
			return false;
		}
	}
	/**
	 * Gibt zurück, ob die Datenbank frisch (neu) erstellt wurde (=true) oder schon vorhanden war (=false)
	 * 
	 * @return true/false
	 */
	public boolean isNewDatabase() {
		return newDatabase;
	}
	/** Markiert alle Dateien in der DB zum kompilieren */
	public void markAllForCompile() {
		if (useCache) {
			throw new RuntimeException(
					"Der Lesecache ist aktiviert. In diesem Zustand werden keine Schreiboperationen akzeptiert");
		}
		try {
			// Alle Sourcefiles markieren (außer Kopien), die zum kompilieren sind
			String sql = "UPDATE sourcefiles SET flags=BITOR(flags, 4) WHERE copyfile=false";
			connection.createStatement().executeUpdate(sql);

			// Alle Sourcefiles, die Kopien sind und also zum kompilieren markiert sind, dieses Flag aber entfernen
			sql = "UPDATE sourcefiles SET flags=BITXOR(flags, 4) WHERE copyfile=true AND BITAND(flags, 4)=4";
			connection.createStatement().executeUpdate(sql);
		} catch (SQLException e) {
			logger.error(e.getLocalizedMessage(), e);
			System.exit(1);
		}
	}

	/**
	 * Setzt mehrere Links für eine Datei neu. Wenn die übergebene Liste leer ist, werden keine neuen Links gesetzt
	 *
	 * @param fromId ID der Datei
	 * @param toIds IDs der Dateien, die verlinkt werden (inkludiert werden) sollen
	 */
	public void setLinks(int fromId, Set<Integer> toIds) throws DatabaseException {
		// null leaves the links unchanged, but an empty set removes all links of fromId and adds
		// none.
		if (toIds == null) {
			return;
		}
		try {
			// Alle alten Links aus der DB entfernen
			String sql = "DELETE FROM links WHERE from_id=" + fromId;
			connection.createStatement().executeUpdate(sql);

			connection.setAutoCommit(false);
			// Neue Links eintragen
			sql = "insert into links (from_id,to_id) VALUES (?,?)";
			PreparedStatement ps = connection.prepareStatement(sql);
			for (Integer toId : toIds) {
				ps.setInt(1, fromId);
				ps.setInt(2, toId);
				ps.executeUpdate();
				// Each link is committed on its own. If an insert fails, the links inserted before
				// it stay in place.
				connection.commit();
			}
			ps.close();
		} catch (SQLException e) {
			throw new DatabaseException(e);
		} finally {
			try {
				// Restores autocommit for all other methods, even after a failure.
				connection.setAutoCommit(true);
			} catch (SQLException e) {
				// Tue nix
			}
		}

	}

	/**
	 * Startet ein Caching beim Auslesen der Sourcefileinformationen. Dadurch ist kein direkter Zugriff auf die DB
	 * enthalten, aber diese Dateien sind NICHT mehr aktuell, wenn in der DB etwas geändert wird und Änderungen werden
	 * wie durch einen nur-Lese-Cache ignoriert.
	 */
	public void startUseCachedSourcefiles() {
		// The flag is set before the cache is filled. From here on, write methods throw until
		// stopUseCachedSourcefiles is called. Calling this again rebuilds the cache from the
		// current database state.
		useCache = true;
		sourcefileCacheByName = new HashMap<>();
		buildSourcefileCache();
	}
	/**
	 * Beendet das Caching beim Auslesen der Sourcefileinformationen
	 */
	public void stopUseCachedSourcefiles() {
		useCache = false;
		// Reads go to the database again after this.
		sourcefileCacheByName = null;
	}

	/** Updated ein Panelfileobjekt */
	public void updatePanelfile(Panelfile panelfile) {
		// Matched by id; path, filename, filetype and copyfile are never changed here.
		try {
			// Die neuen Daten der geänderten Datei eintragen
			String sql = "UPDATE panelfiles SET filesize=?, lastmodified=?, md5sum=?, needmerge=? WHERE id=?";

			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setLong(1, panelfile.filesize);
			ps.setLong(2, panelfile.lastModified);
			ps.setString(3, panelfile.md5sum);
			ps.setBoolean(4, panelfile.needmerge);
			ps.setInt(5, panelfile.id);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			logger.error(e.getLocalizedMessage(), e);
			System.exit(1);
		}
	}

	/** Updated ein Sourcefileobjekt */
	public void updateSourcefile(Sourcefile sourcefile) {
		try {
			// Die neuen Daten der geänderten Datei eintragen
			String sql = "UPDATE sourcefiles SET filesize=?, lastmodified=?, md5sum=?, flags=? WHERE id=?";

			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setLong(1, sourcefile.filesize);
			ps.setLong(2, sourcefile.lastModified);
			ps.setString(3, sourcefile.md5sum);
			ps.setInt(4, sourcefile.flags);
			ps.setInt(5, sourcefile.id);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			logger.error(e.getLocalizedMessage(), e);
			System.exit(1);
		}
	}

	private void buildSourcefileCache() {
		try {
			ResultSet rs;
			rs = connection.prepareStatement("select * from sourcefiles").executeQuery();
			Sourcefile sourcefile;
			while (rs.next()) {
				sourcefile = Sourcefile.parseSourcefile(rs, "sourcefiles");
				// Keys are lower-case file names of copy files. When several paths hold the same
				// name, the last row read replaces the earlier ones.
				if (sourcefile.isCopyfile()) {
					sourcefileCacheByName.put(sourcefile.getFilename().toLowerCase(), sourcefile);
				}
			}
		} catch (SQLException e) {
			// An error is only printed, and the cache may then be incomplete while useCache stays
			// true.
			e.printStackTrace();
		}
	}
	/** Erstellt eine leere Datenbank mit allen notwendigen Tabellen */
	private void createEmptyDatabase() throws SQLException {
		logger.info("Es wird eine leere Datenbank erzeugt");

		// This is the schema of the latest version. Any column added by an upgrade must also
		// appear here in the same position. Identity values start at 0.
		String sql = "CREATE TABLE PUBLIC.SOURCEFILES("
				+ "ID INTEGER GENERATED BY DEFAULT AS IDENTITY(START WITH 0) NOT NULL PRIMARY KEY,"
				+ "PATH VARCHAR(255) NOT NULL," + "FILENAME VARCHAR(255) NOT NULL,"
				+ "FILESIZE INTEGER DEFAULT 0 NOT NULL," + "LASTMODIFIED BIGINT DEFAULT 0 NOT NULL,"
				+ "COPYFILE BOOLEAN DEFAULT FALSE NOT NULL,"
				+ "MD5SUM VARCHAR(255) NOT NULL," + "FLAGS INTEGER DEFAULT 0 NOT NULL,"
				+ "UNIQUE(PATH,FILENAME))";
		connection.createStatement().execute(sql);

		sql = "CREATE TABLE PUBLIC.PANELFILES(" + "ID INTEGER GENERATED BY DEFAULT AS IDENTITY(START WITH 0) NOT NULL PRIMARY KEY,"
				+ "PATH VARCHAR(255) NOT NULL," + "FILENAME VARCHAR(255) NOT NULL,"
				+ "FILESIZE INTEGER DEFAULT 0 NOT NULL," + "LASTMODIFIED BIGINT DEFAULT 0 NOT NULL,"
				+ "FILETYPE INTEGER DEFAULT 1 NOT NULL," + "MD5SUM VARCHAR(255) NOT NULL,"
				+ "NEEDMERGE BOOLEAN DEFAULT FALSE NOT NULL," + "UNIQUE(PATH,FILENAME))";
		connection.createStatement().execute(sql);

		sql = "CREATE TABLE LINKS(" + "FROM_ID INTEGER NOT NULL," + "TO_ID INTEGER NOT NULL,"
				+ "PRIMARY KEY(FROM_ID,TO_ID))";
		connection.createStatement().execute(sql);

		// The primary key covers KEY and VALUE together, so it does not by itself prevent a second
		// 'dbversion' row.
		sql = "CREATE TABLE OPTIONS (" + "KEY VARCHAR(255) NOT NULL," + "VALUE VARCHAR(255) NOT NULL,"
				+ "PRIMARY KEY(KEY,VALUE))";
		connection.createStatement().execute(sql);

		// The version is stored as text and read back with getInt in the constructor.
		sql = "INSERT INTO OPTIONS VALUES('dbversion','" + DB_VERSION + "')";
		connection.createStatement().execute(sql);
	}

	private void insertNewPanelfile(Panelfile panelfile) throws SQLException {
		// Passing NULL for id lets the identity column generate the key, which is then read back
		// through getGeneratedKeys.
		String sql = "insert into panelfiles (id, path, filename, filesize, lastmodified, filetype, md5sum, needmerge) VALUES (NULL, ?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		ps.setString(1, panelfile.path);
		ps.setString(2, panelfile.filename);
		ps.setLong(3, panelfile.filesize);
		ps.setLong(4, panelfile.lastModified);
		ps.setInt(5, panelfile.filetype);
		ps.setString(6, panelfile.md5sum);
		ps.setBoolean(7, panelfile.needmerge);
		ps.executeUpdate();

		ResultSet rs = ps.getGeneratedKeys();
		// If no key comes back, the object keeps the id it had before.
		if (rs.next()) {
			panelfile.setId(rs.getInt(1));
		}
		ps.close();
	}

	private void insertNewSourcefile(Sourcefile sourcefile) throws SQLException {
		String sql = "insert into sourcefiles (id, path, filename, filesize, lastmodified, copyfile, md5sum, flags) VALUES (NULL, ?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		ps.setString(1, sourcefile.path);
		ps.setString(2, sourcefile.filename);
		ps.setLong(3, sourcefile.filesize);
		ps.setLong(4, sourcefile.lastModified);
		ps.setBoolean(5, sourcefile.copyfile);
		ps.setString(6, sourcefile.md5sum);
		ps.setInt(7, sourcefile.flags);
		ps.executeUpdate();

		ResultSet rs = ps.getGeneratedKeys();
		if (rs.next()) {
			sourcefile.setId(rs.getInt(1));
		}
		ps.close();
	}

	/** Bringt eine Datenbank mit der Version 1 auf Version2 */
	private void upgradeV1_TO_V2() throws SQLException {
		logger.info("Datenbankupgrade: Version 1 -> Version 2");
		String sql;
		// Panelfiletabelle hinzufügen
		sql = "CREATE TABLE PUBLIC.PANELFILES(" + "ID INTEGER GENERATED BY DEFAULT AS IDENTITY(START WITH 0) NOT NULL PRIMARY KEY,"
				+ "PATH VARCHAR(255) NOT NULL," + "FILENAME VARCHAR(255) NOT NULL,"
				+ "FILETYPE INTEGER DEFAULT 1 NOT NULL," + "MD5SUM VARCHAR(255) NOT NULL,"
				+ "NEEDMERGE BOOLEAN DEFAULT FALSE NOT NULL," + "UNIQUE(PATH,FILENAME))";
		connection.createStatement().execute(sql);

		// Version eintrag in DB erhöhen
		sql = "UPDATE OPTIONS SET VALUE=2 WHERE KEY='dbversion'";
		connection.createStatement().execute(sql);
	}

	private void upgradeV2_TO_V3() throws SQLException {
		logger.info("Datenbankupgrade: Version 2 -> Version 3");
		String sql;
		// Spalte filesize zu sourcefiles-Tabelle hinzufügen
		sql = "ALTER TABLE SOURCEFILES ADD FILESIZE INTEGER DEFAULT 0 NOT NULL BEFORE COPYFILE";
		connection.createStatement().execute(sql);

		// Spalte filesize zu panelfiles-Tabelle hinzufügen
		sql = "ALTER TABLE PANELFILES ADD FILESIZE INTEGER DEFAULT 0 NOT NULL BEFORE FILETYPE";
		connection.createStatement().execute(sql);

		// Version eintrag in DB erhöhen
		sql = "UPDATE OPTIONS SET VALUE=3 WHERE KEY='dbversion'";
		connection.createStatement().execute(sql);
	}

	private void upgradeV3_TO_V4() throws SQLException {
		logger.info("Datenbankupgrade: Version 3 -> Version 4");
		String sql;
		// Spalte lastModified zu sourcefiles-Tabelle hinzufügen
		sql = "ALTER TABLE SOURCEFILES ADD LASTMODIFIED BIGINT DEFAULT 0 NOT NULL BEFORE COPYFILE";
		connection.createStatement().execute(sql);

		// Spalte lastModified zu panelfiles-Tabelle hinzufügen
		sql = "ALTER TABLE PANELFILES ADD LASTMODIFIED BIGINT DEFAULT 0 NOT NULL BEFORE FILETYPE";
		connection.createStatement().execute(sql);

		// Version eintrag in DB erhöhen
		sql = "UPDATE OPTIONS SET VALUE=4 WHERE KEY='dbversion'";
		connection.createStatement().execute(sql);
	}
}
