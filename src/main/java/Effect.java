import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Effect {

	int pieceCount;
	
	/** image region of each piece */
	byte[] offsetX, offsetY, widths, heights;
	
	/** number of parts per frame data */
	byte[] partCounts; 
	byte[] partData; // 4 bytes per part: <piece, x, y, ...>
	
	/** Starting part # for a given frame */
	short[] partIndexes;
	
	/** Mapping for a given sprite # to a series of quad references */
	byte[] frameData; // quads <frm, i, x, y, u>
	
	byte[] frameCounts;
	short[] frameOffsets;
	
	private int currentPalette;
	public Image[] images;
	int[] imageIds;
	byte[][] palettes;

	String resourcePath;
	
	int upperHalfHeight;
	
	int[][] regions;
	
	static int textWidth, textHeight;
	
	private static int spacing = 0;
	static int lineStart = -1, lineEnd = -1;
	
	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	
	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}
	
	final void load(byte[] data, int pos, Image[] sourceImages, int[] sourceIds, int[][] sourceRegions, String path){
		this.loadWithPalettes(data, pos, sourceImages, sourceIds, sourceRegions, path, null);
	}
	
	final void loadWithPalettes(byte[] data, int pos, Image[] sourceImages, int[] sourceIds, int[][] sourceRegions, String path, byte[][] sourcePalettes){
		try {
			
			imageIds = new int[sourceIds.length];
			regions = new int[sourceIds.length][4];
			images = new Image[sourceImages.length];
			for (int i = 0; i < sourceIds.length; i++){
				imageIds[i] = sourceIds[i];
				images[i] = sourceImages[i];
				
				regions[i][0] = sourceRegions[i][0];
				regions[i][1] = sourceRegions[i][1];
				regions[i][2] = sourceRegions[i][2];
				regions[i][3] = sourceRegions[i][3];
			}
			
			if (sourceImages[0] == null) System.out.println("load >>>>>>>>>>>>>>>>>>>>>Image NULL");
			else {
				upperHalfHeight = sourceImages[0].getHeight();
				if (sourceIds.length > 4)
					upperHalfHeight += sourceImages[2].getHeight();
				sourceImages[0].getWidth();
			}
			
			if (sourcePalettes != null){
				palettes = new byte[sourcePalettes.length][];
				for (int i = 0; i < sourcePalettes.length;i++){
					palettes[i] = new byte[sourcePalettes[i].length];
					palettes[i] = sourcePalettes[i];
				}
			}
			resourcePath = path;
			System.gc();
			// skip the 6-byte header
			pos += 4;
			pos += 2;
			// piece data
			pieceCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
			if (pieceCount > 0){
				offsetX = new byte[pieceCount];
				offsetY = new byte[pieceCount];
				widths = new byte[pieceCount];
				heights = new byte[pieceCount];
				for (int i = 0; i < pieceCount; i++){
					offsetX[i] = data[pos++];
					offsetY[i] = data[pos++];
					widths[i] = data[pos++];
					heights[i] = data[pos++];
				}
			}
			// quad data
			int partDataCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
			if (partDataCount > 0){
				partData = new byte[(partDataCount << 2)];
				System.arraycopy(data, pos, partData, 0, partData.length);
				pos += partData.length;
			}
			// part data
			int partCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
			if (partCount > 0){
				partCounts = new byte[partCount];
				partIndexes = new short[partCount];
				for (int i = 0; i < partCount; i++){
					partCounts[i] = data[pos++];
					pos += 1;
					partIndexes[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
				}
				
				pos += partCount << 2;
			}
			// Mapping data
			int frameDataCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
			if (frameDataCount > 0){
				frameData = new byte[frameDataCount * 5]; // <frm, i, x, y, u>
				System.arraycopy(data, pos, frameData, 0, frameData.length);
				pos += frameData.length;
			}
			// sprite data
			int frameOffsetCount = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
			if (frameOffsetCount > 0){
				frameCounts = new byte[frameOffsetCount];
				frameOffsets = new short[frameOffsetCount];
				for (int i = 0; i < frameOffsetCount; i++){
					frameCounts[i] = data[pos++];
					pos += 1;
					frameOffsets[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
				}
			}
			if (pieceCount > 0){
				System.gc();
			} else System.gc();
		}
		catch(Exception e) { System.out.println("load() >>>>>>>>>>>>>>>>Exception " + e.getMessage()); }
	}
	
	// Getters //
	final int getFrameDuration(int index, int frameIndex){ return frameData[(frameOffsets[index] + frameIndex) * 5 + 1] & 255; }
	final int getFrameCount(int index){ return frameCounts[index] & 255; }
	
	//////////////////////////////////////////// RENDERING ////////////////////////////////////////////
	final void drawFrame(Graphics g, int index, int frameIndex, int x, int y, int flipping, int originX, int originY){		
		int fref = (frameOffsets[index] + frameIndex) * 5;
		int frm = frameData[fref] & 255;
		
		int dX;
		if ((flipping & 0x01) != 0) dX = originX + frameData[fref + 2];
		else dX = originX - frameData[fref + 2];
		
		int dY;
		if ((flipping & 0x02) != 0) dY = originY + frameData[fref + 3];
		else dY = originY - frameData[fref + 3];
		
		drawSprite(g, frm, x - dX, y - dY, flipping ^ (frameData[fref + 4] & 15), dX, dY);
	}
	
	// part drawing //
	
	final void drawSprite(Graphics g, int frm, int x, int y, int flipping, int dX, int dY){
		int quadCount = partCounts[frm] & 255;
		for (int i = 0; i < quadCount; i++){
			drawPart(g, frm, i, x, y, flipping);
		}
	}
	
	private void drawPart(Graphics g, int frm, int idx, int x, int y, int flipping){
		int quadIndex = (partIndexes[frm] + idx) << 2;
		int pieceIndex = partData[quadIndex] & 255;
		
		int partX = 0;
		if ((flipping & 0x01) != 0) partX = x - partData[quadIndex + 1];
		else partX = x + partData[quadIndex + 1];
		
		int partY = 0;
		if ((flipping & 0x02) != 0) partY = y - partData[quadIndex + 2];
		else partY = y + partData[quadIndex + 2];
		
		if ((flipping & 0x01) != 0) partX -= widths[pieceIndex] & 255;
		
		if ((flipping & 0x02) != 0) partY -= heights[pieceIndex] & 255;
		
		drawPiece(g, pieceIndex, partX, partY);
	}
	
	private void drawPiece(Graphics g, int i, int x, int y){
		int imageWidth = widths[i] & 255;
		int imageHeight = heights[i] & 255;
		if (imageWidth <= 0 || imageHeight <= 0) return;
		
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(),
				ch = g.getClipHeight();
		
		int x1 = x, y1 = y, x2 = (x + imageWidth), y2 = (y + imageHeight);

		if (x + imageWidth < cx || y + imageHeight < cy || x >= cx + cw || y >= cy + ch) return;
		
		if (x < cx) x1 = cx;
		if (y < cy) y1 = cy;

		if (x2 > cx + cw) x2 = cx + cw;
		if (y2 > cy + ch) y2 = cy + ch;
		g.setClip(x1, y1, x2 - x1, y2 - y1);

		
		if (images.length == 1){
			g.drawImage(images[0], x - (offsetX[i] & 255), y - (offsetY[i] & 255), Graphics.TOP | Graphics.LEFT);
		} else {
			drawImagesInRect(images, x - (offsetX[i] & 255), y - (offsetY[i] & 255), x1, y1, x2 - x1, y2 - y1, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(cx, cy, cw, ch);
	}
		
	final void setPalette(int value){
		if (currentPalette == value) return;

		currentPalette = value;
		Game.loadResource(this.resourcePath, true);
		byte[] sheet = Game.readResource(imageIds[0], false);
		images[0] = Game.createImage(sheet, currentPalette);
		
		if (imageIds.length > 1){
			sheet = Game.readResource(imageIds[1], false);
			images[1] = Game.createImage(sheet, currentPalette);
		}
		Game.closeResource();
		System.gc();
	}
	
	byte[] charMap;
	
	/* Font Functions */
	
	static void resetSpacing(){ spacing = 1; }
	
	final int measureWidth(String text){
		textWidth = 0;
		textHeight = heights[0] & 255;
		int x = 0, partIndex = 0;
		int startIndex = lineStart >= 0 ? lineStart : 0,
				endIndex = lineEnd >= 0 ? lineEnd : text.length();
		
		for (int i = startIndex; i < endIndex; i++){
			char c = text.charAt(i);
			if (c > ' '){
				if (c >= charMap.length) c = 0;
				partIndex = charMap[c] & 255;
			} else if (c == 32){
				int partWidth = widths[0] & 255;
				x += partWidth + partData[1];
				continue;
			} else if (c == '\n'){
				if (x > textWidth) textWidth = x;
				x = 0;
				textHeight += spacing + (heights[0] & 255) + 3;
				continue;
			} else if (c == '\u0001'){
				i++;
				continue;
			} else if (c == '\u0002'){
				i++;
				partIndex = text.charAt(i);
			} else continue;
			
			int frm = partData[partIndex << 2] & 255;
			x += (widths[frm] & 255) + 1;
		}
		
		if (x > textWidth) textWidth = x;
		if (textWidth > 0) textWidth -= partData[1];

		return textWidth;
	}
	
	public static int stringWidth(String str){ return font.stringWidth(str); }
	
	final void drawString(Graphics g, String text, int x, int y, int anchor){
		y -= partData[2]; // apply the font's baseline offset
		if ((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) != 0){
			measureWidth(text);
			
			if ((anchor & Graphics.RIGHT) != 0) x -= textWidth;
			else if ((anchor & Graphics.HCENTER) != 0) x -= textWidth >> 1;
			
			if ((anchor & Graphics.BOTTOM) != 0) y -= textHeight;
			else if ((anchor & Graphics.VCENTER) != 0) y -= textHeight >> 1;
		}
		int dX = x, dY = y;
		int partIndex = 0;
		int oldPalette = currentPalette;
		int startIndex = lineStart >= 0 ? lineStart : 0,
				endIndex = lineEnd >= 0 ? lineEnd : text.length();
		
		for (int i = startIndex; i < endIndex; i++){
			char c = text.charAt(i);
			if (c > ' '){
				if (c >= charMap.length) c = 0;
				partIndex = charMap[c] & 255;
				if (partIndex > 81) {
					System.out.println("Unknown char: " + partIndex);
					partIndex = 0;
				}
			} else if (c == ' '){
				int partWidth = widths[0] & 255;
				dX += partWidth + partData[1];
				continue;
			} else if (c == '\n'){
				dX = x;
				dY += spacing + (heights[0] & 255) + 3;
				continue;
			} else if (c == '\u0001'){
				i++;
				currentPalette = text.charAt(i);
				continue;
			} else if (c == '\u0002'){
				i++;
				partIndex = text.charAt(i);
			} else continue;
			
			int frm = partData[partIndex << 2] & 255;
			if ((heights[frm] & 255) > 5) drawPart(g, 0, partIndex, dX, dY - (heights[frm] & 255) + 5, 0);
			else drawPart(g, 0, partIndex, dX, dY, 0);
			dX += (widths[frm] & 255) - partData[(partIndex << 2) + 1] + partData[1] + 1;
		}
		currentPalette = oldPalette;
	}
	
	final int drawText(Graphics g, String text, int x, int y, int anchor){
		return drawWrapped(g, text, x, y, 128, anchor);
	}
	
	private int drawWrapped(Graphics g, String str, int x, int y, int breakW, int anchor){
		if (str == null || str.length() == 0 || breakW <= 0) return -1;
		
		breakW -= 2;
		int count = 0;
		int length = str.length();
		int[] buffer = new int[100];
		int next = 0, line = 0;
		for (int i = 0; i < length; i++){
			if (str.charAt(i) == ' ' || i == length - 1){
				lineStart = next;
				if (i == length - 1) lineEnd = i + 1;
				else lineEnd = i;
				
				measureWidth(str);
				line += textWidth;
				
				if (line > breakW) {
					buffer[count++] = next;
					line = textWidth;
				}
				next = i;
			}
			
			if (str.charAt(i) == '\n'){
				lineStart = next;
				lineEnd = i + 1;
                measureWidth(str);
                line += textWidth;
                if (line > breakW)
                    buffer[count++] = next;
                buffer[count++] = i;
                next = i;
                line = 0;
			}
		}
		buffer[count++] = length;
		int h = (heights[0] & 255) + spacing + 3;
		textHeight = h * count;
		
		if ((anchor & Graphics.BOTTOM) != 0){
			y -= textHeight;
		} else if ((anchor & Graphics.VCENTER) != 0){
			y -= textHeight >> 1;
		}
		
		for (int i = 0; i < count; i++){
			lineStart = (i > 0) ? buffer[i - 1] + 1 : 0;
            lineEnd = buffer[i];
            drawString(g, str, x, y + (h * i) + 2, anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)); // keep only the horizontal anchor bits
		}
		lineStart = -1;
        lineEnd = -1;
		
		return count; // lines
	}
	
	//////////////////// EXTRA ////////////////////
	public final int sumFrameDurations(int index, int n)
    {
		int frameTotal = getFrameCount(index);
        if (n >= frameTotal) return -1;
        int max = n + 1;
        if (n == -1) max = frameTotal;

        int sum = 0;
        for (int i = 0; i < max; i++)
            sum += getFrameDuration(index, i);

        return sum;
    }
	
	public final byte [] getPalette(int paletteID)
    {
        if ((palettes != null) && (paletteID < palettes.length) && (palettes[paletteID] != null))
            return palettes[paletteID];
        System.out.println("getPalette error!! " + paletteID);
        return null;
    }
	
	public final void applyPalette(byte[] rgb)
    {
		Game.loadResource(this.resourcePath, true);
		for (int i = 0; i < imageIds.length; i++){
			byte[] sheet = Game.readResource(imageIds[i], false);
			images[i] = Game.createImage(sheet, 0, rgb);
		}
		
		Game.closeResource();
		System.gc();
    }
	
	private void drawImagesInRect(Image[] imgs, int regXOrg, int regYOrg, int x, int y, int w, int h, int anchor){
		if (regYOrg + upperHalfHeight <= y && imageIds.length > 7){
			for (int i = 4; i < 8; i++){
				if (rectOverlap(regXOrg + regions[i][0], regYOrg + regions[i][1], regions[i][2], regions[i][3], x, y, w, h)){
					Game.activeGraphics.drawImage(imgs[i], regXOrg + regions[i][0], regYOrg + regions[i][1], anchor);
				}
			}
		} else {
			int top = 1;
			
			if (imageIds.length > 2){
				top = 4;
			} else if (imageIds.length > 1){
				top = 2;
			}
			
			for (int i = 0; i < top; i++){
				if (rectOverlap(regXOrg + regions[i][0], regYOrg + regions[i][1], regions[i][2], regions[i][3], x, y, w, h)){
					Game.activeGraphics.drawImage(imgs[i], regXOrg + regions[i][0], regYOrg + regions[i][1], anchor);
				}
			}
		}
	}
	
	private static boolean rectOverlap(int r1x, int r1y, int r1w, int r1h, int r2x, int r2y, int r2w, int r2h){
		if (r1x + r1w >= r2x && r1x <= r2x + r2w && r1y + r1h >= r2y && r1y <= r2y + r2h) return true;
		return false;
	}
}
