/** A point in the tunnel space and its projection on the screen. */
public final class Point3
{
    int x;
    int y;
    int z;
    int screenX;
    int screenY;
}
