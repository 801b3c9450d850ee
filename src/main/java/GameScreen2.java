/*
 * Draws the game's scenes on a MIDP canvas. loadResources fills the image strips and sounds step
 * by step. After that, each paintHud call that finds logic.redrawScene set advances a four-step
 * animation frame and draws the scene chosen by logic.stateStep. A scene is built from a
 * background, 32x48 sprite cells, jittered lines, a portrait, a score bar, rising messages and a
 * scrolling results panel. The messages live in parallel slot arrays that addMessage fills and
 * updateMessages ages. The fields frame, selected, scrollY and messageIndex carry state between
 * renders, while all other game data is read from logic.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2 extends GameScreen
{
	Image[] backgrounds;
	Image[] panelParts;
	Image[] characterIcons;
	Image[] sprites;
	Image[] banners;
	Image[] portraits;
	Image wantedLabel;
	Image scoreBar;
	Image scoreTop;
	int[] columnX;
	final boolean enabled;
	int[] columnY;
	int frame;
	final boolean locked;
	int centerX;
	int baseY;
	int maxMessages;
	String[] messages;
	int[] messageX;
	int[] messageY;
	int[] messageColor;
	int[] messageTimer;
	int messageIndex;
	int selected;
	int scrollY;

	public GameScreen2(Game midlet) {
		super(midlet);
		enabled = true;
		locked = false;
		// The three columns sit 40 px apart around the middle of the screen; with a width of 176
		// they are at x 48, 88 and 128.
		columnX = new int[] { super.width / 2 - 40, super.width / 2, super.width / 2 + 40 };
		// Every column shares one row: y 32, or y 59 on screens taller than 150 px.
		columnY = new int[] { 32 + (super.height > 150 ? 27 : 0), 32 + (super.height > 150 ? 27 : 0), 32 + (super.height > 150 ? 27 : 0) };
		frame = 0;
		centerX = super.width / 2;
		// The portrait row sits 56 px above the bottom edge but never above y 64; a height of 208
		// gives 152, and a height of 100 gives 64.
		baseY = super.height - 48 - 8 > 64 ? super.height - 48 - 8 : 64;
		// This is the fixed number of message slots; addMessage drops any text that arrives while
		// all of them are in use.
		maxMessages = 10;
		messages = new String[maxMessages];
		messageX = new int[maxMessages];
		messageY = new int[maxMessages];
		messageColor = new int[maxMessages];
		messageTimer = new int[maxMessages];
		scrollY = 0;
	}

	public void showLoading() {
	}

	public void initLayout() {
	}

	public void showResults() {
	}

	public void enterGame() {
	}

	public void loadResources() {
		// The progress bar is 94 px wide, so x = width/2 - 47 centres it. Nine advanceLoad steps
		// follow, and scoreBar shares the step after portraits.
		setProgressBar(94, 6, super.width / 2 - 47, super.height / 2 + 16);
		showProgress(0, 10);
		sprites = loadStrip(4, (byte) 8);
		advanceLoad();
		banners = loadStrip(6, (byte) 3);
		advanceLoad();
		scoreTop = loadImage("/ScoreT.png");
		advanceLoad();
		scoreBar = loadImage("/ScoreB.png");
		portraits = loadStrip(2, (byte) 2);
		advanceLoad();
		backgrounds = loadStrip(5, (byte) 2);
		advanceLoad();
		wantedLabel = loadImage("/WantedT.png");
		advanceLoad();
		characterIcons = loadStrip(7, (byte) 2);
		advanceLoad();
		panelParts = loadStrip(8, (byte) 3);
		advanceLoad();
		loadSounds();
		advanceLoad();
	}

	public void paintHud(Graphics g1) {
		if (logic.redrawScene) {
			// The flag is cleared before drawing, so a scene is drawn once for each redraw request
			// from logic.
			logic.redrawScene = false;
			renderState();
		}
	}

	public void prepareRound() {
	}

	public void showGameOver() {
	}

	public void clearEffects() {
		for (int i = 0; i < maxMessages; i++)
			messages[i] = null;
	}

	public void release() {
	}

	public void renderState() {
		// frame cycles 0..3. Animations use frame/2, which gives 0,0,1,1, and the score bar uses
		// frame to pick one of four cells.
		frame++;
		if (frame >= 4) {
			frame = 0;
		}
		// Steps 0, 45, 50 and 75 all show the loading screen. Step 560 has no break, so after
		// scrolling it falls into the 550/570 results drawing.
		switch (logic.stateStep) {
		case 0:
		case 45:
		case 50:
		case 75:
			graphics.setColor(0);
			graphics.setClip(0, 0, super.width, super.height);
			graphics.fillRect(0, 0, super.width, super.height);
			drawImage(loadImage("/Loading.png"), (super.width - 96) / 2, 35);
			graphics.setClip(0, 0, super.width, super.height);
			graphics.setColor(0xFFFFFF);
			drawText(logic.texts[logic.textLoading][0], 10, 10, 90, 0xFFFFFF, SIZE_LARGE_FLAG | STYLE_BOLD_FLAG);
			break;
		case 100:
			drawBackground(0);
			drawTeam();
			drawMoles();
			drawBeams();
			drawPortrait(logic.pose);
			drawScoreBar();
			updateMessages();
			drawStageTitle();
			break;
		case 250:
			drawBackground(1);
			drawPortrait(logic.pose);
			updateMessages();
			break;
		case 260:
			drawBackground(1);
			// The selected fighter slides left by half of waitTimer. Fighters with odd indexes sit
			// 10 px lower (y 66 instead of 56).
			drawAnimatedFighter(selected, super.width / 2 - 40 - logic.waitTimer / 2, 56 + 10 * (selected % 2), 2);
			drawPortrait(logic.pose);
			updateMessages();
			break;
		case 270:
			drawBackground(1);
			drawAnimatedFighter(selected, super.width / 2 - logic.waitTimer / 2, 56 + 10 * (selected % 2), 2);
			drawPortrait(logic.pose);
			drawStageTitle();
			break;
		case 280:
			drawBackground(1);
			// Each fighter moves from its home x, (i+1)*(width/(n+1)), toward width/2 if it is
			// selected or toward -16 otherwise, weighted by waitTimer out of 100. With width 176,
			// n 3 and an unselected i 0 at waitTimer 50: (-16*50 + 44*50)/100 = 14. Even indexes
			// are drawn first so the lower, odd-indexed fighters overlap them.
			for(int i = 0; i < logic.characterCount; i++)
				if(i % 2 == 0)
					drawAnimatedFighter(i, (((i == selected ? super.width/2 : -16))*logic.waitTimer + (i+1)*(super.width/(logic.characterCount+1))*(100-logic.waitTimer))/100, 56+10*(i%2), 2);
			for(int i = 0; i < logic.characterCount; i++)
				if(i % 2 != 0)
					drawAnimatedFighter(i, (((i == selected ? super.width/2 : -16))*logic.waitTimer + (i+1)*(super.width/(logic.characterCount+1))*(100-logic.waitTimer))/100, 56+10*(i%2), 2);
			drawPortrait(logic.pose);
			break;
		case 290:
			drawBackground(1);
			// Moves selected forward by a random nonzero step and wraps it into
			// 0..characterCount-1.
			selected += logic.nextRandom(logic.characterCount-1)+1;
			selected %= logic.characterCount;
			// A label is added only when frame is 0, which is once every four renders. It is
			// placed 10 px left of and 16 px above the selected fighter's home spot.
			if(frame == 0)
				addMessage(logic.texts[Game.TEXT_LEVEL+logic.characterCount+2][0], (1+selected)*(super.width/(logic.characterCount+1))-10, 56+10*(selected%2)-16, 0xDDDDDD, 20);
			for(int i = 0; i < logic.characterCount; i++)
				if(i % 2 == 0)
					drawAnimatedFighter(i, (1+i)*(super.width/(logic.characterCount+1)), 56+10*(i%2), 2);
			for(int i = 0; i < logic.characterCount; i++)
				if(i % 2 != 0)
					drawAnimatedFighter(i, (1+i)*(super.width/(logic.characterCount+1)), 56+10*(i%2), 2);
			drawPortrait(logic.pose);
			updateMessages();
			break;
		case 560:
			// The results panel scrolls up 1 px per render. It scrolls 5 px more while waitTimer
			// is above 5 and moveX is nonzero, and each such extra scroll takes 5 from waitTimer.
			scrollY--;
			if(logic.waitTimer > 5 && logic.moveX != 0)
			{
				scrollY -= 5;
				logic.waitTimer -= 5;
			}
		case 550:
		case 570:
			drawBackground(-1);
			drawResults();
			break;
		}
	}

	public void drawBackground(int bg) {
		graphics.setClip(0, 0, super.width, super.height);
		// A negative index fills the screen black only. Index 1 centres a 96x40 image on black.
		// Any other index fills the tan colour and draws its image at the origin.
		if (bg < 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, super.width, super.height);
		} else if(bg == 1) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, super.width, super.height);
			drawImage(backgrounds[bg], (super.width-96)/2, (super.height-40)/2);
		} else {
			graphics.setColor(0xD8C7B6);
			graphics.fillRect(0, 0, super.width, super.height);
			drawImage(backgrounds[bg], 0, 0);
		}
	}

	public void drawTeam() {
		drawFighter(logic.slotOccupant[0], columnX[0], columnY[0]);
		drawFighter(logic.slotOccupant[1], columnX[1], columnY[1]);
		drawFighter(logic.slotOccupant[2], columnX[2], columnY[2]);
	}

	public void drawFighter(int id, int x, int y) {
		// Id 0 draws the first cell of sprites[0]. A negative id alternates cells 1 and 2 of that
		// image. Ids 1..99 are animated fighter id-1. Ids from 100 take the linear cell
		// characterCount*2+3+(id-100), with three cells per image.
		switch (id) {
		default:
			if (id < 1)
				drawRegion(sprites[0], 32 * ((1 + frame / 2) % 3), 0, 32, 48, x - 16, y - 24);
			else if (id >= 100)
				drawRegion(sprites[(logic.characterCount*2+3 + (id-100))/3], 32 * ((logic.characterCount*2+3 + (id-100))%3), 0, 32, 48, x - 16, y - 24);
			else
				drawAnimatedFighter(id-1, x, y, 2);
			break;
		case 0:
			drawRegion(sprites[0], 0, 0, 32, 48, x - 16, y - 24);
			break;
		}
	}

	public void drawAnimatedFighter(int id, int x, int y, int animationDivider) {
		// Fighter id owns linear cells 3+2*id and 4+2*id, three to an image, and
		// frame/animationDivider alternates between them. Id 0 uses cells 3 and 4, which are
		// sprites[1] columns 0 and 1. The sprite is centred on (x, y).
		drawRegion(sprites[(3+id*2 + (frame/animationDivider)%2)/3], 32*((3+id*2 + (frame/animationDivider)%2)%3), 0, 32, 48, x - 16, y - 24);
	}

	public void drawBeams() {
		graphics.setClip(0, 0, super.width, super.height);
		// Poses 2..4 select columns 0..2. A beam is drawn only while that slot's lifetime is
		// positive, and it ends at baseY offset by -16, 0 or +16.
		if (logic.pose >= 2 && logic.pose <= 4) {
			int column = logic.pose - 2;
			if (logic.slotLifetime[column] > 0) {
				int spread = 16 * (column - 1);
				// Two coarse 4-segment lines in tint 2 lie under a finer 25-segment line in the
				// default tint.
				drawLine(columnX[column], columnY[column], centerX + spread, baseY, 4, 2);
				drawLine(columnX[column], columnY[column], centerX + spread, baseY, 4, 2);
				drawLine(columnX[column], columnY[column], centerX + spread, baseY, 25, 0);
			}
		}
	}

	/**
	 * Draws a polyline of samples segments. Each point is the linear interpolation plus a random
	 * jitter from nextRandom(7)-4. With samples 4 from x 0 to 100, the points are near 0, 25, 50,
	 * 75 and 100. samples must be nonzero because it is a divisor. The first segment starts
	 * exactly at the start point.
	 */
	public void drawLine(int startX, int startY, int endX, int endY, int samples, int tint) {
		int currentX = startX;
		int currentY = startY;
		// The base tint is randomised on each call; tints 1 and 2 replace it.
		graphics.setColor(0xFFFF00 + 0x33*(logic.nextRandom(4)+2));
		if(tint == 1)
			graphics.setColor(0xFF00FF + 0x3300*(logic.nextRandom(4)+2));
		if(tint == 2)
			graphics.setColor(0x00FFFF + 0x330000*(logic.nextRandom(4)+2));
		for (int i = 0; i <= samples; i++) {
			int previousX = currentX;
			int previousY = currentY;
			currentX = logic.nextRandom(7) - 4 + (startX * (samples - i) + endX * i) / samples;
			currentY = logic.nextRandom(7) - 4 + (startY * (samples - i) + endY * i) / samples;
			graphics.drawLine(previousX, previousY, currentX, currentY);
		}
	}

	public void drawPortrait(int pose) {
		// Poses below 2 draw as pose 3. Poses above 4 skip one cell and alternate with the next
		// cell on frame/2, with four cells per image. Pose 5 uses linear cells 4 and 5, which are
		// portraits[1] columns 0 and 1.
		if(pose < 2)
			pose = 3;
		if (pose > 4)
		{
			pose++;
		}
		drawRegion(portraits[(pose-2 + (pose > 4 ? (frame/2) : 0))/4], 32*((pose-2 + (pose > 4 ? (frame/2) : 0))%4), 0, 32, 48, centerX - 16, baseY);
	}

	public void drawScoreBar() {
		// The clip is limited to the bottom 16 px. Black 45x14 boxes go behind the current and
		// best score digits, and then a 47x16 animated frame cell is drawn over each side.
		graphics.setClip(0, super.height - 16, super.width, 16);
		graphics.setColor(0);
		graphics.fillRect(1, super.height - 15, 45, 14);
		graphics.fillRect(super.width - 46, super.height - 15, 45, 14);
		drawScore(1, super.height - 14, logic.score);
		drawScore(super.width - 46, super.height - 14, logic.bestScore);
		drawRegion(scoreBar, 47 * frame, 0, 47, 16, 0, super.height - 16);
		drawRegion(scoreBar, 47 * frame, 0, 47, 16, super.width - 47, super.height - 16);
	}

	public void addMessage(String text, int x, int y, int color, int ttl) {
		for (int i = 0; i < maxMessages; i++) {
			if (messages[i] == null) {
				messages[i] = text;
				messageX[i] = x;
				messageY[i] = y;
				messageColor[i] = color;
				messageTimer[i] = ttl;
				// Setting i to maxMessages ends the loop after the first free slot is filled.
				i = maxMessages;
			}
		}
	}

	public void updateMessages() {
		graphics.setClip(0, 0, super.width, super.height);
		for (int i = 0; i < maxMessages; i++) {
			if (messages[i] != null) {
				// The text is hidden during the level-up pose and steps 250 and 260, but the
				// message still rises and ages.
				if (logic.pose != Game.POSE_LEVEL_UP && logic.stateStep != 250 && logic.stateStep != 260)
					drawString(messages[i], messageX[i], messageY[i], messageColor[i], SIZE_MEDIUM_FLAG | STYLE_BOLD_FLAG);
				// A message rises 3 px per render. It lives ttl+1 renders: the timer counts down
				// to 0, and the slot is freed on the next render.
				messageY[i] -= 3;
				if (messageTimer[i] > 0)
					messageTimer[i]--;
				else
					messages[i] = null;
			} else {
				messageTimer[i] = 0;
			}
		}
	}

	/**
	 * banners[0] is drawn centred (94 px wide). When side > 0, banners[1] goes 15 px above it;
	 * otherwise banners[2] goes 39 px below it.
	 */
	public void drawBanner(int y, int x, int side) {
		drawImage(banners[0], super.width / 2 - 47, y);
		if (side > 0)
			drawImage(banners[1], x, y - 15);
		else
			drawImage(banners[2], x, y + 39);
	}

	public void drawStageTitle() {
		// messageIndex picks the text variant. The game-over banner slides left as waitTimer
		// grows, and its text row is offset by selected.
		if (logic.pose == Game.POSE_LEVEL_UP) {
			drawBanner(baseY - 56, super.width / 2, 0);
			graphics.setClip(0, 0, super.width, super.height);
			drawText(logic.texts[Game.TEXT_LEVEL_UP][messageIndex], (super.width - 84) / 2, baseY - 56 + 5, 90, 0, STYLE_BOLD_FLAG);
		}
		if(logic.pose == Game.POSE_GAME_OVER)
		{
			drawBanner(2, super.width/2 - logic.waitTimer/2 + 16, 0);
			graphics.setClip(0, 0, super.width, super.height);
			drawText(logic.texts[Game.TEXT_LEVEL_UP + 1 + selected][messageIndex], (super.width - 84) / 2, 7, 90, 0, STYLE_BOLD_FLAG);
		}
	}

	public void drawScore(int x, int y, int value) {
		// Prints five zero-padded digits, each as a 9x12 cell. Reducing value modulo the next
		// power of ten drops higher digits, so 123456 shows as 23456.
		for (int i = 0; i < 5; i++) {
			int place = 1;
			for (int j = 0; j < 4 - i; j++)
				place *= 10;
			value %= place * 10;
			int digit = value / place;
			drawRegion(scoreTop, 9 * digit, 0, 9, 12, x + i * 9, y);
		}
	}

	/**
	 * Cell 0 of the label image is the badge and digit d is cell d+1. Up to three digits follow
	 * with leading zeros suppressed, and the last digit is always shown. A value of 40 draws "4"
	 * at x+20 and "0" at x+30.
	 */
	public void drawWanted(int x, int y, int value) {
		boolean started = false;
		drawRegion(wantedLabel, 0, 0, 10, 11, x, y - 5);
		for (int i = 0; i < 3; i++) {
			int place = 1;
			for (int j = 0; j < 2 - i; j++)
				place *= 10;
			value %= place * 10;
			int digit = value / place;
			if (digit > 0 || i == 2)
				started = true;
			if (started)
				drawRegion(wantedLabel, 10 * (digit + 1), 0, 10, 11, x + (1 + i) * 10, y - 5);
		}
	}

	public void drawMoles() {
		for (int i = 0; i < logic.moleActive.length; i++) {
			if (logic.moleActive[i]) {
				// The mole image shifts left by 3 px for each step that frameTick is below 2.
				drawImage(sprites[7], logic.moleX[i] - logic.moleWidth / 2 - 3 * (2 - logic.frameTick),
						logic.moleY[i] - logic.moleHeight / 2);
			}
		}
	}

	public void drawResultPanel()
	{
		// The panel has a header at scrollY, characterCount+1 rows 65 px apart starting 25 px
		// lower, and a footer after them. The new-record text blinks on even waitTimer values.
		drawImage(panelParts[0], (super.width - 96) / 2, scrollY);
		for(int i = 0; i <= logic.characterCount; i++)
			drawImage(panelParts[1], (super.width - 96) / 2, scrollY+25+65*i);
		drawImage(panelParts[2], (super.width - 96) / 2, scrollY+25+65*(logic.characterCount+1));
		graphics.setClip(0, 0, super.width, super.height);
		if(logic.newBest && logic.waitTimer % 2 == 0)
			drawText(logic.texts[logic.textRecords+1][0], (super.width-80)/2, scrollY+25-15+65*(logic.characterCount+2), 80, 0xFF0000, STYLE_BOLD_FLAG);
	}

	public void drawResultIcons()
	{
		// Each character's icon fills its own row, and one more icon at index characterCount fills
		// the final row. There are four icons per image.
		for(int i = 0; i < logic.characterCount; i++)
			drawRegion(characterIcons[i/4], 32*(i%4), 0, 32, 48, (super.width - 96) / 2+10, scrollY+25+8+65*i);
		drawRegion(characterIcons[logic.characterCount/4], 32*(logic.characterCount%4), 0, 32, 48, (super.width - 96) / 2+10, scrollY+25+8+65*logic.characterCount);
	}

	public void drawResultScores()
	{
		// Both branches use the same layout; a lost game reads the saved history and saved best
		// instead. Rows show hitHistory[i+1] per character and hitHistory[0] on the final row.
		if(!logic.lost)
		{
			for(int i = 0; i < logic.characterCount; i++)
				drawWanted((super.width - 96) / 2+48, scrollY+25+65*i+32, logic.hitHistory[i+1]);
			drawWanted((super.width - 96) / 2+48, scrollY+25+65*logic.characterCount+32, logic.hitHistory[0]);
			graphics.setClip(0, 0, super.width, super.height);
			drawText(logic.texts[logic.textRecords][1], (super.width-86)/2, scrollY+35+65*(logic.characterCount+1)+3, 90, 0xFFFFFF, SIZE_MEDIUM_FLAG | STYLE_BOLD_FLAG);
			// Four jittered lines, the last one slanted, are drawn around the best-score digits.
			drawLine((super.width-80)/2, scrollY+23+65*(logic.characterCount+1)+42, (super.width+80)/2, scrollY+23+65*(logic.characterCount+1)+42, 10, 2);
			drawLine((super.width-80)/2, scrollY+27+65*(logic.characterCount+1)+42, (super.width+80)/2, scrollY+27+65*(logic.characterCount+1)+42, 10, 2);
			drawLine((super.width-80)/2, scrollY+30+65*(logic.characterCount+1)+42, (super.width+80)/2, scrollY+30+65*(logic.characterCount+1)+42, 10, 2);
			drawLine((super.width-80)/2, scrollY+20+65*(logic.characterCount+1)+42, (super.width+80)/2, scrollY+32+65*(logic.characterCount+1)+42, 10, 2);
			drawScore((super.width-45)/2, scrollY+20+65*(logic.characterCount+1)+42, logic.bestScore);
			
		}
		else
		{
			for(int i = 0; i < logic.characterCount; i++)
				drawWanted((super.width - 96) / 2+48, scrollY+25+65*i+32, logic.savedHitHistory[i+1]);
			drawWanted((super.width - 96) / 2+48, scrollY+25+65*logic.characterCount+32, logic.savedHitHistory[0]);
			graphics.setClip(0, 0, super.width, super.height);
			drawText(logic.texts[logic.textRecords][1], (super.width-86)/2, scrollY+35+65*(logic.characterCount+1)+3, 90, 0xFFFFFF, SIZE_MEDIUM_FLAG | STYLE_BOLD_FLAG);
			drawLine((super.width-80)/2, scrollY+23+65*(logic.characterCount+1)+42, (super.width+80)/2, scrollY+23+65*(logic.characterCount+1)+42, 10, 2);
			drawLine((super.width-80)/2, scrollY+27+65*(logic.characterCount+1)+42, (super.width+80)/2, scrollY+27+65*(logic.characterCount+1)+42, 10, 2);
			drawLine((super.width-80)/2, scrollY+30+65*(logic.characterCount+1)+42, (super.width+80)/2, scrollY+30+65*(logic.characterCount+1)+42, 10, 2);
			drawLine((super.width-80)/2, scrollY+20+65*(logic.characterCount+1)+42, (super.width+80)/2, scrollY+32+65*(logic.characterCount+1)+42, 10, 2);
			drawScore((super.width-45)/2, scrollY+20+65*(logic.characterCount+1)+42, logic.savedBest);
			
		}
	}

	public void drawResults() {
		drawResultPanel();
		drawResultIcons();
		drawResultScores();
	}
}
