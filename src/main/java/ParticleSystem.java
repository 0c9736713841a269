/*
 * Runs a fixed pool of drifting sprite particles stored in parallel arrays indexed by slot. The
 * expected order is the constructor, then init, which must come before spawnAll because it sets
 * typeCount and the per-type half sizes, then the area setters and spawnAll. After that, update
 * and paint run on each frame. Each update call stores the camera offset, which paint adds back. A
 * particle that leaves the bounds is killed and a replacement appears just beyond the opposite
 * edge, so the live count stays at count.
 */
import javax.microedition.lcdui.Graphics;

final class ParticleSystem {

    final void init(FrameDrawer frameDrawer, int[] frameTypes, int[] firstUnused, int[] secondUnused, int[] thirdUnused, int[] frameLayers) {
        renderer = frameDrawer;
        types = frameTypes;
        typeCount = frameTypes.length;
        typeHalfWidth = new int[typeCount];
        typeHalfHeight = new int[typeCount];
        layers = frameLayers;
        // Half sizes are cached per frame type so that spawns copy them instead of querying the
        // renderer again.
        for(int i = 0; i < typeCount; i++) {
            typeHalfWidth[i] = renderer.getFrameWidth(frameTypes[i]) / 2;
            typeHalfHeight[i] = renderer.getFrameHeight(frameTypes[i]) / 2;
        }

    }

    final void setSpawnArea(int minX, int minY, int maxX, int maxY) {
        spawnMinX = minX;
        spawnMinY = minY;
        spawnMaxX = maxX;
        spawnMaxY = maxY;
    }

    final void setRespawnArea(int minX, int minY, int maxX, int maxY) {
        respawnMinX = minX;
        respawnMinY = minY;
        respawnMaxX = maxX;
        respawnMaxY = maxY;
    }

    final void setBounds(int left, int top, int right, int bottom) {
        boundLeft = left;
        boundRight = right;
        boundBottom = bottom;
        boundTop = top;
    }

    final void spawnAll() {
        for(int i = 0; i < count; i++) {
            alive[i] = true;
            
            x[i] = GameUtil.random(spawnMaxX - spawnMinX) + spawnMinX;
            y[i] = GameUtil.random(spawnMaxY - spawnMinY) + spawnMinY;
            age[i] = 0;
            switch(mode) {
            default:
                break;
            case 0: 
                kind[i] = 0;
                break;
            case 1: 
                kind[i] = 1;
                break;
            case 2: 
                kind[i] = GameUtil.random(2);
                break;
            }
            // The frame type picks the sprite, half size, paint layer and base drift speed; spread
            // adds a random extra to that speed.
            int type = GameUtil.random(typeCount);
            sourceIndex[i] = type;
            halfWidth[i] = typeHalfWidth[type];
            halfHeight[i] = typeHalfHeight[type];
            angle[i] = GameUtil.random(360);
            waveRadius[i] = GameUtil.random(3) * 4 + 6;
            waveStep[i] = GameUtil.random(5) + 5;
            // drawY is y moved along a wave given by angle and waveRadius, while y itself stays
            // the resting line.
            drawY[i] = GameUtil.projectY(y[i], angle[i], waveRadius[i]);
            driftSpeed[i] = baseOffsets[type] + GameUtil.random(spread);
        }

    }

    // Revives the first dead particle just outside the given side (0 right, 1 left, 2 bottom, 3 top).
    private void respawn(int side) {
        // The slot defaults to count, so when every slot is alive nothing is revived. Called from
        // update right after a slot is killed, it always finds a free slot. That slot may come
        // earlier than the caller's index and so skip this frame's movement.
        int slot = count;
        for(int i = 0; i < count; i++) {
            if(!alive[i]) {
                slot = i;
                break;
            }
        }

        if(slot >= count)
            return;
        alive[slot] = true;
        
        age[slot] = 0;
        int type = GameUtil.random(typeCount);
        driftSpeed[slot] = baseOffsets[type] + GameUtil.random(spread);
        sourceIndex[slot] = type;
        halfWidth[slot] = typeHalfWidth[type];
        halfHeight[slot] = typeHalfHeight[type];
        switch(mode) {
        default:
            break;
        case 0: 
            kind[slot] = 0;
            break;
        case 1: 
            kind[slot] = 1;
            break;
        case 2: 
            kind[slot] = GameUtil.random(2);
            break;
        }
        angle[slot] = GameUtil.random(360);
        waveRadius[slot] = GameUtil.random(5) * 5 + 2;
        waveStep[slot] = GameUtil.random(5) + 5;
        switch(side) {
        default:
            break;
        case 0: 
            x[slot] = respawnMaxX + halfWidth[slot];
            y[slot] = GameUtil.random(respawnMaxY - respawnMinY) + respawnMinY;
            break;
        case 1: 
            x[slot] = -halfWidth[slot];
            y[slot] = GameUtil.random(respawnMaxY - respawnMinY) + respawnMinY;
            break;
        case 2: 
            x[slot] = GameUtil.random(respawnMaxX - respawnMinX) + respawnMinX;
            // The bottom side uses spawnY, the screen height, rather than respawnMaxY.
            y[slot] = spawnY + halfHeight[slot];
            break;
        case 3: 
            x[slot] = GameUtil.random(respawnMaxX - respawnMinX) + respawnMinX;
            y[slot] = -halfHeight[slot];
            break;
        }
        // Subtracting the current camera offset places the particle just off the visible edge in
        // screen space.
        x[slot] -= offsetX;
        y[slot] -= offsetY;
        drawY[slot] = GameUtil.projectY(y[slot], angle[slot], waveRadius[slot]);
    }

    final void update(int dx, int dy) {
        offsetX = dx;
        offsetY = dy;
        for(int i = 0; i < count; i++) {
            if(!alive[i])
                continue;
            // Mode 0 drifts left, 1 drifts right, 2 picks either direction per particle, and 3
            // leaves particles still.
            if(mode != 3) {
                if(kind[i] == 0)
                    x[i] -= driftSpeed[i];
                else
                    x[i] += driftSpeed[i];
                if(wavy) {
                    angle[i] = GameUtil.normalizeAngle(angle[i] + waveStep[i]);
                    drawY[i] = GameUtil.projectY(y[i], angle[i], waveRadius[i]);
                } else {
                    drawY[i] = y[i];
                }
            }
            // The tests compare screen positions (array position plus camera offset) against the
            // bounds. For example, with boundRight 240, x 260, halfWidth 10 and dx 0, the left
            // edge 250 is past 240, so the particle dies and reappears on the left side.
            if(x[i] - halfWidth[i] + dx > boundRight) {
                alive[i] = false;
                respawn(1);
                continue;
            }
            if(x[i] + halfWidth[i] + dx < boundLeft) {
                alive[i] = false;
                respawn(0);
                continue;
            }
            if(y[i] - halfHeight[i] + dy > boundBottom) {
                alive[i] = false;
                respawn(3);
                continue;
            }
            if(y[i] + halfHeight[i] + dy < boundTop) {
                alive[i] = false;
                respawn(2);
            }
        }

    }

    final void paint(Graphics graphics) {
        // Layers are drawn in ascending order, so a particle whose type maps to a higher layer
        // value is painted over lower ones. Only types whose layer value is below layers.length
        // are drawn.
        for(int layer = 0; layer < layers.length; layer++)
            for(int i = 0; i < count; i++)
                if(alive[i] && layers[sourceIndex[i]] == layer)
                    renderer.drawAnimatedAt(graphics, types[sourceIndex[i]], GameView.frameCounter, x[i] + offsetX, drawY[i] + offsetY);


    }

    /**
     * Capacity is fixed at construction; every per-particle array has this length.
     */
    int count;
    boolean alive[];
    int kind[];
    int driftSpeed[];
    int x[];
    int y[];
    int drawY[];
    int age[];
    int sourceIndex[];
    
    int halfWidth[];
    int halfHeight[];
    int angle[];
    int waveRadius[];
    int waveStep[];
    int mode;
    boolean wavy;
    int spread;
    int boundLeft;
    int boundRight;
    int boundTop;
    int boundBottom;
    FrameDrawer renderer;
    int types[];
    int typeCount;
    int typeHalfWidth[];
    int typeHalfHeight[];
    
    int layers[];
    int baseOffsets[];
    int spawnY;
    
    /**
     * This is the camera offset from the last update, reused by respawn and paint.
     */
    int offsetX;
    int offsetY;
    int spawnMinX;
    int spawnMaxX;
    int spawnMinY;
    int spawnMaxY;
    int respawnMinX;
    int respawnMinY;
    int respawnMaxX;
    int respawnMaxY;

    public ParticleSystem(int n, int mode, boolean wavy, int baseOffsets[], int spread) {
        this.count = n;
        
        this.alive = new boolean[n];
        this.x = new int[n];
        this.y = new int[n];
        this.driftSpeed = new int[n];
        this.kind = new int[n];
        this.age = new int[n];
        this.sourceIndex = new int[n];
        this.halfWidth = new int[n];
        this.halfHeight = new int[n];
        this.angle = new int[n];
        this.waveRadius = new int[n];
        this.waveStep = new int[n];
        this.drawY = new int[n];
        this.mode = mode;
        this.wavy = wavy;
        this.spread = spread;
        this.baseOffsets = baseOffsets;
        this.spawnY = GameUtil.screenHeight;
    }
}
