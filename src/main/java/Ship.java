import javax.microedition.lcdui.Graphics;

/**
 * A rope hanging from a drifting anchor (x, y) in GameplayScreen2, positions in 1/1000 px. Its end
 * swings on a Pendulum and is kept in (screenX, screenY); the player grabs it at (grabX, grabY).
 * Status 2 hangs free, 1 carries the player, 14 has run out of strength and drops him.
 */
public final class Ship extends Actor
{
    Pendulum pivot;
    int colour;
    int power;
    int strength;
    int driftX;
    int driftY;
    int grabX;
    int grabY;
    int lockX;
    int lockY;
    FrameDrawer sprite;
    FrameDrawer handles;
    int baseFrame;

    Ship(int x, int y, int colour)
    {
        this.x = x;
        this.y = y;
        this.colour = colour;
        status = 2;
    }

    final void setKind(int kind)
    {
        type = kind;
    }

    /** Rope length (1/1000 px), the push that starts the swing and the restoring step per tick. */
    final void setMotion(int length, int push, int swingStep)
    {
        power = push;
        pivot = new Pendulum(270, length, swingStep);
        pivot.setPower(push);
        place();
    }

    final void setStrength(int ticks)
    {
        strength = ticks;
    }

    final void setDriftX(int dx)
    {
        driftX = dx;
    }

    final void setDriftY(int dy)
    {
        driftY = dy;
    }

    final void setSprite(FrameDrawer anchorSprite, FrameDrawer handleSprite, int frame)
    {
        sprite = anchorSprite;
        handles = handleSprite;
        baseFrame = frame;
    }

    /** 1 attach (a = the player's speed), 2 release. */
    final int handleEvent(int msg, int a, int b, int c)
    {
        switch (msg)
        {
            case 1:
                if (2 == status)
                {
                    status = 1;
                    pivot.pendingSpin += a / 10;
                }
                break;
            case 2:
                if (1 == status)
                    status = 2;
                break;
        }
        return 0;
    }

    final void update()
    {
        x += driftX;
        y += driftY;
        pivot.update();
        place();
        if (1 == status && --strength <= 0)
            status = 14;
    }

    private void place()
    {
        screenX = x + pivot.dx;
        screenY = y + pivot.dy;
        grabX = screenX;
        grabY = screenY + 20000;
        lockX = x;
        lockY = y;
    }

    final void render(Graphics g, int camX, int camY)
    {
        int ax = (x - camX) / 1000;
        int ay = (y - camY) / 1000;
        int ex = (screenX - camX) / 1000;
        int ey = (screenY - camY) / 1000;
        g.setColor(colour);
        g.drawLine(ax, ay, ex, ey);
        g.drawLine(ax + 1, ay, ex + 1, ey);
        sprite.drawAnimatedAt(g, 0, GameView.frameCounter, ax, ay);
        handles.drawAnchored(g, baseFrame + (1 == status ? 1 : (14 == status ? 2 : 0)), ex, ey, 17);
    }
}
