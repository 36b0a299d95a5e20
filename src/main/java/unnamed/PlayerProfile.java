/*
 * Four text fields of a player: full name, alias, nickname and status.
 */
package unnamed;

public final class PlayerProfile {

	public String fullName;

	public String alias;

	public String nickname;

	public String status;
}
