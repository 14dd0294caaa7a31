import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements Screen {
	static MainCanvas canvas = null;
	int lineMode = 3;
	Player2 player;
	boolean battleOver = false;
	int menuIndex = 0;
	String[] items;
	Vector activeBuffs = new Vector(3);
	int labelEndX = 0;
	Vector dialogs = new Vector();
	boolean linesChanged;
	int lineCount = 0;
	Vector chatLog = new Vector();
	boolean dialogVisible;
	String[] bottomLines = null;
	boolean bottomActive;
	int bottomStep = 0;
	int bottomHeight = 0;
	int bottomOffset = 0;
	String caption;
	boolean captionSet;
	int captionWidth = 0;
	int captionState = 0;
	int captionX = 0;
	Image bannerImage = null;
	Image bannerImage2 = null;
	int move33counter = 0;
	int move33x = 0;
	int move33speed = 0;
	String[] textLines = null;
	String endText;
	/**
	 * Line spacing is capped at 18 pixels for large fonts.
	 */
	int lineHeight = MainCanvas.fontHeight > 18 ? 18 : MainCanvas.fontHeight;
	int alignment;
	Image headImage;
	int animFrame;
	int charIndex;
	int animStep;
	int gridMode = 0;
	int cellSize = 40;
	int columns = 0;
	int gridRows = 0;
	int[] columnWidths = null;
	int cellGap = 10;
	int animPhase = 0;
	static Image arrowIcon;
	Image arrowImage;
	int moveDelay;

	/**
	 * Values other than 0 and 1 leave the flag unchanged.
	 */
	public void setMenuVisible(int visible) {
		if (visible == 0) {
			player.transformUnlocked = false;
		} else if (visible == 1) {
			player.transformUnlocked = true;
		}
	}

	public void loadBanner(String imagePath) {
		bannerImage2 = null;
		bannerImage = null;
		bannerImage2 = GameUtil.loadImage(bannerImage2, "/cg/movecg.png");
		bannerImage = GameUtil.loadImage(bannerImage, imagePath);
		move33counter = 0;
		move33x = 0;
		move33speed = 20;
	}

	public void drawBanner(Graphics graphics) {
		if (bannerImage == null) {
			return;
		}
		int bimgWidth = bannerImage2.getWidth();
		int bimgHeight = bannerImage2.getHeight();
		// Two extra tiles keep the strip covering the full width while it is shifted left by
		// move33counter.
		for (int i = 0; i < (canvas.canvasWidth / bimgWidth) + 2; i++) {
			graphics.drawImage(bannerImage2, (bimgWidth * i) - move33counter,
					(canvas.canvasHeight - bimgHeight) / 2, 0);
		}
		graphics.drawImage(bannerImage, move33x, (canvas.canvasHeight + bimgHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Returns true while a banner is still animating and false once it has been cleared.
	 */
	public boolean updateBanner() {
		if (bannerImage == null) {
			return false;
		}
		move33counter += 15;
		if (move33counter >= bannerImage2.getHeight()) {
			move33counter = 0;
		}
		// The speed halves each call (20, 10, 5, 2, 1, 0), so the image slides in by 20+10+5+2+1 =
		// 38 pixels. It then drifts left 3 pixels per call, and after 14 calls it passes -3 and
		// both images are dropped, which stops drawBanner.
		if (move33speed > 0) {
			move33x += move33speed;
			move33speed /= 2;
		} else {
			move33x -= 3;
			if (move33x <= -3) {
				bannerImage = null;
				bannerImage2 = null;
			}
		}
		return true;
	}

	public void addLine(String line) {
		if (lineCount == 0) {
			lineMode = 4;
		}
		dialogs.addElement(line);
		linesChanged = true;
	}

	/**
	 * Each label is stored as {text, x as a string}. A new label starts 20 pixels past the end of
	 * the previous one, or at labelEndX if that is further right. An empty list resets the
	 * position to 0.
	 */
	public void addLabel(String label) {
		int width = labelEndX;
		if (activeBuffs.size() == 0) {
			width = labelEndX = 0;
		} else {
			String[] prevLabel = (String[]) activeBuffs
					.elementAt(activeBuffs.size() - 1);
			if (Integer.parseInt(prevLabel[1])
					+ MainCanvas.font.stringWidth(prevLabel[0]) + 20 > labelEndX) {
				width = Integer.parseInt(prevLabel[1])
						+ MainCanvas.font.stringWidth(prevLabel[0]) + 20;
			}
		}
		String[] newLabel = { label, String.valueOf(String.valueOf(width))
				.concat("") };
		activeBuffs.addElement(newLabel);
	}

	public void setText(String text, boolean multiple) {
		// An active text is only replaced when multiple is true. New text starts below the screen,
		// at canvasHeight.
		if (!bottomActive || multiple) {
			bottomActive = true;
			bottomLines = GameUtil.wrapText(text, canvas.canvasWidth - 40, canvas);
			if (bottomLines == null) {
				int i = 0;
				i++;
			}
			bottomStep = 2;
			bottomHeight = 0;
			bottomOffset = canvas.canvasHeight;
		}
	}

	public void addWrappedText(String text) {
		chatLog.addElement(GameUtil.wrapText(text, canvas.canvasWidth - 40, canvas));
		dialogVisible = true;
	}

	public void setCaption(String title, boolean multiple) {
		// An active caption is only replaced when multiple is true. It starts just off the right
		// edge.
		if (!captionSet || multiple) {
			captionSet = true;
			caption = title;
			captionWidth = MainCanvas.font.stringWidth(caption);
			captionX = canvas.canvasWidth;
			captionState = 2;
		}
	}

	public void drawGrid(Graphics graphics) {
		paint(graphics);
		switch (gridMode) {
		case 0:
		case 1:
			graphics.setColor(0, 0, 0);
			for (int x = 0; x <= columns; x++) {
				for (int y = 0; y <= gridRows; y++) {
					graphics.fillRect((x * cellGap) - (cellGap / 2),
							(y * cellGap) - (cellGap / 2), cellSize, cellSize);
				}
			}
			break;
		case 2:
		case 3:
			graphics.setColor(0, 0, 0);
			for (int x = 0; x <= columns; x++) {
				graphics.fillRect((x * cellGap) - (cellGap / 2), 0, cellSize,
						canvas.canvasHeight);
			}
			break;
		case 4:
		case 5:
			graphics.setColor(0, 0, 0);
			for (int y = 0; y <= gridRows; y++) {
				graphics.fillRect(0, (y * cellGap) - (cellGap / 2),
						canvas.canvasWidth, cellSize);
			}
			break;
		case 6:
		case 7:
		case 8:
		case 9:
			graphics.setColor(0, 0, 0);
			// Modes 6 to 9 need columnWidths to hold at least columns entries.
			for (int x = 0; x < columns; x++) {
				graphics.fillRect((x * cellGap) - (cellGap / 2), 0,
						columnWidths[x], canvas.canvasHeight);
			}
			break;
		default:
			break;
		}
	}

	void drawItems(Graphics g) {
		paint(g);
		// Example: 4 items at lineHeight 18 give an 82 pixel panel, centred vertically.
		int i = (items.length * lineHeight) + 10;
		GameUtil
				.drawPanel(g, 0, (canvas.canvasHeight - i) / 2, canvas.canvasWidth, i,
						true, 2);
		for (int x = 0; x < items.length; x++) {
			g.drawString(items[x], (canvas.canvasWidth - MainCanvas.font
					.stringWidth(items[x])) / 2,
					((canvas.canvasHeight - i) / 2) + 5 + (x * lineHeight), 0);
		}
		int arrowX = (canvas.canvasWidth / 2)
				+ (MainCanvas.font.stringWidth(items[menuIndex]) / 2) + 10;
		// The arrow is kept at least 33 pixels from the right edge.
		g.drawImage(arrowIcon, arrowX > (canvas.canvasWidth - 30) - 3 ? (canvas.canvasWidth - 30) - 3
				: arrowX, ((canvas.canvasHeight - i) / 2) + 10 + (menuIndex * lineHeight),
				0);
	}

	void drawDialog(Graphics g) {
		paint(g);
		// slide the head image back towards its resting position
		if (moveDelay > 0) {
			moveDelay -= 5;
			if (moveDelay < 0)
				moveDelay = 0;
		} else if (moveDelay < 0) {
			moveDelay += 5;
			if (moveDelay > 0)
				moveDelay = 0;
		}
		int i = (lineHeight * 2) + 14;
		if (headImage != null) {
			g
					.drawImage(headImage, ((alignment != 0 && alignment != 7) ? canvas.canvasWidth
							- headImage.getWidth() : 0)
							+ moveDelay, canvas.canvasHeight - i
							- headImage.getHeight(), 0);
		}
		// The panel grows over three frames (a quarter, then half, then full height). The first
		// two frames return early, so no text is drawn until the panel is full.
		if (animPhase == 0) {
			GameUtil.drawPanel(g, 0, canvas.canvasHeight - (i / 4),
					canvas.canvasWidth, i / 4, true, 1);
			animPhase++;
			return;
		} else if (animPhase == 1) {
			GameUtil.drawPanel(g, 0, canvas.canvasHeight - (i / 2),
					canvas.canvasWidth, i / 2, true, 1);
			animPhase++;
			return;
		} else if (animPhase == 2) {
			GameUtil.drawPanel(g, 0, canvas.canvasHeight - i, canvas.canvasWidth, i,
					true, 1);
		}
		if (!endText.equals("")) {
			GameUtil.drawPanel(
					g,
					(alignment != 0 && alignment != 7) ? 0 : canvas.canvasWidth
							- MainCanvas.font.stringWidth(endText) - 20
							- 1,
					(canvas.canvasHeight - i) - MainCanvas.fontHeight - 11,
					MainCanvas.font.stringWidth(endText) + 20,
					MainCanvas.fontHeight + 10, true, 3);
			g.setColor(0);
			g
					.drawString(
							endText,
							(alignment != 0 && alignment != 7) ? 10
									: canvas.canvasWidth
											- MainCanvas.font
													.stringWidth(endText)
											- 10,
							(canvas.canvasHeight - i) - MainCanvas.fontHeight - 6,
							0);
		}
		if (textLines == null) {
			return;
		}
		g.setColor(0xffffff);
		// Draws lines animStep..animFrame, showing only the first charIndex characters of the last
		// one. Drawing stops at the first null line.
		for (int x = animStep; x <= animFrame; x++) {
			if (x == animFrame) {
				if (textLines[animFrame] == null) {
					return;
				}
			} else {
				if (textLines[x] == null) {
					return;
				}
			}
			GameUtil
					.drawText(
							canvas,
							g,
							x == animFrame ? textLines[animFrame].substring(0, charIndex)
									: textLines[x],
							10,
							(canvas.canvasHeight - i) + 7 + (lineHeight * (x - animStep)), 0);
		}
		if (battleOver) {
			// The x offset steps 0, 1, 2 and changes every third frame, making the arrow jitter.
			g.drawImage(arrowImage, canvas.canvasWidth + (canvas.frameCounter / 3)
					% 3, canvas.canvasHeight,
					Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

}
