/*
 * Holds the parsed animation data in flat arrays with fixed strides and plays one action over it.
 * setFrame picks an action and advance moves it on once per tick. currentFrame maps the step on
 * show to a frame, which draw, getBounds and count then read. Strides are: actions 4, steps 2,
 * clips 4, modules 4, frames 2, bounds 4, hitBoxes 5 and imageClips 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite read by SpriteReader, and the state of the action it plays.
 * <p>
 * Data, as the .anu sections fill it: imageClips holds per image the first and last clip it owns;
 * clips holds per clip its x, y, width and height in that image; modules holds per module its
 * clip, x and y offset from the anchor, and flags (bit 0: left out of the bounds, bit 1: drawn
 * mirrored); frames holds per frame its first and last module slot; actions holds per action its
 * first step, step count, play count (0 plays forever) and a spare value; steps holds per step
 * its frame and how many ticks it lasts; hitBoxes holds per hit box four values and the frame it
 * belongs to.
 * <p>
 * A sprite made from another shares its data but plays on its own, so one cached sprite can
 * serve many animations.
 */
public final class Sprite {
   public Object[] images;
   public short[] imageClips;
   public short[] actions;
   public short[] modules;
   public short[] clips;
   public short[] frames;
   public int[] hitBoxes;
   public int[] rects;
   public int[] points;
   public int[] attackRects;
   public short[] steps;
   public short[] bounds;

   /** The action being played. */
   public int action;
   /** The step of the action on show; -1 before the first. */
   public int frameIndex;
   /** Plays of the action still to come; -1 plays forever, 0 means it has ended. */
   public int loopCount;
   /** The frame whose hit boxes count() gave last. */
   public int lastFrame = -1;
   /**
    * Ticks spent so far on the current step.
    */
   private int timer;
   /**
    * This sprite's own list of the boxes count() last found; get reads from it.
    */
   private int[][] hits = new int[0][];

   public Sprite() {
   }

   /**
    * Playback fields are not copied. loopCount starts at 0, which advance reads as ended, so
    * setFrame must run before anything plays.
    */
   public Sprite(Sprite data) {
      this.images = data.images;
      this.imageClips = data.imageClips;
      this.actions = data.actions;
      this.modules = data.modules;
      this.clips = data.clips;
      this.frames = data.frames;
      this.hitBoxes = data.hitBoxes;
      this.rects = data.rects;
      this.points = data.points;
      this.attackRects = data.attackRects;
      this.steps = data.steps;
      this.bounds = data.bounds;
   }

   /**
    * Starts action n from its first step.
    */
   public final void setFrame(int n) {
      this.action = n;
      this.frameIndex = 0;
      this.timer = 0;
      // Resetting lastFrame lets count() report the new action's first frame, even when it is the
      // frame shown before.
      this.lastFrame = -1;
      int plays = this.actions[(n << 2) + 2];
      // A play count of 0 in the data is stored as -1, so the countdown in advance never reaches
      // 0.
      this.loopCount = plays == 0 ? -1 : plays;
   }

   /**
    * Moves the action on by one tick; returns whether it has ended.
    */
   public final boolean advance() {
      int first = this.actions[this.action << 2];
      int count = this.actions[(this.action << 2) + 1];
      if (this.loopCount == 0 || count <= 0) {
         return true;
      }

      // An out-of-range step is pulled back to 0 without counting a tick.
      if (this.frameIndex < 0 || this.frameIndex >= count) {
         this.frameIndex = 0;
         this.timer = 0;
         return false;
      }

      // steps holds a frame and a tick count per step, so this reads the duration of step first +
      // frameIndex.
      if (++this.timer < this.steps[((first + this.frameIndex) << 1) + 1]) {
         return false;
      }

      this.timer = 0;
      if (++this.frameIndex < count) {
         return false;
      }

      // Take two steps lasting 3 and 2 ticks, played once. The third call moves to step 1, and the
      // fifth call ends the action with step 1 still on show. Later calls return true at once.
      if (this.loopCount > 0 && --this.loopCount == 0) {
         this.frameIndex = count - 1;
         return true;
      }

      // Actions that play forever, and ones with plays left, wrap to the first step.
      this.frameIndex = 0;
      return false;
   }

   /**
    * The frame on show, or -1 when the action has no steps.
    */
   public final int currentFrame() {
      int count = this.actions[(this.action << 2) + 1];
      if (count <= 0) {
         return -1;
      }

      // An out-of-range step shows step 0, as advance would reset it.
      int step = this.frameIndex < 0 || this.frameIndex >= count ? 0 : this.frameIndex;
      return this.steps[(this.actions[this.action << 2] + step) << 1];
   }

   /**
    * x, y, width and height of the frame on show, around the anchor.
    */
   public final int[] getBounds() {
      int f = this.currentFrame();
      if (f < 0) {
         // A width and height of -1 give an empty box when there is no frame.
         return new int[] { 0, 0, -1, -1 };
      }

      return new int[] { this.bounds[f << 2], this.bounds[(f << 2) + 1], this.bounds[(f << 2) + 2], this.bounds[(f << 2) + 3] };
   }

   /**
    * How many hit boxes the frame on show has, counted once per frame: until another frame is
    * shown (or lastFrame is reset) it gives 0. get(i) then gives the i-th box.
    */
   public final int count() {
      int f = this.currentFrame();
      // A frame already reported gives 0 and an empty list. So each shown frame's boxes are
      // handled once, even when it stays up for several ticks.
      if (f == this.lastFrame) {
         this.hits = new int[0][];
         return 0;
      }

      this.lastFrame = f;
      int n = 0;
      // Starts at 4 to read the frame field of each five-value record. The second pass reads the
      // same records from their start.
      for (int i = 4; i < this.hitBoxes.length; i += 5) {
         if (this.hitBoxes[i] == f) {
            ++n;
         }
      }

      this.hits = new int[n][];
      n = 0;
      for (int i = 0; i < this.hitBoxes.length; i += 5) {
         if (this.hitBoxes[i + 4] == f) {
            this.hits[n++] = new int[] { this.hitBoxes[i], this.hitBoxes[i + 1], this.hitBoxes[i + 2], this.hitBoxes[i + 3] };
         }
      }

      return n;
   }

   public final int[] get(int i) {
      return this.hits[i];
   }

   /**
    * Draws the frame on show with its anchor at x, y; mirror flips it around the anchor.
    */
   public final void draw(Graphics g, int x, int y, boolean mirror) {
      int f = this.currentFrame();
      if (f < 0) {
         return;
      }

      // frames gives a half-open range of indexes into modules, stepped by each module's four
      // values.
      for (int m = this.frames[f << 1]; m < this.frames[(f << 1) + 1]; m += 4) {
         int clip = this.modules[m];
         // A module marked mirrored is drawn unflipped when the whole sprite is mirrored.
         boolean flip = mirror != ((this.modules[m + 3] & 2) != 0);
         int w = this.clips[(clip << 2) + 2];
         int h = this.clips[(clip << 2) + 3];
         // Mirroring reflects the clip around the anchor. With offset 5 and width 10 at x = 100,
         // the clip starts at 105 normally and at 85 mirrored.
         int dx = mirror ? x - this.modules[m + 1] - w : x + this.modules[m + 1];
         g.drawRegion(this.imageOf(clip), this.clips[clip << 2], this.clips[(clip << 2) + 1], w, h,
               flip ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
               dx, y + this.modules[m + 2], Graphics.TOP | Graphics.LEFT);
      }
   }

   private Image imageOf(int clip) {
      for (int i = 0; i < this.images.length; ++i) {
         // Both ends of an imageClips range are inclusive. A clip in no range falls back to the
         // first image.
         if (clip >= this.imageClips[i << 1] && clip <= this.imageClips[(i << 1) + 1]) {
            return (Image) this.images[i];
         }
      }

      return (Image) this.images[0];
   }
}
