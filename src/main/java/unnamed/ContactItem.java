package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContactItem extends ImageItem {

	/**
	 * These images load once, when the class initialises.
	 */
	private static Image defaultHead = ImageLoader.load("/res/head.png");
	public static Image headSelected = ImageLoader.load("/res/head_s.png");
	public static Image achieveIcon = ImageLoader.load("/res/achieve_icon.png");
	public static Image unreadIcon;
	public static Image lockIcon = Util.toGray(ImageLoader.load("/res/lock.png"));

	public PlayerProfile profile;

	static {
		unreadIcon = ImageLoader.load("/res/unreadMsg.png");
	}

	private Image headImage;

	/**
	 * Without a GameState profile, a fixed placeholder profile is shown. The avatar falls back to
	 * defaultHead when loading returns null.
	 */
	public ContactItem(final int y, final int width) {
		super(y, width);
		if (GameState.profile == null) {
			this.profile = new PlayerProfile();
			this.profile.fullName = "\u0414\u0438\u043d\u0433-\u0414\u043e\u043d\u0433";
			this.profile.alias = "\u0426\u0437\u044f\u043d\u0441\u0443";
			this.profile.nickname = "\u041d\u0430\u043d\u043a\u0438\u043d";
			this.profile.status = "\u0421\u0447\u0430\u0441\u0442\u043b\u0438\u0432\u044b\u0439";
		} else {
			this.profile = GameState.profile;
		}
		this.headImage = ImageLoader.load(GameState.avatarPath);
		if (this.headImage == null) {
			this.headImage = defaultHead;
		}
		this.setIcon(this.headImage);
		this.buildText();
	}

	public final ItemPanel buildText() {
		final ItemPanel panel = new ItemPanel();

		panel.font = Fonts.base;
		// The first call gives the empty panel its bounds. The second runs after layout, so height
		// and centring use the filled panel.
		this.layoutWith(panel);
		panel.rowGap = 10;
		Item nameItem = panel.addText(this.profile.fullName, 0x3F760A);
		// This marker sits right after the name on the same line. It is added straight to elements
		// and focusables, so it is reachable by focus.
		Item item = new Item(0x3F760A, "(\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u043e)");
		item.x = nameItem.x + nameItem.width;
		item.y = nameItem.y;
		item.height = nameItem.height;
		item.width = panel.font.stringWidth("(\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u043e)");
		panel.elements.addElement(item);
		panel.focusables.addElement(item);
		panel.active = false;
		panel.layout();
		this.layoutWith(panel);
		return panel;
	}

	public final void paintItem(final Graphics g) {
		// Fills a light grey background before the icon and text are drawn.
		this.fillBackground(g, 0xECECEC);
		super.paintItem(g);
	}
}
