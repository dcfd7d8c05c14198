/**
 * Holds one map trigger's kind, enabled flag and script file name.
 */
public final class Trigger {
	public int kind;

	public boolean active;

	public String scriptFileName;
}
