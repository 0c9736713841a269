import javax.microedition.lcdui.Graphics;

/**
 * Text box of a cutscene (GameUtil.dialog). StageScreen opens it when a text command halts its
 * script; it shows the string after the command's header string, and 5 or fire closes it, which
 * lets the script run on.
 */
final class CutsceneDialog
{
    StageScreen scene;
    String text;
    int pendingKey;

    /** Takes the text of the active StageScreen's current text id, string (textId - 1) * 2 + 1. */
    final void open()
    {
        scene = (StageScreen) GameView.activeScreen;
        text = TextRenderer.getString((scene.textId - 1) * 2 + 1);
        pendingKey = 0;
    }

    private boolean isShown()
    {
        return scene != null && scene == GameView.activeScreen && scene.halted;
    }

    /** A key pressed during the cutscene; update(0) answers it. */
    final void keyPressed(int key)
    {
        pendingKey = key;
    }

    /** Per-frame update. In mode 0 a confirm key pressed since the last frame closes the box. */
    final void update(int mode)
    {
        if (mode == 0 && isShown() && (pendingKey == -5 || pendingKey == 53))
        {
            scene.halted = false;
            scene = null;
        }
        pendingKey = 0;
    }

    /** Draws the box from x to right, with its bottom edge at bottom, height pixels high. */
    final void paint(Graphics g, int x, int right, int bottom, int height)
    {
        if (!isShown())
            return;
        GameUtil.drawPanel(x, bottom - height, right - x, height, 2);
        GameUtil.font.setTextColor(2);
        GameUtil.font.drawTextBox(g, text, (x + right) >> 1, bottom - (height >> 1), right - x - 10, height - 4, 3, false);
    }
}
