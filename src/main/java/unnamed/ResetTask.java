package unnamed;

import java.util.TimerTask;

/** Closes the prompt that PromptScreen.startDelayed opened. */
final class ResetTask extends TimerTask {

	public final void run() {
		PromptScreen.resetState();
	}
}
