/**
 * Keeps a scroll offset that drifts by a fixed step on each follow call, is then pulled back so
 * the target stays within the four margins, and is finally clamped to bounds; those bounds are the
 * stage limits narrowed by the second set of offsets.
 */
final class Camera {

	int offsetX = 0, offsetY = 0;
	
	int stepX, stepY;
	
	int minX, maxX, minY, maxY;
	int marginLeft, marginRight, marginTop, marginBottom;

	public Camera(int stepX, int stepY, int stageOffMinX, int stageOffMaxX, int stageOffMinY, int stageOffMaxY, int advOffMinX, int advOffMaxX, int advOffMinY, int advOffMaxY, int marginLeft, int marginRight, int marginTop, int marginBottom)
	{
		this.stepX = stepX;
		this.stepY = stepY;

		// Adding the min offset and subtracting the max offset both shrink the allowed range, so
		// positive values keep the camera further in from the stage edges.
		minX = stageOffMinX + advOffMinX;
		maxX = stageOffMaxX - advOffMaxX;
		
		minY = stageOffMinY + advOffMinY;
		maxY = stageOffMaxY - advOffMaxY;
		
		this.marginLeft = marginLeft;
		this.marginRight = marginRight;
		this.marginTop = marginTop;
		this.marginBottom = marginBottom;
	}
	
	final void follow(int targetX, int targetY) {
		offsetX += stepX;
		offsetY += stepY;
		if (targetX > offsetX + marginRight) {
			offsetX = targetX - marginRight;
		}
		if (targetX < offsetX - marginLeft) {
			offsetX = targetX + marginLeft;
		}
		if (targetY > offsetY + marginBottom) {
			offsetY = targetY - marginBottom;
		}
		if (targetY < offsetY - marginTop) {
			offsetY = targetY + marginTop;
		}
		// Clamping runs after the margin pull, so the bounds win: with minX 0 and a target at 5
		// with marginLeft 20, the offset becomes 25.
		if (offsetX < minX) {
			offsetX = minX;
		}
		if (offsetX > maxX) {
			offsetX = maxX;
		}
		if (offsetY < minY) {
			offsetY = minY;
		}
		if (offsetY > maxY) {
			offsetY = maxY;
		}
	}
}
