package unnamed;

/**
 * Listener of a PromptScreen prompt.
 */
public interface KeyHandler {

	/**
	 * action 1 is yes, 2 no and 0 any other key. The prompt closes when this returns true.
	 */
	boolean handleKey(int action);
}
