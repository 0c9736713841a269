import javax.microedition.lcdui.Graphics;

public final class CursorSprite extends Actor {
    FrameDrawer sheet;
    int spriteIndex;
    int blinkPhase;
    int fallSpeed = 0;
    int animTick;
    public CursorSprite() {
        drawX = 10;
        x = drawX;
        drawY = 268;
        y = drawY;
        fallSpeed = 0;
        spriteIndex = 1;
        state = 999;
        blinkPhase = 0;
        animTick = 0;
    }

    public final void onRelease() {

    }

    public final void setSheet(FrameDrawer frames) {
        sheet = frames;
    }

    public final int handleEvent(int eventType, int newX, int newY, int arg) {
        switch (eventType) {
            case 3: // move to the given position
                x = newX;
                y = newY;
                drawX = x;
                drawY = y;
                break;

            case 19:
                state = 1001;
                sheet.setCell(0,false);
                spriteIndex = 0;
                blinkPhase = 0;
                break;
        }
        return 0;
    }

    public final void update() {
        if(60 == y)
        {
            state = -1;
        }
        if(1000 == state)
        {
            fallSpeed +=3;
            y -= fallSpeed * fallSpeed;
            sheet.loadFrame(spriteIndex);
        }
        else if(999 == state)
        {
            blinkPhase = (blinkPhase + 1) % 5;
            sheet.loadFrame(spriteIndex);
        }
        if(60 > y)
        {
            y = 60;
        }
        if(1001 == state)
        {
            if(sheet.isVisible(0))
            {
                sheet.setCell(1,true);
                spriteIndex = 1;
                state = -1;
            }
            sheet.loadFrame(spriteIndex);
        }
        drawX = x;
        drawY = y;
    }

    public final void paint(Graphics graphics, int viewX, int viewY) {
        ++animTick;
        if(999 == state)
        {
            animTick = 0;
            sheet.drawAnchoredFrame(graphics, spriteIndex, drawX, drawY - viewY - 15, 20);
        }
        else
        {
            sheet.drawAnchoredFrame(graphics, spriteIndex, drawX, drawY - viewY, 20);
        }
    }
}
