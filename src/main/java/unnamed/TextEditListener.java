package unnamed;

public interface TextEditListener {

	/** Called once the text is confirmed, with the game screen already showing. */
	void onEditFinished(TextEditScreen screen, byte mode);
}
