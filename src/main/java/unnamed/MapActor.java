/*
 * Moves and draws an actor on the tile map, with positions kept in pixels at tile centres. A move
 * command only shifts targetX/targetY by one tile, and stepMovement then walks pixelX/pixelY
 * toward that target by moveSpeed per update. runScript feeds the movement command list.
 * startScript can swap in a temporary list while the actor's own list and index are saved, and
 * both come back, with the caller unpaused, when the temporary list ends. Moves are checked
 * against tiles and the tile positions of other actors, and paint picks the sprite animation from
 * the walk frame and the facing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MapActor extends Unit implements ObjectTest {
   public boolean checkFlag;
   public boolean checkSwitch;
   public boolean checkCount;
   public boolean solid;
   public boolean hidden;
   public int flagIndex;
   public int switchIndex;
   public int countIndex;
   public int requiredCount;
   public boolean hasSprite;
   public int spriteIndex;
   public boolean hasRoute;
   public MoveCommand movement = new MoveCommand();
   public int commandIndex;
   /**
    * Non-null only while a temporary list from startScript runs; savedCommandIndex holds the
    * position to resume at.
    */
   public MoveCommand savedMovement;
   public int savedCommandIndex;
   public boolean pendingReturn;
   public boolean animateMoving;
   public boolean animateIdle;
   public boolean turning;
   public boolean wandering;
   public int pixelX;
   public int pixelY;
   public int targetX;
   public int targetY;
   public int moveSpeed;
   /**
    * 0 or 1. paint combines it with direction as animFrame << 2 | direction, so walking while
    * facing right (3) selects animation 7.
    */
   public int animFrame;
   public int waitTicks;
   public boolean waitStarted;
   public Animation sprite;
   public boolean hasBubble;
   public Animation bubble;
   public int offsetX;
   public int offsetY;
   public boolean disabled;
   public int actorId;
   public boolean hasSpecial;
   public Unit caller;

   /**
    * tileX, tileY and spriteIndex must already be set. This call snaps the pixel position and
    * target to that tile's centre and places the sprite relative to the map scroll offset.
    */
   public void init() {
      this.moveSpeed = GameData.defaultSpeed;
      this.commandIndex = 0;
      this.setTile(this.tileX, this.tileY);
      if(this.hasSprite) {
         this.sprite = new Animation(GameData.animationData[this.spriteIndex]);
         this.sprite.setPosition(this.pixelX - GameData.tileMap.offsetX, this.pixelY - GameData.tileMap.offsetY);
      }

      this.handler = new ScriptRunner();
   }

   /**
    * Putting the target on the same point stops any step in progress. With a tile width of 16,
    * column 3 gives pixelX 56.
    */
   public void setTile(int x, int y) {
      this.tileX = x;
      this.tileY = y;
      this.pixelX = x * TileMap.tileWidth + (TileMap.tileWidth >> 1);
      this.pixelY = y * TileMap.tileHeight + (TileMap.tileHeight >> 1);
      this.targetX = this.pixelX;
      this.targetY = this.pixelY;
   }

   /**
    * Called when a newly read actor's page conditions hold: an auto-run (3) or parallel (4) actor
    * gets its script started at once.
    */
   public final void reset() {
      this.update();
   }

   /**
    * Every enabled check must hold. The count check needs variables[countIndex] to be at least
    * requiredCount.
    */
   public final boolean canPass() {
      if(this.disabled) {
         return false;
      } else if(this.checkFlag && !GameData.clearedFlags[this.flagIndex]) {
         return false;
      } else if(this.checkSwitch && !GameData.clearedFlags[this.switchIndex]) {
         return false;
      } else if(this.checkCount && GameData.variables[this.countIndex] < this.requiredCount) {
         return false;
      } else {
         return !this.checkCount || GameData.variables[this.countIndex] >= this.requiredCount;
      }
   }

   /**
    * Blocked while a fight is pending or the actor is paused. Otherwise blocked only when its route
    * does not pass through and GameData.player.isOccupiedBy(this) holds for an actor other than the
    * player.
    */
   public final boolean isBlocked() {
      if(!GameData.fightPending && !this.paused) {
         if(!this.movement.passThrough && GameData.player.isOccupiedBy(this) && this != GameData.player) {
            return true;
         }
      } else {
         return true;
      }

      return false;
   }

   /**
    * Does nothing while a step is in progress. A move, wait or face command ends the call after
    * one command. Speed and player-facing commands, and types not handled here, are consumed in a
    * row within the same call.
    */
   public final void runScript() {
      if(!this.isMoving()) {
         while(this.commandIndex < this.movement.commands.length) {
            ObjectProperty cmd = this.movement.commands[this.commandIndex];
            // A move that canMoveForward refuses leaves the target unchanged, so the index stays
            // and the same move is tried again next call. With passThrough the index advances
            // regardless.
            if(cmd.type >= 70 && cmd.type <= 77) {
               switch(cmd.type) {
               case 71:
                  this.moveDown(true);
                  break;
               case 72:
                  this.moveLeft(true);
                  break;
               case 73:
                  this.moveUp(true);
                  break;
               case 74:
                  this.moveRight(true);
                  break;
               case 75:
                  this.wander();
                  break;
               case 76:
                  this.moveForward();
                  break;
               case 77:
                  this.moveBackward();
               }

               if(this.movement.passThrough || this.isMoving()) {
                  ++this.commandIndex;
               }

               return;
            }

            if(cmd.type >= 78 && cmd.type <= 83) {
               switch(cmd.type) {
               case 78:
                  // The wait count is loaded once, drops by one per call, and the command finishes
                  // on the call that sees 0, so a wait of 3 takes four calls. Face commands always
                  // meet waitTicks at 0 and finish at once.
                  if(!this.waitStarted) {
                     this.waitTicks = ((Integer)cmd.args[0]).intValue();
                     this.waitStarted = true;
                  }
                  break;
               case 79:
                  this.faceDown();
                  break;
               case 80:
                  this.faceLeft();
                  break;
               case 81:
                  this.faceUp();
                  break;
               case 82:
                  this.faceRight();
                  break;
               case 83:
                  this.faceRandom();
               }

               if(this.waitTicks <= 0) {
                  this.waitStarted = false;
                  ++this.commandIndex;
                  return;
               }

               --this.waitTicks;
               return;
            }

            switch(cmd.type) {
            case 84:
               this.faceTowardPlayer();
               break;
            case 85:
               this.faceAwayFromPlayer();
               break;
            case 86:
               this.moveSpeed = ((Integer)cmd.args[0]).intValue();
               break;
            case 87:
               ((Integer)cmd.args[0]).intValue();
            }

            ++this.commandIndex;
         }

         // Reached only when the loop runs off the end, which includes an empty list. A looping
         // list restarts. Otherwise a finished temporary list restores the saved list and index
         // and unpauses the caller, and a finished own list simply stays at its end.
         if(this.commandIndex == this.movement.commands.length) {
            if(this.movement.loop) {
               this.commandIndex = 0;
            } else if(this.pendingReturn) {
               this.pendingReturn = false;
               this.movement = this.savedMovement;
               this.commandIndex = this.savedCommandIndex;
               this.savedMovement = null;
               this.caller.paused = false;
            }
         }
      }
   }

   /**
    * The current list is saved only when none is saved yet, so a second temporary script still
    * returns to the original list. The position snaps to the tile under the pixel centre, which
    * cancels a step in progress: pixelX 61 with tile width 16 becomes tile 3 and pixelX 56. caller
    * must not be null, because runScript unpauses it and updateTemporaryRoute reads its state.
    */
   public final void startScript(MoveCommand script, Unit caller) {
      if(this.savedMovement == null) {
         this.savedMovement = this.movement;
         this.savedCommandIndex = this.commandIndex;
      }

      this.movement = script;
      this.commandIndex = 0;
      this.pendingReturn = true;
      this.caller = caller;
      this.setTile(this.pixelX / TileMap.tileWidth, this.pixelY / TileMap.tileHeight);
      this.waitTicks = 0;
      this.waitStarted = false;
   }

   public final boolean isMoving() {
      return this.pixelX != this.targetX || this.pixelY != this.targetY;
   }

   /**
    * Tests the tile one step in the facing direction (0 down, 1 left, 2 up, 3 right). The move is
    * refused off the map, on a non-zero tile, or when any entry of scene.actors is on that tile,
    * with no test of canPass or hidden. GameEngine.screen must be a MapScene for the cast.
    */
   public final boolean canMoveForward() {
      if(this.movement.passThrough) {
         return true;
      } else {
         int targetCol = this.tileX + (this.direction == 3?1:(this.direction == 1?-1:0));
         int targetRow = this.tileY + (this.direction == 0?1:(this.direction == 2?-1:0));
         if(!inBounds(targetCol, targetRow)) {
            return false;
         } else {
            MapScene scene = (MapScene)GameEngine.screen;
            if(scene.tiles[targetRow][targetCol] != 0) {
               return false;
            } else {
               int numActors = scene.actors.length;

               for(int i = 0; i < numActors; ++i) {
                  if(scene.actors[i].tileX == targetCol && scene.actors[i].tileY == targetRow) {
                     return false;
                  }
               }

               return true;
            }
         }
      }
   }

   public static boolean inBounds(int x, int y) {
      return x >= 0 && x < GameData.tileMap.mapCols && y >= 0 && y < GameData.tileMap.mapRows;
   }

   public final void stepMovement() {
      // Each axis advances by moveSpeed but is clamped at the target: pixelY 40 heading to 56 at
      // speed 6 goes 46, 52, 56. The tile is recomputed from the pixels, so it switches halfway
      // through a step, when the centre crosses the tile edge.
      if(this.isBlocked() && !this.pendingReturn) {
         this.animFrame = 0;
      } else {
         int prevTargetX = this.targetX;
         int prevTargetY = this.targetY;
         if(prevTargetY > this.pixelY) {
            this.pixelY = this.pixelY + this.moveSpeed <= prevTargetY?this.pixelY + this.moveSpeed:prevTargetY;
         }

         if(prevTargetY < this.pixelY) {
            this.pixelY = this.pixelY - this.moveSpeed >= prevTargetY?this.pixelY - this.moveSpeed:prevTargetY;
         }

         if(prevTargetX > this.pixelX) {
            this.pixelX = this.pixelX + this.moveSpeed <= prevTargetX?this.pixelX + this.moveSpeed:prevTargetX;
         }

         if(prevTargetX < this.pixelX) {
            this.pixelX = this.pixelX - this.moveSpeed >= prevTargetX?this.pixelX - this.moveSpeed:prevTargetX;
         }

         this.tileX = this.pixelX / TileMap.tileWidth;
         this.tileY = this.pixelY / TileMap.tileHeight;
         if(this.animateMoving) {
            this.animFrame = 1;
         } else {
            this.animFrame = 0;
         }

      }
   }

   public final void updateIdle() {
      if(this.animateIdle) {
         this.animFrame = 1;
      } else {
         this.animFrame = 0;
      }

   }

   /**
    * The target moves only if canMoveForward allows it, and that check uses the current direction,
    * so forceFace turns first. The other three moves work the same way.
    */
   public void moveDown(boolean forceFace) {
      if(forceFace) {
         this.faceDown();
      }

      if(this.canMoveForward()) {
         this.targetY += TileMap.tileHeight;
      }

   }

   public void moveLeft(boolean forceFace) {
      if(forceFace) {
         this.faceLeft();
      }

      if(this.canMoveForward()) {
         this.targetX -= TileMap.tileWidth;
      }

   }

   public void moveUp(boolean forceFace) {
      if(forceFace) {
         this.faceUp();
      }

      if(this.canMoveForward()) {
         this.targetY -= TileMap.tileHeight;
      }

   }

   public void moveRight(boolean forceFace) {
      if(forceFace) {
         this.faceRight();
      }

      if(this.canMoveForward()) {
         this.targetX += TileMap.tileWidth;
      }

   }

   public final void wander() {
      this.faceRandom();
      this.moveForward();
   }

   public final void moveForward() {
      switch(this.direction) {
      case 0:
         this.moveDown(false);
         break;
      case 1:
         this.moveLeft(false);
         break;
      case 2:
         this.moveUp(false);
         break;
      case 3:
         this.moveRight(false);
      }

   }

   public final void moveBackward() {
      switch(this.direction) {
      case 0:
         this.moveUp(false);
         break;
      case 1:
         this.moveRight(false);
         break;
      case 2:
         this.moveDown(false);
         break;
      case 3:
         this.moveLeft(false);
      }

   }

   public final void faceDown() {
      this.direction = 0;
   }

   public final void faceLeft() {
      this.direction = 1;
   }

   public final void faceUp() {
      this.direction = 2;
   }

   public final void faceRight() {
      this.direction = 3;
   }

   public final void faceRandom() {
      this.direction = GameUtil.randomInt(0, 3);
   }

   /**
    * dx and dy point from the player to this actor, so a positive dx turns the actor left, toward
    * the player. The horizontal axis wins only when strictly larger: with dx 20 and dy -20 the
    * actor faces down (0). A zero offset keeps the current direction.
    */
   public final void faceTowardPlayer() {
      int dx = this.pixelX - GameData.player.pixelX;
      int dy = this.pixelY - GameData.player.pixelY;
      if(dx != 0 || dy != 0) {
         if(Math.abs(dx) > Math.abs(dy)) {
            this.direction = dx > 0?1:3;
         } else {
            this.direction = dy > 0?2:0;
         }

      }
   }

   public final void faceAwayFromPlayer() {
      int dx = this.pixelX - GameData.player.pixelX;
      int dy = this.pixelY - GameData.player.pixelY;
      if(dx != 0 || dy != 0) {
         if(Math.abs(dx) > Math.abs(dy)) {
            this.direction = dx < 0?1:3;
         } else {
            this.direction = dy < 0?2:0;
         }

      }
   }

   /**
    * Near means closer than 1.5 tile widths, compared squared. With width 16 the limit is 576, so
    * a diagonal neighbour (512) counts and a tile two steps straight away (1024) does not.
    */
   private boolean isNearPlayer() {
      int dx = Math.abs(this.pixelX - GameData.player.pixelX);
      int dy = Math.abs(this.pixelY - GameData.player.pixelY);
      int threshold = TileMap.tileWidth + TileMap.tileWidth / 2;
      return dx * dx + dy * dy < threshold * threshold;
   }

   /**
    * Follows the actor's screen position plus offsetX/offsetY, and drops the bubble once its
    * animation is done. It is called only from paint when a sprite exists, so an actor without a
    * sprite renders its bubble without moving or advancing it.
    */
   void updateBubble() {
      if(this.bubble != null) {
         this.bubble.setPosition(GameData.marginX + this.pixelX - GameData.tileMap.offsetX + this.offsetX, GameData.marginY + this.pixelY - GameData.tileMap.offsetY + this.offsetY);
         this.bubble.advance();
         if(this.bubble.done) {
            this.bubble = null;
         }
      }

   }

   /**
    * Running handler commands takes free control from the player unless the actor's state is 4.
    */
   public void think() {
      if(this.isNearPlayer()) {
         GameData.player.check(this);
      }

      if(this.handler != null && this.handler.hasCommands()) {
         if(this.state != 4) {
            GameData.freeControl = false;
         }

         this.handler.run();
      }

   }

   public final void paint(Graphics g) {
      if(this.hasSprite && this.sprite != null) {
         this.sprite.setAnimation(this.animFrame << 2 | this.direction);
         this.sprite.setPosition(GameData.marginX + this.pixelX - GameData.tileMap.offsetX, GameData.marginY + this.pixelY - GameData.tileMap.offsetY);
         this.sprite.advance();
         this.updateBubble();
         this.sprite.render(g);
      }

      if(this.bubble != null) {
         this.bubble.render(g);
      }

   }

   public final void addToDrawList() {
      if(this.canPass()) {
         if(this.hasSprite && this.isOnScreen()) {
            GameData.drawList.add(this);
         }
      }

   }

   public final void updateMoving() {
      if(this.hasRoute) {
         // While its route does not pass through and overlaps the player, the actor freezes
         // completely, idle animation included.
         if(this.movement.passThrough || !GameData.player.isOccupiedBy(this) || this == GameData.player) {
            // Commands are issued and the first step is taken in the same call. The idle frame is
            // set only once the actor stands still.
            this.runScript();
            if(this.isMoving()) {
               this.stepMovement();
               return;
            }

            this.updateIdle();
         }

      }
   }

   public final void updateTemporaryRoute() {
      // Temporary scripts run here whether or not the actor has a route of its own.
      if(this.pendingReturn) {
         // Unless the caller is in state 4, the player loses free control while the temporary
         // script runs.
         if(this.caller.state != 4) {
            GameData.freeControl = false;
         }

         this.runScript();
      }

      if(this.isMoving()) {
         this.stepMovement();
      } else {
         this.updateIdle();
      }

   }

   /**
    * getBounds is read as x, y, width and height relative to the actor's centre. The box counts as
    * visible when, after the map offset, it overlaps the 240 by 320 screen, edges included.
    */
   public final boolean isOnScreen() {
      if(this.hasSprite && this.sprite != null) {
         int[] sb = this.sprite.sprite.getBounds();
         return this.pixelX + sb[0] - GameData.tileMap.offsetX <= 240 && this.pixelX + sb[0] + sb[2] - GameData.tileMap.offsetX >= 0 && this.pixelY + sb[1] - GameData.tileMap.offsetY <= 320 && this.pixelY + sb[1] + sb[3] - GameData.tileMap.offsetY >= 0;
      } else {
         return false;
      }
   }

   /**
    * True when this actor stands higher on the map than target, which must be a MapActor.
    */
   public final boolean test(Object target) {
      return this.pixelY < ((MapActor)target).pixelY;
   }
}
