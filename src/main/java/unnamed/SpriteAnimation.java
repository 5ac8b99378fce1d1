/*
 * Loads and draws frame-based sprites built from pieces of one image. Three tables describe them.
 * animations holds three shorts per frame for each action, the third naming a frame set. frames
 * holds seven shorts per piece: a 2x2 transform matrix, an x,y offset and a rect index.
 * sourceRects holds a height, width, source x and source y for each region. The tables come either
 * from .dat resource files or from a shared SpriteLoader entry. paintFrame walks one frame's
 * pieces and maps each matrix to a Sprite transform and anchor. computeBounds derives the frame's
 * bounding box from the same data, and non-static sprites use its offsets to shift drawing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteAnimation {

    
    /**
     * One row per action; every third short, starting at index 2, names a row of frames, so a row
     * of length 3n holds n frames.
     */
    private short[][] animations;
    
    /**
     * One row per frame set, seven shorts per piece: matrix entries at 0-3, x at 4, y at 5 and the
     * sourceRects index at 6.
     */
    private short[][] frames;
    
    /**
     * One row per image region: [0] height, [1] width, [2] source x, [3] source y.
     */
    private short[][] sourceRects;
    
    private Image image;
    
    /**
     * Allocated only for static sprites, with one slot per frame; getCachedSize treats a null slot
     * as not yet measured.
     */
    private Image imageCache[][];
    
    private String entriesFile;
    
    private String rectsFile;
    
    private String imageFile;
    
    /**
     * Left and top edges of the most recently computed box; never above 0 because minOf starts
     * from 0.
     */
    private int offsetX;
    
    private int offsetY;
    
    /**
     * Right and bottom edges of the most recently computed box; never below 0 because maxOf starts
     * from 0.
     */
    private int maxX;
    
    private int maxY;
    
    /**
     * Per frame, |offsetX| << 8 | |offsetY| as written by getCachedSize.
     */
    private short[][] sizeCache;
    
    /**
     * Static sprites draw at the given base point and keep per-frame caches; non-static ones
     * compute bounds once in initArrays and shift every draw by those offsets.
     */
    private boolean isStatic = true;
    
    public SpriteAnimation (String baseDir, String baseName, boolean isStatic) {
       this.isStatic = isStatic;
       loadFiles(baseDir, baseName);
       initArrays();
    }
    
    /**
     * Assigns the array references held by the SpriteLoader entry instead of reading files, so
     * release here only drops this object's references.
     */
    public SpriteAnimation (boolean isStatic, int imageIndex) {
       this.isStatic = isStatic;
       this.animations = SpriteLoader.getInstance().sprites[imageIndex].animations;
       this.sourceRects = SpriteLoader.getInstance().sprites[imageIndex].rects;
       this.frames = SpriteLoader.getInstance().sprites[imageIndex].frames;
       this.image = SpriteLoader.getInstance().getImage(imageIndex);
       initArrays();
    }
    
    private void initArrays() {
        if (isStatic) {
           imageCache = new Image[animations.length][];
           sizeCache = new short[animations.length][]; 
           for (int i = 0; i < imageCache.length; i ++) {
        	   // Each action has animations[i].length / 3 frames, matching the three shorts per
        	   // frame that paintFrame indexes.
        	   imageCache[i] = new Image[animations[i].length / 3];
        	   sizeCache[i] = new short[animations[i].length / 3]; 
           }
        } else {
           // offsetX and offsetY set here are what paintFrame later adds, as absolute values, to
           // the base point of a non-static sprite.
           computeBounds(0, 0, animations, frames, sourceRects);
        }
    }
    
    /**
     * Reads a whole resource in 1 KB chunks into one array; if opening or reading throws, it
     * prints the trace and returns null.
     */
    static byte[] readBytes(String path) {
       try {
    	   InputStream in = GraphicsUtil.openResource(SpriteAnimation.class, path);
    	   DataInputStream dataIn = new DataInputStream(in);
    	   ByteArrayOutputStream out = new ByteArrayOutputStream();
    	   byte[] buffer = new byte[1024];
    	   int len = dataIn.read(buffer);
    	   while (len > 0) {
    		   out.write(buffer, 0, len);
    		   len = dataIn.read(buffer);
    	   }
    	   return out.toByteArray();
       } catch (Exception e) {
    	   e.printStackTrace();
       }
       return null;
    }
    
    /**
     * Layout: a row count, then for each row its length followed by that many shorts. For example,
     * the sequence 2, 3,a,b,c, 1,d yields {{a,b,c},{d}}.
     */
    static short[][] readShortTable(DataReader data) {
        int len = data.readShort();
        short[][] table = new short[len][];
        for (int i = 0; i < len; i ++) {
            int entryLen = data.readShort();
            table[i] = new short[entryLen];
            for (int j = 0; j < entryLen; j ++) {
                table[i][j] = (short) data.readShort();
            }
        }
        return table;
    }
    
    /**
     * baseName.dat holds two UTF names (the frames file and the rects file) followed by the
     * animations table; the rects file in turn begins with the image file name ahead of its table.
     * A base of "/" becomes an empty prefix, so ("/", "p3") reads /p3.dat rather than //p3.dat.
     */
    private void loadFiles(String baseDir, String baseName) {
    	if (baseDir.equals("/")) baseDir = "";
    	byte[] fileData = readBytes(baseDir + "/" + baseName + ".dat");
    	DataReader data = new DataReader(fileData);
    	entriesFile = data.readUTF();
    	rectsFile = data.readUTF();
    	animations = readShortTable(data);
    	if (entriesFile != null) {
    		frames = readShortTable(new DataReader(readBytes(baseDir + "/" + entriesFile)));
    		// When the directory path contains "tower", every piece's y offset (index 5) is
    		// shifted down by 12 pixels once, at load time.
    		if (baseDir.indexOf("tower") != -1) {
    			for (int i = 0; i < frames.length; i ++) {
    				for (int j = 0; j < frames[i].length / 7; j ++) {
    					frames[i][j * 7 + 5] = (short) (frames[i][j * 7 + 5] + 12);
    				}
    			}
    		}
    	}
    	if (rectsFile != null) {
    		data = new DataReader(readBytes(baseDir + "/" + rectsFile));
    		imageFile = data.readUTF();
    		sourceRects = readShortTable(data);
    	}
    	if (imageFile != null) {
    		image = GraphicsUtil.loadImage(baseDir + "/" + imageFile);
    		image.getHeight();
    	    image.getWidth();
    	}
    }
    
    public final void paint (Graphics g, int action, int frame, int baseX, int baseY){
    	paintFrame(g, action, frame, baseX, baseY);
    }
    
    /**
     * An action past the end of the table falls back to frame set 0; otherwise the set is
     * animations[action][3*frame+2], so action 2, frame 0 reads animations[2][2].
     */
    public final void paintFrame(Graphics g, int action, int frame, int baseX, int baseY) {
        short setIndex = 0;
        int cornerX = 0;
        int cornerY = 0;
        if (action < animations.length) {
           setIndex = animations[action][3 * frame + 2];
        }
        // Number of pieces: seven shorts per piece.
        final int len = frames[setIndex].length / 7;
        // top-left position to draw from
        if (isStatic) {
        	 cornerX = baseX;
             cornerY = baseY;
        } else {
        	 cornerX = Math.abs(offsetX) + baseX;
             cornerY = Math.abs(offsetY) + baseY;
        }
        for (int t = 0; t < len; t++) {
            int x = cornerX + frames[setIndex][t * 7 + 4];
            int y = cornerY + frames[setIndex][t * 7 + 5];
            
            short mat1 = frames[setIndex][t * 7 + 0];
            short mat2 = frames[setIndex][t * 7 + 1];
            short mat3 = frames[setIndex][t * 7 + 2];
            short mat4 = frames[setIndex][t * 7 + 3];
            
            short srcX = sourceRects[frames[setIndex][t * 7 + 6]][2];
            short srcY = sourceRects[frames[setIndex][t * 7 + 6]][3];
            
            short width = sourceRects[frames[setIndex][t * 7 + 6]][1];
            short height = sourceRects[frames[setIndex][t * 7 + 6]][0];
            
            // draw the pieces, picking the transform from the 2x2 matrix
            if (mat1 == 1 && mat2 == 0 && mat3 == 0 && mat4 == 1) {
            	GraphicsUtil.drawRegion(g, image, srcX, srcY, width, height, Sprite.TRANS_NONE, x, y);
            } else if (mat1 == -1 && mat2 == 0 && mat3 == 0 && mat4 == 1) {
            	// Each anchor matches the corner computeBounds assumes; for example, a horizontal
            	// mirror anchored TOP|RIGHT at x spans x-width..x, which is the left edge
            	// computeBounds records. A matrix matching none of the eight cases draws nothing.
            	GraphicsUtil.drawRegion(g, image, srcX, srcY, width, height, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.RIGHT);
            } else if (mat1 == 1 && mat2 == 0 && mat3 == 0 && mat4 == -1) {
            	GraphicsUtil.drawRegion(g, image, srcX, srcY, width, height, Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.BOTTOM | Graphics.LEFT);
            } else if (mat1 == -1 && mat2 == 0 && mat3 == 0 && mat4 == -1) {
            	GraphicsUtil.drawRegion(g, image, srcX, srcY, width, height, Sprite.TRANS_ROT180, x, y, Graphics.BOTTOM | Graphics.RIGHT);
            } else if (mat1 == 0 && mat2 == 1 && mat3 == -1 && mat4 == 0) {
            	GraphicsUtil.drawRegion(g, image, srcX, srcY, width, height, Sprite.TRANS_ROT90, x, y, Graphics.TOP | Graphics.RIGHT);
            } else if (mat1 == 0 && mat2 == 1 && mat3 == 1 && mat4 == 0) {
            	GraphicsUtil.drawRegion(g, image, srcX, srcY, width, height, Sprite.TRANS_MIRROR_ROT270, x, y, Graphics.TOP | Graphics.LEFT);
            } else if (mat1 == 0 && mat2 == -1 && mat3 == -1 && mat4 == 0) {
            	GraphicsUtil.drawRegion(g, image, srcX, srcY, width, height, Sprite.TRANS_MIRROR_ROT90, x, y, Graphics.BOTTOM | Graphics.RIGHT);
            } else if (mat1 == 0 && mat2 == -1 && mat3 == 1 && mat4 == 0) {
            	GraphicsUtil.drawRegion(g, image, srcX, srcY, width, height, Sprite.TRANS_ROT270, x, y, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }
    
    /**
     * paintFrame and computeBounds index these tables, so the object cannot be drawn or measured
     * after this call.
     */
    public final void release() {
        image = null;
        imageCache = null;
        animations = null;
        sourceRects = null;
        frames = null;
    }
    
    /**
     * Returns {width, height} of the box enclosing one frame's pieces and stores its edges in
     * offsetX, offsetY, maxX and maxY. Because min and max start from 0, the box always contains
     * the origin: a single unflipped 10x8 piece at (5,3) gives offsets 0,0 and size 15x11.
     */
    private int[] computeBounds(int action, int frame, short[][] layers, short[][] entries, short[][] rects) {
        int[] dims = {0, 0}; 
        
        short setIndex = 0;
        
        int[] xCoords;
        int[] yCoords;
        int[] rights;
        int[] bottoms;
        
        int layerCount;
        // Static sprites measure the requested frame. Otherwise set 0 is used, action and frame
        // are ignored, and the piece count is the number of source rects.
        if (isStatic) {
            setIndex = layers[action][3 * frame + 2];
        	layerCount = entries[setIndex].length / 7;
        } else 
            layerCount = rects.length;
        xCoords = new int[layerCount];
        yCoords = new int[layerCount];
        rights = new int[layerCount];
        bottoms = new int[layerCount];
        
        // top-left corner of each piece
        for (int t = 0; t < layerCount; t++) {
            int mat1 = entries[setIndex][t * 7 + 0];
            int mat2 = entries[setIndex][t * 7 + 1];
            int mat3 = entries[setIndex][t * 7 + 2];
            int mat4 = entries[setIndex][t * 7 + 3];
            int x = entries[setIndex][t * 7 + 4];
            int y = entries[setIndex][t * 7 + 5];
            
            int width = rects[entries[setIndex][t * 7 + 6]][1];
            int height = rects[entries[setIndex][t * 7 + 6]][0];
            
            if (mat1 == 1 && mat2 == 0 && mat3 == 0 && mat4 == 1) { 
            	xCoords[t] = x;
            	yCoords[t] = y;
            } else if (mat1 == -1 && mat2 == 0 && mat3 == 0 && mat4 == 1) { 
            	xCoords[t] = x - width;
            	yCoords[t] = y;
            } else if (mat1 == 1 && mat2 == 0 && mat3 == 0 && mat4 == -1) { 
            	xCoords[t] = x;
            	yCoords[t] = y - height;
            } else if (mat1 == -1 && mat2 == 0 && mat3 == 0 && mat4 == -1) { 
            	xCoords[t] = x - width;
            	yCoords[t] = y - height;
            } else if (mat1 == 0 && mat2 == 1 && mat3 == -1 && mat4 == 0) { 
            	xCoords[t] = x - height;
            	yCoords[t] = y;
            } else if (mat1 == 0 && mat2 == 1 && mat3 == 1 && mat4 == 0) { 
            	xCoords[t] = x;
            	yCoords[t] = y;
            } else if (mat1 == 0 && mat2 == -1 && mat3 == -1 && mat4 == 0) { 
            	xCoords[t] = x - height;
            	yCoords[t] = y - width;
            } else if (mat1 == 0 && mat2 == -1 && mat3 == 1 && mat4 == 0) { 
            	xCoords[t] = x;
            	yCoords[t] = y - width;
            }
        }
        // bottom-right corner of each piece
        for (int t = 0; t < layerCount; t++) {
        	rights[t] = xCoords[t] + rects[entries[setIndex][(t + 1) * 7 - 1]][1];
        	bottoms[t] = yCoords[t] + rects[entries[setIndex][(t + 1) * 7 - 1]][0];
        } 
        // bounding box of all pieces
        offsetX = minOf(xCoords);
        offsetY = minOf(yCoords);
        maxX = maxOf(rights);
        maxY = maxOf(bottoms);
        dims[0] = maxX - offsetX;
        dims[1] = maxY - offsetY;
        return dims;
    }
            
    /**
     * Returns the packed |offsetX| and |offsetY|, not the box size: offsets -12 and -30 pack to
     * 12<<8|30 = 3102 and unpack to {12, 30}. The unpacking holds only while |offsetY| is below
     * 256 and |offsetX| below 128, because the short is sign-extended by >>.
     */
    public final int[] getCachedSize(int action, int frame) {
    	int[] dims = new int[2]; 
    	if (imageCache[action][frame] == null) {
    		computeBounds(action, frame, animations, frames, sourceRects);
            sizeCache[action][frame] = (short)((Math.abs(offsetX) << 8) | Math.abs(offsetY));
    	}
        dims[0] = sizeCache[action][frame] >> 8;
        dims[1] = sizeCache[action][frame] & 0xFF;
        return dims;
    }
  
    /**
     * Starts from 0, so an empty or all-negative array yields 0.
     */
    private static int maxOf(int[] values) {
        int maxValue = 0;
        for (int i = 0; i < values.length; ++i) {
            maxValue = values[i] >= maxValue ? values[i] : maxValue;
        }
        return maxValue;
    }
    
    /**
     * Starts from 0, so an empty or all-positive array yields 0.
     */
    private static int minOf(int[] values) {
        int minValue = 0;
        for (int i = 0; i < values.length; ++i) {
            minValue = values[i] <= minValue ? values[i] : minValue;
        }
        return minValue;
    }

    /**
     * Recomputes on every call and overwrites the shared offset and max fields that non-static
     * paintFrame reads.
     */
    public final int[] computeSize(int action, int frame) {
    	return computeBounds(action, frame, animations, frames, sourceRects);
    }
    
    /**
     * Three shorts per frame.
     */
    public final int getFrameCount(int action) {
    	return animations[action].length / 3;
    }
}
