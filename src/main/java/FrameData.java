/**
 * Record for one frame: kind, duration, source rectangle and destination offset.
 */
final class FrameData {
    byte kind;
    int duration;
    int srcX;
    int srcY;
    int width;
    int height;
    int dstX;
    int dstY;
}
