/*
 * Runs one map scene. It reads the tile grid and actor records from a stream, steps actor movement
 * and logic each frame, and keeps the camera either locked on an actor or panning to a requested
 * point. It then paints tiles, actors, weather particles, edge bars and the fight transition.
 * State is shared through GameData: the tile map whose offsetX and offsetY are the scroll
 * position, the player, the draw list and the fightPending flag. paint draws the draw list that
 * the last update built. Once fightPending is set, update stops and paint plays the transition
 * before switching to the fight screen.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MapScene extends MapEngine // 游戏地图模式类
{
    /**
     * Indexed [row][column], filled in row order from the stream.
     */
    public byte[][] tiles; // 地图的二维下标数组,每块地砖的贴图
    /**
     * The defaults 120 and 160 are half of the 240 by 320 screen that paint fills. camX/camY and a
     * followed actor's pixel position therefore map to the screen centre.
     */
    public int offsetX = 120, // 屏幕左上角为0的偏移量
            offsetY = 160,
            maxX, // 地图像素宽高减去分辨率的宽高,地图移动的最大范围
            maxY,
            moveSpeed = 1, // 移动速度
            stepSize, // 每次移动步长
            targetX, // 当前目标
            targetY,
            camX, //当前地图
            camY;
    /**
     * While non-null, every camera update snaps to this actor. setTarget clears it to start
     * panning.
     */
    public MapActor followTarget; //对象跟随相机
    /**
     * True while a pan is under way. Only the first moveTowardTarget call of a pan copies the
     * request and the speed.
     */
    public boolean moving;
    /**
     * Counts painted frames of the fight transition and goes back to 0 after frame 40.
     */
    private int transitionFrame; // 播放动画的那一帧
    public int particleSpeed = 3, //粒子移动速度
            particlePos[][] = new int[100][2], // 粒子坐标
            windX = 8, //风飘动的x偏移量
            windY = 16; //风飘动的y偏移量
    /**
     * Slot i of particlePos, particleScreenPos and particleAlive describes the same particle, all
     * in map pixels. particlePos holds the spawn point, which also acts as the death limit, and
     * particleScreenPos holds the moving point.
     */
    public int particleScreenPos[][] = new int[100][2]; //粒子特效在屏幕上的坐标
    public boolean particleAlive[] = new boolean[100]; //是否先创建粒子

    /**
     * Stream layout: an int map id, then rows*cols tile bytes row by row, then the actor block. An
     * IOException is only printed, and the player, bounds and camera are still set up.
     */
    public MapScene(final DataInputStream dataInputStream) {
        try {
            final int mapId = dataInputStream.readInt(); // 地图ID
            GameData.tileMap = new TileMap(GameData.tilesets[mapId]); // 获取地图对象
            final int cols = GameData.tilesets[mapId].mapCols;
            final int rows = GameData.tilesets[mapId].mapRows;
            this.tiles = new byte[rows][cols];
            for (int i = 0; i < rows; ++i) {
                for (int j = 0; j < cols; ++j) {
                    this.tiles[i][j] = dataInputStream.readByte();
                }
            }
            readObjects(dataInputStream); // 读取游戏对象数据
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        GameData.player = new ObjectManager();
        GameData.player.init();
        setBounds();
        followTarget = GameData.player;
        // followTarget is set just before this call, so the first update snaps straight to the
        // player instead of starting a pan.
        updateCamera(); //初始化相机
    }

    /**
     * For example, with 16-pixel tiles a 30 by 40 map gives maxX = 480 - 240 = 240 and maxY = 640
     * - 320 = 320. A map smaller than the screen gives a negative maximum, and the clamps then
     * hold the offset at 0.
     */
    private void setBounds() {
        this.maxX = GameData.tileMap.mapCols * TileMap.tileWidth - 240;
        this.maxY = GameData.tileMap.mapRows * TileMap.tileHeight - 320;
    }

    /**
     * Clearing followTarget makes later updates pan. The new point and speed are copied only when
     * no pan is running, so a call made during a pan applies once that pan ends.
     */
    public final void setTarget(final int requestX, final int requestY, final int moveSpeed) {
        followTarget = null;
        this.requestX = requestX;
        this.requestY = requestY;
        this.moveSpeed = moveSpeed;
    }

    /**
     * The scroll offsets are set first so that updateScroll sees this frame's values.
     */
    private void updateCamera() {
        if (followTarget == null) {
            moveTowardTarget();
        } else {
            snapToTarget();
        }
        GameData.tileMap.updateScroll();
    }

    /**
     * Each axis moves at most stepSize toward the target and never overshoots. For example, camY
     * 300 with target 305 and step 4 goes to 304, then 305. The pan ends, clearing moving and
     * GameData.cameraPanning, when both axes arrive. It also ends when one axis arrives and the
     * other's offset sits at 0 or at its maximum, or when both offsets are at 0 or both are at
     * their maximum.
     */
    private void moveTowardTarget() {
        if (!moving) {
            stepSize = moveSpeed;
            targetX = requestX;
            targetY = requestY;
            camX = GameData.tileMap.offsetX + offsetX;
            camY = GameData.tileMap.offsetY + offsetY;
            moving = true;
        }
        if (targetY > camY) {
            camY = (camY + stepSize < targetY ? (camY + stepSize) : targetY);
        }
        if (targetY < camY) {
            camY = (camY - stepSize > targetY ? (camY - stepSize) : targetY);
        }
        if (targetX > camX) {
            camX = (camX + stepSize < targetX ? (camX + stepSize) : targetX);
        }
        if (targetX < camX) {
            camX = (camX - stepSize > targetX ? (camX - stepSize) : targetX);
        }
        if ((camX == targetX && camY == targetY)
                || (camX == targetX && GameData.tileMap.offsetY == maxY)
                || (GameData.tileMap.offsetX == maxX && camY == targetY)
                || (GameData.tileMap.offsetX == maxX && GameData.tileMap.offsetY == maxY)
                || (camX == targetX && GameData.tileMap.offsetY == 0)
                || (GameData.tileMap.offsetX == 0 && camY == targetY)
                || (GameData.tileMap.offsetX == 0 && GameData.tileMap.offsetY == 0)) {
            GameData.cameraPanning = false;
            moving = false;
        }
        // The scroll offset is clamped to 0..max so the view stays on the map. camX itself is not
        // clamped.
        GameData.tileMap.offsetX = Math.max(0, Math.min(camX - offsetX, maxX));
        GameData.tileMap.offsetY = Math.max(0, Math.min(camY - offsetY, maxY));
    }

    /**
     * Centres the followed actor at once, with no stepping. For example, pixelX 100 gives 100 -
     * 120 = -20, which is clamped to 0.
     */
    private void snapToTarget() {
        GameData.tileMap.offsetX = Math.max(0, Math.min(followTarget.pixelX - offsetX, maxX));
        GameData.tileMap.offsetY = Math.max(0, Math.min(followTarget.pixelY - offsetY, maxY));
    }

    /**
     * Each optional field is a boolean followed by its value only when the boolean is true. Every
     * flag must be read, even a false one, to stay aligned with the stream.
     */
    private void readObjects(final DataInputStream dataInputStream) {
        try {
            final int count = dataInputStream.readInt();
            actors = new MapActor[count];
            for (int i = 0; i < count; ++i) {
                actors[i] = new MapActor();
                actors[i].actorId = dataInputStream.readInt();
                actors[i].tileX = dataInputStream.readInt();
                actors[i].tileY = dataInputStream.readInt();
                // The assignment stores the flag on the actor and tests it in the same step.
                if (actors[i].checkFlag = dataInputStream.readBoolean()) {
                    actors[i].flagIndex = dataInputStream.readInt();
                }
                if (actors[i].checkSwitch = dataInputStream.readBoolean()) {
                    actors[i].switchIndex = dataInputStream.readInt();
                }
                if (actors[i].checkCount = dataInputStream.readBoolean()) {
                    actors[i].countIndex = dataInputStream.readInt();
                    actors[i].requiredCount = dataInputStream.readInt();
                }
                if (dataInputStream.readBoolean()) {
                    dataInputStream.readInt();
                }
                if (dataInputStream.readBoolean()) {
                    dataInputStream.readInt();
                }
                if (actors[i].hasSprite = dataInputStream.readBoolean()) {
                    actors[i].spriteIndex = dataInputStream.readInt();
                }
                // A count of 0 or 1 is followed by no route commands, and the route flags are then
                // not read.
                final int routeLength = dataInputStream.readInt();
                actors[i].hasRoute = routeLength > 1;
                if (actors[i].hasRoute) {
                    // Argument length depends on the command type through GameData.readValue, so
                    // records vary in size.
                    actors[i].movement.commands = new ObjectProperty[routeLength];
                    for (int f = 0; f < routeLength; ++f) {
                        final int commandType = dataInputStream.readInt();
                        (actors[i].movement.commands[f] = new ObjectProperty()).type = commandType;
                        actors[i].movement.commands[f].args = GameData.readValue(dataInputStream, commandType);
                    }
                    actors[i].movement.loop = dataInputStream.readBoolean();
                    actors[i].movement.passThrough = dataInputStream.readBoolean();
                }
                actors[i].state = dataInputStream.readInt();
                actors[i].solid = dataInputStream.readBoolean();
                actors[i].visible = dataInputStream.readBoolean();
                actors[i].animateMoving = dataInputStream.readBoolean();
                actors[i].animateIdle = dataInputStream.readBoolean();
                final int propertyCount = dataInputStream.readInt();
                actors[i].commands = new ObjectProperty[propertyCount];
                for (int p = 0; p < propertyCount; ++p) {
                    final int propertyType = dataInputStream.readInt();
                    (actors[i].commands[p] = new ObjectProperty()).type = propertyType;
                    if (propertyType == 2 || propertyType == 4) {
                        actors[i].hasSpecial = true;
                    }
                    actors[i].commands[p].args = GameData.readValue(dataInputStream, propertyType);
                }
                // init runs only after every field is set. reset is applied when canPass is
                // already true for the new actor.
                actors[i].init();
                if (actors[i].canPass()) {
                    actors[i].reset();
                }
            }
        } catch (IOException e) {
            System.out.println("地图场景异常");
        }
    }

    public final void update() {
        // While a fight is pending, no actor logic runs. render keeps drawing the transition until it switches
        // to the fight screen.
        if (GameData.fightPending) {
            return;
        }
        // prepareFrame must come first: it builds the fresh drawList that render draws from.
        prepareFrame();
        // Movement runs before logic, and the camera runs last, so it follows positions after both
        // passes.
        runFirstPass();
        runSecondPass();
        updateCamera();
    }

    /**
     * 遍历行为触发类型
     */
    private void runFirstPass() {
        // Movement priority: the first passable state-3 actor moves and ends the whole pass, so no
        // state-4 or state 0-2 actor moves that frame. Otherwise every passable state-4 actor
        // moves, then every passable state 0, 1 or 2 actor.
        for (int i = 0; i < actors.length; ++i) {
            switch (actors[i].state) {
                case 3: {
                    if (actors[i].canPass()) {
                        actors[i].updateMoving();
                        return;
                    }
                    continue;
                }
            }
        }
        for (int i = 0; i < actors.length; ++i) {
            switch (actors[i].state) {
                case 4: {
                    if (actors[i].canPass()) {
                        actors[i].updateMoving();
                    }
                }
                default: {
                    continue;
                }
            }
        }
        for (int i = 0; i < actors.length; ++i) {
            switch (actors[i].state) {
                case 0:
                case 1:
                case 2: {
                    if (actors[i].canPass()) {
                        actors[i].updateMoving();
                    }
                }
                default: {
                    continue;
                }
            }
        }
    }

    private void runSecondPass() {
        // beginFrame runs before any think call, so temporary routes and the player's bubble are
        // current.
        beginFrame();
        for (int i = 0; i < actors.length; ++i) {
            switch (actors[i].state) {
                // Passable state-4 actors think first. Each handler with no pending commands is
                // started again for that actor.
                case 4: {
                    if (!actors[i].canPass()) {
                        continue;
                    }
                    actors[i].think();
                    if (!actors[i].handler.hasCommands()) {
                        actors[i].handler.start(actors[i]);
                    }
                    continue;
                }
            }
        }
        for (int i = 0; i < actors.length; ++i) {
            switch (actors[i].state) {
                case 3: {
                    if (actors[i].canPass()) {
                        actors[i].think();
                        if (!actors[i].handler.hasCommands()) {
                            actors[i].handler.start(actors[i]);
                        }
                        // Returning here also skips the state 0-2 actors and GameData.player.think
                        // for this frame.
                        return;
                    }
                    continue;
                }
            }
        }
        for (int i = 0; i < actors.length; ++i) {
            switch (actors[i].state) {
                case 0:
                case 1:
                case 2: {
                    if (actors[i].canPass()) {
                        actors[i].think();
                    }
                }
                default: {
                    continue;
                }
            }
        }
        GameData.player.think();
    }

    private void beginFrame() {
        GameData.loaded = true;
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i].canPass()) {
                actors[i].updateTemporaryRoute();
            }
        }
        GameData.player.updateBubble();
    }

    private void prepareFrame() {
        // A new list each frame drops last frame's entries. Actors are added before the player.
        GameData.drawList = new ObjectList();
        for (int i = 0; i < actors.length; ++i) {
            actors[i].addToDrawList();
        }
        GameData.player.addToDrawList();
    }

    /**
     * While flashTimer is non-negative, only the flash is drawn. After that the draw order is
     * black clear, tiles, actors, overlay, shop hint, and the transition on top.
     */
    public final void paint(final Graphics graphics) {
        if (this.flashing) {
            this.drawFlash(graphics);
            if (this.flashTimer >= 0) {
                return;
            }
        }
        if (this.shaking) {
            this.drawShake(graphics);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        GameData.tileMap.draw(graphics);
        // rewind resets the cursor so the loop draws size entries in the order they were added.
        GameData.drawList.rewind();
        for (int i = 0; i < GameData.drawList.size; ++i) {
            ((MapActor) GameData.drawList.next()).paint(graphics);
        }
        renderOverlay(graphics);
        if (GameData.clearedFlags[53]) {
            // 16777215 is 0xFFFFFF, white text, drawn with outline colour 0.
            GameUtil.drawOutlinedString(graphics, "按#进商城", 240, 320, 40, 16777215, 0);
        }
        if (GameData.fightPending) {
            // Drawn last so the transition covers tiles, actors and bars.
            renderTransition(graphics);
        }
    }

    /**
     * Runs for 41 paints. Frames 1 and 3 flash white. The band is centred on the player's pixelY
     * minus 10 and is 112 pixels high at frame 5, 32 pixels from frames 6 to 13, and 4 pixels at
     * frame 14; from frame 15 on the screen is black. For example, pixelY 170 gives centerY 160,
     * and frame 5 keeps rows 104 to 215. After frame 40 the counter resets and the screen becomes
     * a fade into a FightScreen wrapping the current screen.
     */
    private void renderTransition(Graphics g) {
        if (transitionFrame == 1 || transitionFrame == 3) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 240, 320);
        }
        int centerY = GameData.player.pixelY;
        centerY -= 10;
        g.setColor(0);
        if (transitionFrame == 5) {
            g.fillRect(0, 0, 240, centerY - 16 - 40);
            g.fillRect(0, centerY + 16 + 40, 240, 320 - centerY - 16 - 40);
        }
        if (transitionFrame > 5 && transitionFrame < 14) {
            g.fillRect(0, 0, 240, centerY - 16);
            g.fillRect(0, centerY + 16, 240, 320 - centerY - 16);
        }
        if (transitionFrame == 14) {
            g.fillRect(0, 0, 240, centerY - 2);
            g.fillRect(0, centerY + 2, 240, 320 - centerY - 2);
        }
        if (transitionFrame > 14) {
            g.fillRect(0, 0, 240, 320);
        }
        transitionFrame++;
        if (transitionFrame > 40) {
            transitionFrame = 0;
            ScreenManager.setScreen(new FadeScreen(new FightScreen(ScreenManager.getScreen())));
        }
    }

    /**
     * effect 1 draws sparks and 2 draws snow. The black bars sized by GameData.marginY and
     * GameData.marginX are then drawn over the edges.
     */
    private void renderOverlay(Graphics g) {
        switch (weather) {
            case 1:
                renderSparks(g);
                break;
            case 2:
                renderSnow(g);
                break;
            default:
                break;
        }
        // For example, marginX 20 leaves columns 20 to 219 uncovered.
        g.setColor(0);
        g.fillRect(0, 0, 240, GameData.marginY);
        g.fillRect(0, 0, GameData.marginX, 320);
        g.fillRect(240 - GameData.marginX, 0, GameData.marginX, 320);
        g.fillRect(0, 320 - GameData.marginY, 240, GameData.marginY);
    }

    /**
     * Dead slots are refilled first. Each flake is drawn as a 2 by 2 square at its map point minus
     * the scroll plus the margins, moves down by randomInt(2, 3), and dies once it passes its
     * limit y.
     */
    private void renderSnow(Graphics g) {
        spawnSnow();
        for (int i = 0; i < particlePos.length; i++) {
            g.setColor(0xffffff);
            // A flake more than a screen width off either side wraps by 240. particlePos moves
            // with it so the pair keeps its spacing.
            if (particleScreenPos[i][0] - GameData.tileMap.offsetX < 0) {
                particleScreenPos[i][0] += 240;
                particlePos[i][0] += 240;
            }
            if (particleScreenPos[i][0] - GameData.tileMap.offsetX > 240) {
                particleScreenPos[i][0] -= 240;
                particlePos[i][0] -= 240;
            }
            g.fillRect(particleScreenPos[i][0] - GameData.tileMap.offsetX + GameData.marginX, particleScreenPos[i][1]
                    - GameData.tileMap.offsetY + GameData.marginY, 2, 2);
            particleSpeed = GameUtil.randomInt(2, 3);
            particleScreenPos[i][1] += particleSpeed;
            if (particleScreenPos[i][1] > particlePos[i][1]) {
                particleAlive[i] = false;
            }
        }
    }

    /**
     * The limit y is randomInt(0, 640) below the view top, and the flake starts up to 320 above
     * it. For example, a limit of 500 with a start of 300 dies after 67 to 100 frames.
     */
    private void spawnSnow() {
        for (int i = 0; i < particleAlive.length; i++) {
            if (!particleAlive[i]) {
                particlePos[i][0] = GameUtil.randomInt(0, 240) + GameData.tileMap.offsetX;
                particlePos[i][1] = GameUtil.randomInt(0, 640) + GameData.tileMap.offsetY;
                particleScreenPos[i][0] = particlePos[i][0];
                particleScreenPos[i][1] = particlePos[i][1] - GameUtil.randomInt(0, 320);
                particleAlive[i] = true;
            }
        }
    }

    /**
     * Sparks are slanted lines, len pixels across and 2*len down. Each frame they shift windX left
     * and windY down, which is the same 1:2 slope with the defaults 8 and 16. A spark dies once
     * its x passes left of the spawn x.
     */
    private void renderSparks(Graphics g) {
        spawnSparks();
        for (int i = 0; i < particlePos.length; i++) {
            g.setColor(0xffffff);
            if (particleScreenPos[i][0] - GameData.tileMap.offsetX < 0) {
                particleScreenPos[i][0] += 240;
                particlePos[i][0] += 240;
            }
            if (particleScreenPos[i][0] - GameData.tileMap.offsetX > 240) {
                particleScreenPos[i][0] -= 240;
                particlePos[i][0] -= 240;
            }
            int len = GameUtil.randomInt(2, 8);
            g.drawLine(particleScreenPos[i][0] + GameData.marginX - GameData.tileMap.offsetX, particleScreenPos[i][1]
                    - GameData.marginY - GameData.tileMap.offsetY, particleScreenPos[i][0] + GameData.marginX + len
                    - GameData.tileMap.offsetX, particleScreenPos[i][1] - GameData.marginY + 2 * len
                    - GameData.tileMap.offsetY);
            particleScreenPos[i][0] -= windX;
            particleScreenPos[i][1] += windY;
            if (particleScreenPos[i][0] < particlePos[i][0]) {
                particleAlive[i] = false;
            }
        }
    }

    /**
     * A spark starts delta pixels right of and 2*delta pixels above its end point, on its own
     * path. For example, delta 80 starts at (x+80, y-160) and dies after 11 moves of 8 pixels.
     */
    private void spawnSparks() {
        for (int i = 0; i < particleAlive.length; i++) {
            if (!particleAlive[i]) {
                particlePos[i][0] = GameUtil.randomInt(0, 240) + GameData.tileMap.offsetX;
                particlePos[i][1] = GameUtil.randomInt(0, 640) + GameData.tileMap.offsetY;
                int delta = GameUtil.randomInt(0, 240);
                particleScreenPos[i][0] = particlePos[i][0] + delta;
                particleScreenPos[i][1] = particlePos[i][1] - 2 * delta;
                particleAlive[i] = true;
            }
        }
    }

}
