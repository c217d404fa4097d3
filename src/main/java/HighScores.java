import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class HighScores {
	/**
	 * Height of the edit boxes.
	 */
	private int cellHeight;
	/**
	 * X position of the title.
	 */
	private int titleX;
	/**
	 * Color of all text on the title line.
	 */
	private int titleColor;
	/**
	 * Y position of the title.
	 */
	public int titleY;
	/**
	 * X position of the player name edit box.
	 */
	private int bodyX;
	/**
	 * Width of the player name edit box.
	 */
	private int bodyW;
	/**
	 * Y position of the player tag label and of message lines.
	 */
	private int footerY;
	/**
	 * X position of the player tag label.
	 */
	private int footerX;
	/**
	 * Color of the player tag label.
	 */
	private int footerColor;
	/**
	 * Y position of the player name edit box.
	 */
	public int bodyY;
	/**
	 * X position of the player tag edit box.
	 */
	private int listX;
	/**
	 * Width of the player tag edit box.
	 */
	private int listW;
	/**
	 * Y position of the player tag edit box.
	 */
	private int listY;
	/**
	 * Current screen and what keys do:
	 * <br>0 ... player name form
	 * <br>1 ... player name and player tag form
	 * <br>2 ... high score table
	 * <br>3, 5, 8 ... message with a progress bar
	 * <br>4, 6, 7 ... message closed by any key
	 */
	public int mode;
	/**
	 * Width of the screen.
	 */
	private int panelWidth;
	/**
	 * Height of the screen.
	 */
	private int panelHeight;
	/**
	 * X coordinate of the progress bar clipping area.
	 */
	private int clipX;
	/**
	 * Y coordinate of the progress bar clipping area.
	 */
	private int clipY;
	/**
	 * Width of the progress bar clipping area.
	 */
	private int clipW;
	/**
	 * Color of the progress bar squares.
	 */
	private int gridColor = 0xFFFFFF;
	/**
	 * Width and height of a progress bar square.
	 */
	private int cellSize;
	/**
	 * X position of the area of a table that is displayed to a player with a high score table.
	 */
	private int viewX;
	/**
	 * Y position of the area of a table that is displayed to a player with a high score table.
	 */
	private int viewY;
	/**
	 * Width of the area of a table that is displayed to a player with a high score table.
	 */
	private int viewW;
	/**
	 * Height of the area of a table that is displayed to a player with a high score table.
	 */
	private int viewH;
	/**
	 * Index of the text drawn below the high score table.
	 */
	private int keyTextIndex;
	/**
	 * Record ids of the stored tables, -1 while a table is not stored yet.
	 */
	private int[] recordIds;
	/**
	 * Ids of the rows assigned by the server, -1 while the server knows nothing about a row.
	 */
	private int[][] ranks;
	/**
	 * Displayed positions of the rows, -1 where no position is shown.
	 */
	private int[][] positions;
	/**
	 * Whether the n-th row of each table holds a score made on this device.
	 */
	private boolean[][] filled;
	/**
	 * Whether the n-th row of each table came from the server or may not be submitted.
	 */
	private boolean[][] locked;
	/**
	 * Arrays of 9 members each telling for each high score table the names of their n-th rows.
	 */
	private String[][] names;
	/**
	 * Arrays of 9 members each telling for each high score table the tags of their n-th rows (same names must have same tag).
	 */
	private String[][] tags;
	/**
	 * Arrays of 9 members each telling for each high score table the scores of their n-th rows.
	 */
	private int[][] scores;
	/**
	 * Wrapped lines of the current message.
	 */
	private Vector rows;
	/**
	 * Draws frames and supplies the texts.
	 */
	private Paintable menu;
	/**
	 * Font of all texts.
	 */
	public Font font;
	/**
	 * Which table is currently being shown.
	 */
	public int tableIndex;
	/**
	 * Row in the high score table which is now selected.
	 */
	private int selectedRow;
	/**
	 * Number of tables with high scores.
	 */
	private int tableCount;
	private StringBuffer nameBuf = new StringBuffer();
	private StringBuffer tagBuf = new StringBuffer();
	private int blinkPhase = 2;
	private String pendingInput;
	private String gameId;
	/**
	 * 0 ... edting player name<br>1 ... editing player tag
	 */
	private int editField;
	/**
	 * Index in the focused buffer where the next char goes; it is also the buffer length while
	 * typing.
	 */
	private int caretPos;
	private int rowHeight;
	/**
	 * Name of the last entry, offered in the next form and stored after each table's rows.
	 */
	private String lastName = "";
	private boolean leftPressed;
	private boolean rightPressed;
	private String baseUrl = "http://scores.example/scoreservice.php?a=";
	private String okPrefix = "ss:OK";
	private String errPrefix = "ss:ER";

	private int countFilled() {
		int count = 0;
		for (int i = 8; i >= 0; i--) {
			if (filled[tableIndex][i]) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Blocked when the score does not beat row 8 and 3 or more rows are already local. Zero or
	 * negative scores are never accepted. Example: table 0 defaults end at 110.
	 */
	public final boolean canSubmit(int ownScore) {
		if (scores[tableIndex][(9 - 1)] >= ownScore && countFilled() >= /*MIN_FILLED_RECORDS_FOR_BLOCK*/3) {
			return false;
		}
		if (ownScore <= 0) {
			return false;
		}
		return true;
	}

	public HighScores(String gameId, Paintable paintable, Font font, int viewX, int viewY, int viewW, int viewH) {
		super();

		Log.log("ScorePosting - in");

		this.gameId = gameId;
		menu = paintable;
		this.font = font;
		mode = /*HS_TABLE*/2;
		tableCount = 3;
		this.viewX = viewX;
		this.viewY = viewY;
		this.viewW = viewW;
		this.viewH = viewH;
		keyTextIndex = 10;
		pendingInput = "";

		int i, j;

		// Integer division first keeps the square a multiple of 5. Example: viewW 176 gives 3 * 5
		// = 15.
		cellSize = viewW / 50 * 5;
		recordIds = new int[tableCount];
		ranks = new int[tableCount][9];
		positions = new int[tableCount][9];
		filled = new boolean[tableCount][9];
		locked = new boolean[tableCount][9];
		names = new String[tableCount][9];
		tags = new String[tableCount][9];
		scores = new int[tableCount][9];
		for (i = 0; i < tableCount; i++) {
			recordIds[i] = -1;
			for (j = 0; j < 9; j++) {
				// server knows nothing about this row
				ranks[i][j] = -1;
				positions[i][j] = j + 1;
				// default values
				names[i][j] = "GAMER";
				tags[i][j] = "";
				// Example: table 0 runs from 190 down to 110, table 2 from 390 down to 310.
				scores[i][j] = (9 - j) * 10 + (i + 1) * 100;
				filled[i][j] = false;
				locked[i][j] = true;
			}
		}
		// loadScores works on tableIndex, so it is set before each load and reset to 0 afterwards.
		// lastName ends up as read from the last table loaded.
		loadScores();
		for (i = 1; i < tableCount; ++i) {
			tableIndex = i;
			loadScores();
		}
		tableIndex = 0;
		panelWidth = GameConfig.screenWidth;
		panelHeight = GameConfig.screenHeight;
		// Height of the edit boxes and of the table rows
		cellHeight = font.getHeight() + 6;
		rowHeight = font.getHeight() + 6;
		bodyX = 10;
		titleX = bodyX;
		setTitleY(0);
		listX = 10;
		footerX = listX;
		// The tag label sits below the name box: 6 px border, one font height, and a 3 px gap.
		setListY(bodyY + 6/*border*/ + font.getHeight() + 3);
		if (listY + 6/*border*/ + font.getHeight() < panelHeight - rowHeight) {
			// Free room at the bottom: move both edit boxes down by a row
			int vertMargin = rowHeight;
			setTitleY(vertMargin);
			setListY(footerY + vertMargin * 2);
		}
		titleColor = 0x12D31;
		clipX = cellSize + 2;
		clipY = bodyY;
		clipW = panelWidth - cellSize * 2 - 4;
		bodyW = panelWidth - 20;
		footerColor = 0x12D31;
		listW = panelWidth - 20;

		Overlay.init(viewW, font);

		Log.log("ScorePosting - out");
	}

	public final void resetTable() {
		for (int i = 0; i < tableCount; i++) {
			for (int j = 0; j < 9; j++) {
				names[i][j] = "GAMER";
				scores[i][j] = (9 - j) * 10 + (i + 1) * 100;
			}
		}
		// Only the current table is saved before all stores are deleted. The ids are reset so the
		// next save adds a new record. An exception skips the remaining tables.
		saveScores();
		try {
			for (int i = 0; i < 3; i++) {
				recordIds[i] = -1;
				RecordStore.deleteRecordStore("HS" + i);
			}
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Inserts an unlocked local placeholder row with lastName and opens the name form on it.
	 */
	public final void startEntry(int ownScore) {
		if (canSubmit(ownScore)) {
			setMode(/*HS_FORM*/0);
			insertScore(-1, lastName, "", ownScore, true, false);
			setEntry(names[tableIndex][selectedRow], tags[tableIndex][selectedRow], 0);
			keyTextIndex = 2;
		}
	}

	public final void paint(Graphics graphics) {
		switch (mode) {
		case /*HS_FORM*/0:
		case /*HS_TAG_FORM*/1:
			// Cycles 2, 1, 0, -1, -2 over five frames. The name caret shows for 2 of them and the
			// tag caret for 3.
			if (blinkPhase > -2) {
				--blinkPhase;
			} else {
				blinkPhase = 2;
			}
			menu.paintPanel(graphics);
			if (menu.isActive()) {
				graphics.setFont(font);
				boolean focused = (editField == 0);
				graphics.setColor(titleColor);
				graphics.drawString(menu.textAt(0), titleX + 3, titleY, Graphics.TOP | Graphics.LEFT);
				menu.paintEditBox(graphics, bodyX, bodyY, bodyW, cellHeight);
				graphics.drawString(nameBuf.toString(), bodyX + 3,
						bodyY + 3, Graphics.TOP | Graphics.LEFT);
				if (focused && blinkPhase > 0) {
					// Caret
					graphics.fillRect(bodyX + 3 + font.stringWidth(nameBuf
							.toString()), bodyY + 3, 2, font.getHeight());
				}
				if (mode == /*HS_TAG_FORM*/1) {
					graphics.setFont(font);
					boolean tagFocused = (editField == 1);
					graphics.setColor(footerColor);
					graphics.drawString(menu.textAt(1), footerX + 3, footerY, Graphics.TOP | Graphics.LEFT);
					menu.paintEditBox(graphics, listX, listY, listW, cellHeight);
					graphics.drawString(tagBuf.toString(),
							listX + 3, listY + 3, Graphics.TOP | Graphics.LEFT);
					// Caret
					if (tagFocused && blinkPhase >= 0) {
						graphics.fillRect(listX + 3 + font.stringWidth(tagBuf
								.toString()), listY + 3, 2, font.getHeight());
					}
				}
				Overlay.setArrows(leftPressed, rightPressed);
				Overlay.setCenterY(Common.screenHeight >> 1);
				Overlay.paint(graphics);
			}
			paintRightKey(graphics, menu.textAt(caretPos == 0 ? 10 : 3));
			menu.paintLeftKey(graphics);
			break;
		case /*HS_TABLE*/2:
			menu.paintPanel(graphics);
			if (menu.isActive()) {
				int rowTop = rowHeight; // total row height wrt fonts
				// Room for the position numbers
				int posX = 3 + font.stringWidth("999") + 3;
				int y = 0; // vertical scroll offset

				// Keep the selected row inside the visible area
				if (rowTop * (selectedRow + 1) > viewH) {
					y += viewH - rowTop * (selectedRow + 1);
				}
				graphics.translate(viewX, viewY + y);
				graphics.setFont(font);
				// The clip is offset by -y so it stays over the view area after the translate.
				graphics.setClip(0, -y, viewW, viewH);
				boolean highscores = true;
				for (int hs = 0; hs < 9; ++hs) {
					int rowBottom = rowTop * hs;
					// The first gap in the positions is drawn as "..."
					if (highscores && hs < 8/*ensure you can access hs + 1*/
							&& (positions[tableIndex][hs + 1] == -1
							|| positions[tableIndex][hs + 1] > positions[tableIndex][hs] + 1)) {
						menu.paintCell(graphics, rowBottom, viewW, rowHeight, false,
								hs == selectedRow);
						graphics.drawString("...", posX, rowBottom
								+ 3, Graphics.TOP | Graphics.LEFT);
						highscores = false;
					} else {
						menu.paintCell(graphics, rowTop * hs, viewW, rowHeight,
								filled[tableIndex][hs], hs == selectedRow);
						if (positions[tableIndex][hs] != -1) {
							graphics.drawString(String.valueOf(
									positions[tableIndex][hs]), posX - 3, rowBottom
									+ 3, Graphics.TOP | Graphics.RIGHT);
						}
						graphics.drawString(names[tableIndex][hs], posX, rowBottom
								+ 3, Graphics.TOP | Graphics.LEFT);
						graphics.drawString(String.valueOf(scores[tableIndex][hs]),
								viewW - 3/*right indent*/
										- 3/*left indent*/,
								rowBottom + 3, Graphics.TOP | Graphics.RIGHT);
					}
				}
				// Restore any transformations
				graphics.translate(-viewX, -viewY - y);
			}
			// Undoes the table clip for the soft key label.
			graphics.setClip(0, 0, panelWidth, panelHeight);
			keyTextIndex = 10;
			paintRightKey(graphics, menu.textAt(keyTextIndex));
			break;
		case 3:
		case 5:
		case 8:
			menu.paintPanel(graphics);
			drawLines(graphics, footerY);
			// Squares alternate across the bar row; the clip limits them to the bar area.
			graphics.setClip(clipX, clipY, clipW, cellSize);
			// Every second square of the progress bar is filled
			boolean sw = true;
			graphics.setColor(gridColor);
			for (int parityX = 0; parityX <= panelWidth / cellSize; parityX++) {
				if (sw) {
					graphics.fillRect(cellSize * parityX, clipY,
							cellSize, cellSize);
				}
				sw = !sw;
			}
			break;
		case 4:
		case 6:
		case 7:
			menu.paintPanel(graphics);
			if (menu.isActive()) {
				drawLines(graphics, footerY);
			}
		}
	}

	private void drawLines(Graphics graphics, int horizontalLineY) {
		graphics.setFont(font);
		for (int line = 0; line < rows.size(); line++) {
			graphics.drawString((String) rows.elementAt(line),
					panelWidth >> 1,
					horizontalLineY,
					Graphics.TOP | Graphics.HCENTER);
			horizontalLineY += font.getHeight();
		}
	}

	private void paintRightKey(Graphics graphics, String label) {
		menu.paintRightKey(graphics, label);
	}

	/**
	 * The name box starts one font height below the title.
	 */
	private void setTitleY(int min) {
		titleY = min;
		bodyY = titleY + font.getHeight();
	}

	/**
	 * The tag box starts one font height below its label.
	 */
	public final void setListY(int i) {
		footerY = i;
		listY = footerY + font.getHeight();
	}

	protected final void handleKey(int gameKey) {
		boolean leftSoft = BubbleCanvas.isLeftKey(gameKey);
		boolean rightSoft = BubbleCanvas.isRightKey(gameKey);
		// A value matching no game action, so soft keys set no direction.
		int action = 9999;
		if (!leftSoft && !rightSoft) {
			action = MainMidlet.gameCanvas.getGameAction(gameKey);
		}
		// Digit keys 2, 8, 4 and 6 work like the direction keys.
		boolean up = action == Canvas.UP || gameKey == '2';
		boolean down = action == Canvas.DOWN || gameKey == '8';
		boolean left = action == Canvas.LEFT || gameKey == '4';
		boolean right = action == Canvas.RIGHT || gameKey == '6';
		switch (mode) {
		case /*HS_FORM*/0:
		case /*HS_TAG_FORM*/1:
			leftPressed = false;
			rightPressed = false;
			if (left) {
				leftPressed = true;
			} else if (right) {
				rightPressed = true;
			}
			Overlay.onKey();
			if (leftSoft) {
				// Input finished
				mode = -1;
				names[tableIndex][selectedRow] = nameBuf.toString();
				tags[tableIndex][selectedRow] = tagBuf.toString();
				lastName = names[tableIndex][selectedRow];
				saveScores();
				setMode(/*HS_TABLE*/2);
			}
			if (rightSoft) {
				// A non-empty field loses the char before the caret. On an empty field the form is
				// left, and the inserted row keeps the name it was inserted with.
				if ((editField == 0 ? nameBuf : tagBuf).length() != 0) {
					// Delete the character before the caret
					switch (this.editField) {
					case 0:
						if (caretPos > 0) {
							caretPos--;
							nameBuf.deleteCharAt(caretPos);
						}
						break;
					case 1:
						if (caretPos > 0) {
							caretPos--;
							tagBuf.deleteCharAt(caretPos);
						}
						break;
					}
				} else {
					// Go back
					saveScores();
					setMode(/*HS_TABLE*/2);
				}
			}
			// Only '5' or FIRE commits the char picked in Overlay.
			if (gameKey != '5' && action != Canvas.FIRE) {
				break;
			}
			pendingInput = Overlay.currentChar();
			// At most 8 characters; the last one is overwritten afterwards
			boolean append = true;
			// Allows up to 8 chars. Once caretPos is 8, further chars overwrite position 7.
			if (caretPos < 8) {
				caretPos++;
			} else {
				append = false;
			}
			switch (this.editField) {
			case 0:
				if (append) {
					nameBuf.append(pendingInput.charAt(0));
				} else {
					nameBuf.setCharAt(caretPos - 1, pendingInput.charAt(0));
				}
				break;
			case 1:
				if (append) {
					tagBuf.append(pendingInput.charAt(0));
				} else {
					tagBuf.setCharAt(caretPos - 1, pendingInput.charAt(0));
				}
				break;
			}
			break;
		case /*HS_TABLE*/2:
			if (leftSoft) {
				// Select the current row
				boolean sw = false;
				// The last row with a position, right before rows without one, is synced instead
				// of posted.
				if (selectedRow < 8/*selectedRow + 1 must fit into array bounds*/
						&& positions[tableIndex][selectedRow] != -1/*selectedRow has a position
								displayed in the table*/
						&& positions[tableIndex][selectedRow + 1] == -1/*the following row
										has no position shown*/) {
					sw = true;
				}
				// Locked rows are never posted; they start a server sync under a progress message.
				if (locked[tableIndex][selectedRow] || sw) {
					setMode(8);
					(new LoaderThread(this)).start();
					return;
				}
				// A tag is needed before posting. Without an agreed tag from other local rows,
				// mode 4 shows a message and any key opens the tag form.
				if (tags[tableIndex][selectedRow].equals("")) {
					// Take the tag used by the other local rows with the same name,
					// if they all agree on one
					String name = names[tableIndex][selectedRow];
					String suggestedTag = null;
					for (int tds = 0; tds < 9; ++tds) {
						if (filled[tableIndex][tds]
								&& names[tableIndex][tds].equals(name)
								&& !tags[tableIndex][tds].equals("")) {
							if (suggestedTag == null
									|| suggestedTag.equals(
											tags[tableIndex][tds])) {
								suggestedTag = tags[tableIndex][tds];
							} else {
								// Two different tags: no suggestion
								suggestedTag = null;
								break;
							}
						}
					}
					if (suggestedTag != null
							&& !suggestedTag.equals("")) {
						tags[tableIndex][selectedRow] = suggestedTag;
					} else {
						setMode(4);
						return;
					}
				}
				// The buffers carry the row to RecordSaveThread through nameBufOf and tagBufOf.
				nameBuf = new StringBuffer(names[tableIndex][selectedRow]);
				tagBuf = new StringBuffer(tags[tableIndex][selectedRow]);
				(new RecordSaveThread(this)).start();
				return;
			}
			if (rightSoft) {
				menu.closeTable();
			} else if (down) {
				if (selectedRow < 8) {
					selectedRow++;
				}
			} else if (up) {
				if (selectedRow > 0) {
					selectedRow--;
				}
			} else if (left) {
				// Try to select a different table
				if (tableIndex > 0) {
					tableIndex--;
				}
			} else if (right) {
				if (tableIndex < tableCount - 1) {
					tableIndex++;
				}
			}
			break;
		case 4:
			setMode(/*HS_TAG_FORM*/1);
			setEntry(names[tableIndex][selectedRow],
					tags[tableIndex][selectedRow], 1);
			return;
		case 6:
			setMode(/*HS_TABLE*/2);
			return;
		case 7:
			setMode(/*HS_TABLE*/2);
			break;
		}
	}

	protected static void releaseOverlay() {
		Overlay.release();
	}

	private void setEntry(String name, String tag, int button) {
		nameBuf = new StringBuffer(name);
		tagBuf = new StringBuffer(tag);
		editField = button;
		if (this.editField == 0) {
			caretPos = nameBuf.length();
		} else {
			caretPos = tagBuf.length();
		}
	}

	/**
	 * Message modes wrap their text to panelWidth - 20, which leaves 10 px on each side. Mode 8
	 * uses one unwrapped line.
	 */
	private void setMode(int mode) {
		this.mode = mode;
		switch (this.mode) {
		case 3:
			rows = wrapText(menu.textAt(6).toCharArray(), font, panelWidth - 20);
			break;
		case 4:
			rows = wrapText(menu.textAt(5).toCharArray(), font, panelWidth - 20);
			break;
		case 5:
			rows = wrapText(menu.textAt(9).toCharArray(), font, panelWidth - 20);
			break;
		case 6:
			rows = wrapText(menu.textAt(7).toCharArray(), font, panelWidth - 20);
			break;
		case 7:
			rows = wrapText(menu.textAt(8).toCharArray(), font, panelWidth - 20);
			break;
		case 8:
			rows = new Vector();
			rows.addElement(menu.textAt(12));
			break;
		}
	}

	/**
	 * lastWordBreak is the last space that still fit. When a word overflows, the line ends there.
	 * An overflowing newline is looked at again against the new line start.
	 */
	private static Vector wrapText(
			char[] text, Font textFont, int maxWidth) {
		// Breaks the text at spaces and newlines into lines narrower than maxWidth
		Vector wrap = new Vector();
		int len = text.length;
		int lastWordBreak = 0;
		int j = 0;
		for (int i = j; i < len; i++) {
			if (text[i] == ' ' || text[i] == '\n') {
				// Width of the characters between j and i
				if (textFont.charsWidth(text, j,
						i - j) < maxWidth) {
					if (text[i] == '\n') {
						wrap.addElement(new String(text, j, i - j));
						j = i + 1;
						lastWordBreak = j;
					} else {
						lastWordBreak = i;
					}
				} else {
					wrap.addElement(new String(text, j,
							lastWordBreak - j));
					j = lastWordBreak + 1;
					lastWordBreak = j;
					if (text[i] == '\n') {
						--i;
					}
				}
			}
		}
		// If the remaining tail is too wide, it is split once more at the last fitting space.
		if (j < len) {
			if (textFont.charsWidth(text, j,
					text.length - j) < maxWidth) {
				wrap.addElement(new String(text, j, len - j));
			} else {
				wrap.addElement(new String(text, j, lastWordBreak - j));
				wrap.addElement(new String(text, lastWordBreak + 1,
						text.length - lastWordBreak - 1));
			}
		}
		return wrap;
	}

	/**
	 * Returns -1 when there is no connection or the answer starts with errPrefix, 0 on okPrefix,
	 * and 1 for anything else. Request: "add,name,tag,recordName,score".
	 */
	private int postScore(int row) {
		StringBuffer request = new StringBuffer();
		request.append("add,").append(names[tableIndex][row]).append(",").append(
				tags[tableIndex][row]).append(",").append(recordName()).append(
				",").append(String.valueOf(scores[tableIndex][row]));
		char[] encoded = xorBytes(request.toString().toCharArray());
		String response = httpGet(baseUrl + toHex(encoded), true);
		if (response == null || response.startsWith(errPrefix)) {
			// Cannot connect or rejected
			return -1;
		} else if (response.startsWith(okPrefix)) {
			try {
				// The server id is stored for selectedRow, not for row. If the id fails to parse,
				// the rank stays unchanged but 0 is still returned.
				ranks[tableIndex][selectedRow] = Integer.parseInt(response.substring(okPrefix.length()));
			} catch (Exception e) {
				// ignored
			}
			return 0;
		}
		return 1;
	}

	private int findRank(int rm) {
		for (int i = 0; i < 9; i++) {
			if (ranks[tableIndex][i] == rm) {
				return i;
			}
		}
		return -1;
	}

	private void insertScore(int rm, String name, String tag, int score, boolean localLoaded, boolean loadedFromServer) {
		// Is the new score better?
		int improvementIndex = findInsertIndex(score);
		int filledCount = countFilled();
		// With few local rows (under 3 for a local score, up to 3 for a server row), the lowest
		// non-local row is dropped first so the new score can get in. At least 6 of the 9 rows are
		// non-local here, so the search always finds one.
		if ((localLoaded
				&& (filledCount < /*MIN_FILLED_RECORDS_FOR_BLOCK*/3))
				|| (!localLoaded && filledCount
				<= /*MIN_FILLED_RECORDS_FOR_BLOCK*/3)) {
			// Remove the lowest row that was not made on this device
			int i = 8;
			do {
				if (!filled[tableIndex][i]) {
					break;
				}
				i--;
			} while (i >= 0);
			// Pull up the rows below it
			for (int j = i; j < 8; j++) {
				ranks[tableIndex][j] = ranks[tableIndex][j + 1];
				positions[tableIndex][j] = -1;
				names[tableIndex][j] = names[tableIndex][j + 1];
				tags[tableIndex][j] = tags[tableIndex][j + 1];
				scores[tableIndex][j] = scores[tableIndex][j + 1];
				filled[tableIndex][j] = filled[tableIndex][j + 1];
				locked[tableIndex][j] = locked[tableIndex][j + 1];
			}
			// A zeroed last row lets any positive score find an insert index.
			scores[tableIndex][8] = 0;
			improvementIndex = findInsertIndex(score);
		}
		if (improvementIndex != -1) {
			// Push down
			for (int i = 7; i >= improvementIndex;) {
				ranks[tableIndex][i + 1] = ranks[tableIndex][i];
				positions[tableIndex][i + 1] = positions[tableIndex][i];
				names[tableIndex][i + 1] = names[tableIndex][i];
				tags[tableIndex][i + 1] = tags[tableIndex][i];
				scores[tableIndex][i + 1] = scores[tableIndex][i];
				filled[tableIndex][i + 1] = filled[tableIndex][i];
				locked[tableIndex][i + 1] = locked[tableIndex][i];
				--i;
			}
			// Put score in its place
			ranks[tableIndex][improvementIndex] = rm;
			positions[tableIndex][improvementIndex] = improvementIndex + 1;
			names[tableIndex][improvementIndex] = name;
			tags[tableIndex][improvementIndex] = tag;
			scores[tableIndex][improvementIndex] = score;
			filled[tableIndex][improvementIndex] = localLoaded;
			locked[tableIndex][improvementIndex] = loadedFromServer;
			// Auto-select inserted row
			selectedRow = improvementIndex;
			// Local rows at the bottom of the table (from row 7 on) get no position
			boolean exactRows = false;
			// Scanning from the bottom, a local row in rows 6 to 8 gets -1 only while no non-local
			// row has been seen below it. Example: local rows 7 and 8 with row 6 non-local give
			// -1, -1, and row 6 gets position 7.
			for (int row = 8; row >= 0; row -= 1) {
				if (row >= 6 && !exactRows && filled[tableIndex][row]) {
					positions[tableIndex][row] = -1;
				} else {
					positions[tableIndex][row] = row + 1;
				}
				if (!filled[tableIndex][row]) {
					exactRows = true;
				}
			}
		}
	}

	/**
	 * Works in place and returns the same array. The first char is XORed with the length, each
	 * later one with the previous plain char. Example: "ab" gives 0x61^2 = 0x63 and 0x62^0x61 =
	 * 0x03.
	 */
	private static char[] xorBytes(char[] arr) {
		// Each character is XORed with the previous plain one, the first with the length
		char fi = (char) arr.length;
		for (int j = 0; j < arr.length; j++) {
			int next = arr[j];
			arr[j] = (char) (arr[j] ^ fi);
			fi = (char) next;
		}
		return arr;
	}

	/**
	 * Only the low 8 bits of each char are kept, after a "0x" prefix. Example: {0x63, 0x03} gives
	 * "0x6303".
	 */
	private static String toHex(char[] arr) {
		// Two hex digits of the low byte of each character
		String result = "0x";
		for (int j = 0; j < arr.length; j++) {
			char hi = (char) ((arr[j] >> 4) & 0x0f);
			if (hi < 10) {
				result += (char) (hi + 0x30/* '0' */);
			} else {
				result += (char) ('A' + (hi - 10));
			}
			hi = (char) ((arr[j] & 0x0f));
			if (hi < 10) {
				result += (char) (hi + 0x30/* '0' */);
			} else {
				result += (char) ('A' + (hi - 10));
			}
		}
		return result;
	}

	/**
	 * Table 0 uses gameId alone; tables 1 and 2 append "2" and "3".
	 */
	private String recordName() {
		return gameId + (tableIndex > 0 ? String.valueOf(tableIndex + 1) : "");
	}

	/**
	 * Strictly greater, so a tied score goes below the existing equal ones. Returns -1 when the
	 * score does not beat row 8.
	 */
	private int findInsertIndex(int score) {
		for (int k = 0; k < 9; k++) {
			if (score > scores[tableIndex][k]) {
				return k;
			}
		}
		return -1;
	}

	/**
	 * Empty fields between separators are kept, but a trailing separator adds no empty element.
	 * Example: "a,,b" gives a, "", b; "a," gives a; "" gives nothing.
	 */
	private static Vector splitString(String text, char split) {
		Vector vector = new Vector();
		char[] ch = text.toCharArray();
		int curr = 0;
		for (int i = 0; i < ch.length; i++) {
			if (ch[i] == split) {
				String dst = new String(ch, curr, i - curr);
				curr = i + 1;
				vector.addElement(dst);
			}
		}
		if (curr < ch.length) {
			vector.addElement(new String(ch, curr, ch.length - curr));
		}
		return vector;
	}

	/**
	 * Returns null on any exception. Each byte becomes one char with no charset decoding. The
	 * stream is always read to the end, even when only five chars are kept.
	 */
	private static String httpGet(String url, boolean endWithEOF) {
		HttpConnection in = null;
		InputStream ins = null;
		int len;
		StringBuffer buf = new StringBuffer();
		try {
			in = (HttpConnection) Connector.open(url);
			if (in == null) {
				new Exception();
			}
			in.setRequestMethod(HttpConnection.GET);
			ins = in.openInputStream();
			while ((len = ins.read()) != -1) {
				// Only the first five characters are kept unless the whole response is wanted
				if (buf.length() < 5
						|| endWithEOF) {
					buf.append((char) len);
				}
			}
			Thread.yield();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (ins != null) {
					ins.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
		return buf.toString();
	}

	/**
	 * The store is opened without creating it, so a missing store falls into the catch, which
	 * writes the current values. The field order must match saveScores exactly.
	 */
	private void loadScores() {
		ByteArrayInputStream baif;
		RecordStore rms = null;
		try {
			// Open an existing store only
			rms = RecordStore.openRecordStore("HS" + tableIndex, false);
			RecordEnumeration re = rms.enumerateRecords(null, null, false);
			// The table is kept in the first record
			recordIds[tableIndex] = re.nextRecordId();
			byte[] ba;
			ba = rms.getRecord(recordIds[tableIndex]);
			baif = new ByteArrayInputStream(ba);
			DataInputStream dataIn = new DataInputStream(baif);
			for (int i = 0; i < 9; i++) {
				ranks[tableIndex][i] = dataIn.readInt();
				positions[tableIndex][i] = dataIn.readInt();
				names[tableIndex][i] = dataIn.readUTF();
				tags[tableIndex][i] = dataIn.readUTF();
				scores[tableIndex][i] = dataIn.readInt();
				filled[tableIndex][i] = dataIn.readBoolean();
				locked[tableIndex][i] = dataIn.readBoolean();
			}
			lastName = dataIn.readUTF();
			rms.closeRecordStore();
		} catch (Exception e) {
			// Store missing or unreadable: write the current values
			saveScores();
		} finally {
			try {
				rms.closeRecordStore();
			} catch (Throwable t) {
				// ignoring
			}
		}
	}

	/**
	 * Writes only the table at tableIndex; failures are silently dropped. recordIds decides
	 * between adding a record and overwriting one.
	 */
	public final void saveScores() {
		RecordStore rms = null;
		try {
			rms = RecordStore.openRecordStore("HS" + tableIndex, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(baos);

			for (int i = 0; i < 9; i++) {
				dout.writeInt(ranks[tableIndex][i]);
				dout.writeInt(positions[tableIndex][i]);
				dout.writeUTF(names[tableIndex][i]);
				dout.writeUTF(tags[tableIndex][i]);
				dout.writeInt(scores[tableIndex][i]);
				dout.writeBoolean(filled[tableIndex][i]);
				dout.writeBoolean(locked[tableIndex][i]);
			}
			dout.writeUTF(lastName);
			// If the record for this store doesn't exist yet, create now...
			if (recordIds[tableIndex] == -1) {
				recordIds[tableIndex] = rms.
						addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
			} else {
				// record for this store already exist. Update existing one
				rms.setRecord(recordIds[tableIndex], baos.toByteArray(),
						0, baos.toByteArray().length);
			}
			rms.closeRecordStore();
		} catch (Exception e) {
			// Error!
		} finally {
			try {
				rms.closeRecordStore();
			} catch (Throwable t) {
				// ignoring
			}
		}
	}

	/**
	 * Returns -1 only when no connection could be made, and 1 for any received answer, including
	 * an error answer. Server rows are expected as "id,name,score" separated by '|'.
	 */
	static int syncScores(HighScores hs) {
		StringBuffer request = new StringBuffer();
		request.append("synchronize,").append(",").append(",").append(
				hs.recordName());
		char[] encoded = xorBytes(request.toString().toCharArray());
		String response = httpGet(hs.baseUrl + toHex(encoded), true);
		/* response == null means that no connection could be established,
		 * otherwise something has definitely been received */
		if (response == null) {
			return -1;
		}
		if (response.startsWith(hs.okPrefix)) {
			Vector vDocuments = splitString(
					response.substring(hs.okPrefix.length()), '|');
			if (vDocuments.size() == 0) {
				return 1;
			}
			int filledCount = hs.countFilled();
			// Take only as many server rows as there is room for beside the local ones
			while (vDocuments.size() > 9 - filledCount) {
				vDocuments.removeElementAt(vDocuments.size() - 1);
			}
			for (int row = 0; row < vDocuments.size(); row++) {
				Vector doc = splitString((String) vDocuments.elementAt(row), ',');
				int rm = Integer.parseInt((String) doc.elementAt(0));
				String name = (String) doc.elementAt(1);
				int score = Integer.parseInt((String) doc.elementAt(2));
				// Server rows whose id is already in the table are skipped.
				int dt = hs.findRank(rm);
				if (dt == -1) {
					hs.insertScore(rm, name, "", score, false, true);
				}
			}
			// Ask the server for the positions of rows that have none shown
			String getposRequest =
					"getpos";
			Vector posFor = new Vector();
			// Ids are collected from the bottom row upwards, and the answers are matched to posFor
			// by index in the same order.
			for (int r = 8; r >= 0; r--) {
				if (hs.positions[hs.tableIndex][r] == -1 && hs.ranks[hs.tableIndex][r] != -1) {
					getposRequest = getposRequest + "," + hs.ranks[hs.tableIndex][r];
					posFor.addElement(new Integer(r));
				}
			}
			request = new StringBuffer();
			request.append(getposRequest);
			encoded = xorBytes(request.toString().toCharArray());
			response = httpGet(hs.baseUrl + toHex(encoded), true);
			if (response != null && response.startsWith(hs.okPrefix)) {
				Vector posFrom = splitString(
						response.substring(hs.okPrefix.length()), ',');
				for (int k = 0; k < posFrom.size(); k += 1) {
					if (k < posFor.size()
					/* Ignore surplus or non-positive answers */
					&& Integer.parseInt((String) posFrom.elementAt(k)) > 0) {
						hs.positions[hs.tableIndex][((Integer) posFor.elementAt(k)).intValue()
						] = Integer.
								parseInt((String) posFrom.elementAt(k));
					}
				}
			}
		}
		return 1;
	}

	/**
	 * These static accessors give helper threads access to private state.
	 */
	static void setModeFor(HighScores hs, int mode) {
		hs.setMode(mode);
	}

	static StringBuffer nameBufOf(HighScores hs) {
		return hs.nameBuf;
	}

	static StringBuffer tagBufOf(HighScores hs) {
		return hs.tagBuf;
	}

	/**
	 * Returns -1 without a connection, 0 when the kept response equals okPrefix, and 1 otherwise.
	 * Since only five chars are kept, any response starting with okPrefix counts as valid.
	 */
	static int validateEntry(HighScores hs, String name, String tag) {
		StringBuffer request = new StringBuffer();
		request.append("valid,").append(name).append(",").append(tag);
		char[] encoded = xorBytes(request.toString().toCharArray());
		String response = httpGet(hs.baseUrl + toHex(encoded), false);
		if (response == null) {
			return -1;
		}
		if (response.equals(hs.okPrefix)) {
			return 0;
		}
		return 1;
	}

	static String[][] namesOf(HighScores hs) {
		return hs.names;
	}

	static int selectedRowOf(HighScores hs) {
		return hs.selectedRow;
	}

	static String[][] tagsOf(HighScores hs) {
		return hs.tags;
	}

	static int postRow(HighScores hs, int row) {
		return hs.postScore(row);
	}

	static boolean[][] lockedOf(HighScores hs) {
		return hs.locked;
	}
}
