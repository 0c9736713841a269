/**
 * Soft-key layer of a cutscene (GameUtil.overlay): setup sets the labels shown while the scene
 * plays (4 = none). The next screen sets its own labels, so release has nothing to put back.
 */
final class CutsceneLayer
{
    final void setup(int left, int right, boolean enabled)
    {
        GameUtil.setSoftKeys(left, right);
    }

    final void release()
    {
    }
}
