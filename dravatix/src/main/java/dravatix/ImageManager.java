/*
 * Caches one icon Image per file extension, built from the image data of the program the platform
 * associates with that extension. getInstance hands out the single shared cache, and dispose frees
 * every image it has built.
 */
package dravatix;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.program.Program;

public class ImageManager {
	private static ImageManager imageManager_ = null;
	Map imageMap_ = new HashMap();
	
	private ImageManager() {
	}
	
	public static ImageManager getInstance() {
		if(null == imageManager_) {
			imageManager_ = new ImageManager();
		}
		return imageManager_;
	}
	
	/**
	 * Returns null when no program is found or the program has no image data; such misses are not
	 * cached, so each call looks them up again.
	 */
	public Image getImage(Device device, String extension) {
		Object associated_image = imageMap_.get(extension);
		if(null != associated_image) {
			return (Image)associated_image;
			
		} else {
			Image img = null;
			Program program = Program.findProgram(extension);
			if(program != null) {
				ImageData imagedata = program.getImageData();
				if(imagedata != null) {
					img = new Image(device, imagedata);
					imageMap_.put(extension, img);
				}
			}
			return img;
		}
	}
	
	public void dispose() {
		Collection values = imageMap_.values();
		Iterator iterator = values.iterator();
		while(iterator.hasNext()) {
			Object o = iterator.next();
			assert(o instanceof Image);
			Image img = (Image)o;
			img.dispose();
		}
	}
}
