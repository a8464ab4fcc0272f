package net.sqlcipher;

/**
 * Stand-in for SQLCipher's SQLException (SQLCipher is not used here: its native libraries cannot
 * load under Robolectric). The stand-in database in net.sqlcipher.database hands every call on to
 * android.database.sqlite and throws this in place of the android.database.SQLException it gets,
 * so the project's catch blocks see the type they name.
 */
public class SQLException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SQLException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
