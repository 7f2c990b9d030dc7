/*
 * Draws one multi-layer sprite read from a data stream of image contents, per-frame Layout records
 * and SpriteFrame layers. paint draws every layer for currentFrame, last layer first, either
 * straight onto the target Graphics at the origin or, for solid frames or when forceRedraw is set,
 * into an off-screen buffer whose pixels are then tinted and drawn with alpha. Callers place it
 * with setOrigin and choose the frame through currentFrame or nextFrame; the target's clip is
 * restored after each paint.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {
	public short width;
	public short height;
	
	public ImageContent[] images;
	public Layout[] frames;
	/**
	 * Index into frames; Role sets it from ObjectList.spriteFrame before painting.
	 */
	public int currentFrame;
	
	public SpriteFrame[] layers;
	
	public boolean visible;
	// x y translate
	public int originX;
	public int originY;
	public boolean clipEnabled;
	
	public boolean forceRedraw;
	public Image buffer; public Graphics bufferGraphics; public int[] pixels;
	// texture effect
	public boolean tinted;
	public int tintColor;
	public byte blendMode;
	// blend
	public int blendArg;
	
	/**
	 * Position in frameOrder, advanced by nextFrame.
	 */
	public int frameCursor;
	public int[] frameOrder;
	
	/**
	 * readSprite overwrites these defaults; frameOrder is sized from frames, so frames must have
	 * been read.
	 */
	public SpriteRenderer(final DataInputStream dis, final String path) {
		width = 100;
		height = 100;
		currentFrame = 0;
		visible = true;
		tintColor = -1;
		blendArg = 0;
		readSprite(dis, path);
		// play frames in stored order
		frameOrder = new int[frames.length];
		for (int i=0; i<frameOrder.length; i++)
			frameOrder[i] = i;
	}
	
	private void readSprite(final DataInputStream dis, final String path){
		
		try {
			width = dis.readShort();
			height = dis.readShort();
			
			// The image count is a byte and the frame and layer counts are shorts; images load
			// from path plus imagecontent/.
			images = new ImageContent[dis.readByte()];
			for (int i=0; i<images.length; i++) 
				images[i] = ImageContent.loadImage(dis.readInt(), path + "imagecontent/");
			
			frames = new Layout[dis.readShort()];
			for (int i=0; i<frames.length; i++)
				frames[i] = new Layout(dis);
			
			layers = new SpriteFrame[dis.readShort()];
			for (int i=0; i<layers.length; i++)
				layers[i] = new SpriteFrame(dis);
			
			clipEnabled = dis.readBoolean();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Creates the buffer and pixel array once, at the size read from the stream, and reuses them
	 * on later paints.
	 */
	private void ensureBuffer() {
		if (buffer == null) {
			buffer = Image.createImage(width, height);
			bufferGraphics = buffer.getGraphics();
			
			pixels = new int[width*height];
		}
	}
	public final void nextFrame() {
		if ((++frameCursor) > frameOrder.length-1) frameCursor = 0;// round robin
		currentFrame = frameOrder[frameCursor]; // get frame number
	}
	
	public final void setOrigin(final int translateX, final int translateY) {
		originX = translateX;
		originY = translateY;
	}
	
	public final void paint(final Graphics g) {
		if (visible) {
			// push stack
			final int 
			originClipX 	=	g.getClipX()	,
			originClipY 	=	g.getClipY()	,
			originClipWidth =	g.getClipWidth(),
			originClipHeight=	g.getClipHeight();
			
			if (clipEnabled) g.setClip(originX, originY, width, height);
			
			// draw surface (full frame)
			Graphics pg;
			
			int preSetX = 0;
			int preSetY = 0;
			
			final Layout frame = frames[currentFrame];
			if (frame.solid || forceRedraw) {
				ensureBuffer();
							
				// Fills the buffer with the Graphics' current color before the layers draw over
				// it.
				bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
			}
			
			// Layers draw from last to first, so layer 0 ends on top; buffered drawing uses offset
			// 0 because drawRGB places the buffer at the origin afterwards.
			for (int i=layers.length-1; i>=0; i--) {
				final SpriteFrame layer = layers[i];
				
				if (frame.solid || forceRedraw) {
					preSetX = 0;
					preSetY = 0;
					
					pg = bufferGraphics;
				} else {
					preSetX = originX;
					preSetY = originY;
					
					pg = g;
				}
				
				// draw layer
				layer.drawFrame(pg, this, preSetX, preSetY, blendArg);
			}
			// push frame
			if (frame.solid || forceRedraw) {
				// Opaque black pixels become fully transparent; other pixels are ORed or ANDed
				// with tintColor by blendMode when tinted, and set to tintColor when not.
				buffer.getRGB(pixels, 0, width, 0, 0, width, height);
				for (int i=0; i<pixels.length; i++) {
					if (pixels[i] == -0x1000000) pixels[i] = 0;
					else if (tinted) 
						switch (blendMode) {
							case 0:
								pixels[i] = tintColor | pixels[i];
								break;
							case 1:
								pixels[i] = tintColor & pixels[i];
								break;
						}
					else
						pixels[i] = tintColor;
				}
				
				// draw buffered pixels
				g.drawRGB(pixels, 0, buffer.getWidth(), originX, originY, buffer.getWidth(), buffer.getHeight(), true);
			}
			// pop stack
			g.setClip(originClipX, originClipY, originClipWidth, originClipHeight);
		}
	}
}
