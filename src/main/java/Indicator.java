/*
 * Per-position indicator that holds one pending value (9999 means empty) and draws it above a base
 * sprite whose cells reflect its state. setValue stores a value only while empty and maps it to a
 * sprite offset. takeValue hands the value out and starts a five-step countdown in state 3, which
 * updateState runs. States 4 and 5 show two end displays and last until setValue(9999) clears
 * them. sprite and textSprite are not set here and must be assigned before drawing or reset.
 */
import javax.microedition.lcdui.Graphics;

// 游戏内状态指示器
public final class Indicator {
    int posX;           // X坐标
    int posY;           // Y坐标
    int state;          // 状态
    int timer;          // 动画计时器
    int offset;         // 偏移量
    int frame;          // 关联的动画帧索引
    int value;          // 关联值，9999 表示无值
    FrameDrawer sprite;        // 指示器精灵
    FrameDrawer textSprite;    // 数值精灵
    
    Indicator(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.state = 1;
        // A new indicator starts idle with no value.
        this.value = 9999;
    }
    
    // 更新状态并播放动画
    public final void updateState() {
        switch(this.state) {
            case 1:
                // Idle resets the countdown and fixes the value-text frame at 1.
                this.timer = 0;
                this.frame = 1;
                return;
            case 3:
                this.sprite.advanceFrame(0);
                this.sprite.advanceFrame(1);
                --this.timer;
                // The timer starts at 5, so state 3 lasts for six calls before returning to idle.
                if (0 > this.timer) {
                    this.state = 1;
                    return;
                }
                break;
            case 4:
                this.sprite.advanceFrame(19);
                break;
        }
        
        return;
    }
    
    // 绘制指示器
    public final void drawState(Graphics gc, int viewX, int viewY) {
        // The value text is drawn 40 px above the position, using cell offset+frame; it is hidden
        // in state 5.
        if (9999 != this.value && 5 != this.state) {
            this.textSprite.drawPlain(gc, this.offset + this.frame, this.posX - viewX, this.posY - viewY - 40);
        }
        
        if (4 == this.state) {
            this.sprite.drawAnchoredFrame(gc, 19, this.posX - viewX, this.posY - viewY, 20);
            this.sprite.advanceFrame(19);
        } else if (5 == this.state) {
            this.sprite.drawAnchoredFrame(gc, 20, this.posX - viewX, this.posY - viewY, 20);
            this.sprite.advanceFrame(20);
        } else {
            this.sprite.drawAnchoredFrame(gc, 0, this.posX - viewX, this.posY - viewY, 20);
        }
        
        if (3 == this.state) {
            this.sprite.drawAnchoredFrame(gc, 1, this.posX - viewX, this.posY - viewY, 20);
        }
    }
    
    // 设置关联值
    public final boolean setValue(int newValue) {
        // 9999 清除当前状态
        if (9999 == newValue) {
            // Clearing affects only the two end states and always reports success.
            if (this.state == 4 || this.state == 5) {
                this.state = 1;
            }
            return true;
        } else if (9999 == this.value) {
            this.value = newValue;
            // Values 0 to 7 map to offsets 56 down to 21 in steps of 5; value 2 with frame 1 draws
            // text cell 47. Other values keep the previous offset.
            switch(newValue) {
                case 0:
                    this.offset = 56;
                    break;
                case 1:
                    this.offset = 51;
                    break;
                case 2:
                    this.offset = 46;
                    break;
                case 3:
                    this.offset = 41;
                    break;
                case 4:
                    this.offset = 36;
                    break;
                case 5:
                    this.offset = 31;
                    break;
                case 6:
                    this.offset = 26;
                    break;
                case 7:
                    this.offset = 21;
                    break;
            }
            
            return true;
        } else {
            // An occupied indicator refuses a new value until takeValue empties it.
            return false;
        }
    }
    
    // 取值并重置
    public final int takeValue() {
        int result = 9999;
        // An empty indicator returns 9999 and keeps its state.
        if (9999 != this.value) {
            this.state = 3;
            this.sprite.setCell(0, false);
            this.sprite.setCell(1, false);
            this.timer = 5;
            result = this.value;
            this.value = 9999;
        }
        
        return result;
    }
    
    public final void showGameOver() {
        this.state = 4;
    }
    
    public final void showCleared() {
        this.state = 5;
    }
    
    // 重置指示器
    public final void reset(int newValue) {
        // The stored value is cleared first so that setValue accepts newValue.
        this.value = 9999;
        this.setValue(newValue);
        this.sprite.setCell(0, false);
        this.sprite.setCell(1, false);
        this.sprite.setCell(19, true);
        this.sprite.setCell(20, false);
    }
}
