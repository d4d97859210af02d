/*
 * Drives the player actor from the keys and tests the events around it. init copies position and
 * facing from GameData before MapActor's own init runs. think starts a step only when control is
 * free and the player stands still. check hands an event actor to its handler when that actor's
 * trigger fires.
 */
package unnamed;

/**
 * The player on the map. While the player has free control, the arrow keys (or 2, 4, 6, 8) walk
 * one tile at a time, the right soft key asks for the game menu, and check() starts the events it
 * meets. A move route given by command 36 runs as on any actor.
 */
public final class ObjectManager extends MapActor {

   /**
    * Places the player where GameData says (a new game, a scene move or a save), with the
    * walking graphic of the first party member.
    */
   public void init() {
      this.tileX = GameData.playerX;
      this.tileY = GameData.playerY;
      this.direction = GameData.playerDirection;
      this.hasSprite = true;
      this.animateMoving = true;
      // Walking from the last card down leaves the lowest owned index as the sprite, which is that
      // of the first party member.
      for (int i = GameData.cardOwned.length - 1; i >= 0; --i) {
         if (GameData.cardOwned[i]) {
            this.spriteIndex = GameData.cards[i].index;
         }
      }

      super.init();
   }

   /**
    * Directions follow MapActor: 0 is one row down the map, 1 left, 2 up, 3 right.
    */
   public void think() {
      if (GameData.freeControl && !this.isMoving() && !this.pendingReturn) {
         // Masks: 1028 is up or key 2, 2304 is down or key 8, 4112 is left or key 4, and 8256 is
         // right or key 6. The else chain gives up priority when several are held.
         if (KeyInput.isHeld(1028)) {
            this.moveUp(true);
         } else if (KeyInput.isHeld(2304)) {
            this.moveDown(true);
         } else if (KeyInput.isHeld(4112)) {
            this.moveLeft(true);
         } else if (KeyInput.isHeld(8256)) {
            this.moveRight(true);
         } else if (KeyInput.isPressed(65536)) {
            GameData.menuRequested = true;
         }
      }

      this.updateTemporaryRoute();
   }

   /**
    * Starts the script of an event near the player when its trigger is met: state 0 by the
    * action key with the event in front, state 1 by walking into it, state 2 when it walks into
    * the player.
    */
   public final void check(MapActor actor) {
      if (!GameData.freeControl || this.isMoving() || actor.handler.hasCommands()) {
         return;
      }

      // This is the tile faced: direction 3 adds a column, 1 takes one away, 0 adds a row and 2
      // takes one away. Facing up from (4, 6) gives (4, 5).
      int col = this.tileX + (this.direction == 3 ? 1 : (this.direction == 1 ? -1 : 0));
      int row = this.tileY + (this.direction == 0 ? 1 : (this.direction == 2 ? -1 : 0));
      boolean inFront = actor.tileX == col && actor.tileY == row;
      boolean start = false;
      switch (actor.state) {
      case 0:
         start = inFront && KeyInput.isPressed(49184);
         break;
      case 1:
         // The mask matches the facing direction, so holding toward the event while standing
         // against it counts as walking into it.
         start = inFront && KeyInput.isHeld(new int[] { 2304, 4112, 1028, 8256 }[this.direction]);
         break;
      case 2:
         start = this.isOccupiedBy(actor);
      }

      if (start) {
         actor.handler.start(actor);
      }
   }

   /**
    * Whether the tile actor moves to is the one the player stands on or moves to.
    */
   public final boolean isOccupiedBy(MapActor actor) {
      // targetX and targetY are in pixels, so dividing by the tile size gives the tile each actor
      // is heading to.
      int col = actor.targetX / TileMap.tileWidth;
      int row = actor.targetY / TileMap.tileHeight;
      return col == this.tileX && row == this.tileY || col == this.targetX / TileMap.tileWidth && row == this.targetY / TileMap.tileHeight;
   }
}
