/*
 * Plays one animation of an Effect sheet frame by frame. init picks the sprite, the start frame
 * and the end behaviour. Each drawNext call draws the current frame and moves it on by one tick
 * through advance, while peekNextFrame runs the same step without drawing and then restores the
 * position. Frame lengths come from the optional frameTicks array where it has an entry, otherwise
 * from the sheet's own frame durations.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
	
	private Effect sheet;
	public int endFrame;
	private int frameIndex, frameTick, spriteId;
	private boolean reverse;
	private int[] frameTicks;
	
	boolean paused;
	
	public Sprite(Effect source, int index, int end){
		this.init(source, index, end, false);
	}

	public final void start(Effect source, int index, int end) { this.init(source, index, end, false); }
	private void init(Effect source, int index, int end, boolean rev){
		sheet = source;
		endFrame = end;
		frameTick = 0;
		spriteId = index;
		reverse = rev;
		paused = false;
		if (reverse) frameIndex = sheet.getFrameCount(spriteId) - 1;
		else frameIndex = 0;
		
		// An end of -2 becomes the last frame's index, so play returns to that frame after running
		// past the end; a negative end instead makes advance return -1.
		if (endFrame == -2) endFrame = sheet.getFrameCount(spriteId) - 1;
	}
	
	public final void setSprite(int index) { spriteId = index; }
	
	public final Effect getSheet() { return sheet; }
	
	/**
	 * Only frameIndex and frameTick are changed by advance here and both are put back; null
	 * graphics is fine because draw is false.
	 */
	public final int peekNextFrame() {
		int savedFrame = frameIndex;
		int savedTick = frameTick;
		int nextFrame = advance(null, 0, 0, 0, 0, 0, false);
		frameIndex = savedFrame;
		frameTick = savedTick;
		return nextFrame;
	}
	
	private int advance(Graphics g, int x, int y, int transform, int originX, int originY, boolean draw){
		int frameLength = 0, direction = 1;
		
		if (!paused){
			if (reverse) direction = -1;
			// Frames whose entry in frameTicks is 0 are skipped, but never past the last frame.
			while (frameTicks != null && frameIndex < frameTicks.length
					&& frameIndex < sheet.getFrameCount(spriteId) - 1){
				frameLength = frameTicks[frameIndex];
				if (frameLength == 0){
					frameIndex += direction;
					frameTick = 0;
				} else break;
			}
			// Without a tick entry, the sheet's frame duration applies.
			if (frameLength == 0)
				frameLength = sheet.getFrameDuration(spriteId, frameIndex);
		}
		if (draw)
			sheet.drawFrame(g, spriteId, frameIndex, x, y, transform, originX, originY);
		
		if (paused) return frameIndex;
		
		frameTick++;
		// For example, with frameTicks {2,0,3}, frame 0 shows for two calls, then the loop steps
		// to 1, finds a 0 entry and moves on to 2.
		if (frameTick >= frameLength){
			do {
				frameIndex += direction;
				frameTick = 0;
			} while (frameTicks != null && frameIndex < frameTicks.length && frameTicks[frameIndex] == 0);
		}
		
		int frameTotal = sheet.getFrameCount(spriteId);
		if ((!reverse && frameIndex >= frameTotal) || (reverse && frameIndex < 0)){
			frameTick = 0;
			
			// With a negative end the index steps back one, which in forward play leaves it on the
			// last frame, and -1 tells the caller the run is over.
			if (endFrame < 0) {
				frameIndex--;
				return -1;
			} 
			
			frameIndex = endFrame;
			if (endFrame == frameTotal - 1);
		}
		
		return frameIndex;
	}

	public final int drawNext(Graphics g, int x, int y, int transform, int originX, int originY) { return advance(g, x, y, transform, originX, originY, true); }
	
	public final int getFrameIndex() { return frameIndex; }
	public final void setFrameIndex(int frame) {
		frameIndex = frame;
		frameTick = 0;
	}
	
	public final void setFrameTicks(int[] timing) { frameTicks = timing; }
	
	public final int getTicksUpTo(int frameN){
		int frameTotal = sheet.getFrameCount(spriteId);
		// A frame number past the end returns -1, while -1 sums every frame.
		if (frameN >= frameTotal) return -1;
        int max = frameN + 1;
        if (frameN == -1) max = frameTotal;
		
		int sum = 0;
		for (int i = 0; i < max; i++){
			if (frameTicks != null && i < frameTicks.length) sum += frameTicks[i];
			else sum += sheet.getFrameDuration(spriteId, i);
		}
		
		return sum;		
	}
	
	public final void pause() { paused = true; }
	public final void resume() { paused = false; }
}
