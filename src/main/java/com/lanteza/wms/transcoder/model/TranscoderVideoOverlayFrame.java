/*
 * Holds one image overlay for the native transcoder. Its pixels come either from raw B, G, R, A
 * bytes given to a constructor or from an image file that loadImage reads, and they are packed
 * into the wrapped TranscoderNativeVideoFrame together with a visibility flag, an order index and
 * an opacity percentage. loadImage does nothing once that frame reports good or when no path is
 * set. The destination position, size and alignment accessors read and write the wrapped frame
 * directly, so they share its state with the pixel data.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame {

    /*
     * visibility
     */
    public boolean enabled = true;

    /*
     * order number
     */
    public int index = 0;

    /**
     * Created eagerly, so the accessors and isGood never meet a null frame; it carries both the
     * pixel buffer and its placement.
     */
    public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();

    public String imagePath = null;

    /*
     * opacity of the frame in percent
     */
    public int opacity = 100;
	
    public TranscoderVideoOverlayFrame()
    {
    }
    
    public TranscoderVideoOverlayFrame(String imagePath)
    {
    	this.imagePath = imagePath;
    }
    
    public TranscoderVideoOverlayFrame(String imagePath, int opacity)
    {
    	this.imagePath = imagePath;
    	this.opacity = opacity;
    }
    
    /**
     * Sets video frame to be accepted by native transcoder.
     *
     * @param width the width
     * @param height the height
     * @param bytes byte array of 4 bytes per pixel (B, G, R, A) representing an image of size width by height
     */
    public TranscoderVideoOverlayFrame(int width, int height, byte[] bytes)
    {
		videoFrame.setFourcc(0x41524742L); // 'ARGB'
		videoFrame.setBytes(bytes);
		// Stride is bytes per row at 4 bytes per pixel, e.g. width 320 gives 1280; the destination
		// size starts equal to the source size.
		videoFrame.setStride(width << 2);
		videoFrame.setFrameStartOffset(0);
		videoFrame.setWidth(width);
		videoFrame.setHeight(height);
		videoFrame.setDstWidth(width);
		videoFrame.setDstHeight(height);
    }
    
    public boolean isGood()
    {
    	return videoFrame.isGood();
    }
    
    public void loadImage(IApplicationInstance appInstance)
    {
    	try
    	{
	    	// A frame that already reports good is not reloaded, and without a path there is
	    	// nothing to read.
	    	if (!videoFrame.isGood() && imagePath != null)
			{
				String imgFilePath = imagePath;
				if (imgFilePath.indexOf("") >= 0)
				{
					Map<String,String> props = new HashMap<String, String>();
					IVHost vhost = appInstance.getVHost();
					if (vhost != null)
					{
						props.put(FileChunk.concat(-8, ""), vhost.getName());
						props.put(Base64.subSequence("", 3), vhost.getHomePath());
					}
					props.put(Base64.subSequence("", 517), appInstance.getApplication().getName());
					if (this != null)
						props.put(Base64.subSequence("", 1421), appInstance.getName());

					// Placeholders in the path are expanded from props; the virtual host entries
					// are present only when the application instance has a host.
					imgFilePath = SystemUtils.expandEnvironmentVariables(imgFilePath, props);					
				}
				
				File imgFile = new File(imgFilePath);
				// A missing file is only logged, and the frame stays unchanged.
				if (!imgFile.exists())
				{
        			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.concat(6, "")+appInstance.getContextStr()+Base64.subSequence("", 6)+imgFilePath);
				}
				else
				{
					BufferedImage image = ImageIO.read(imgFile);
					// ImageIO.read returns null when no installed reader accepts the file's
					// format.
					if (image == null)
					{
	        			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 14)+appInstance.getContextStr()+FileChunk.concat(4, "")+imgFilePath);
					}
					else
					{
						
						int width = image.getWidth();
				    	int height = image.getHeight();			    	
				    	int pixelCount = width * height;
				    	
				        // Four bytes per pixel, e.g. a 100 by 50 image gives 5000 pixels and 20000
				        // bytes, filled row by row from the top.
				        final byte[] bytes = new byte[(pixelCount << 2)];

				        for (int y = 0, pixelIndex = 0; y < height; ++y)
				        {
				            for (int x = 0; x < width; ++x, ++pixelIndex)
				            {
				                // getRGB packs the pixel as default ARGB with alpha in the top
				                // byte and blue in the low byte; the bytes are written as B, G, R,
				                // A, the same layout the byte-array constructor expects.
				                int rgb = image.getRGB(x, y);

				                bytes[(pixelIndex << 2)+0] = (byte)(rgb&0xff); //b
				                bytes[(pixelIndex << 2)+1] = (byte)(rgb>>>8&0xff); //g
				                bytes[(pixelIndex << 2)+2] = (byte)(rgb>>>16&0xff); //r
				                
				                int alpha = (rgb>>>24)&0xff;
				                // Opacity scales alpha by integer division, e.g. alpha 255 at
				                // opacity 50 gives 127; at 100 or above, alpha is kept as read.
				                if (opacity < 100)
				                {
				                	alpha = (alpha * opacity)/100;
				                }
				                bytes[(pixelIndex << 2)+3] = (byte)alpha; //a
				            }
				        }

				        // A destination size set before loading is kept, and only a value of zero
				        // or less is replaced by the image size.
				        if (videoFrame.getDstWidth() <= 0)
				        	videoFrame.setDstWidth(width);
				        if (videoFrame.getDstHeight() <= 0)
				        	videoFrame.setDstHeight(height);
						
				        // 'ARGB'
						videoFrame.setFourcc(0x41524742L);
						videoFrame.setBytes(bytes);
						videoFrame.setStride(width << 2);
						videoFrame.setFrameStartOffset(0);
						videoFrame.setWidth(width);
						videoFrame.setHeight(height);
						
					}
				}
			}
    	}
    	catch(Exception e)
    	{
			// Any exception thrown while reading or converting is logged with its text and not
			// rethrown, so the caller sees no failure other than isGood.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.concat(171, "")+e.toString());
    	}

    }
    
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public TranscoderNativeVideoFrame getVideoFrame() {
		return videoFrame;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public int getOpacity() {
		return opacity;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	/**
	 * Placement values live in videoFrame, so setting them before loadImage is kept, except a
	 * non-positive width or height, which loadImage replaces.
	 */
	public int getDstX() {
		return videoFrame.getDstX();
	}

	public void setDstX(int dstX) {
		videoFrame.setDstX(dstX);
	}

	public int getDstY() {
		return videoFrame.getDstY();
	}

	public void setDstY(int dstY) {
		videoFrame.setDstY(dstY);
	}

	public int getDstWidth() {
		return videoFrame.getDstWidth();
	}

	public void setDstWidth(int dstWidth) {
		videoFrame.setDstWidth(dstWidth);
	}

	public int getDstHeight() {
		return videoFrame.getDstHeight();
	}

	public void setDstHeight(int dstHeight) {
		videoFrame.setDstHeight(dstHeight);
	}

	public int getDstAlign() {
		return videoFrame.getDstAlign();
	}

	public void setDstAlign(int dstAlign) {
		videoFrame.setDstAlign(dstAlign);
	}
	
}
