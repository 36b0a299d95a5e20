package unnamed;

public final class MessageRecord {

	public String key;

	public String title;

	/** Sending time in ms. */
	public long time;

	public String content;

	/** 1 unread, 0 read. */
	public int status;
}
