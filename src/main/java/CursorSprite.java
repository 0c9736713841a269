/*
 * A marker fixed to the screen, driven by a status machine. At 999 it animates in place, drawn 15
 * pixels higher. At 1000 it rises by the square of a growing speed. At 1001 it plays sequence 0
 * once, then switches back to sequence 1 and sets status to -1. Event 3 moves it and event 19
 * enters 1001. setSheet must come before update, render or event 19, since they all use the sheet.
 */
import javax.microedition.lcdui.Graphics;

public final class CursorSprite extends Actor {
    FrameDrawer sheet;
    int spriteIndex;
    int blinkPhase;
    int fallSpeed = 0;
    int animTick;
    public CursorSprite() {
        screenX = 10;
        x = screenX;
        screenY = 268;
        y = screenY;
        fallSpeed = 0;
        spriteIndex = 1;
        status = 999;
        blinkPhase = 0;
        animTick = 0;
    }

    public final void dispose() {

    }

    public final void setSheet(FrameDrawer frames) {
        sheet = frames;
    }

    public final int handleEvent(int eventType, int newX, int newY, int arg) {
        switch (eventType) {
            case 3: // move to the given position
                x = newX;
                y = newY;
                screenX = x;
                screenY = y;
                break;

            case 19:
                status = 1001;
                sheet.setCell(0,false);
                spriteIndex = 0;
                blinkPhase = 0;
                break;
        }
        return 0;
    }

    public final void update() {
        // Once the clamp below has pinned y at 60, the next update ends the sprite.
        if(60 == y)
        {
            status = -1;
        }
        if(1000 == status)
        {
            // Starting from y = 268, successive updates give 259, 223, 142, 61, and then a value
            // below 60 that the clamp turns into 60.
            fallSpeed +=3;
            y -= fallSpeed * fallSpeed;
            sheet.advanceFrame(spriteIndex);
        }
        else if(999 == status)
        {
            // Cycles 0 to 4.
            blinkPhase = (blinkPhase + 1) % 5;
            sheet.advanceFrame(spriteIndex);
        }
        if(60 > y)
        {
            y = 60;
        }
        if(1001 == status)
        {
            // When sequence 0 reaches its last frame, cell 1 is turned back on and the sprite
            // ends. advanceFrame still runs once more, now on sequence 1.
            if(sheet.isLastFrame(0))
            {
                sheet.setCell(1,true);
                spriteIndex = 1;
                status = -1;
            }
            sheet.advanceFrame(spriteIndex);
        }
        screenX = x;
        screenY = y;
    }

    public final void render(Graphics graphics, int viewX, int viewY) {
        // Counts renders, but is reset on every render while status is 999.
        ++animTick;
        if(999 == status)
        {
            animTick = 0;
            // viewX is ignored in both branches, so the marker keeps its screen x while the view
            // scrolls. Only the vertical view offset applies.
            sheet.drawAnchoredFrame(graphics, spriteIndex, screenX, screenY - viewY - 15, 20);
        }
        else
        {
            sheet.drawAnchoredFrame(graphics, spriteIndex, screenX, screenY - viewY, 20);
        }
    }
}
