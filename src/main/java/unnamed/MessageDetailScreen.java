package unnamed;

public final class MessageDetailScreen extends BaseScreen {

	/**
	 * Current message being displayed.
	 */
	public static MessageRecord message;

	private ItemPanel optionsMenu;

	/**
	 * State to return to when leaving this screen.
	 */
	public static byte returnState;

	/**
	 * The constructor reads the static message, so it must be set first. Construction blocks the
	 * calling thread for 600 ms.
	 */
	public MessageDetailScreen() {
		try {
			Thread.sleep(600L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		final String titleText;
		final String timeText;
		final int y;
		ListMenu panel;
		Item header;
		titleText = message.title;
		timeText = "\u0412\u0440\u0435\u043c\u044f:" + Util.formatTime(message.time);
		y = this.contentY;
		panel = new ListMenu();

		panel.font = Fonts.base;
		// The header row is 25 px tall and holds title and time. The body below starts at contentY
		// + 25 to match.
		panel.setBounds(0, y, this.width, 25);
		panel.enabled = false;

		header = new TextItem(titleText, Fonts.label, 10);
		header.height = 25;
		header.y = y;
		panel.addItem(header);
		header.x = 10;
		header = new TextItem(timeText, Fonts.label, 10);
		header.height = 25;
		header.y = y;
		panel.addRow(header);
		panel.active = false;
		this.addItem(panel);
		// Body text wraps at ten elevenths of the content width, e.g. 220 px -> 200 px.
		this.optionsMenu = ItemPanel.create(
			message.content,
			(this.contentWidth * 10) / 11,
			0
		);
		this.optionsMenu.font = Fonts.base;
		this.optionsMenu.setBounds(
			this.contentX,
			this.contentY + 25,
			this.contentWidth,
			this.contentHeight
		);

		header = new Item(0x3F760A, "\u041e\u0442\u0432\u0435\u0442\u0438\u0442\u044c", this.optionsMenu.font);

		this.optionsMenu.addItem(header);
		header.x = (this.contentWidth * 3) / 8;
		// The order of focusables fixes the selected index: 0 is the first action added here, 1
		// the second.
		this.optionsMenu.focusables.addElement(this.optionsMenu.elements.lastElement());
		header = new Item(0x3F760A, "\u0423\u0434\u0430\u043b\u0438\u0442\u044c", this.optionsMenu.font);

		this.optionsMenu.addAction(header);
		header.x += 10;
		this.optionsMenu.focusables.addElement(this.optionsMenu.elements.lastElement());
		this.addItem(this.optionsMenu);
		this.optionsMenu.active = true;
		this.optionsMenu.selected = 0;
	}

	public final void handleInput() {
		super.handleInput();
		// Key 98 returns to the state saved in returnState. Key 99 goes back one step instead.
		if (Keys.key == 98) {
			GameState.navigator.nextState = MessageDetailScreen.returnState;
			return;
		}
		if (Keys.key == 99) {
			GameState.goBack();
			return;
		}
		if (this.optionsMenu.active) {
			this.optionsMenu.active = true;
			this.optionsMenu.handleInput();
			return;
		}
	}

	public final void onItemEvent(final Object source, final int type) {
		super.onItemEvent(source, type);
		if (source == this.optionsMenu) {
			int selected = this.optionsMenu.selected;
			DeleteConfirmDialog prompt;
			// Index 0 sets phase 16 and moves to state 17. Any other index puts a confirmation
			// into dialog slot 1.
			if (selected == 0) {
				Flow.nextPhase = 16;
				GameState.navigator.nextState = 17;
				return;
			}
			prompt = new DeleteConfirmDialog(this);
			prompt.setQuestion("\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u0435 \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0435?");
			GameState.dialogs[1] = prompt;
		}
	}

}
