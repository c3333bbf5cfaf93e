package com.dordator.expenses;

import android.graphics.Rect;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets a tapped area as the camera's focus and metering area.
 */
public class CameraFocusAreas {

	// The rect is in the camera's -1000..1000 area coordinates
	public static void setFocusAreas(Rect area, Camera camera) {
		Rect rect = new Rect(clamp(area.left), clamp(area.top), clamp(area.right), clamp(area.bottom));
		List<Camera.Area> areas = new ArrayList<Camera.Area>();
		areas.add(new Camera.Area(rect, 1000));

		Camera.Parameters parameters = camera.getParameters();
		if (parameters.getMaxNumFocusAreas() > 0)
			parameters.setFocusAreas(areas);
		if (parameters.getMaxNumMeteringAreas() > 0)
			parameters.setMeteringAreas(areas);
		camera.setParameters(parameters);
	}

	private static int clamp(int v) {
		return Math.max(-1000, Math.min(1000, v));
	}
}
