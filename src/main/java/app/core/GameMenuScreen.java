/*
 * Runs the game's menus as one widget whose layer number picks the screen: loading, main menu,
 * about, help, settings, high scores, exit, sound, level select, pause and volume. onKeyPressed
 * moves between layers and updates the shared selection, cursor, level and volume state, and
 * renderScreen draws whichever layer is current and then advances frame. The loading layer fills
 * most image fields, some later layers load their own images, and releaseImages drops them. High
 * scores are kept in static parallel arrays: insertScore ranks a new score into them,
 * initHighScores writes them to a record store, and the high-score layer reads them back once per
 * instance.
 */
package app.core;

import Main.GameCanvas;
import Main.GameMID;
import Main.SaveStore;
import Main.Widget;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameMenuScreen extends Widget {

	/**
	 * Current start level, shared with other classes through the static field; the level-select
	 * layer keeps it between 0 and maxLevel.
	 */
	public static byte level = 0;
	public static byte maxLevel = 15;

	/**
	 * Index of the highlighted main-menu item, from 0 to menuItemCount - 1; it also picks which
	 * row of the title strip the sub-screens draw as their heading.
	 */
	private byte selected;
	/**
	 * Number of main-menu items, also used as the number of equal rows in titleImage when the row
	 * height is worked out.
	 */
	private byte menuItemCount;
	/**
	 * Main-menu arrow state: 1 after a left press and 2 after a right press, which picks the
	 * highlighted arrow frame; 0 picks the idle frames.
	 */
	private byte arrowDir;

	/**
	 * Row cursor shared by the settings, sound and pause layers, so every layer change that uses
	 * it sets it to a value valid for the new layer.
	 */
	private byte cursor;
	/**
	 * Level before entering level select, restored when that screen is cancelled.
	 */
	private static byte savedLevel;

	/**
	 * Volume before entering the volume screen, restored on cancel.
	 */
	private int savedVolume;
	private String ABOUT_TEXT;
	private String HELP_TEXT;

	/**
	 * Wrapped lines of the about text, built on the first render of layer 3 and cached until
	 * releaseImages clears them.
	 */
	private Vector aboutLines;
	private Vector helpLines;
	public static int score = 0;
	/**
	 * Record store handle, created on first use by either initHighScores or the high-score layer
	 * and shared by both.
	 */
	private static SaveStore store;
	public static String playerName = "";
	/**
	 * Default table, highest first; scores[i] and names[i] belong to the same rank, and
	 * insertScore relies on this descending order.
	 */
	public static int[] scores = { 19045, 13435, 12324, 7005, 5670, 5330, 4300, 4002, 3353, 1300 };
	public static String[] names = { "ACE", "Morgan", "Quiet", "Marble", "Robin", "Nina", "Tess", "Oz", "UserMan", "NPC" };
	public static String[] scoreHeaders = { "NO", "NAME", "SCORE" };
	/**
	 * Rank drawn with a green band in the high-score table, or -1 for none.
	 */
	public static int highlightIndex = -1;
	/**
	 * Set once the record store has been read, so the table is loaded only on the first render of
	 * layer 6 for this instance.
	 */
	private boolean recordsLoaded;
	/**
	 * First visible line in the about and help screens, reset to 0 when leaving them; the
	 * high-score layer reads it as the first row to draw.
	 */
	private int scrollOffset;
	/**
	 * Number of text lines that fit, written by renderScreen and read by the scroll keys to bound
	 * scrollOffset.
	 */
	private int visibleLines;

	/**
	 * Slice indices into the seven-row option strip, one row per screen: settings, sound and
	 * pause; each inner length is that screen's item count.
	 */
	private int[][] optionLabels;

	private int panelY;        // 面板纵坐标
	private int menuY;         // 标题起始纵坐标
	private int baseX;
	private int spriteX;       // 动画/静态图 x
	private int spriteY;       // 动画/静态图 y
	private int selectionOffsetY; // 光标 y 偏移（加到设置框 y）
	private int itemSpacing;   // 每项间距
	/**
	 * Static, so the arrow size set by the most recently built instance is shared by all
	 * instances.
	 */
	private static int indicatorWidth;  // 箭头宽度
	private static int indicatorHeight; // 箭头高度
	private int titleY;        // 主菜单标题 y（不受 panelY 影响）

	/*-------------------图片资源-------------------*/
	private Image menuBackground;
	private Image panelImage;

	private Image titleImage;
	private Image arrowImage;
	private int spriteFrame;

	private Image activeSprite;
	private Image mainMenuImage;
	private Image loadingImage1;
	private Image loadingImage2;

	private Image settingFrame;
	private Image optionStrip;
	private Image leftSoftImage;
	private Image rightSoftImage;
	private Image numberImage;
	private Image selectionBar;
	private Image volumeImage;
	private Image smallArrow;
	private Image stopMenuImage;
	private Image exitImage;


	/**
	 * Sets the option tables and texts, then picks hard-coded layout offsets for each supported
	 * screen size.
	 */
	public GameMenuScreen(GameCanvas canvas) {
		super(canvas);
		optionLabels = new int[][] { { 1, 2, 0 }, { 2, 3, 4 }, { 5, 2, 6 } };
		menuItemCount = 6;
		selected = 0;

		ABOUT_TEXT = "Copyright, 2009,\nSample Play Studio\nwww.sampleplay.example\nAll rights reserved.\nThe game is a Pomelo Mobile collection.\nKiki Momo is a character of the Pomelo Brand.\nwww.pomelo.example\n*Kiki Momo* \nKiki Momo, the mischievous kid who likes to play pretense.\n";

		HELP_TEXT = "Help prevent the bubbles from raining down on our Pomelo character.\nShoot the bubble upwards into the right position.\nThe falling bubbles will disappear when 3 or more of the same colour are put together.\nGame is over when the falling bubbles overwhelm the line at the top of the Pomelo character.\nTip:\nShoot to bounce the bubble off the side walls for better placement when needed.\nGo into Option to go directly to higher levels of the game, and to turn sound on/off.\nPass the game amongst friends and compare high score in the score board.\nKeys:\nMove left \u2013 4 / left soft key.\nMove right \u2013 6 / right soft key.\nShoot \u2013 5 / confirm key.\n";

		// Screen sizes that match no branch leave every layout field at 0, so titles, sprites and
		// option rows are placed from the top-left corner.
		if (screenWidth == 128 && screenHeight == 116) {
			panelY = 2;
			menuY = 0;
			baseX = 0;
			spriteX = 75;
			spriteY = 21;
			selectionOffsetY = 10;
			itemSpacing = 5;
			indicatorWidth = 10;
			indicatorHeight = 8;
			titleY = 52;

		} else if (screenWidth == 128 && screenHeight == 128) {
			panelY = 2;
			menuY = 2;
			baseX = 0;
			spriteX = 75;
			spriteY = 27;
			selectionOffsetY = 10;
			itemSpacing = 5;
			indicatorWidth = 10;
			indicatorHeight = 8;
			titleY = 60;

		} else if (screenWidth == 128 && screenHeight == 149) {
			panelY = 2;
			menuY = 13;
			baseX = 0;
			spriteX = 75;
			spriteY = 35;
			selectionOffsetY = 13;
			itemSpacing = 8;
			indicatorWidth = 10;
			indicatorHeight = 8;
			titleY = 73;

		} else if (screenWidth == 176 && screenHeight == 220) {
			panelY = 6;
			menuY = 30;
			baseX = 0;
			spriteX = 102;
			spriteY = 50;
			selectionOffsetY = 20;
			itemSpacing = 10;
			indicatorWidth = 10;
			indicatorHeight = 8;
			titleY = 110;

		} else if (screenWidth == 176 && screenHeight == 208) {
			panelY = 2;
			menuY = 20;
			baseX = 0;
			spriteX = 102;
			spriteY = 49;
			selectionOffsetY = 20;
			itemSpacing = 10;
			indicatorWidth = 10;
			indicatorHeight = 8;
			titleY = 105;

		} else if (screenWidth == 128 && screenHeight == 160) {
			panelY = 2;
			menuY = 13;
			baseX = 0;
			spriteX = 75;
			spriteY = 37;
			selectionOffsetY = 13;
			itemSpacing = 8;
			indicatorWidth = 10;
			indicatorHeight = 8;
			titleY = 78;

		} else if (screenWidth == 240 && screenHeight == 299) { // 加多个分辨率只需加判断即可
			panelY = 10;
			menuY = 30;
			baseX = 0;
			spriteX = 140;
			spriteY = 68;
			selectionOffsetY = 30;
			itemSpacing = 14;
			indicatorWidth = 16;
			indicatorHeight = 10;
			titleY = 150;

		} else if (screenWidth == 240 && screenHeight == 320) { // 加多个分辨率只需加判断即可
			panelY = 10;
			menuY = 30;
			baseX = 0;
			spriteX = 142;
			spriteY = 80;
			selectionOffsetY = 30;
			itemSpacing = 14;
			indicatorWidth = 16;
			indicatorHeight = 10;
			titleY = 165;

		} else if (screenWidth == 480 && screenHeight == 742) { // 加多个分辨率只需加判断即可
			panelY = 45;
			menuY = 90;
			baseX = 0;
			spriteX = 150;
			spriteY = 160;
			selectionOffsetY = 80;
			itemSpacing = 35;
			indicatorWidth = 20;
			indicatorHeight = 16;
			titleY = 335;
		}
	}

	/*---------------------------layout----------------------------*/
	public final void layout(int width, int height) {
		// 根据屏幕宽高选择字体
		if (width == 240 && height == 320) {
			// The font chosen here is also the one later used to wrap the about and help texts,
			// and those wrapped lines stay cached, so layout should run before those screens are
			// first drawn.
			font = GameCanvas.largeFont;
		} else if (width == 240 && height == 299) {
			font = GameCanvas.largeFont;
		} else if (width == 176 && height == 208) {
			font = GameCanvas.mediumFont;
		} else if (width == 120 && height == 160 || width == 128 && height == 128) {
			font = GameCanvas.smallFont;
		} else if (width == 480 && height == 742) {
			font = GameCanvas.largeFont;
		} else {
			font = GameCanvas.smallFont;
		}
		// Sets the font on the shared graphics object, which every drawString in renderScreen
		// uses.
		graphics.setFont(font);
	}

	public final void onKeyPressed(int keyCode) {
		this.keyCode = keyCode;
		// Keys are handled only while the widget is not busy, and a code equal to the last one
		// handled is ignored, so a repeated code is acted on once.
		if (!busy && handledKey != keyCode) {

			switch (getLayer()) {
			case 2: /* 主菜单逻辑 */
				// Left moves the selection back and wraps from 0 to the last item; with 6 items,
				// pressing left on item 0 gives 5.
				if (keyCode == -3 || keyCode == Canvas.KEY_NUM4) {
					selected--;
					if (selected < 0)
						selected = (byte) (menuItemCount - 1);
					arrowDir = 1;
				}
				if (keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
					selected++;
					if (selected > menuItemCount - 1)
						selected = 0;
					arrowDir = 2;
				}
				// Confirm opens the chosen item: item 0 changes canvas state to 9 and items 1 to 5
				// open layers 6, 5, 3, 4 and 7.
				if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
					switch (selected) {
					case 0:
						canvas.setState(9);
						break;

					case 1:
						setLayer(6);
						break;

					case 2:
						setLayer(5);
						// Settings starts on its first row.
						cursor = 0;
						break;

					case 3:
						setLayer(3);
						break;

					case 4:
						setLayer(4);
						break;

					case 5:
						setLayer(7);
						break;
					default:
						break;
					}
				}
				break;
			case 3:/* 关于逻辑 */
				switch (keyCode) {
				case -1:
				case Canvas.KEY_NUM2:
					if (scrollOffset > 0)
						scrollOffset--;
					break;
				case -2:
				case Canvas.KEY_NUM8:
					// aboutLines and visibleLines are set by renderScreen for layer 3, so this
					// bound depends on that layer having been drawn at least once. With 20 lines
					// and 6 visible, scrollOffset stays between 0 and 14.
					if (scrollOffset < aboutLines.size() - visibleLines)
						scrollOffset++;
					break;
				case -203:
					setLayer(2);
					// Resetting here means the next text screen, and the high-score table, start
					// at their first line.
					scrollOffset = 0;

					break;
				default:
					break;
				}
				break;
			case 4: /* help逻辑 */
				switch (keyCode) {
				case -1:
				case Canvas.KEY_NUM2:
					if (scrollOffset > 0)
						scrollOffset--;
					break;
				case -2:
				case Canvas.KEY_NUM8:
					if (scrollOffset < helpLines.size() - visibleLines)
						scrollOffset++;
					break;
				case -203:
					setLayer(2);
					scrollOffset = 0;
					break;

				default:
					break;
				}
				break;
			case 5: /* 设置菜单逻辑 */

				// Up and down wrap within the three settings rows, for example 0 up goes to 2.
				if (keyCode == Canvas.KEY_NUM2 || keyCode == -1) {
					cursor--;
					if (cursor < 0)
						cursor = (byte) (optionLabels[0].length - 1);
				}
				if (keyCode == Canvas.KEY_NUM8 || keyCode == -2) {
					cursor++;
					if (cursor > optionLabels[0].length - 1)
						cursor = 0;
				}

				if (keyCode == -202 || keyCode == -5) {
					if (cursor == 0) {
						// Remembers the level before editing so cancelling level select can put it
						// back.
						setLayer(9);
						savedLevel = level;
					} else if (cursor == 1) {
						setLayer(8);
						// The sound screen uses only rows 1 and 2 (row 0 is its heading), so the
						// cursor starts on the row that matches the current sound setting.
						if (GameCanvas.soundOn == true)
							cursor = 1;
						else
							cursor = 2;
					} else if (cursor == 2) {
						// Keeps the volume so cancel on the volume screen can undo the changes.
						savedVolume = GameCanvas.volume;
						setLayer(11);

					}
				}

				if (keyCode == -203) {
					cursor = 0;
					setLayer(2);
				}
				break;
			case 6:/* 高分榜逻辑 */
				if (keyCode == -203) {
					setLayer(2);
				}
				break;
			case 7:/* 退出游戏逻辑 */
				// Confirming on the exit screen calls destroyApp on the MIDlet; key -203 goes back
				// to the main menu instead.
				if (keyCode == -202 || keyCode == -5) {
					// 释放游戏资源
					GameMID.instance.destroyApp(true);
				}
				if (keyCode == -203) {
					setLayer(2);
				}
				break;
			case 8:/* 声音设置逻辑 */
				if (keyCode == Canvas.KEY_NUM2 || keyCode == -1) {
					cursor--;
					// The cursor cycles between rows 1 and 2 only, skipping the heading row 0.
					if (cursor < 1)
						cursor = 2;
				}

				if (keyCode == Canvas.KEY_NUM8 || keyCode == -2) {
					cursor++;
					if (cursor > 2)
						cursor = 1;
				}
				if (keyCode == -202 || keyCode == -5) {
					if (cursor == 1) {
						// Row 1 turns sound on and row 2 turns it off.
						GameCanvas.soundOn = true;
					} else
						GameCanvas.soundOn = false;

					// Cursor 1 is the sound row in both the settings and pause lists, so the
					// cursor goes back to the item that opened this screen; pause is chosen when a
					// game screen exists, otherwise settings.
					cursor = 1;
					if (canvas.gameScreen != null)
						setLayer(10);
					else
						setLayer(5);
				}
				if (keyCode == -203) {
					cursor = 1;
					if (canvas.gameScreen != null)
						setLayer(10);
					else
						setLayer(5);
				}
				break;
			case 9: /* 选择关卡逻辑级 */

				if (keyCode == Canvas.KEY_NUM4 || keyCode == -3) {
					// Left and right change the level by one and clamp it to 0..maxLevel, with no
					// wrap-around.
					level--;
					if (level < 0)
						level = 0;
				}
				if (keyCode == Canvas.KEY_NUM6 || keyCode == -4) {
					level++;
					if (level > maxLevel)
						level = maxLevel;
				}
				if (keyCode == -203) {
					// Cancel puts back the level saved on entry; confirm keeps the new one.
					level = savedLevel;
					setLayer(5);
				}
				if (keyCode == -202 || keyCode == -5) {
					setLayer(5);
				}

				break;
			case 10:
				/* 暂停逻辑 */
				if (keyCode == Canvas.KEY_NUM2 || keyCode == -1) {
					// Up and down wrap over the pause menu's three rows.
					cursor--;
					if (cursor < 0)
						cursor = (byte) (optionLabels[2].length - 1);
				}
				if (keyCode == Canvas.KEY_NUM8 || keyCode == -2) {
					cursor++;
					if (cursor > optionLabels[2].length - 1)
						cursor = 0;
				}
				if (keyCode == -202 || keyCode == -5) {
					// Row 0 resumes: it sets the game screen's layer 3 and canvas state 9, the
					// same as key -203 below.
					if (cursor == 0) {
						canvas.gameScreen.setLayer(3);
						canvas.setState(9);
					} else if (cursor == 1) {
						// Setting selected to 2 makes the sound screen show the same title row as
						// when it is opened from settings.
						selected = 2;
						if (GameCanvas.soundOn == true)
							cursor = 1;
						else
							cursor = 2;
						setLayer(8);
					}

					else if (cursor == 2) {
						// Row 2 clears frame, cursor and level, moves the canvas to state 4, puts
						// this menu back on its loading layer and sets the game screen's layer 5.
						frame = 0;
						cursor = 0;
						level = 0;
						canvas.setState(4);
						canvas.menuScreen.setLayer(1);
						canvas.gameScreen.setLayer(5);
					}
				}
				if (keyCode == -203) {
					cursor = 0;
					canvas.setState(9);
					canvas.gameScreen.setLayer(3);
				}
				break;
			case 11:
				/* 音量设置逻辑 */
				if (keyCode == Canvas.KEY_NUM4 || keyCode == -3) {
					// Volume moves in steps of 10 and is clamped to 0..120, which the volume
					// screen shows as 0 to 6 bars.
					GameCanvas.volume -= 10;
					if (GameCanvas.volume < 0)
						GameCanvas.volume = 0;
				}
				if (keyCode == Canvas.KEY_NUM6 || keyCode == -4) {
					GameCanvas.volume += 10;
					if (GameCanvas.volume > 120)
						GameCanvas.volume = 120;
				}
				if (keyCode == -203) {
					GameCanvas.volume = savedVolume;
					setLayer(5);
				}
				if (keyCode == -202 || keyCode == -5) {
					setLayer(5);
				}

				break;
			default:
				break;
			}

			handledKey = keyCode;
		}

		// Runs even for ignored keys: a code of 0 clears arrowDir so the main-menu arrows go back
		// to their idle frames.
		switch (this.keyCode) {
		case 0:
			arrowDir = 0;

			break;
		default:
			break;
		}

		// Requests garbage collection whenever frame is a multiple of 200, including frame 0.
		if (frame % 200 == 0)
			System.gc();
	}

	/* 保存高分榜数据 */
	public static void initHighScores() {
		// Creates the shared store on first use, then opens it.
		if (store == null)
			store = new SaveStore("MyGameRMS");

		store.openStore();

		// With existing records, the current arrays overwrite them in place; otherwise they are
		// added as new records.
		if (store.hasRecords()) {

			for (int i = 0; i < scores.length; ++i) {
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				DataOutputStream dataStream = new DataOutputStream(byteStream);
				try {
					dataStream.writeInt(scores[i]);
					byte[] data = byteStream.toByteArray();
					// Scores go in odd record IDs and names in the next even ID: rank i uses IDs
					// 2i+1 and 2i+2, so rank 0 is 1 and 2 and rank 9 is 19 and 20.
					store.store.setRecord((i << 1) + 1, data, 0, data.length);
					dataStream.close();
					byteStream.close();
				} catch (IOException ex) {
					// Each write failure is printed and skipped, so one bad record does not stop
					// the other ranks from being written.
					ex.printStackTrace();
				} catch (RecordStoreNotOpenException ex) {
					ex.printStackTrace();
				} catch (InvalidRecordIDException ex) {
					ex.printStackTrace();
				} catch (RecordStoreFullException ex) {
					ex.printStackTrace();
				} catch (RecordStoreException ex) {
					ex.printStackTrace();
				}

				ByteArrayOutputStream nameByteStream = new ByteArrayOutputStream();
				DataOutputStream nameDataStream = new DataOutputStream(nameByteStream);
				try {
					nameDataStream.writeUTF(names[i]);
					byte[] data = nameByteStream.toByteArray();
					store.store.setRecord((i << 1) + 2, data, 0, data.length);
					nameDataStream.close();
					nameByteStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				} catch (RecordStoreNotOpenException ex) {
					ex.printStackTrace();
				} catch (InvalidRecordIDException ex) {
					ex.printStackTrace();
				} catch (RecordStoreFullException ex) {
					ex.printStackTrace();
				} catch (RecordStoreException ex) {
					ex.printStackTrace();
				}
			}

		} else {
			// store doesn't have any records, store the initial
			// data

			for (int i = 0; i < scores.length; ++i) {
				// Adds score then name for each rank, the same interleaved order that the indexed
				// reads in layer 6 use.
				store.addIntRecord(scores[i]);
				store.addStringRecord(names[i]);
			}
		}
	}

	/**
	 * Draws the current layer and then increments frame, which drives the loading progress, the
	 * sprite animation and the periodic gc.
	 */
	public final void renderScreen() {
		graphics.setClip(0, 0, screenWidth, screenHeight);

		switch (getLayer()) {
		case 1:/*---------------游戏加载界面---------------*/
			// Progress grows by 7 per rendered frame, so the bar fills after a number of frames
			// that depends on drawProgressBar's full value.
			int progress = frame * 7;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			loadingImage1 = GameCanvas.loadImage(loadingImage1, "/Loading1.png");
			loadingImage2 = GameCanvas.loadImage(loadingImage2, "/Loading2.png");
			int drawX = screenWidth / 2 - loadingImage1.getWidth() / 2;
			int drawY = screenHeight / 2 - loadingImage1.getHeight();
			graphics.drawImage(loadingImage1, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			drawY = screenHeight / 2 + 5;
			// 进度条画满时返回 true
			boolean loaded = GameCanvas.drawProgressBar(graphics, drawX, drawY, loadingImage1.getWidth(), 12, progress);
			drawY += 12;
			graphics.drawImage(loadingImage2, screenWidth / 2 - loadingImage2.getWidth() / 2, drawY,
					Graphics.TOP | Graphics.LEFT);
			// Once the bar is full the menu switches to layer 2 and restarts frame so the sprite
			// animation starts from the beginning.
			if (loaded) {
				setLayer(2);
				frame = 0;
				busy = false;
			}
			// Menu images are loaded here while mainMenuImage is still null; layers 2 to 9 draw
			// them without loading them first.
			if (mainMenuImage == null) {
				mainMenuImage = GameCanvas.loadImage(mainMenuImage, "/MenuRes/MainMenu.png");
				menuBackground = GameCanvas.loadImage(menuBackground, "/MenuRes/MenuSetting.png");
				panelImage = GameCanvas.loadImage(panelImage, "/MenuRes/MenuSetting1.png");
				activeSprite = GameCanvas.loadImage(activeSprite, "/MenuRes/MainMenuAct2.png");
				arrowImage = GameCanvas.loadImage(arrowImage, "/MenuRes/MainMenuChooseArrowhead.png");
				titleImage = GameCanvas.loadImage(titleImage, "/MenuRes/MenuStr.png");
				settingFrame = GameCanvas.loadImage(settingFrame, "/MenuRes/ChooseSetting.png");
				optionStrip = GameCanvas.loadImage(optionStrip, "/MenuRes/ImageStr.png");
				leftSoftImage = GameCanvas.loadImage(leftSoftImage, "/MenuRes/LeftSoftIm.png");
				rightSoftImage = GameCanvas.loadImage(rightSoftImage, "/MenuRes/RightSoftIm.png");
				selectionBar = GameCanvas.loadImage(selectionBar, "/MenuRes/ChooseBar.png");
			}
			break;

		case 2:/*---------------主菜单界面----------------*/
			graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawX = screenWidth / 2 - mainMenuImage.getWidth() / 2;
			drawY = 0;

			graphics.drawImage(mainMenuImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);

			int titleWidth = titleImage.getWidth();
			// titleImage holds menuItemCount equal rows stacked vertically; for example, a height
			// of 120 gives 20-pixel rows.
			int titleHeight = titleImage.getHeight() / this.menuItemCount;
			drawX = screenWidth / 2 - titleWidth / 2;
			drawY = titleY;

			graphics.setClip(drawX, drawY, titleWidth, titleHeight);
			// The clip shows one row, and shifting the image up by selected rows puts that row in
			// the window; with selected 3 and 20-pixel rows, the image is drawn 60 pixels higher.
			graphics.drawImage(titleImage, drawX, drawY - this.selected * titleHeight, Graphics.TOP | Graphics.LEFT);

			// The arrow image holds four frames side by side: left idle, right idle, left pressed
			// and right pressed.
			int arrowWidth = arrowImage.getWidth() / 4;
			int arrowHeight = arrowImage.getHeight();
			// The left arrow sits 13 pixels left of the title, and the right arrow is moved to 13
			// pixels right of it by adding the arrow width, the title width and 26.
			drawX -= 13 + arrowWidth;
			drawY += (titleHeight / 2 - arrowHeight / 2);

			graphics.setClip(drawX, drawY, arrowWidth, arrowHeight);
			if (this.arrowDir == 1)
				graphics.drawImage(arrowImage, drawX - 2 * arrowWidth, drawY, Graphics.TOP | Graphics.LEFT);
			else
				graphics.drawImage(arrowImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);

			drawX = drawX + (arrowWidth + titleWidth + 26);
			graphics.setClip(drawX, drawY, arrowWidth, arrowHeight);
			if (this.arrowDir == 2)
				graphics.drawImage(arrowImage, drawX - 3 * arrowWidth, drawY, Graphics.TOP | Graphics.LEFT);
			else
				graphics.drawImage(arrowImage, drawX - arrowWidth, drawY, Graphics.TOP | Graphics.LEFT);

			// The sprite has three frames side by side; the frame advances every 6 rendered frames
			// and wraps from 2 back to 0.
			int frameWidth = activeSprite.getWidth() / 3;
			int frameHeight = activeSprite.getHeight();

			drawX = spriteX;
			drawY = spriteY;

			graphics.setClip(drawX, drawY, frameWidth, frameHeight);

			int w = frameWidth;
			if (this.frame % 6 == 0) {
				this.spriteFrame++;
				this.spriteFrame = this.spriteFrame > 2 ? 0 : this.spriteFrame;
			}
			graphics.drawImage(activeSprite, drawX - this.spriteFrame * w, drawY, Graphics.TOP | Graphics.LEFT);

			break;

		case 3:/*---------------关于界面---------------*/
			graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);

			drawX = screenWidth / 2 - panelImage.getWidth() / 2;
			drawY = panelY;
			GameCanvas.resetClip(graphics);
			graphics.drawImage(panelImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);

			titleWidth = titleImage.getWidth();
			titleHeight = titleImage.getHeight() / this.menuItemCount;

			drawX = screenWidth / 2 - titleWidth / 2;
			drawY = panelY + 5;

			graphics.setClip(drawX, drawY, titleWidth, titleHeight);
			graphics.drawImage(titleImage, drawX, drawY - this.selected * titleHeight, Graphics.TOP | Graphics.LEFT);

			drawY += titleHeight;
			drawX = (screenWidth / 2 - panelImage.getWidth() / 2) + 8;
			int textAreaWidth = panelImage.getWidth() - 5;
			// The text area is the panel height minus the title row and its 5-pixel gap, and minus
			// room for two scroll arrows plus 2 pixels.
			int totalTextAreaHeight = (panelImage.getHeight() - (titleHeight + 5) - ((indicatorHeight << 1) + 2));
			if (aboutLines == null) {
				aboutLines = GameCanvas.wrapText(ABOUT_TEXT, font, textAreaWidth, " ");
			}
			// Lines advance by font height + 1 when drawn but are counted at font height + 2,
			// which leaves some spare space at the bottom.
			visibleLines = totalTextAreaHeight / (font.getHeight() + 2);

			// endIndex stops at the list size, so a short text draws only the lines it has.
			int endIndex = (visibleLines + scrollOffset >= aboutLines.size()) ? aboutLines.size()
					: visibleLines + scrollOffset;
			GameCanvas.resetClip(graphics);
			graphics.setColor(0x000000);
			for (int i = scrollOffset; i < endIndex; i++) {
				String lineText = (String) aboutLines.elementAt(i);
				graphics.drawString(lineText, drawX, drawY, Graphics.TOP | Graphics.LEFT);
				drawY += font.getHeight() + 1;
			}
			GameCanvas.resetClip(graphics);
			w = indicatorWidth;
			int h = indicatorHeight;
			int centerX = (screenWidth / 2) - (w / 2);
			int bottomMargin = 6;
			// The up arrow is shown only when earlier lines are hidden, and the down arrow only
			// when lines remain below.
			if (scrollOffset > 0) {
				int upArrowY = panelY + panelImage.getHeight() - indicatorHeight * 2 - bottomMargin;
				GameCanvas.drawArrow(graphics, centerX, upArrowY, w, h, 0xFFFF0000, 2);
			}

			if (scrollOffset + visibleLines < aboutLines.size()) {
				int downArrowY = panelY + panelImage.getHeight() - indicatorHeight - 4;
				GameCanvas.drawArrow(graphics, centerX, downArrowY, w, h, 0xFFFF0000, 3);
			}

			GameCanvas.drawSideIndicators(graphics, GameCanvas.active, leftSoftImage, rightSoftImage, -1, 0);

			break;

		case 4:/*-----------------帮助界面-------------*/
			graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);

			drawX = screenWidth / 2 - panelImage.getWidth() / 2;
			drawY = panelY;
			GameCanvas.resetClip(graphics);
			graphics.drawImage(panelImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);

			titleWidth = titleImage.getWidth();
			titleHeight = titleImage.getHeight() / this.menuItemCount;

			drawX = screenWidth / 2 - titleWidth / 2;
			drawY = panelY + 5;

			graphics.setClip(drawX, drawY, titleWidth, titleHeight);
			graphics.drawImage(titleImage, drawX, drawY - this.selected * titleHeight, Graphics.TOP | Graphics.LEFT);

			drawY += titleHeight;
			drawX = (screenWidth / 2 - panelImage.getWidth() / 2) + 8;
			textAreaWidth = panelImage.getWidth() - 5;
			totalTextAreaHeight = (panelImage.getHeight() - (titleHeight + 5) - ((indicatorHeight << 1) + 2));
			if (helpLines == null) {
				helpLines = GameCanvas.wrapText(HELP_TEXT, font, textAreaWidth, " ");
			}
			// Help shows one line fewer than the same area would fit in the about screen.
			visibleLines = totalTextAreaHeight / (font.getHeight() + 2) - 1;
			endIndex = (visibleLines + scrollOffset >= helpLines.size()) ? helpLines.size()
					: visibleLines + scrollOffset;
			GameCanvas.resetClip(graphics);
			graphics.setColor(0x000000);
			for (int i = scrollOffset; i < endIndex; i++) {
				String lineText = (String) helpLines.elementAt(i);
				graphics.drawString(lineText, drawX, drawY, Graphics.TOP | Graphics.LEFT);
				drawY += font.getHeight() + 1;
			}

			w = indicatorWidth;
			h = indicatorHeight;
			centerX = (screenWidth / 2) - (w / 2);
			if (scrollOffset > 0) {
				int upArrowY = panelY + panelImage.getHeight() - indicatorHeight * 2 - 6;
				GameCanvas.drawArrow(graphics, centerX, upArrowY, w, h, 0xFFFF0000, 2);
			}

			if (scrollOffset + visibleLines < helpLines.size()) {
				int downArrowY = panelY + panelImage.getHeight() - indicatorHeight - 4;
				GameCanvas.drawArrow(graphics, centerX, downArrowY, w, h, 0xFFFF0000, 3);
			}
			GameCanvas.drawSideIndicators(graphics, GameCanvas.active, leftSoftImage, rightSoftImage, -1, 0);
			break;

		case 5: /*---------------设置菜单界面---------------*/

			graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			titleWidth = titleImage.getWidth();
			titleHeight = titleImage.getHeight() / this.menuItemCount;

			drawX = screenWidth / 2 - titleWidth / 2;
			drawY = menuY; // 标题主菜单纵向坐标，根据分辨率调整后

			graphics.setClip(drawX, drawY, titleWidth, titleHeight);
			graphics.drawImage(titleImage, drawX, drawY - this.selected * titleHeight, Graphics.TOP | Graphics.LEFT);

			drawX = screenWidth / 2 - settingFrame.getWidth() / 2; // 设置图片的起始坐标
			drawY = screenHeight / 2 - settingFrame.getHeight() / 2; // y调整

			GameCanvas.resetClip(graphics);
			graphics.drawImage(settingFrame, drawX, drawY, Graphics.TOP | Graphics.LEFT);

			drawX = screenWidth / 2 - selectionBar.getWidth() / 2; // 光标起始坐标
			drawY = drawY + selectionOffsetY;

			graphics.drawImage(selectionBar, drawX, drawY + cursor * (itemSpacing + (optionStrip.getHeight() / 7)),
					Graphics.TOP | Graphics.LEFT);

			drawX = screenWidth / 2 - (optionStrip.getWidth() / 2) / 2; // 设置选项起始坐标
			drawY = drawY + (selectionBar.getHeight() / 2 - (optionStrip.getHeight() / 7) / 2);

			for (int i = 0; i < optionLabels[0].length; i++) {
				boolean active = false;
				if (i == cursor)
					active = true;
				GameCanvas.drawSlice(graphics, optionStrip, drawX, drawY, 7, optionLabels[0][i], active);
				drawY += itemSpacing + (optionStrip.getHeight() / 7);
			}
			GameCanvas.drawSideIndicators(graphics, GameCanvas.active, leftSoftImage, rightSoftImage, 0, 0);
			break;

		case 6:/*-----------------高分榜界面---------------*/
			// The table comes from the store only on the first render of this layer; later inserts
			// change the static arrays directly.
			if (!recordsLoaded) {
				// -- Loading RMS
				if (store == null) {
					// -- Defines StoreName
					store = new SaveStore("MyGameRMS");
				}

				// -- Open Resource for Reading/Writing
				store.openStore();

				if (store.hasRecords()) {
					for (int i = 0; i < scores.length; ++i) {
						// Reads each rank from IDs 2i+1 and 2i+2, the same layout initHighScores
						// writes.
						scores[i] = store.readIntRecord((i << 1) + 1);
						names[i] = store.readStringRecord((i << 1) + 2);
					}
				}
				recordsLoaded = true;
			}
			graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);

			drawX = screenWidth / 2 - panelImage.getWidth() / 2;
			int panelLeft = drawX;
			drawY = panelY;
			GameCanvas.resetClip(graphics);
			graphics.drawImage(panelImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);

			titleWidth = titleImage.getWidth();
			titleHeight = titleImage.getHeight() / this.menuItemCount;

			drawX = screenWidth / 2 - titleWidth / 2;
			drawY = panelY + 5;

			graphics.setClip(drawX, drawY, titleWidth, titleHeight);
			graphics.drawImage(titleImage, drawX, drawY - this.selected * titleHeight, Graphics.TOP | Graphics.LEFT);
			/* ----------以上完成边框图-------------- */
			GameCanvas.resetClip(graphics);
			graphics.setColor(0x000000);
			drawX = panelLeft;
			drawY += titleHeight + 2;

			// For a centred panel this is about the panel width; it is split into three equal
			// columns for rank, name and score.
			int panelWidth = screenWidth - drawX * 2;
			int colWidth = panelWidth / 3;
			int totalHeaderHeight = 0;

			for (int i = 0; i < scoreHeaders.length; i++) {
				int w1 = font.stringWidth(scoreHeaders[i]);
				// Each header is centred in its column: with 50-pixel columns and a 20-pixel word,
				// it starts 15 pixels into the column.
				int x = drawX + i * (colWidth) + (colWidth / 2 - w1 / 2);
				graphics.drawString(scoreHeaders[i], x, drawY, Graphics.TOP | Graphics.LEFT);
			}

			totalHeaderHeight = font.getHeight() + 2;
			// Rows get the panel height left after the title, the header row and the arrow margin,
			// counted at plain font height.
			int panelHeight = panelImage.getHeight() - (titleHeight + 5) - totalHeaderHeight
					- ((indicatorHeight << 1) + 2);
			panelWidth = panelImage.getWidth();
			visibleLines = panelHeight / font.getHeight();
			drawY = drawY + font.getHeight();
			// The row range starts at scrollOffset and stops at scores.length.
			endIndex = (visibleLines + scrollOffset > scores.length) ? scores.length : visibleLines + scrollOffset;
			for (int i = scrollOffset; i < endIndex; i++) {
				// The highlighted rank gets a green band under its text; the text colour is then
				// set back to red.
				if (i == highlightIndex) {
					graphics.setColor(0x00FF00);
					graphics.fillRect(drawX, drawY, panelWidth - 2, font.getHeight());
				}
				int x;
				graphics.setColor(0xFF0000);
				int w1 = font.stringWidth((i + 1) + "");
				x = drawX + (colWidth / 2) - w1 / 2;
				graphics.drawString((i + 1) + "", x, drawY, Graphics.TOP | Graphics.LEFT);

				w1 = font.stringWidth(names[i]);
				x = drawX + (colWidth) + colWidth / 2 - w1 / 2;
				graphics.drawString(names[i], x, drawY, Graphics.TOP | Graphics.LEFT);

				w1 = font.stringWidth(scores[i] + "");
				x = drawX + 2 * (colWidth) + (colWidth / 2) - w1 / 2;
				graphics.drawString(scores[i] + "", x, drawY, Graphics.TOP | Graphics.LEFT);
				drawY += font.getHeight() + 1;
			}

			GameCanvas.drawSideIndicators(graphics, GameCanvas.active, leftSoftImage, rightSoftImage, -1, 0);
			break;

		case 7: /*---------------退出游戏界面---------------*/
			exitImage = GameCanvas.loadImage(exitImage, "/MenuRes/Exit.png");
			graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawX = screenWidth / 2 - exitImage.getWidth() / 2;
			drawY = screenHeight / 2 - exitImage.getHeight() / 2;
			graphics.drawImage(exitImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			GameCanvas.drawSideIndicators(graphics, GameCanvas.active, leftSoftImage, rightSoftImage, 0, 0);
			break;

		case 8:/*---------------声音设置界面---------------*/

			graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			titleWidth = titleImage.getWidth();
			titleHeight = titleImage.getHeight() / this.menuItemCount;

			drawX = screenWidth / 2 - titleWidth / 2;
			drawY = menuY; // 标题主菜单纵向坐标，根据分辨率调整

			graphics.setClip(drawX, drawY, titleWidth, titleHeight);
			graphics.drawImage(titleImage, drawX, drawY - this.selected * titleHeight, Graphics.TOP | Graphics.LEFT);

			drawX = screenWidth / 2 - settingFrame.getWidth() / 2; // 设置图片的起始坐标,
																	// x调整
			drawY = screenHeight / 2 - settingFrame.getHeight() / 2; // y调整

			GameCanvas.resetClip(graphics);
			graphics.drawImage(settingFrame, drawX, drawY, Graphics.TOP | Graphics.LEFT);

			// 选择条
			drawX = screenWidth / 2 - selectionBar.getWidth() / 2; // 光标起始坐标
			drawY = drawY + selectionOffsetY;
			graphics.drawImage(selectionBar, drawX, drawY + cursor * (itemSpacing + (optionStrip.getHeight() / 7)),
					Graphics.TOP | Graphics.LEFT);

			// 设置图片
			drawX = screenWidth / 2 - (optionStrip.getWidth() / 2) / 2; // 设置选项起始坐标
			drawY = drawY + (selectionBar.getHeight() / 2 - (optionStrip.getHeight() / 7) / 2);

			for (int i = 0; i < optionLabels[1].length; i++) {
				boolean active = false;
				if (i == cursor)
					active = true;
				GameCanvas.drawSlice(graphics, optionStrip, drawX, drawY, 7, optionLabels[1][i], active);
				drawY += itemSpacing + (optionStrip.getHeight() / 7);
			}
			GameCanvas.drawSideIndicators(graphics, GameCanvas.active, leftSoftImage, rightSoftImage, 0, 0);
			break;
		case 9:/*---------------关卡选择界面---------------*/
			// The level and volume screens space items by a tenth of the screen height.
			int gap = screenHeight / 10;
			numberImage = GameCanvas.loadImage(numberImage, "/GameRes/Number.png");
			smallArrow = GameCanvas.loadImage(smallArrow, "/MenuRes/Arrowhead_Small.png");

			graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);

			titleWidth = titleImage.getWidth();
			titleHeight = titleImage.getHeight() / this.menuItemCount;

			drawX = screenWidth / 2 - titleWidth / 2;
			drawY = menuY; // 标题主菜单纵向坐标，根据分辨率调整

			graphics.setClip(drawX, drawY, titleWidth, titleHeight);
			graphics.drawImage(titleImage, drawX, drawY - this.selected * titleHeight, Graphics.TOP | Graphics.LEFT);

			drawX = screenWidth / 2 - settingFrame.getWidth() / 2; // 设置图片的起始坐标,x调整
			drawY = screenHeight / 2 - settingFrame.getHeight() / 2; // y调整

			GameCanvas.resetClip(graphics);
			graphics.drawImage(settingFrame, drawX, drawY, Graphics.TOP | Graphics.LEFT);

			/* --------------设置标题-------------------------- */
			drawX = screenWidth / 2 - (optionStrip.getWidth() / 2) / 2; // 设置选项起始坐标
			drawY = drawY + gap;
			GameCanvas.drawSlice(graphics, optionStrip, drawX, drawY, 7, 1, false);

			/* 画数字--------------------- */
			drawX = screenWidth / 2 - numberImage.getWidth() / 10 / 2 + numberImage.getWidth() / 10 / 2;
			// numberImage is a strip of ten digits, so a digit is a tenth of its width; the number
			// is drawn at the screen centre.
			drawY += gap;
			GameCanvas.drawNumber(graphics, numberImage, level, drawX, drawY);

			/* 画箭头------------- */
			int w1 = smallArrow.getWidth() / 2, h1 = smallArrow.getHeight();
			// The left arrow is moved out by half a digit width per digit (level/10 + 1 digits)
			// plus 10. For example, with 8-pixel digits and level 12 this is 8 + 10 = 18, so the
			// arrow's right edge sits 18 pixels left of centre.
			drawX -= w1 + (numberImage.getWidth() / 10 / 2 * (level / 10 + 1) + 10);

			graphics.setClip(drawX, drawY, w1, h1);
			graphics.drawImage(smallArrow, drawX, drawY, Graphics.TOP | Graphics.LEFT);

			// The right arrow mirrors that distance on the other side, and shifting by w1 shows
			// the second half of the two-frame arrow image.
			drawX += w1 + (numberImage.getWidth() / 10 / 2 * (level / 10 + 1) + 10) * 2;

			graphics.setClip(drawX, drawY, w1, h1);
			graphics.drawImage(smallArrow, drawX - w1, drawY, Graphics.TOP | Graphics.LEFT);

			GameCanvas.drawSideIndicators(graphics, GameCanvas.active, leftSoftImage, rightSoftImage, 0, 0);
			break;

		/*---------------游戏暂停界面----------------*/
		case 10:
			// The pause layer loads every image it draws, including its own title, instead of
			// relying on the images layer 1 loads.
			menuBackground = GameCanvas.loadImage(menuBackground, "/MenuRes/MenuSetting.png");
			titleImage = GameCanvas.loadImage(titleImage, "/MenuRes/MenuStr.png");
			settingFrame = GameCanvas.loadImage(settingFrame, "/MenuRes/ChooseSetting.png");
			selectionBar = GameCanvas.loadImage(selectionBar, "/MenuRes/ChooseBar.png");
			optionStrip = GameCanvas.loadImage(optionStrip, "/MenuRes/ImageStr.png");
			leftSoftImage = GameCanvas.loadImage(leftSoftImage, "/MenuRes/LeftSoftIm.png");
			rightSoftImage = GameCanvas.loadImage(rightSoftImage, "/MenuRes/RightSoftIm.png");
			stopMenuImage = GameCanvas.loadImage(stopMenuImage, "/MenuRes/StopMenuStr.png");


			graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);

			titleWidth = stopMenuImage.getWidth();

			drawX = screenWidth / 2 - titleWidth / 2;
			drawY = menuY; // 标题主菜单纵向坐标，根据分辨率调整

			graphics.drawImage(stopMenuImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);

			drawX = screenWidth / 2 - settingFrame.getWidth() / 2; // 设置图片的起始坐标
			drawY = screenHeight / 2 - settingFrame.getHeight() / 2; // y调整

			GameCanvas.resetClip(graphics);
			graphics.drawImage(settingFrame, drawX, drawY, Graphics.TOP | Graphics.LEFT);

			// 选择条
			drawX = screenWidth / 2 - selectionBar.getWidth() / 2; // 光标起始坐标
			drawY = drawY + selectionOffsetY;
			graphics.drawImage(selectionBar, drawX, drawY + cursor * (itemSpacing + (optionStrip.getHeight() / 7)),
					Graphics.TOP | Graphics.LEFT);

			// 设置图片
			drawX = screenWidth / 2 - (optionStrip.getWidth() / 2) / 2; // 设置选项起始坐标
			drawY = drawY + (selectionBar.getHeight() / 2 - (optionStrip.getHeight() / 7) / 2);

			for (int i = 0; i < optionLabels[1].length; i++) {
				boolean active = false;
				if (i == cursor)
					active = true;
				GameCanvas.drawSlice(graphics, optionStrip, drawX, drawY, 7, optionLabels[2][i], active);
				drawY += itemSpacing + (optionStrip.getHeight() / 7);
			}
			GameCanvas.drawSideIndicators(graphics, GameCanvas.active, leftSoftImage, rightSoftImage, 0, 0);
			break;
		case 11:/*---------------游戏音量设置界面---------------*/
			volumeImage = GameCanvas.loadImage(volumeImage, "/MenuRes/VolumeIm.png");
			smallArrow = GameCanvas.loadImage(smallArrow, "/MenuRes/Arrowhead_Small.png");
			gap = screenHeight / 10;

			graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);

			titleWidth = titleImage.getWidth();
			titleHeight = titleImage.getHeight() / this.menuItemCount;

			drawX = screenWidth / 2 - titleWidth / 2;
			drawY = menuY; // 标题主菜单纵向坐标，根据分辨率调整

			graphics.setClip(drawX, drawY, titleWidth, titleHeight);
			graphics.drawImage(titleImage, drawX, drawY - this.selected * titleHeight, Graphics.TOP | Graphics.LEFT);

			drawX = screenWidth / 2 - settingFrame.getWidth() / 2; // 设置图片的起始坐标,x调整
			drawY = screenHeight / 2 - settingFrame.getHeight() / 2; // y调整

			GameCanvas.resetClip(graphics);
			graphics.drawImage(settingFrame, drawX, drawY, Graphics.TOP | Graphics.LEFT);

			/* --------------设置标题-------------------------- */
			drawX = screenWidth / 2 - (optionStrip.getWidth() / 2) / 2; // 设置选项起始坐标
			drawY = drawY + gap;
			GameCanvas.drawSlice(graphics, optionStrip, drawX, drawY, 7, 0, false);

			/* 画音量条--------------------- */
			int w2 = volumeImage.getWidth(), h2 = volumeImage.getHeight() / 2;

			// Six bar cells are centred; volumeImage has two rows, and the bottom row is drawn for
			// lit bars by shifting the image up h2.
			drawX = screenWidth / 2 - (w2 * 6) / 2;
			int tx = drawX;
			drawY += screenHeight / 20 + optionStrip.getHeight() / 7;
			// Each 20 units of volume lights one bar; volume 70 lights 3 of 6, and 120 lights all
			// of them.
			int volumeBars = GameCanvas.volume / 20;
			for (int i = 0; i < 6; i++) {
				if (i < volumeBars) {

					graphics.setClip(drawX, drawY, w2, h2);
					graphics.drawImage(volumeImage, drawX, drawY - h2, Graphics.TOP | Graphics.LEFT);

				} else {
					graphics.setClip(drawX, drawY, w2, h2);
					graphics.drawImage(volumeImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
				}
				drawX += w2;

			}

			/* 画箭头----------------- */
			int w3 = smallArrow.getWidth() / 2, h3 = smallArrow.getHeight();
			drawY += volumeImage.getHeight() / 4 - h3 / 2;

			// The arrows sit 2 pixels outside the bar row: tx moves left of the first bar, and
			// drawX is already past the last bar after the loop.
			tx += -w3 - 2;
			drawX += 2;
			graphics.setClip(tx, drawY, w3, h3);
			graphics.drawImage(smallArrow, tx, drawY, Graphics.TOP | Graphics.LEFT);

			graphics.setClip(drawX, drawY, w3, h3);
			graphics.drawImage(smallArrow, drawX - w3, drawY, Graphics.TOP | Graphics.LEFT);

			GameCanvas.drawSideIndicators(graphics, GameCanvas.active, leftSoftImage, rightSoftImage, 0, 0);
			break;
		}

		// frame counts renders across all layers and is reset to 0 only by the loading finish and
		// the pause menu's quit row.
		frame++;
	}

	/**
	 * Puts score and playerName at the first rank they strictly beat, shifts the lower ranks down
	 * one and drops the last. For example, 6000 goes to index 4 and the old 5670 moves to 5. A
	 * score that beats none, or only ties, changes nothing, highlightIndex included.
	 */
	public static void insertScore() {
		/* 插入分数 */
		for (int i = 0; i < scores.length; i++)
			if (score > scores[i]) {
				System.out.println("taxisScore");

				int movedScore = scores[i];
				String movedName = names[i];
				scores[i] = score;
				names[i] = playerName;
				highlightIndex = i;

				// Each step keeps the displaced entry in movedScore and movedName and writes it
				// one rank lower.
				for (int j = i + 1; j < scores.length; j++) {
					int nextScore = scores[j];
					String nextName = names[j];
					scores[j] = movedScore;
					names[j] = movedName;
					movedScore = nextScore;
					movedName = nextName;
				}
				return;
			}
	}


	public final void releaseImages() {
		// A null background means the images are already released or were never loaded, so the
		// method returns at once.
		if (menuBackground == null)
			return;
		mainMenuImage = menuBackground = panelImage = activeSprite = arrowImage = titleImage = settingFrame = optionStrip = leftSoftImage = rightSoftImage = selectionBar = smallArrow = volumeImage = stopMenuImage = numberImage = loadingImage1 = loadingImage2 = null;
		// Dropping the wrapped lines makes the about and help texts wrap again on their next
		// render, using whatever font is set then.
		helpLines = aboutLines = null;
		System.gc();
	}
}
