import javax.microedition.lcdui.Graphics;

/**
 * Dust puff left behind an AnimatedSprite: one pass of a shared-sheet slot (4 facing left,
 * 5 facing right), drawn at posX/posY, which the owner moves along with it.
 */
public final class Particle
{
    FrameDrawer sprites;
    int active;
    int posX;
    int posY;
    int slot;

    Particle(FrameDrawer shared)
    {
        sprites = shared;
    }

    final void spawn(int animState, int x, int y)
    {
        slot = (1 == animState) ? 4 : 5;
        posX = x;
        posY = y;
        active = 1;
        sprites.setCell(slot, false);
    }

    final void update()
    {
        sprites.advanceFrame(slot);
        if (sprites.isLastFrame(slot))
            active = 0;
    }

    final void draw(Graphics g, int offsetX, int offsetY)
    {
        sprites.drawAnchoredFrame(g, slot, posX - offsetX, posY - offsetY, 20);
    }
}
