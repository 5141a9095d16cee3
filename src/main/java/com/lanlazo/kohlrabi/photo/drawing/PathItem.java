/*
 * A drawn element whose outline is a free-form Path.
 */
package com.lanlazo.kohlrabi.photo.drawing;

import android.graphics.Path;

public final class PathItem extends DrawItem {
	public Path path;
}
