/*
 * Runs a top-down race between the player and four computer cars on a 128-pixel-wide full-screen
 * canvas. A thread started by startGameLoop calls updateFrame, then repaint, about every 15 ms.
 * updateFrame applies speed tables, steering, movement, wall and car collisions, checkpoints, laps
 * and race position; paint draws the map, cars and the HUD. drawMap saves the drawn viewport in
 * frameBuffer, and findMaskHit reads those pixels to detect walls, so wall tests use the previous
 * frame's image. configure must run before the loop starts, because it supplies the track and
 * upgrades and then calls resetRace.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceCanvas extends FullCanvas implements
		Runnable 
{

	private Display display = null;
	private GrandPrixMidlet midlet = null;
	private CarUpgrades upgrades;
	private int centerX;
	private int centerY;
	/**
	 * Height of the map viewport below the HUD strip: 128 - 30 = 98 rows.
	 */
	private int viewTop;
	/**
	 * Height of the HUD bar drawn across the top of the screen.
	 */
	private int marginY;
	private int playerX;
	private int playerY;
	private int lapCount=0;
	/**
	 * Key code of the steering key currently held, or -1 when none is held; only the most recent
	 * steering key is kept.
	 */
	private int heldKey=-1;
	/**
	 * -1 while racing; set to 20 when the last lap completes, counted down one per frame, and at 0
	 * paint ends the race.
	 */
	private int finishCountdown=-1;
	long finishedMillis=0;
	/**
	 * The run loop keeps going only while this refers to its own thread, so setting it to null
	 * ends the loop.
	 */
	private static volatile Thread gameThread=null;
	int mapHeight;
	int mapWidth;
	int checkpointIndex=0;
	long startMillis;
	Track level;
	/**
	 * Per-frame speed gain: the row is chosen by upgrades.turbos and the column by the speed band
	 * taken from cumulativeAccel.
	 */
	int[][] accelTable={
			{6,6,5,5,4,4,4,3,3,3,2,2,2,2,1},
			{7,7,6,6,5,5,5,4,4,4,3,3,3,3,2},
			{8,8,7,7,6,6,6,5,5,5,4,4,4,4,3},
			{9,9,8,8,7,7,7,6,6,6,5,5,5,5,4}};
	/**
	 * Top speed for each upgrades.engines level, in tenths of a pixel per frame.
	 */
	int[] maxSpeeds={60,70,80,90};
	/**
	 * Per-frame slowdown while not accelerating, chosen by upgrades.tuning.
	 */
	private int[] brakeTable={4,3,2,1};
	/**
	 * Frames of the start countdown: 8 frames each for "3", "2" and "1".
	 */
	private int startCountdown=24;
	private static final int RIVAL_COUNT=4;
	/**
	 * configure points this, and startX, at level.carX itself, so rival moves write straight into
	 * the track's array.
	 */
	int[] rivalX={};
	int[] rivalY={};
	int [] lapsDone={0,0,0,0};
	int[] tileCode={0,0,0,0};
	/**
	 * Set when a rival enters a sector whose grid code is 2, and cleared when it then touches the
	 * last checkpoint, which counts a lap.
	 */
	boolean [] stuck={false,false,false,false};
	int[] startX={64,85,108,128};
	int[] startY={55,58,61,65};
	/**
	 * Index into level.startCells of the waypoint each rival is steering toward.
	 */
	int[] nextCheckpoint={0,0,0,0};
	int[] headings={};
	/**
	 * Fixed rival speeds, in the same tenths-of-a-pixel units as speed.
	 */
	int[] speeds={62,58,54,50};
	/**
	 * Carry of the tenths lost to integer division; once it passes 10, one extra 10 is added to
	 * the next move.
	 */
	int[] moveRemainder={0,0,0,0};
	int playerRemainder=0;
	/**
	 * Running totals of the chosen accelTable row, used as speed thresholds to pick the column.
	 */
	int[] cumulativeAccel=new int[15];
	/**
	 * Extra slowdown while braking, chosen by upgrades.brakes and boostStep, so braking grows
	 * stronger the longer it is held.
	 */
	int[][] boostTable = {
			{1,1,1,2,2,2,2,3,3,3,3,3,4,4,4},
			{2,2,2,3,3,3,3,4,4,4,4,4,5,5,5},
			{3,3,3,4,4,4,4,5,5,5,5,5,6,6,6},
			{4,4,4,5,5,5,5,6,6,6,6,6,7,7,7}};
	int boostStep=0;
	/**
	 * Race position from 1 to 5, used directly as an index into placeNames.
	 */
	private int rank=5;
	private int lastTile=0;
	boolean accelerating;
	boolean braking;
	private int turnCounter;
	private int speed;
	private int playerHeading;
	/**
	 * Headings 0 to 15 step clockwise from straight up: 0 moves up, 4 right, 8 down and 12 left.
	 * Each group of four reuses the same four sprite frames, rotated.
	 */
	public static final int SPRITE_0 = 0;
	public static final int SPRITE_1 = 1;
	public static final int SPRITE_2 = 2;
	public static final int SPRITE_3 = 3;
	public static final int SPRITE_4 = 4;
	public static final int SPRITE_5 = 5;
	public static final int SPRITE_6 = 6;
	public static final int SPRITE_7 = 7;
	public static final int SPRITE_8 = 8;
	public static final int SPRITE_9 = 9;
	public static final int SPRITE_10 = 10;
	public static final int SPRITE_11 = 11;
	public static final int SPRITE_12 = 12;
	public static final int SPRITE_13 = 13;
	public static final int SPRITE_14 = 14;
	public static final int SPRITE_15 = 15;
	public static final int SPRITE_16 = 16;
	/**
	 * Index 0 is empty so a rank of 1 to 5 maps straight to its label.
	 */
	public static String[] placeNames = {"","1st","2nd","3rd","4th","5th"};
	String countdownLabels[]={"1","2","3"};
	/**
	 * Tile images, 10x10 pixels and 100 shorts each, in 4444 ARGB format, so the sheet holds 50
	 * tiles.
	 */
	public short[] tileSheet=new short[5000];
	/**
	 * Car frames of 16x16 = 256 shorts: frames 0-3 are used for the player and frames 4-7 for the
	 * rivals.
	 */
	public short[] carSprites=new short[2048];
	/**
	 * One 1-bit mask per heading: 16 rows of 2 bytes, with the most significant bit at the left
	 * pixel.
	 */
	public byte[][] collisionMasks=new byte[16][32];
	/**
	 * Copy of the 128x98 map viewport as last drawn, which is reused for scrolling and for wall
	 * tests.
	 */
	short[] frameBuffer=new short[12544];
	private Image startImage;
	int cameraX;
	int cameraY;
	int leftBound;
	int rightBound;
	int topBound;
	int bottomBound;
	/**
	 * Extent of each heading's box from the car centre, as left, top, right and bottom.
	 */
	public int [][] hitBoxes=new int[16][4];
	/**
	 * Scratch rectangles, rewritten on every use, so no objects are allocated per frame.
	 */
	Rect boxA=new Rect(0,0,0,0);
	Rect boxB=new Rect(0,0,0,0);
	Rect playerBox=new Rect(0,0,0,0);
	Rect checkpoint;
	Rect lastCheckpoint;
	Rect probeBox=new Rect(0,0,0,0);
	/**
	 * Map coordinates of the viewport's top-left pixel held in frameBuffer; drawMap updates them
	 * and findMaskHit relies on them.
	 */
	int mapOffsetX=-128;
	int mapOffsetY=-98;

	public RaceCanvas(GrandPrixMidlet midlet,
			Display display) 
	{
		// If loading fails, startImage stays null.
		try {
			startImage = Image.createImage("/start.png");
		}
		catch (Exception ex) {
		}
		System.gc();
		midlet.loadShorts(tileSheet ,
				"/all.01b");
		midlet.loadShorts(carSprites, "/cars.01b");
		System.gc();
		// Each sprite is drawn onto a mutable image and read back, so the masks include the
		// rotation that drawPixels applies.
		Image maskImage=Image.createImage(16,16);
		// build a 1-bit collision mask for each of the 16 car orientations
		for(int i=0;i<16;i++){
			short[] data=new short[16*16];
			int offset=0;
			int line=0;
			if (i>=SPRITE_0&&i<=SPRITE_3){
				offset=i;
				line=0;
				
			}
			else if (i>=SPRITE_4&&i<=SPRITE_7){
				offset=i-SPRITE_4;
				line=270;
			}
			else if (i>=SPRITE_8&&i<=SPRITE_11){
				offset=i-SPRITE_8;
				line=180;
			}
			else if (i>=SPRITE_12&&i<=SPRITE_15){
				offset=i-SPRITE_12;
				line=90;
			}
			DirectGraphics dg=DirectUtils.getDirectGraphics(maskImage.getGraphics());
			dg.drawPixels(carSprites,false,offset*256,16,0,0,16,16,line,DirectGraphics.TYPE_USHORT_4444_ARGB);
				dg.getPixels(data,0,16,0,0, 16, 16,DirectGraphics.TYPE_USHORT_4444_ARGB);
			// Any pixel that differs from that one value counts as solid; for example, x=9, y=3
			// sets bit 6 of byte 1 + 6 = 7.
			for(int y=0;y<16;y++)
				for(int x=0;x<16;x++)
					if(data[16*y + x]!=(short)0xFFB2)
						collisionMasks[i][x/8+2*y]|=1<<(7-x%8);
		}

		this.display = display;
		this.midlet = midlet;
		// The screen is 128 pixels wide; the car sits at the horizontal centre, 64, and the
		// viewport is 98 rows tall.
		centerX = 128;
		centerY = 128;
		marginY = 30;
		viewTop = (centerY - marginY);
		for (int i=0;i<16;i++)
			for(int j=0;j<4;j++)
				hitBoxes[i][j]=8;
		// Cars heading straight up or down are 5 pixels wide on each side, and cars heading left
		// or right are 5 pixels tall on each side.
		hitBoxes[ SPRITE_0][ 0]=5;
		hitBoxes[ SPRITE_0][ 2]=5;
		hitBoxes[ SPRITE_4][ 1]=5;
		hitBoxes[ SPRITE_4][ 3]=5;
		hitBoxes[ SPRITE_8][ 0]=5;
		hitBoxes[ SPRITE_8][ 2]=5;
		hitBoxes[ SPRITE_12][ 1]=5;
		hitBoxes[ SPRITE_12][ 3]=5;
		
	}

	public void configure(Track level, CarUpgrades upgrades) {
		this.level = level;
		this.upgrades = upgrades;
		rivalX = level.carX;
		rivalY = level.carY;
		startX = level.carX;
		startY = level.carY;
		headings = level.carHeadings;
		// The map is 500 pixels square, that is 50 tiles of 10 pixels, which matches the clamp to
		// tile 49 in drawMap.
		mapHeight = 500;
		mapWidth = 500;
		resetRace();
	}

	public void resetRace() {
		playerX = level.playerStartX;
		playerY = level.playerStartY;
		playerHeading = level.playerStartHeading;
		lapCount = 0;
		checkpointIndex=0;
		finishCountdown=-1;
		heldKey=-1;
		boostStep=0;
		finishedMillis=0;
		turnCounter=0;
		speed=0;
		startCountdown=24;
		// The car's resting screen position is (64, 49 + 30 = 79). The bounds 64 to 436 and 49 to
		// 451 mark where the camera stops following and the car moves off centre.
		cameraX=centerX/2;
		cameraY=viewTop/2+marginY;
		leftBound=centerX/2;
		rightBound=(mapWidth-centerX/2);
		topBound=viewTop/2;
		bottomBound=(mapHeight-viewTop/2);
		for(int  i=0;i<RIVAL_COUNT;i++){
			lapsDone[i]=0;
			tileCode[i]=0;
			stuck[i]=false;
			nextCheckpoint[i]=0;
			moveRemainder[i]=0;
		}
		playerRemainder=0;
		mapOffsetX=-128;
		mapOffsetY=-98;
		rank=5;
		lastTile=0;
		// With turbos 0 this gives 6, 12, 17, 22, 26, and so on, so a higher speed selects a later
		// column with a smaller gain.
		cumulativeAccel[0]=accelTable[upgrades.turbos][0];
		for (int i=1;i<15;i++){
			cumulativeAccel[i]=cumulativeAccel[i-1]+
				accelTable[upgrades.turbos][i];	
		}
		// The car accelerates by itself unless 5 or a brake key is held.
		accelerating=true;
		braking=false;
		
	}

	public void paint(Graphics g) {
		drawWorld(g);
		long actualTime = 0;
		// Countdown 24-17 shows "3", 16-9 shows "2", and 8-1 shows "1".
		if (startCountdown > 0) {
			int countIndex=0;
			if (startCountdown>16){
				countIndex=2;
			}
			else if(startCountdown>8)
				countIndex=1;
			else
				countIndex=0;
			g.setColor(0x000000);
			g.fillRect(centerX-32, viewTop+marginY-32, 30, 30);
			g.setColor(0xFFFFFF);
			g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE));
			g.drawString(countdownLabels[countIndex], centerX-17, viewTop+marginY-28, Graphics.TOP|Graphics.HCENTER);
		} else if (finishCountdown > 0) {
			// The clock is frozen on the first finishing frame, so the HUD and the reported time
			// stay fixed.
			if (finishedMillis==0){
				finishedMillis=System.currentTimeMillis() - startMillis;
			}
			actualTime=finishedMillis;
		} 
		else if(finishCountdown==0){
			
			// Reached once finishCountdown has counted down to 0: the loop is stopped and the
			// result handed to the midlet.
			stop();
			this.midlet.finishRace(rank,finishedMillis);
		}
		else {
			actualTime = System.currentTimeMillis() - startMillis;
		}
		g.setColor(0xEFE763);
		g.fillRect(0, 0, 128, 30);
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM));
		g.setColor(0x000000);
		g.drawString("" + (lapCount + 1) + "/"
				+ level.laps, 3, 0, Graphics.LEFT
				| Graphics.TOP);
		// For example, 75321 ms gives 75 s, which is shown as "1:15".
		int sec = (int)(actualTime) / 1000;
		int minutes = 0;
		if (sec >= 60) {
			minutes = sec / 60;
			sec = sec % 60;

		}
		String secText = "" + sec;
		if (secText.length() == 1) {
			secText = "0" + secText;
		}
		g.drawString("Time:", 125, 0, Graphics.TOP | Graphics.RIGHT);
		g.drawString(minutes + ":" + secText, 123, 15,
				Graphics.TOP | Graphics.RIGHT);
		g.drawString("Pos: " + placeNames[rank], 3, 15, Graphics.LEFT | Graphics.TOP);

	}

	public void drawWorld(Graphics g) {
		// dsp is the player's screen position. It stays fixed at the camera point except near map
		// edges: with playerX = 30 and leftBound 64, dspX = 64 - 34 = 30.
		int dspX = cameraX;
		int dspY = cameraY;
		if (playerX < leftBound) {
			dspX += (playerX - leftBound);
		}
		if (playerX > rightBound) {
			dspX += (playerX - rightBound);
		}
		if (playerY < topBound) {
			dspY += (playerY - topBound);
		}
		if (playerY > bottomBound) {
			dspY += (playerY - bottomBound);
		}
		// The negated origin is the map coordinate at the screen's top-left, which drawMap
		// receives.
		int originX = 0 - playerX + dspX;
		int originY = 0 - playerY + dspY;
		drawMap(g, 0 - originX, 0 - originY, 128, 98, level.map);
		// The start image is drawn only when the last checkpoint's corner falls within the tested
		// window around the view.
		if (Math.abs(originY)+(viewTop+marginY)>level.lastCheckY&&
				Math.abs(originY)<level.lastCheckY+43&&
				Math.abs(originX)+centerX>level.lastCheckX&&
				Math.abs(originX)<level.lastCheckX+6){
			g.drawImage(startImage,level.lastCheckX-playerX+dspX,level.lastCheckY-playerY+dspY,Graphics.TOP|Graphics.LEFT);
		}
		DirectGraphics dg=DirectUtils.getDirectGraphics(g);
		// A rival is drawn only if its 16x16 sprite, centred on its position, overlaps the visible
		// area.
		for (int i = 0; i < RIVAL_COUNT; i++) {
			if(Math.abs(originY)+(viewTop+marginY)>rivalY[i]-8&&
					Math.abs(originY)<rivalY[i]+8&&
					Math.abs(originX)+centerX>rivalX[i]-8&&
					Math.abs(originX)<rivalX[i]+8){
				int offset=0;
				int line=0;
				if (headings[i]>=SPRITE_0&&headings[i]<=SPRITE_3){
					offset=headings[i];
					line=0;

				}
				else if (headings[i]>=SPRITE_4&&headings[i]<=SPRITE_7){
					offset=headings[i]-SPRITE_4;
					line=270;
				}
				else if (headings[i]>=SPRITE_8&&headings[i]<=SPRITE_11){
					offset=headings[i]-SPRITE_8;
					line=180;
				}
				else if (headings[i]>=SPRITE_12&&headings[i]<=SPRITE_15){
					offset=headings[i]-SPRITE_12;
					line=90;
				}
						
				dg.drawPixels(carSprites, true, (SPRITE_4+offset) * 256, 16, rivalX[i]
				                                                                      - playerX
				                                                                      + dspX - 8, rivalY[i] - playerY
				                                                                      + dspY - 8, 16, 16, line, DirectGraphics.TYPE_USHORT_4444_ARGB);
			}
		}
		int offset=0;
		int line=0;
		if (playerHeading>=SPRITE_0&&playerHeading<=SPRITE_3){
			offset=playerHeading;
			line=0;

		}
		else if (playerHeading>=SPRITE_4&&playerHeading<=SPRITE_7){
			offset=playerHeading-SPRITE_4;
			line=270;
		}
		else if (playerHeading>=SPRITE_8&&playerHeading<=SPRITE_11){
			offset=playerHeading-SPRITE_8;
			line=180;
		}
		else if (playerHeading>=SPRITE_12&&playerHeading<=SPRITE_15){
			offset=playerHeading-SPRITE_12;
			line=90;
		}
		dg.drawPixels(carSprites, true, offset * 256, 16, dspX - 8,
				dspY - 8, 16, 16, line, DirectGraphics.TYPE_USHORT_4444_ARGB);
		
	}

	/**
	 * A thread is created only when none is held, so stop must be called before restarting;
	 * calling start twice on the same Thread throws IllegalThreadStateException.
	 */
	public void startGameLoop() {
		if (gameThread == null) {
			gameThread= new Thread(this);
		}
		gameThread.start();
	}

	public void stop() {
		gameThread= null;
	}
	

	/**
	 * Each frame takes at least 15 ms. serviceRepaints makes paint finish before the frame time is
	 * measured and before the next update.
	 */
	public void run() {
		int time = 15;
		long sleeptime;
		Thread t=Thread.currentThread();
		try {
		while (t == gameThread) {
			sleeptime = System.currentTimeMillis();
			updateFrame();
			repaint();
			serviceRepaints();
			sleeptime = System.currentTimeMillis()
					- sleeptime;
			if (sleeptime < time) {
				synchronized (this) {
					wait(time - sleeptime);
				}
			}
		}
		}
		catch (InterruptedException ex) {
		}

	}

	public void keyPressed(int keys) {
		// 5 coasts and 8 or Down brakes; both turn off acceleration until the key is released.
		if (keys == Canvas.KEY_NUM5) 
		{
			accelerating = false;
			braking = false;
		} else if (keys == Canvas.KEY_NUM8||
				keys==getKeyCode(Canvas.DOWN)) {
			accelerating = false;
			braking = true;
		}
		if (keys == getKeyCode(Canvas.LEFT)
				||keys==getKeyCode(Canvas.RIGHT) ||
				keys == Canvas.KEY_NUM1||
				keys == Canvas.KEY_NUM3||
				keys==Canvas.KEY_NUM4||
				keys==Canvas.KEY_NUM6) 
		{
			heldKey = keys;	
		} 
	}

	protected void keyReleased(int keys) {
		if (keys == Canvas.KEY_NUM5 || keys == Canvas.KEY_NUM8
				||keys==getKeyCode(Canvas.DOWN)) {
			accelerating = true;
			braking = false;
		}
		if (keys == getKeyCode(Canvas.LEFT)
				||keys==getKeyCode(Canvas.RIGHT) ||
				keys == Canvas.KEY_NUM1||
				keys == Canvas.KEY_NUM3||
				keys == Canvas.KEY_NUM4||
				keys==Canvas.KEY_NUM6) {
			heldKey = -1;
		}
	}

	public synchronized void updateFrame() {
		// startMillis is reset on every countdown frame, so the race clock starts when the
		// countdown ends. The test uses >=, so the countdown reaches -1.
		if (startCountdown>=0){
			startCountdown--;
			startMillis=System.currentTimeMillis();
			return;
		}
		else if (finishCountdown>0){
			finishCountdown--;
			return;
		}
		if (accelerating) {
			// l is the first band whose running total is at least the speed, capped at 14. With
			// turbos 0 and speed 15, the totals 6, 12, 17 give l = 2, a gain of 5. Because the cap
			// is checked before adding, speed can pass the maximum by one gain.
			int l=0;
			while(l<14&&speed>cumulativeAccel[l])
				l++;
			if (speed<maxSpeeds[upgrades.engines])
				speed+=accelTable[upgrades.turbos][l];
		} 
		else{
			// Coasting decays the speed toward 0 from either sign, without crossing it.
			if (speed<0){
				speed+=brakeTable[upgrades.tuning];
				if (speed>0)
					speed=0;
			}
			else{
				speed-=brakeTable[upgrades.tuning];
				if (speed<0)
					speed=0;
			}
		}
		// Braking adds to the coasting decay, since braking always clears accelerating.
		if (braking) {
			speed -= boostTable[upgrades.brakes][boostStep];
			if (speed < 0)
				speed = 0;
			if (boostStep<14)
				boostStep++;
		} else 
			if(boostStep>0)
				boostStep--;
		// Steering turns one heading, 22.5 degrees, per frame and wraps between 15 and 0.
		if (heldKey == getKeyCode(Canvas.LEFT)||heldKey==Canvas.KEY_NUM1||heldKey==Canvas.KEY_NUM4) {
			playerHeading--;
			if (playerHeading==-1)
				playerHeading+=16;
		}
		else if (heldKey==getKeyCode(Canvas.RIGHT)||heldKey==Canvas.KEY_NUM3||heldKey==Canvas.KEY_NUM6) {
				playerHeading++;
				if (playerHeading==16)
					playerHeading=0;
		}
		int tempX;
		int tempY;
		int ax=playerX;
		int ay=playerY;
		int[] bx=rivalX;
		int[] by=rivalY;
		int x=playerX;
		int y=playerY;
		int newX;
		int newY;
		int[] newBX=new int[4];
		int[] newBY=new int[4];
		for (int i=0; i<RIVAL_COUNT;i++){
			newBX[i]=bx[i];
			newBY[i]=by[i];
		}
		int removeAccel=0;
		// Speed is in tenths of a pixel, and speed%10 is carried over. Once the carry exceeds 10,
		// one extra pixel's worth is added to the move.
		if (playerRemainder>10){
			playerRemainder-=10;
			removeAccel=10;
		}
		tempX=headingDx(speed+removeAccel,playerHeading);
		tempY=headingDy(speed+removeAccel,playerHeading);	
		newX=x+tempX;
		newY=y+tempY;
		playerRemainder+=speed%10;
		for (int i=0;i<RIVAL_COUNT;i++){
			int removeEnemy=0;
			if (moveRemainder[i]>10){
				moveRemainder[i]-=10;
				removeEnemy=10;
			}
			newBX[i]+=headingDx(speeds[i]+removeEnemy,headings[i]);
			newBY[i]+=headingDy(speeds[i]+removeEnemy,headings[i]);
			moveRemainder[i]+=speeds[i]%10;
		}
		int collIndex=-1;
		int tries=0;
		// push the player back off walls, giving up after three tries
		while((collIndex=checkCollision(newX,newY,playerHeading))>=0){
			speed =2*speed/3;
			tempX=Math.abs(headingDy(speed,playerHeading));
			tempY=Math.abs(headingDx(speed,playerHeading));
			if(tempX==0)
				tempX=1;
			if(tempY==0)
				tempY=1;
			if (collIndex%2!=0)
				tempX*=-1;
			if (collIndex>15)
				tempY*=-1;
			newX=this.playerX+tempX;
			newY=this.playerY+tempY;
			tries++;
			if (tries==3){
				newX=this.playerX;
				newY=this.playerY;
				break;
			}
		}
		// The camera is recomputed for the new position, as in drawWorld, to tell which rivals
		// will be on screen.
		int camX=this.cameraX;
		int camY=this.cameraY;
		int originX=0;
		int originY=0;
		if(newX<leftBound)
			camX=camX+(newX-leftBound);
		if(newX>rightBound)
			camX=camX+(newX-rightBound);
		if(newY<topBound)
			camY=camY+(newY-topBound);
		if(newY>bottomBound)
			camY=camY+(newY-bottomBound);
		originX=0-newX+camX;
		originY=0-newY+camY;
		for (int i=0;i<RIVAL_COUNT;i++){
			boxA.left=newBX[i]-hitBoxes[ (headings[i])][ 0];
			boxA.top=(newBY[i]-hitBoxes[ (headings[i])][ 1]);
			boxA.right=(newBX[i]+hitBoxes[ (headings[i])][ 2]);
			boxA.bottom=(newBY[i]+hitBoxes[ (headings[i])][ 3]);
			for (int j=i+1;j<RIVAL_COUNT;j++){
				boxB.left=newBX[j]-hitBoxes[ (headings[j])][ 0];
				boxB.top=(newBY[j]-hitBoxes[ (headings[j])][ 1]);
				boxB.right=(newBX[j]+hitBoxes[ (headings[j])][ 2]);
				boxB.bottom=(newBY[j]+hitBoxes[ (headings[j])][ 3]);
				if (boxA.intersects(boxB)){
					// Rival-to-rival overlap is handled only when both cars are on screen. The
					// second car is pushed by the first car's step, at most 3 times, until they
					// are 16 pixels apart on an axis.
					if(Math.abs(originY)+(viewTop+marginY)>newBY[i]-8&&
							Math.abs(originY)<newBY[i]+8&&
							Math.abs(originX)+centerX>newBX[i]-8&&
							Math.abs(originX)<newBX[i]+8&&
							Math.abs(originY)+(viewTop+marginY)>newBY[j]-8&&
							Math.abs(originY)<newBY[j]+8&&
							Math.abs(originX)+centerX>newBX[j]-8&&
							Math.abs(originX)<newBX[j]+8){
						int a=0;
						while (Math.abs( newBX[i] - newBX[j]) <16&&Math.abs( newBY[i] - newBY[j]) <16){
							int tempXAx=newBX[i]-bx[i];
							int tempYAx=newBY[i]-by[i];
							newBX[j]+=tempXAx;
							newBY[j]+=tempYAx;
							a++;
							if(a==3)
								break;
						}

					}
				}							
			}
		}	
			// The player's box at the new position, which the checkpoint test below also uses.
			playerBox.left = newX	- hitBoxes[(playerHeading)][0];
			playerBox.top = (newY - hitBoxes[(playerHeading)][1]);
			playerBox.right = (newX + hitBoxes[(playerHeading)][2]);
			playerBox.bottom = (newY + hitBoxes[(playerHeading)][3]);

		for (int i = 0; i < RIVAL_COUNT; i++) {
			boxA.left = newBX[i]- hitBoxes[(headings[i])][0];
			boxA.top = (newBY[i]- hitBoxes[(headings[i])][1]);
			boxA.right = (newBX[i]+ hitBoxes[(headings[i])][2]);
			boxA.bottom = (newBY[i]+ hitBoxes[(headings[i])][3]);
			if (boxA.intersects(playerBox)) {
				// A box overlap is confirmed by a pixel-mask test before the cars react to each
				// other.
				if(findSweepHit(newX,newY,playerHeading,newBX[i],newBY[i],headings[i])>=0){
					speed =2*speed/3;
					tempX=newX-ax;
					tempY=newY-ay;
					int tempXAx=newBX[i]-bx[i];
					int tempYAx=newBY[i]-by[i];
					// Along each axis, when both cars move the same way, the car in front is
					// pushed by two thirds of the other car's step and the car behind keeps one
					// third of its own. When they move opposite ways they swap steps: player +6
					// and rival -3 become -3 and +6.
					if (tempX>=0&&tempXAx>=0)
						if (ax>bx[i]){
							newX+=2*tempXAx/3;
							newBX[i]=bx[i]+tempXAx/3;
						}
						else{
							newBX[i]+=2*tempX/3;
							newX=ax+tempX/3;
						}
					else if (tempX<0&&tempXAx<0)
						if (ax<bx[i]){
							newX+=2*tempXAx/3;
							newBX[i]=bx[i]+tempXAx/3;
						}
						else{
							newBX[i]+=2*tempX/3;
							newX=ax+tempX/3;
						}
					else{
						newX=ax+tempXAx;
						newBX[i]=bx[i]+tempX;
					}
					if (tempY>=0&&tempYAx>=0)
						if (ay>by[i]){
							newY+=2*tempYAx/3;
							newBY[i]=by[i]+tempYAx/3;
						}
						else{
							newBY[i]+=2*tempY/3;
							newY=ay+tempY/3;
						}
					else if (tempY<0&&tempYAx<0)
						if (ay<by[i]){
							newY+=2*tempYAx/3;
							newBY[i]=by[i]+tempYAx/3;
						}
						else{
							newBY[i]+=2*tempY/3;
							newY=ay+tempY/3;
						}
					else{
						newY=ay+tempYAx;
						newBY[i]=by[i]+tempY;
					}
					// If the exchange puts either car into a wall, the player keeps its own step
					// and the rival stays where it was.
					if (checkCollision(newX,newY,playerHeading)>=0||
							checkCollision(newBX[i],newBY[i],headings[i])>=0){
							newX=ax+tempX;
							newY=ay+tempY;
							newBX[i]=bx[i];
							newBY[i]=by[i];
					}
					if (Math.abs(newBX[i] - newX) < 2 * 8
							&& Math.abs(newBY[i] - newY) >= 2 * 8) {

					}
				}
			}
		}
		for (int i=0;i<RIVAL_COUNT;i++){
			// Gets both the old and new positions, so waypoint arrival is tested over the whole
			// path just moved.
			steerEnemy(i,rivalX[i],rivalY[i],newBX[i],newBY[i]);
		}

		this.playerX = newX;
		this.playerY = newY;
		for (int i = 0; i < RIVAL_COUNT; i++) {
			this.rivalX[i] = newBX[i];
			this.rivalY[i] = newBY[i];
		}
		// Only the current checkpoint is tested, so checkpoints count only in order. Passing the
		// last one adds a lap, and the final lap starts the 20-frame finish countdown.
		checkpoint=(Rect)level.checkpoints.elementAt(checkpointIndex);
		if (checkpoint.intersects(playerBox)){
			checkpointIndex ++;
			if (checkpointIndex == level.checkpoints.size()) {
				lapCount++;
				checkpointIndex = 0;
				if (lapCount == level.laps) {
					finishCountdown=20;
				}
			}
		}
		lastCheckpoint =(Rect)level.checkpoints.lastElement();
		x=playerX; y=playerY;
		for (int i=0;i<RIVAL_COUNT;i++){
			boxA.left=rivalX[i]-hitBoxes[ (headings[i])][0];
			boxA.top=(rivalY[i]-
					hitBoxes[ (headings[i])][1]);
			boxA.right=(rivalX[i]+
					hitBoxes[ (headings[i])][2]);
			boxA.bottom=(rivalY[i]+
					hitBoxes[ (headings[i])][3]);
			// A rival's lap counts only when it touches the last checkpoint after being flagged in
			// a code-2 sector, and the sector code then resets to 0.
			if (lastCheckpoint.intersects(boxA)&&stuck[i]){
				lapsDone[i]++;
				stuck[i]=false;
				tileCode[i]=0;
			}
			else{
				// The map splits into a 5x5 grid of 100-pixel sectors; for example, (250, 430)
				// gives 2 + 4*5 = 22.
				int codeIndex=rivalX[i]/100+(rivalY[i]/100)*5;
				tileCode[i]=level.gridIndex
						[codeIndex];
				if (tileCode[i]==2)
					stuck[i]=true;		
			}
			// A rival that is not flagged and is in a sector coded 2 or higher counts as code 0.
			if (!stuck[i]&&tileCode[i]>=2)
				tileCode[i]=0;
		}
		// recompute the race position whenever the player enters a new sector
		if (lastTile!=level.gridIndex[x/100+(y/100)*5]){
			lastTile=level.gridIndex[x/100+(y/100)*5];
			rank=1;
		for (int i=0;i<RIVAL_COUNT;i++){
			if (lapsDone[i]>lapCount)
				rank++;
			else if (lapsDone[i]==lapCount&&tileCode[i]>=lastTile)
				rank++;
		}
		}
		// The player is kept 8 pixels inside the map edges; this clamp runs after the checkpoint
		// test.
		if (playerX<=8)
			playerX=8;
		if (playerY>=mapHeight-8)
			playerY=mapHeight-8;
		if (playerX>=mapWidth-8)
			playerX=mapWidth-8;
		if (playerY<=8)
			playerY=8;

	}

	/**
	 * ax, ay is the rival's old position and x, y its new one. Waypoints are skipped while the
	 * target lies within the span moved, widened by 8 pixels, on both axes; the index wraps to 0.
	 */
	public void steerEnemy(int index, int ax, int ay, int x, int y) {
		int targetX=level.startCells[nextCheckpoint[index]][0];
		int targetY=level.startCells[nextCheckpoint[index]][1];
		int tempX=targetX-x;
		int tempY=targetY-y;
		while (((ax- 8<=targetX&&x+ 8>=targetX)||(ax+ 8>=targetX&&x- 8<=targetX))&&
				((ay- 8<=targetY&&y+ 8>=targetY)||(ay+ 8>=targetY&&y- 8<=targetY))){
			nextCheckpoint[index]++;
			if (nextCheckpoint[index]==level.startCells.length)
				nextCheckpoint[index]=0;
			targetX=level.startCells[nextCheckpoint[index]][0];
			targetY=level.startCells[nextCheckpoint[index]][1];
			tempX=targetX-x;
			tempY=targetY-y;		
		}
		// The horizontal direction is 90 (right) or 270 (left), and the vertical is 0 (up) or 180
		// (down). Up becomes 360 when heading left, so that blending with 270 gives the upper-left
		// rather than crossing 0.
		int directionX=0;
		int directionY=0;
		if (tempX<0)
			directionX=270;
		else if (tempX>=0)
			directionX=90;
		if (tempY<0&&directionX==90)
			directionY=0;
		else if (tempY<0&&directionX==270)
			directionY=360;
		else if (tempY>=0)
			directionY=180;
		int lenXPercent=100;
		int lenYPercent=100;
		int lenX=Math.abs(tempX);
		int lenY=Math.abs(tempY);
		if (lenX+lenY!=0){
			lenXPercent=100*lenX/(lenX+lenY);
			lenYPercent=100*lenY/(lenX+lenY);
		}
		// The directions are weighted by each axis's share of the distance. For tempX = 30 and
		// tempY = -10: 75*90 + 25*0 = 6750, /100 = 67, which is heading 3.
		int heading=headingIndex((lenXPercent*directionX+lenYPercent*directionY)/100);
		if (heading!=headings[index]){
			// The rival turns one step per frame toward the target, in the direction of the
			// shorter turn.
			if (heading>headings[index]&&heading-headings[index]<8||
					heading<headings[index]&&heading+8<headings[index])
				headings[index]++;
			else
				headings[index]--;
		}
		if (headings[index]==16)
			headings[index]=0;
		else if (headings[index]==-1)
			headings[index]+=16;
	}	

	/**
	 * A box test against level.walls runs first; the pixel test runs only if some wall overlaps.
	 * The result is the mask byte index of the hit, or -1.
	 */
	public int checkCollision(int x, int y, int sprite) {
		probeBox.left= ( x- hitBoxes[(sprite)][0]);
		probeBox.top= (y- hitBoxes[(sprite)][1]);
		probeBox.right= (x+ hitBoxes[(sprite)][2]);
		probeBox.bottom =(y+ hitBoxes[(sprite)][3]);
		for(int i = 0; i < level.walls.size(); i++) {
			if(((Rect)level.walls.elementAt(i)).intersects(
					probeBox))
				return findMaskHit(x,y,sprite);
		}
		return -1;
	}

	/**
	 * Builds a mask from the 16x16 frameBuffer patch under the car, using the viewport position
	 * from the last drawMap, and returns the first byte where it overlaps the car's mask.
	 */
	public int findMaskHit(int x, int y, int sprite) {
		byte[] buffer=new byte[32];
		int offset=x-8-mapOffsetX;
		offset+=128*(y-8-mapOffsetY);
		for(int j=0;j<16;j++){
			for(int k=0;k<16;k++)
					if(frameBuffer[offset+j*128+k]!=(short)0xFCCC)
					buffer[k/8+2*j]|=(1<<(7-k%8));
		}
		for(int i=0;i<32;i++)
			if ((collisionMasks[sprite][i]&buffer[i])!=0)
				return i;
		return -1;
	}

	/**
	 * Checks for pixel overlap between two car masks. Each 16-bit row of the second mask is
	 * shifted by dx columns and matched against the row dy higher; bits shifted past 16 columns
	 * are lost in the byte casts. The result is the first hitting byte of the first mask, or -1.
	 */
	public int findSweepHit(int x, int y, int sprite,int bx,int by, int asprite) {
		int dy=by-y;
		int dx=bx-x;
		byte[] shiftedMask=new byte[32];
		for(int i=0;i<32;i+=2){
			int first=collisionMasks[asprite][i];
			int second=collisionMasks[asprite][i+1];
			if (first<0)
				first+=256;
			if (second<0)
				second+=256;
			int row=first*256+second;
			if (dx>0)
				row>>>=dx;
			else
				row<<=Math.abs(dx);
			shiftedMask[i]=(byte)(row/256);
			shiftedMask[i+1]=(byte)(row%256);
		}
		for(int i=0;i<32;i++){
			int index=i-dy*2;
		if (index>=0&&index<=31)
			if ((collisionMasks[sprite][i]&shiftedMask[index])!=0)
				return i;
		}
		return -1;
	}

	

	/**
	 * Vertical step in pixels for a speed in tenths, using factors 1, 2/3, 1/2 and 1/3. With speed
	 * 60, heading 0 gives -6 and heading 2 gives -3.
	 */
	public int headingDy(int speed, int heading) {
		switch (heading) {
		case 0:
			return -1*speed / 10;
		case 1:
			return -1*speed * 2 / 30;
		case 2:
			return -1*speed / 20;
		case 3:
			return -1*speed / 30;
		case 4:
			return 0;
		case 5:
			return speed / 30;
		case 6:
			return speed / 20;
		case 7:
			return speed * 2 / 30;
		case 8:
			return speed / 10;
		case 9:
			return speed * 2 / 30;
		case 10:
			return speed / 20;
		case 11:
			return speed / 30;
		case 12:
			return 0;
		case 13:
			return -1*speed / 30;
		case 14:
			return -1*speed / 20;
		case 15:
			return -1*speed * 2 / 30;
		}
		return 0;
	}

	/**
	 * Maps an angle in degrees, clockwise from up, to the nearest of 16 headings about 22.5
	 * degrees wide; 349 to 11 maps to 0.
	 */
	public int headingIndex(int raw) {
		int size=raw % 360;
		if (size<349&&size>11)
		{
			if(size>=12&&size<=33)
				return 1;
			else if (size>=34&&size<=56)
				return 2;
			else if(size>=57&&size<=78)
				return 3;
			else if(size>=79&&size<=101)
				return 4;
			else if(size>=102&&size<=123)
				return 5;
			else if(size>=124&&size<=146)
				return 6;
			else if(size>=147&&size<=168)
				return 7;
			else if(size>=169&&size<=191)
				return 8;
			else if(size>=192&&size<=213)
				return 9;
			else if(size>=214&&size<=236)
				return 10;
			else if(size>=237&&size<=258)
				return 11;
			else if(size>=259&&size<=281)
				return 12;
			else if(size>=282&&size<=303)
				return 13;
			else if(size>=304&&size<=326)
				return 14;
			else if(size>=327&&size<=348)
				return 15;
			else 
				return 4;
		}else 
			return 0;
	}

	/**
	 * Horizontal step, matching headingDy turned a quarter turn clockwise.
	 */
	public int headingDx(int speed, int heading) {
		switch (heading) {
		case 0:
			return 0;
		case 1:
			return speed / 30;
		case 2:
			return speed / 20;
		case 3:
			return speed * 2 / 30;
		case 4:
			return speed / 10;
		case 5:
			return speed * 2 / 30;
		case 6:
			return speed / 20;
		case 7:
			return speed / 30;
		case 8:
			return 0;
		case 9:
			return -1*speed / 30;
		case 10:
			return -1*speed / 20;
		case 11:
			return -1*speed * 2 / 30;
		case 12:
			return -1*speed / 10;
		case 13:
			return -1*speed * 2 / 30;
		case 14:
			return -1*speed / 20;
		case 15:
			return -1*speed / 30;
		}
		return 0;
	}

	public void drawMap(Graphics g, int ox, int oy, int width, int height, byte[][] m) {
		// ox, oy is the map point at the screen's top-left; adding 30 turns oy into the viewport's
		// top row.
		oy+=30;
		int ax,ay,minx,maxx,miny,maxy,cpx,cpy;
		DirectGraphics dg=DirectUtils.getDirectGraphics(g);
		// reuse the previous frame and only redraw the newly exposed tile strips
		dg.drawPixels(frameBuffer,false,0,128,mapOffsetX-ox,marginY+mapOffsetY-oy,
				128,98,0,DirectGraphics.TYPE_USHORT_4444_ARGB);
		cpx=mapOffsetX-ox;
		cpy=mapOffsetY-oy;
		// Moving right, cpx is negative and only the right-hand columns are drawn. For example, ox
		// 100 to 106 gives cpx = -6 and minx = 10 + 122/10 = 22, so columns 22 to 23 are redrawn.
		minx=ox/10;maxx=(width/10)+1+minx;
		if(cpx<0)
			minx+=((width+cpx)/10);
		else
			maxx=((ox+cpx)/10)+1;
		miny=oy/10;maxy=(height/10)+1+miny;
		if(maxx>49)
			maxx=49;
		if(maxy>49)
			maxy=49;
		if (minx<0)
			minx=0;
		if(miny<0)
			miny=0;
		for(ay=miny;ay<=maxy;ay++){
			for (ax=minx;ax<=maxx;ax++){
				// Tile bytes are read as unsigned values from 0 to 255. tile%50 selects the image,
				// and tile/50 selects the transform: 1 rotates 90, 2 flips horizontally, 3 flips
				// vertically, 4 rotates 180. For example, 200 is tile 0 rotated 180.
				int tile = m[ax][ay];
				if (tile < 0) {
					tile += 256;
				}
				int ctile = tile % 50;
				int trans = 0;
				if (tile / 50 == 1) {
					trans = DirectGraphics.ROTATE_90;
				} else if (tile / 50 == 2) {
					trans = DirectGraphics.FLIP_HORIZONTAL;
				} else if (tile / 50 == 3) {
					trans = DirectGraphics.FLIP_VERTICAL;
				}
				else if (tile / 50 == 4) {
					trans = DirectGraphics.ROTATE_180;
				}
				dg.drawPixels(tileSheet,false,ctile*100, 10,10*ax - ox,
						 (10*ay -  oy)+marginY, 10, 10, trans, DirectGraphics.TYPE_USHORT_4444_ARGB);

			}
		}
		// The same is done for rows: moving down redraws the bottom rows, and moving up redraws
		// the top rows.
		minx=ox/10;maxx=(width/10)+1+minx;
		miny=oy/10;maxy=(height/10)+1+miny;
		if(cpy<0)
			miny+=((height+cpy)/10);
		else			
			maxy=((oy+cpy)/10)+1;
		if(maxx>49)
			maxx=49;
		if(maxy>49)
			maxy=49;
		if (minx<0)
			minx=0;
		if(miny<0)
			miny=0;
		for (ay=miny;ay<=maxy;ay++){		
			for(ax=minx;ax<=maxx;ax++){			
				int tile = m[ax][ay];
				if (tile < 0) {
					tile += 256;
				}
				int ctile = tile % 50;
				int trans = 0;
				if (tile / 50 == 1) {
					trans = DirectGraphics.ROTATE_90;
				} else if (tile / 50 == 2) {
					trans = DirectGraphics.FLIP_HORIZONTAL;
				} else if (tile / 50 == 3) {
					trans = DirectGraphics.FLIP_VERTICAL;
				}
				else if (tile / 50 == 4) {
					trans = DirectGraphics.ROTATE_180;
				} 
				dg.drawPixels(tileSheet,false,ctile*100, 10,10*ax - ox,
						 (10*ay -  oy)+marginY, 10, 10, trans, DirectGraphics.TYPE_USHORT_4444_ARGB);
			}
		}
		// The new offsets and the captured pixels must stay together, because the next scroll and
		// findMaskHit rely on both.
		mapOffsetX=ox;
		mapOffsetY=oy;
		dg.getPixels(frameBuffer,0,128,0,marginY,128,98,DirectGraphics.TYPE_USHORT_4444_ARGB);
	}
}
