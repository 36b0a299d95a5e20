package unnamed;

/**
 * The key the community screens read. key and action both hold the MIDP game action of the
 * pressed key, or 98 for the left and 99 for the right soft key.
 */
public final class Keys {

	public static int key;

	public static int action;

	/** Last step reached while reading messages, kept for tracing. */
	public static String traceTag;
}
