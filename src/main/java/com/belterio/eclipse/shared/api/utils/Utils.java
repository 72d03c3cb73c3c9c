package com.belterio.eclipse.shared.api.utils;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

/**
 * Static helpers for loading plugin images and normalising command strings.
 */
public class Utils {

	/**
	 * getImageByPath - get Image by given path to resources in plugin Supports .gif,
	 * .png, .jpeg and other
	 * 
	 * @param path to embed resource
	 * @return Image
	 */
	public static Image getImageByPath(String path, String pluginId) {
		/* Find bundle corresponding pluginId */
		Bundle bundle = Platform.getBundle(pluginId);
		/* Find url by given bundle and given resource in plugin */
		URL url = FileLocator.find(bundle, new Path(path), null);
		/*
		 * Create ImageDescriptor from URL and create Image with help of ImageDescriptor
		 * data
		 */
		return ImageDescriptor.createFromURL(url).createImage();
	}

	/**
	 * cmdSanitize Cleaning given command by removing spaces
	 * 
	 * @param command is a string with command
	 * @return string command without spaces
	 */
	public static String cmdSanitize(String command) {
		// Only the space character is removed; tabs and other whitespace stay. For example "a b
		// c" becomes "abc".
		return command.replace(" ", "");
	}
}
