package de.renvofen.dms.compiler.db;

/**
 * Fehler beim Zugriff auf die Datenbank.
 */
public class DatabaseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DatabaseException(String message)
	{
		super(message);
	}

	public DatabaseException(Throwable cause)
	{
		super(cause);
	}
}
