/*
 * Generates every binary resource the game loads and writes it under a root directory, which
 * defaults to src/main/resources. main runs one builder per resource family. Each builder
 * assembles its records in memory through bytes(), which gives a lambda a DataOutputStream over a
 * byte buffer, and stores the result with save(); every multi-byte value therefore goes out
 * big-endian. Many files are packs made by pack(), and records refer to one another only by index:
 * animation entries name sprites in m_d_anu and images in m_g_anime, tile sets name map records,
 * and scene scripts name variables, switches, items, enemies and stages by position. root must be
 * set before any save.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's binary resources into src/main/resources: the database, the scenes, the
 * fight data, the sprites, the maps, the MIDI tracks and the images (blank placeholders of one
 * flat colour each; a tile strip has one colour per tile). The formats are the ones the game's
 * readers fix: MediaLoader's packs, SpriteReader's .anu, TileMap's map records, MapScene's and
 * CutsceneScreen's scene streams, FightScreen's fight data and GameData's database.
 *
 * Run from the project's root:
 *   javac -d target/makedata src/main/data/MakeData.java
 *   java -cp target/makedata MakeData src/main/resources
 */
public final class MakeData {
   /**
    * Directory that every saved path resolves against; main sets it once before any builder runs.
    */
   static File root;

   public static void main(String[] args) throws IOException {
      // Only the first argument is read; any further arguments are ignored.
      root = new File(args.length > 0 ? args[0] : "src/main/resources");
      // The builders write separate files and none reads another's output, so their order only
      // decides which files already exist if a later builder throws.
      images();
      sprites();
      maps();
      music();
      fightData();
      database();
      scenes();
   }

   // ---------------------------------------------------------------- helpers

   interface Body {
      /**
       * Writes one record's fields in order; it is a lambda target so each builder can describe a
       * record inline and get its bytes back.
       */
      void write(DataOutputStream out) throws IOException;
   }

   static byte[] bytes(Body body) throws IOException {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      // DataOutputStream writes ints and shorts big-endian, and writeUTF puts a two-byte byte
      // count before the text, so every file produced here follows those conventions.
      DataOutputStream out = new DataOutputStream(buf);
      body.write(out);
      // The flush comes before toByteArray so no written bytes are left behind; if the lambda
      // throws, no bytes are returned.
      out.flush();
      return buf.toByteArray();
   }

   static void save(String path, byte[] data) throws IOException {
      File f = new File(root, path);
      // Creates missing directories such as media or database/fights; an existing file is
      // replaced, not appended to.
      f.getParentFile().mkdirs();
      try (FileOutputStream out = new FileOutputStream(f)) {
         out.write(data);
      }
   }

   /** MediaLoader's pack: a count, an offset/length pair per entry, then the entries. */
   static byte[] pack(List<byte[]> entries) throws IOException {
      // Produces a four-byte count, one offset/length pair per entry, then the entries themselves
      // back to back.
      return bytes(out -> {
         int n = entries.size();
         out.writeInt(n);
         // at is the absolute position where the next entry begins: the header takes a four-byte
         // count plus eight bytes per entry.
         int at = 4 + 8 * n;
         // Example with two entries of 10 and 20 bytes: the header is 20 bytes; entry 0 starts at
         // 20 and its pair ends at 12, giving offset 8; entry 1 starts at 30 and its pair ends at
         // 20, giving offset 10.
         for (int i = 0; i < n; i++) {
            // the offset counts from just past the pair that holds it
            out.writeInt(at - (4 + 8 * (i + 1)));
            out.writeInt(entries.get(i).length);
            at += entries.get(i).length;
         }
         // Entries keep list order, so an entry's position in the list is its pack index; an empty
         // list yields just a count of 0.
         for (byte[] e : entries) {
            out.write(e);
         }
      });
   }

   /** A PNG of one flat colour; a strip of cells when more colours are given. */
   static byte[] png(int w, int h, int... colours) throws IOException {
      // Every row gets a colour, and with several colours the image is cut into horizontal bands
      // of cell rows each; h must be at least the number of colours, or cell becomes 0.
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      int cell = h / colours.length;
      for (int y = 0; y < h; y++) {
         // Math.min sends leftover rows to the last colour when h does not divide evenly: h 10
         // with 3 colours gives cell 3, and row 9 gives 3, which is clamped to band 2. The tile
         // strip, 64 rows and 4 colours, gets 16-row bands, so tile value v is drawn by band v -
         // 1.
         int c = colours[Math.min(y / cell, colours.length - 1)];
         for (int x = 0; x < w; x++) {
            img.setRGB(x, y, c);
         }
      }
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      // ImageIO encodes the RGB image as PNG straight into memory, so the bytes can go into a file
      // or a pack entry.
      ImageIO.write(img, "png", buf);
      return buf.toByteArray();
   }

   /**
    * Collects the arrays into a new ArrayList in argument order; with no arguments it returns an
    * empty list, which pack writes as a lone count of 0.
    */
   static List<byte[]> list(byte[]... entries) {
      List<byte[]> l = new ArrayList<>();
      for (byte[] e : entries) {
         l.add(e);
      }
      return l;
   }

   // ---------------------------------------------------------------- images

   static void images() throws IOException {
      int[] menu = { 0x202040, 0x303060, 0x304070, 0x305080, 0x306090, 0x3070a0, 0x3080b0, 0x402050 };
      // File names are built as "0" plus the index, so this scheme only covers indexes 0 to 9.
      for (int i = 0; i < 8; i++) {
         save("menu/0" + i + "menu.png", png(240, 320, menu[i]));
      }
      save("menu/08menu.png", png(120, 16, 0x808080));

      save("common/semi.png", png(6, 8, 0xc0c0c0));
      save("common/maohao.png", png(6, 8, 0xc0c0c0));
      save("common/goldfont.png", png(40, 14, 0xd0a000));
      // Each pair is the width and height of common/num0i.png, one file per index.
      int[][] digits = { { 50, 7 }, { 60, 8 }, { 80, 12 }, { 80, 12 }, { 60, 8 }, { 70, 10 }, { 60, 8 }, { 80, 12 } };
      for (int i = 0; i < digits.length; i++) {
         save("common/num0" + i + ".png", png(digits[i][0], digits[i][1], 0xe0e0e0));
      }
      // Hero colour i is used for both the portrait zhujue(i+1) and the head ai, so a hero's two
      // pictures match; heads are numbered from 0, portraits from 1.
      int[] hero = { 0x3050d0, 0x30b0b0, 0xd050a0 };
      for (int i = 0; i < 3; i++) {
         save("common/zhujue" + (i + 1) + ".png", png(60, 70, hero[i]));
         save("head/a" + i + ".png", png(30, 30, hero[i]));
      }
      // Three enemy heads, one for each of the three enemies in the database.
      int[] enemy = { 0xc03030, 0xa04040, 0x306030 };
      for (int i = 0; i < 3; i++) {
         save("head/e" + i + ".png", png(30, 30, enemy[i]));
      }

      save("fight/cmdpad.png", png(60, 60, 0x806040));
      save("fight/map_choose.png", png(20, 20, 0xffff00));
      save("fight/head.png", png(72, 24, 0x6080c0));
      save("fight/back.png", png(390, 40, 0x404060));
      save("fight/lvtiao.png", png(60, 5, 0x40c040));
      save("fight/explus.png", png(12, 8, 0xc0c040));
      save("fight/jiantou.png", png(10, 10, 0xffffff));
      save("fight/lvup.png", png(20, 8, 0xff8000));
      save("fight/goldplus.png", png(20, 10, 0xd0a000));

      save("gamemenu/00_gameui.png", png(110, 150, 0x283848));
      save("gamemenu/03_gameui.png", png(110, 20, 0x5070a0));
      save("gamemenu/role_num.png", png(40, 12, 0x808080));
      save("gamemenu/role_title.png", png(50, 14, 0x808080));
      save("gamemenu/equipment.png", png(80, 100, 0x506070));
      save("gamemenu/equipment_plus.png", png(10, 10, 0x40c040));
      save("gamemenu/equipment_decrease.png", png(10, 10, 0xc04040));

      // m_g_anime: the images of the sprites in m_d_anu, one per animation entry
      save("media/m_g_anime", pack(list(
            png(16, 24, 0x3050d0), png(16, 24, 0x30a030), png(32, 40, 0x3050d0), png(32, 40, 0xc03030),
            png(40, 40, 0xff9020), png(40, 40, 0x80ff80), png(12, 12, 0xffffff), png(120, 120, 0x8040a0),
            png(32, 40, 0x30b0b0), png(32, 40, 0xd050a0), png(16, 24, 0xe08020), png(32, 40, 0x306030))));
      // battle backdrops, drawn from their bottom centre
      save("media/m_g_background", pack(list(png(240, 200, 0x204020), png(240, 200, 0x202048))));
      // A pack with one face; the sprite face pack m_d_face is written empty in sprites().
      save("media/m_g_face", pack(list(png(16, 16, 0x808080))));
      // faces shown beside a dialog's title
      save("media/m_g_head", pack(list(png(48, 48, 0xc0a080), png(48, 48, 0xa0c0e0))));
      // Eight icons, one per item: consumables use icons 0 to 3 and equipment uses 4 to 7 in
      // database(), so pack order is the icon number.
      int[] icons = { 0x40c040, 0x40e0a0, 0xc0c0c0, 0x4060ff, 0xa0a0a0, 0xc08040, 0xe0e0c0, 0xffd040 };
      List<byte[]> iconList = new ArrayList<>();
      for (int c : icons) {
         iconList.add(png(16, 16, c));
      }
      save("media/m_g_icon", pack(iconList));
      // tile strip: 1 floor, 2 wall, 3 door, 4 water
      save("media/m_g_tiles", pack(list(png(16, 64, 0x58a048, 0x707070, 0x8a5a2a, 0x3060c0))));
   }

   // ---------------------------------------------------------------- sprites (.anu)

   /** A sprite in SpriteReader's layout, built up piece by piece. */
   static final class Anu {
      final List<int[]> clips = new ArrayList<>(); // image, x, y, w, h
      final List<int[][]> frames = new ArrayList<>(); // modules: clip, dx, dy, flags
      final List<int[]> actions = new ArrayList<>(); // first step, count, plays
      final List<int[]> steps = new ArrayList<>(); // frame, ticks
      final List<int[]> boxes = new ArrayList<>(); // a, b, c, d, frame
      /**
       * One more than the highest image index any clip uses; write emits this many per-image
       * groups.
       */
      int images;

      /**
       * Returns the clip's global index, which frame modules refer to; that index only matches the
       * order write emits when clips are added image by image, because write regroups them per
       * image.
       */
      int clip(int image, int x, int y, int w, int h) {
         clips.add(new int[] { image, x, y, w, h });
         images = Math.max(images, image + 1);
         return clips.size() - 1;
      }

      /**
       * Stores the module arrays as given and returns the frame's index, which action steps and
       * boxes use.
       */
      int frame(int[]... modules) {
         frames.add(modules);
         return frames.size() - 1;
      }

      /** An action of (frame, ticks) pairs; plays 0 repeats it forever. */
      void action(int plays, int... frameTicks) {
         // An action records where its steps begin and how many pairs it has, then appends the
         // pairs to the shared step list. frameTicks must have an even length, or frameTicks[i +
         // 1] runs past the end. Example: the fighter's second action is added after one step
         // exists, so it becomes {1, 3, 1} and adds steps 1 to 3.
         actions.add(new int[] { steps.size(), frameTicks.length / 2, plays });
         for (int i = 0; i < frameTicks.length; i += 2) {
            steps.add(new int[] { frameTicks[i], frameTicks[i + 1] });
         }
      }

      /**
       * Stored with the frame last, the order write emits them in.
       */
      void box(int frame, int a, int b, int c, int d) {
         boxes.add(new int[] { a, b, c, d, frame });
      }

      /**
       * Sections go out in a fixed order: header, per-image clip ranges, actions, frames, clips
       * per image, boxes, three empty rectangle and point lists, then steps.
       */
      byte[] write(String name) throws IOException {
         return bytes(out -> {
            // A leading short of 1, then the sprite name as a UTF string.
            out.writeShort(1);
            out.writeUTF(name);
            // per image, its first and last clip (clips are listed image by image)
            out.writeByte(images);
            for (int i = 0; i < images; i++) {
               // An image that no clip uses keeps -1 for both values, which writeShort emits as
               // 0xFFFF.
               int first = -1, last = -1;
               for (int c = 0; c < clips.size(); c++) {
                  if (clips.get(c)[0] == i) {
                     if (first < 0) {
                        first = c;
                     }
                     last = c;
                  }
               }
               out.writeShort(first);
               out.writeShort(last);
            }
            out.writeShort(actions.size());
            for (int[] a : actions) {
               out.writeShort(a[0]);
               // The step count goes out as one byte, so an action can list at most 255 steps; the
               // zero short after plays is written for every action.
               out.writeByte(a[1]);
               out.writeShort(a[2]);
               out.writeShort(0);
            }
            int modules = 0;
            for (int[][] f : frames) {
               modules += f.length;
            }
            // The total module count times four comes before the frames; each module below is
            // written as three shorts and a byte.
            out.writeShort(modules * 4);
            out.writeShort(frames.size());
            for (int[][] f : frames) {
               out.writeShort(f.length);
               for (int[] m : f) {
                  out.writeShort(m[0]);
                  out.writeShort(m[1]);
                  out.writeShort(m[2]);
                  out.writeByte(m[3]);
               }
            }
            // Clips are written a second time, grouped by image: the total, the image count, then
            // for each image its clip count and each clip's x, y, w and h, without the image
            // index.
            out.writeShort(clips.size());
            out.writeByte(images);
            for (int i = 0; i < images; i++) {
               int n = 0;
               for (int[] c : clips) {
                  if (c[0] == i) {
                     n++;
                  }
               }
               out.writeShort(n);
               for (int[] c : clips) {
                  if (c[0] == i) {
                     out.writeShort(c[1]);
                     out.writeShort(c[2]);
                     out.writeShort(c[3]);
                     out.writeShort(c[4]);
                  }
               }
            }
            out.writeShort(boxes.size());
            for (int[] b : boxes) {
               out.writeShort(b[0]);
               out.writeShort(b[1]);
               out.writeShort(b[2]);
               out.writeShort(b[3]);
               // A box's frame index goes out as a full int, unlike the shorts around it.
               out.writeInt(b[4]);
            }
            out.writeShort(0); // check rectangles
            out.writeShort(0); // check points
            out.writeShort(0); // attack rectangles
            // Steps are shared by every action and are reached through each action's first step
            // and count.
            out.writeShort(steps.size());
            for (int[] s : steps) {
               out.writeShort(s[0]);
               out.writeShort(s[1]);
            }
         });
      }
   }

   /**
    * A module offset dx, dy from the sprite's origin, with flags 0; every module built here has
    * flags 0.
    */
   static int[] m(int clip, int dx, int dy) {
      return new int[] { clip, dx, dy, 0 };
   }

   /**
    * Builds each sprite with Anu and packs the six in the order that gives them the indexes 0 to 5
    * used in the comments; the database's animation entries point at these indexes.
    */
   static void sprites() throws IOException {
      // 0: a walker. Actions 0-3 stand facing each direction, 4-7 walk.
      Anu walker = new Anu();
      int c = walker.clip(0, 0, 0, 16, 24);
      // dx -8 centres the 16-pixel-wide clip on the origin; dy -20 puts its top 20 rows above the
      // origin, and the step frame raises it two more.
      int stand = walker.frame(m(c, -8, -20));
      int step = walker.frame(m(c, -8, -22));
      // The four stand actions are identical, so each direction gets its own action number even
      // though they look the same.
      for (int d = 0; d < 4; d++) {
         walker.action(0, stand, 8);
      }
      // Walk actions alternate step and stand for 3 ticks each; actions 0 to 3 take steps 0 to 3,
      // and action 4 takes steps 4 and 5, up to action 7 with steps 10 and 11.
      for (int d = 0; d < 4; d++) {
         walker.action(0, step, 3, stand, 3);
      }

      // 1: a fighter. 0 stands, 1 attacks (its strike frame hits: 10 tenths of the damage and a
      // shake of 3), 2 casts, 3 uses an item.
      Anu fighter = new Anu();
      c = fighter.clip(0, 0, 0, 32, 40);
      // dx -16 centres the 32-wide clip; windUp and strike sit 4 pixels right and 6 pixels left of
      // idle, and cast is raised 6 rows.
      int idle = fighter.frame(m(c, -16, -40));
      int windUp = fighter.frame(m(c, -12, -40));
      int strike = fighter.frame(m(c, -22, -40));
      int cast = fighter.frame(m(c, -16, -46));
      // Only the strike frame carries a box, and the attack action passes through it once.
      fighter.box(strike, 0, 0, 20, 13);
      fighter.action(0, idle, 10);
      // Actions with plays 1 run once; only the idle action, plays 0, loops.
      fighter.action(1, windUp, 3, strike, 3, idle, 2);
      fighter.action(1, cast, 4, idle, 4);
      fighter.action(1, cast, 3, idle, 3);

      // 2: a skill's strike: one hit of 10 tenths of its power and a shake of 2.
      Anu blast = new Anu();
      c = blast.clip(0, 0, 0, 40, 40);
      int b0 = blast.frame(m(c, -20, -40));
      int b1 = blast.frame(m(c, -20, -46));
      // The box sits on b1, the middle step of the single action.
      blast.box(b1, 0, 0, 20, 12);
      blast.action(1, b0, 3, b1, 3, b0, 2);

      // 3: a healing glow: one hit, which heals the skill's amount.
      Anu glow = new Anu();
      c = glow.clip(0, 0, 0, 40, 40);
      int g0 = glow.frame(m(c, -20, -40));
      int g1 = glow.frame(m(c, -20, -44));
      // The zero-sized box still puts a box on g1, the middle step, just as the blast has one on
      // b1.
      glow.box(g1, 0, 0, 0, 0);
      glow.action(1, g0, 3, g1, 3, g0, 2);

      // 4: an emoticon bubble, shown once.
      Anu bubble = new Anu();
      c = bubble.clip(0, 0, 0, 12, 12);
      int e0 = bubble.frame(m(c, -6, -12));
      int e1 = bubble.frame(m(c, -6, -14));
      bubble.action(1, e0, 4, e1, 4, e0, 4);

      // 5: a cutscene picture that moves in two ways.
      Anu scene = new Anu();
      c = scene.clip(0, 0, 0, 120, 120);
      int s0 = scene.frame(m(c, -60, -60));
      int s1 = scene.frame(m(c, -60, -70));
      // Both actions loop; the second shows the frames in the other order for 4 ticks each instead
      // of 10.
      scene.action(0, s0, 10, s1, 10);
      scene.action(0, s1, 4, s0, 4);

      // Pack order fixes the sprite indexes 0 to 5 given in the comments above.
      save("media/m_d_anu", pack(list(walker.write("walker"), fighter.write("fighter"), blast.write("blast"),
            glow.write("glow"), bubble.write("bubble"), scene.write("scene"))));
      // An empty pack, written as a bare count of 0.
      save("media/m_d_face", pack(list()));

      // the title: image i is the screen of menu entry i; action 0 is the intro, played once
      Anu menu = new Anu();
      // Each of the eight menu images gets its own clip and single-module frame, so clip i, frame
      // i and image i share one index and each image's clip range is simply i to i.
      int[] menuFrames = new int[8];
      for (int i = 0; i < 8; i++) {
         menuFrames[i] = menu.frame(m(menu.clip(i, 0, 0, 240, 320), 0, 0));
      }
      // The intro shows frame 0, frame 7, then frame 0 again for 6 ticks each, 18 ticks in all,
      // once; actions 1 to 6 then hold frames 1 to 6 forever, so action i shows image i.
      menu.action(1, menuFrames[0], 6, menuFrames[7], 6, menuFrames[0], 6);
      for (int i = 1; i <= 6; i++) {
         menu.action(0, menuFrames[i], 10);
      }
      save("menu/menu.anu", menu.write("menu"));

      // the fight's command pad: one picture per command
      Anu pad = new Anu();
      // One frame centred on its 60 by 60 clip serves all five looping actions.
      int p = pad.frame(m(pad.clip(0, 0, 0, 60, 60), -30, -30));
      for (int i = 0; i < 5; i++) {
         pad.action(0, p, 10);
      }
      save("fight/cmdpad.anu", pad.write("cmdpad"));
   }

   // ---------------------------------------------------------------- maps

   static final int FLOOR = 1, WALL = 2, DOOR = 3, WATER = 4;

   /** Map 0, the village: 24 x 30 tiles, walls round the edge, a pond and a door south. */
   static int[][] village() {
      // Indexed [row][column]: 30 rows of 24 tiles. Rows 28 and 29 are both wall, so the bottom
      // edge is two tiles thick.
      int[][] t = new int[30][24];
      for (int y = 0; y < 30; y++) {
         for (int x = 0; x < 24; x++) {
            t[y][x] = x == 0 || x == 23 || y == 0 || y >= 28 ? WALL : FLOOR;
         }
      }
      // The pond covers rows 21 and 22 and columns 16 to 18, six water tiles.
      for (int y = 21; y <= 22; y++) {
         for (int x = 16; x <= 18; x++) {
            t[y][x] = WATER;
         }
      }
      // A three-tile wall inside the village, on row 10 at columns 5 to 7.
      t[10][5] = t[10][6] = t[10][7] = WALL;
      // The door is in the bottom wall row at column 12; door event 14 stands on the same tile, 12
      // 28.
      t[28][12] = DOOR;
      return t;
   }

   /** Map 1, a house: 12 x 10 tiles, smaller than the screen. */
   static int[][] house() {
      // 10 rows of 12 tiles; the door at column 6 of the bottom row matches the house door event
      // at 6 9, and the village door sends the player to 6 7 inside.
      int[][] t = new int[10][12];
      for (int y = 0; y < 10; y++) {
         for (int x = 0; x < 12; x++) {
            t[y][x] = x == 0 || x == 11 || y == 0 || y == 9 ? WALL : FLOOR;
         }
      }
      t[9][6] = DOOR;
      return t;
   }

   static byte[] mapRecord(int[][] t) throws IOException {
      return bytes(out -> {
         // Width and height come from the first row and the row count, so every row must have the
         // same length and t must not be empty. Then come the tile width and height, 16 each, and
         // one short per tile, row by row. The village gives 24, 30, 16, 16 and then 720 shorts.
         out.writeInt(t[0].length);
         out.writeInt(t.length);
         out.writeInt(16);
         out.writeInt(16);
         for (int[] row : t) {
            for (int v : row) {
               out.writeShort(v);
            }
         }
      });
   }

   static void maps() throws IOException {
      // Pack index 0 is the village and 1 the house, the same numbering the database's tile sets
      // and the scenes' mapIds use.
      save("media/m_d_map", pack(list(mapRecord(village()), mapRecord(house()))));
   }

   // ---------------------------------------------------------------- music

   /** A short MIDI tune (format 0, one track). */
   static byte[] midi(int... notes) throws IOException {
      // Each note is a note-on at delta 0 and a note-off 0x30 ticks later, eight bytes per note,
      // all on channel 0; the last four bytes are the end-of-track meta event. Four notes give a
      // 36-byte track.
      byte[] track = bytes(out -> {
         for (int n : notes) {
            out.write(new byte[] { 0, (byte) 0x90, (byte) n, 0x50 });
            out.write(new byte[] { 0x30, (byte) 0x80, (byte) n, 0x40 });
         }
         out.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
      });
      // The header chunk has length 6, format 0, one track and 96 ticks per quarter note, so each
      // 48-tick note lasts half a quarter note.
      return bytes(out -> {
         out.writeBytes("MThd");
         out.writeInt(6);
         out.writeShort(0);
         out.writeShort(1);
         out.writeShort(96);
         out.writeBytes("MTrk");
         // The track length counts only the event bytes that follow it.
         out.writeInt(track.length);
         out.write(track);
      });
   }

   static void music() throws IOException {
      // menu.mid sits at the root; the map tracks go under music and are named by number.
      save("menu.mid", midi(60, 64, 67, 72));
      save("music/0.mid", midi(57, 60, 64, 60));
      save("music/1.mid", midi(62, 65, 69, 65));
   }

   // ---------------------------------------------------------------- fight data

   static void fightData() throws IOException {
      // Every list here is written by writeInts, so each one begins with its length: the first
      // list goes out as 3, 2, 3, 7.
      save("database/fights/d_d_fight_240_320", bytes(out -> {
         // unit type per role: picks the role's portrait under the fight (2, 3, 7)
         writeInts(out, 2, 3, 7);
         // animation per role, then each role's row of the fight data
         writeInts(out, 2, 8, 9);
         // Three rows of eight zero ints, one row per role.
         for (int i = 0; i < 3 * 8; i++) {
            out.writeInt(0);
         }
         // animation per enemy, then each enemy's row
         writeInts(out, 3, 3, 11);
         for (int i = 0; i < 3 * 8; i++) {
            out.writeInt(0);
         }
         out.writeInt(120); // the centre line of the fight
         out.writeInt(190); // the ground line
         // Three slots, each written as x then y, with no count before them, unlike the lists
         // above.
         int[][] slots = { { 60, -50 }, { 80, -10 }, { 60, 30 } };
         for (int[] s : slots) {
            out.writeInt(s[0]);
            out.writeInt(s[1]);
         }
      }));
   }

   /**
    * Every list is prefixed with its length as an int; an empty call writes only 0.
    */
   static void writeInts(DataOutputStream out, int... v) throws IOException {
      out.writeInt(v.length);
      for (int x : v) {
         out.writeInt(x);
      }
   }

   /**
    * The same length prefix, then one byte per boolean.
    */
   static void writeBools(DataOutputStream out, boolean... v) throws IOException {
      out.writeInt(v.length);
      for (boolean x : v) {
         out.writeBoolean(x);
      }
   }

   /**
    * writeUTF stores each string in modified UTF-8 behind a two-byte length, so a Chinese
    * character takes three bytes and a string over 65535 encoded bytes makes it throw.
    */
   static void writeStrings(DataOutputStream out, String... v) throws IOException {
      out.writeInt(v.length);
      for (String x : v) {
         out.writeUTF(x);
      }
   }

   // ---------------------------------------------------------------- scripts

   /** Tagged script argument, as GameData.readValue reads it. */
   static Object I(int v) {
      return Integer.valueOf(v);
   }

   /**
    * Keeps only the low eight bits: B(-1) and B(255) both write 0xFF.
    */
   static Object B(int v) {
      return Byte.valueOf((byte) v);
   }

   static Object Z(boolean v) {
      return Boolean.valueOf(v);
   }

   /**
    * Each argument goes out as a one-byte tag and its value: 0 int, 1 byte, 2 boolean, 3 string.
    * Anything that is not an Integer, Byte or Boolean is cast to String, so arguments must be
    * built with I, B or Z, or be Strings.
    */
   static void writeArgs(DataOutputStream out, Object[] args) throws IOException {
      out.writeInt(args.length);
      for (Object a : args) {
         if (a instanceof Integer) {
            out.writeByte(0);
            out.writeInt((Integer) a);
         } else if (a instanceof Byte) {
            out.writeByte(1);
            out.writeByte((Byte) a);
         } else if (a instanceof Boolean) {
            out.writeByte(2);
            out.writeBoolean((Boolean) a);
         } else {
            out.writeByte(3);
            out.writeUTF((String) a);
         }
      }
   }

   /**
    * A command list. Block commands name the absolute indexes of their ranges, and a range ends
    * with command 100, which the runner also executes once more as the block's last index.
    */
   static final class Script {
      /**
       * Parallel lists: entry i of types and entry i of args together make command i, and that
       * index is what block commands refer to.
       */
      final List<Integer> types = new ArrayList<>();
      final List<Object[]> args = new ArrayList<>();

      /**
       * Returns the index of the new command.
       */
      int add(int type, Object... a) {
         types.add(type);
         args.add(a);
         return types.size() - 1;
      }

      /** Where the next command goes. */
      int at() {
         // The index the next add will return; it records where a range starts before its first
         // command is added.
         return types.size();
      }

      /** Holds a place for a block command whose ranges are not known yet. */
      int hold() {
         // A placeholder of type 0 with no arguments. set must later overwrite it, because the
         // ranges it names are only added after it.
         return add(0);
      }

      /**
       * Replaces both type and arguments, so the held command keeps its position.
       */
      void set(int i, int type, Object... a) {
         types.set(i, type);
         args.set(i, a);
      }

      /** Ends a range with command 100 and gives the index of that last command. */
      int end() {
         return add(100);
      }

      /**
       * The command count, then each command's type and tagged arguments; an empty script writes
       * just 0.
       */
      void write(DataOutputStream out) throws IOException {
         out.writeInt(types.size());
         for (int i = 0; i < types.size(); i++) {
            out.writeInt(types.get(i));
            writeArgs(out, args.get(i));
         }
      }

      // common commands

      int text(String s) {
         // Command 4 with every option false or zero and an empty title, leaving only the text;
         // dialog() shows the same command with a title and face set.
         return add(4, Z(false), Z(false), "", I(0), Z(false), I(0), B(0), s);
      }

      int setVar(int v, int value) {
         // Command 17 with operation 0 and source 0 sets var v to value; addVar differs only in
         // operation 1, which adds value to var v.
         return add(17, I(v), I(0), I(0), I(value), I(0), I(0));
      }

      int addVar(int v, int value) {
         return add(17, I(v), I(1), I(0), I(value), I(0), I(0));
      }

      int setSwitch(int s, boolean on) {
         // Command 16 sets switch s to on.
         return add(16, I(s), Z(on));
      }
   }

   // ---------------------------------------------------------------- database

   static void database() throws IOException {
      // Fields go out in one fixed sequence with no tags; only the lists carry counts, so each
      // value's meaning is its position, and inserting or moving a write shifts everything after
      // it.
      save("database/d_d_data", bytes(out -> {
         out.writeInt(4); // walking speed, pixels per tick
         out.writeInt(1); // ticks per dialog character
         out.writeInt(0); // first scene
         // Tile 12 20 is floor in the village, which is map 0.
         out.writeInt(12); // player tile x
         out.writeInt(20); // player tile y
         out.writeInt(2); // facing up the map
         out.writeInt(500); // gold
         // The scripts use switches up to 54 and variables up to 64, all below these counts.
         out.writeInt(100); // switches
         out.writeInt(100); // variables
         out.writeInt(4); // states
         // Four slot names, matching the four fixed and equip entries each role has; then five
         // stat names, matching the five values in each stat list; then an empty list.
         writeStrings(out, "武器", "防具", "头盔", "饰品");
         writeStrings(out, "生命", "法力", "攻击", "防御", "速度");
         writeStrings(out);

         // animations: sprite of m_d_anu, images of m_g_anime, emoticon offset
         int[][] anims = { { 0, 0 }, { 0, 1 }, { 1, 2 }, { 1, 3 }, { 2, 4 }, { 3, 5 }, { 4, 6 }, { 5, 7 },
               { 1, 8 }, { 1, 9 }, { 0, 10 }, { 1, 11 } };
         // Entry i uses image i of m_g_anime, sized to its sprite's clip: entries 2 and 3 are
         // fighter sprite 1 with 32 by 40 images, and entry 7 is scene sprite 5 with the 120 by
         // 120 image.
         out.writeInt(anims.length);
         for (int i = 0; i < anims.length; i++) {
            out.writeInt(anims[i][0]);
            writeInts(out, anims[i][1]);
            out.writeInt(0);
            // Only entry 6, bubble sprite 4, gets -24 as its emoticon offset; the effects event
            // shows emoticon 6.
            out.writeInt(i == 6 ? -24 : 0);
         }

         // tile sets: the village and the house
         out.writeInt(2);
         // Entry i points at map record i and repeats its size, 24 by 30 or 12 by 10 with 16-pixel
         // tiles, so these numbers must change together with village() and house().
         for (int i = 0; i < 2; i++) {
            out.writeBoolean(true);
            out.writeInt(0);
            out.writeInt(i);
            out.writeBoolean(false);
            out.writeInt(0);
            out.writeInt(i == 0 ? 24 : 12);
            out.writeInt(i == 0 ? 30 : 10);
            out.writeInt(16);
            out.writeInt(16);
         }

         // roles
         out.writeInt(3);
         // learnLevels and skills pair up by position: this role learns skills 0 and 1 at level 1
         // and skill 2 at level 2. equip holds one item per slot, -1 for none; here items 0 and 3
         // sit in slots 0 and 3, and both appear in those slots' allowed lists.
         role(out, "方小石", new int[] { 100, 30, 20, 10, 10 }, new int[] { 20, 6, 5, 3, 1 },
               new int[] { 1, 1, 2 }, new int[] { 0, 1, 2 }, new boolean[] { false, false, false, true },
               new int[] { 0, -1, -1, 3 }, new int[][] { { 0, 1 }, { 2 }, {}, { 3 } }, 0, true);
         role(out, "苏青禾", new int[] { 80, 50, 14, 8, 12 }, new int[] { 15, 10, 3, 2, 1 },
               new int[] { 1, 1, 3 }, new int[] { 1, 3, 0 }, new boolean[] { false, false, false, false },
               new int[] { -1, 2, -1, -1 }, new int[][] { { 1 }, { 2 }, {}, { 3 } }, 1, true);
         // The only role written with inParty false; its walker is animation entry 10.
         role(out, "杜明秋", new int[] { 90, 20, 22, 9, 14 }, new int[] { 18, 5, 6, 2, 1 },
               new int[] { 1, 2 }, new int[] { 0, 2 }, new boolean[] { false, false, false, false },
               new int[] { 0, -1, -1, -1 }, new int[][] { { 0, 1 }, { 2 }, {}, { 3 } }, 10, false);

         // skills: name, text, kind (16 anywhere, 32 in fights, 48 in the menu; target in the low
         // nibble), costs {heal, mana, power, -, -}, animation
         out.writeInt(5);
         // Kind 0x24 is 32 plus target 4, and 0x12 is 16 plus target 2. Animation 4 is the entry
         // for blast sprite 2, and 5 the entry for glow sprite 3.
         skill(out, "火球", "对一个敌人造成伤害", 0x24, new int[] { 0, 5, 40, 0, 0 }, 4);
         skill(out, "治疗", "恢复一名队友30点生命", 0x12, new int[] { 30, 4, 0, 0, 0 }, 5);
         skill(out, "剑气", "攻击全部敌人", 0x25, new int[] { 0, 8, 30, 0, 0 }, 4);
         skill(out, "群疗", "恢复全体队友20点生命", 0x13, new int[] { 20, 10, 0, 0, 0 }, 5);
         skill(out, "撕咬", "野兽的攻击", 0x24, new int[] { 0, 3, 35, 0, 0 }, 4);

         // consumables: name, text, kind, used up, icon, effect per stat
         out.writeInt(4);
         // The kind uses the same code as skills; the five values follow the five stat names.
         item(out, "青叶草", "恢复一名队友50点生命", 0x12, true, 0, 50, 0, 0, 0, 0);
         item(out, "伤药包", "恢复全体队友30点生命", 0x13, true, 1, 30, 0, 0, 0, 0);
         item(out, "飞镖", "对一个敌人造成30点伤害", 0x24, true, 2, 30, 0, 0, 0, 0);
         item(out, "宁心露", "恢复一名队友20点法力", 0x12, true, 3, 0, 20, 0, 0, 0);
         // equipment: name, text, slot, -, icon, bonus per stat
         out.writeInt(4);
         // For equipment the kind is the slot: items 0 and 1 go in slot 0, item 2 in slot 1 and
         // item 3 in slot 3, matching the roles' allowed lists.
         item(out, "铁剑", "攻击+10", 0, false, 4, 0, 0, 10, 0, 0);
         item(out, "青铜剑", "攻击+18 速度-2", 0, false, 5, 0, 0, 18, 0, -2);
         item(out, "布衣", "防御+5", 1, false, 6, 0, 0, 0, 5, 0);
         item(out, "护身符", "生命+20", 3, false, 7, 20, 0, 0, 0, 0);

         // enemies: name, stats, actions, equipment drops, consumable drops
         out.writeInt(3);
         // Actions are skill indexes: all three enemies use skill 4, and the second also uses
         // skill 0. The third enemy's defence of 200 is far above the best level-10 attack, 22 + 6
         // × 9 = 76.
         enemy(out, "野狼", new int[] { 40, 10, 22, 6, 12 }, new int[] { 4 }, new int[] { 2 }, new int[] { 0 });
         enemy(out, "蛇妖", new int[] { 90, 20, 36, 10, 8 }, new int[] { 4, 0 }, new int[] {}, new int[] { 1 });
         enemy(out, "树精", new int[] { 999, 50, 400, 200, 30 }, new int[] { 4 }, new int[] {}, new int[] {});

         // common events
         out.writeInt(1);
         // The only common event, index 0, which the flags event runs with command 8.
         Script common = new Script();
         common.text("这是一个公共事件。");
         common.addVar(3, 1);
         common.end();
         common.write(out);
      }));
   }

   static void role(DataOutputStream out, String name, int[] base, int[] growth, int[] learnLevels, int[] skills,
         boolean[] fixed, int[] equip, int[][] allowed, int walker, boolean inParty) throws IOException {
      // Every stat list has one value per level: base + growth × level index. Example: the first
      // role's first stat, 100 + 20 × l, gives 100 at index 0 and 280 at index 9.
      int maxLevel = 10;
      out.writeUTF(name);
      out.writeInt(maxLevel);
      out.writeInt(base.length);
      for (int s = 0; s < base.length; s++) {
         int[] v = new int[maxLevel];
         for (int l = 0; l < maxLevel; l++) {
            v[l] = base[s] + growth[s] * l;
         }
         writeInts(out, v);
      }
      int[] exp = new int[maxLevel];
      for (int l = 0; l < maxLevel; l++) {
         // Experience for index l is 20 × (l+1)(l+2) / 2, always exact because one of two
         // consecutive numbers is even: 20, 60, 120, up to 1100 at index 9.
         exp[l] = 20 * (l + 1) * (l + 2) / 2;
      }
      writeInts(out, exp);
      writeInts(out, learnLevels);
      writeInts(out, skills);
      writeBools(out, fixed);
      writeInts(out, equip);
      // A slot count, then one length-prefixed list per slot.
      out.writeInt(allowed.length);
      for (int[] a : allowed) {
         writeInts(out, a);
      }
      out.writeInt(walker);
      out.writeBoolean(inParty);
   }

   static void skill(DataOutputStream out, String name, String desc, int kind, int[] costs, int anim) throws IOException {
      out.writeUTF(name);
      out.writeUTF(desc);
      out.writeInt(kind);
      writeInts(out, costs);
      out.writeInt(anim);
   }

   static void item(DataOutputStream out, String name, String text, int kind, boolean usedUp, int icon, int... values)
         throws IOException {
      out.writeUTF(name);
      out.writeUTF(text);
      // The item kind is a single byte here, while skill() writes its kind as an int.
      out.writeByte(kind);
      out.writeBoolean(usedUp);
      out.writeInt(icon);
      writeInts(out, values);
   }

   static void enemy(DataOutputStream out, String name, int[] stats, int[] actions, int[] equipDrops, int[] itemDrops)
         throws IOException {
      out.writeUTF(name);
      writeInts(out, stats);
      writeInts(out, actions);
      writeInts(out, equipDrops);
      // Each drop list is followed by a parallel list of true flags, one per drop, of the same
      // length.
      boolean[] all = new boolean[equipDrops.length];
      java.util.Arrays.fill(all, true);
      writeBools(out, all);
      writeInts(out, itemDrops);
      all = new boolean[itemDrops.length];
      java.util.Arrays.fill(all, true);
      writeBools(out, all);
   }

   // ---------------------------------------------------------------- scenes

   /** One map event, in the order MapScene.readObjects reads it. */
   static final class Event {
      int id, x, y, state;
      /**
       * -1 marks an absent condition; write then emits a lone false instead of the value.
       */
      int flag = -1, sw = -1, countVar = -1, count;
      int sprite = -1;
      /**
       * Null means no route; then neither repeat nor skip is written.
       */
      Script route;
      boolean repeat, skip;
      /**
       * Defaults every event keeps unless a builder changes them; no builder here does.
       */
      boolean solid = true, visible = true, walkAnimation = true, stepAnimation;
      /**
       * Each event owns its script; every builder below closes it with end().
       */
      Script script = new Script();

      Event(int id, int x, int y, int state, int sprite) {
         this.id = id;
         this.x = x;
         this.y = y;
         this.state = state;
         this.sprite = sprite;
      }

      void write(DataOutputStream out) throws IOException {
         out.writeInt(id);
         out.writeInt(x);
         out.writeInt(y);
         optional(out, flag);
         optional(out, sw);
         // countVar and count go out together: the variable index, then the count it is compared
         // with.
         out.writeBoolean(countVar >= 0);
         if (countVar >= 0) {
            out.writeInt(countVar);
            out.writeInt(count);
         }
         out.writeBoolean(false); // the two spare values
         out.writeBoolean(false);
         optional(out, sprite);
         // A null route writes 0, the same as an empty command list, and leaves out the repeat and
         // skip flags.
         if (route == null) {
            out.writeInt(0);
         } else {
            route.write(out);
            out.writeBoolean(repeat);
            out.writeBoolean(skip);
         }
         // The trigger state comes here, after the route, although the constructor takes it next
         // to the position.
         out.writeInt(state);
         out.writeBoolean(solid);
         out.writeBoolean(visible);
         out.writeBoolean(walkAnimation);
         out.writeBoolean(stepAnimation);
         script.write(out);
      }

      /**
       * A presence flag, then the value, only for indexes of 0 or more.
       */
      static void optional(DataOutputStream out, int v) throws IOException {
         out.writeBoolean(v >= 0);
         if (v >= 0) {
            out.writeInt(v);
         }
      }
   }

   static byte[] mapScene(int mapId, int[][] tiles, List<Event> events) throws IOException {
      return bytes(out -> {
         // Leading byte 0 marks a map scene; the cutscene record starts with 1.
         out.writeByte(0);
         out.writeInt(mapId);
         for (int[] row : tiles) {
            for (int v : row) {
               // Only FLOOR becomes 0; wall, door and water all become 1.
               out.writeByte(v == FLOOR ? 0 : 1);
            }
         }
         out.writeInt(events.size());
         for (Event e : events) {
            e.write(out);
         }
      });
   }

   static void scenes() throws IOException {
      // Pack order gives scene 0 the village, 1 the house and 2 the cutscene, the stage numbers
      // command 33 uses: the village door goes to 1, the house door to 0 and the house memory
      // event to 2.
      save("database/d_d_scene", pack(list(mapScene(0, village(), Scenes.village()),
            mapScene(1, house(), Scenes.house()), Scenes.cutscene())));
   }

   // ---------------------------------------------------------------- the scenes' events

   static final class Scenes {
      /**
       * Negative actor indexes used beside event ids; the comments in flags() read SELF as the
       * running event's own tile and PLAYER as the player's.
       */
      static final int SELF = -1, PLAYER = -2;

      /**
       * Events are added in id order 1 to 16; each id comes from its builder, not from list
       * position.
       */
      static List<Event> village() {
         List<Event> events = new ArrayList<>();
         events.add(dialog());
         events.add(flags());
         events.add(effects());
         events.add(party());
         events.add(routes());
         events.add(battle());
         events.add(shop());
         events.add(mall());
         events.add(menu());
         events.add(welcome());
         events.add(counter());
         events.add(walker());
         events.add(toucher());
         events.add(door(14, 12, 28, 1, 6, 7));
         events.add(hardBattle());
         events.add(hidden());
         return events;
      }

      /** 1 and 4: a dialog with title and face; 2 and 3: the two kinds of choice. */
      static Event dialog() {
         Event e = new Event(1, 4, 17, 0, 1);
         Script s = e.script;
         s.add(1, B(2), B(0), I(3), Z(true), Z(false), I(0), I(0), I(0), I(0));
         s.add(4, Z(true), Z(true), "村长", I(0), Z(true), I(0), B(0), "欢迎来到柳溪镇。/C[ffff00]镇北/C[ffffff]是客栈。\n按确定键继续。");
         // The first choice is held at index 2, its branches run 3 to 5 and 6 to 8, so set fills
         // in I(3), I(5), I(6), I(8); the second choice then takes 9, with 10 to 11 and 12 to 13.
         int choice = s.hold();
         int a0 = s.at();
         s.text("往北走就是客栈。");
         s.setVar(1, 1);
         int a1 = s.end();
         int b0 = s.at();
         s.text("慢走。");
         s.setVar(1, 2);
         int b1 = s.end();
         s.set(choice, 2, I(2), "问路", I(a0), I(a1), "告辞", I(b0), I(b1));
         int soft = s.hold();
         int l0 = s.at();
         s.setSwitch(3, true);
         int l1 = s.end();
         int r0 = s.at();
         s.setSwitch(3, false);
         int r1 = s.end();
         s.set(soft, 3, "要记下这件事吗？", "是", I(l0), I(l1), "否", I(r0), I(r1));
         // a block after the choices: its ranges must still be read from this list
         int cond = s.hold();
         int t0 = s.at();
         s.setVar(2, 11);
         int t1 = s.end();
         int e0 = s.at();
         s.setVar(2, 12);
         int e1 = s.end();
         // Kind 1 compares var 1 with 1 using B(0), the shape flags() uses for var 10 == 3; var 1
         // is only 1 after the first choice's first branch, so that is when the first range runs.
         s.set(cond, 5, I(1), Z(true), I(t0), I(t1), I(e0), I(e1), I(1), I(1), B(0));
         // This last end closes the event's own script, at index 19.
         s.end();
         return e;
      }

      /** 16 switches, 17 variables (every source and operation), 5 every condition, 6/7 loops,
       * 8 a common event and 9 stopping the event. */
      static Event flags() {
         Event e = new Event(2, 6, 17, 0, 1);
         Script s = e.script;
         s.setSwitch(5, true);
         s.setVar(10, 7);
         s.add(17, I(10), I(1), I(1), I(10), I(0), I(0)); // += var 10: 14
         s.add(17, I(10), I(2), I(0), I(4), I(0), I(0)); // -= 4: 10
         s.add(17, I(10), I(3), I(0), I(3), I(0), I(0)); // *= 3: 30
         s.add(17, I(10), I(4), I(0), I(4), I(0), I(0)); // /= 4: 7
         s.add(17, I(10), I(5), I(0), I(4), I(0), I(0)); // %= 4: 3
         s.add(17, I(11), I(0), I(2), I(5), I(5), I(0)); // random 5..5
         s.add(17, I(12), I(0), I(3), I(0), I(0), I(0)); // count of item 0
         s.add(17, I(13), I(0), I(4), I(0), I(0), I(0)); // member 0 level
         s.add(17, I(14), I(0), I(4), I(0), I(0), I(1)); // member 0 experience
         s.add(17, I(15), I(0), I(4), I(0), I(1), I(2)); // member 0 attack
         s.add(17, I(16), I(0), I(4), I(0), I(2), I(2)); // member 0 attack bonus
         s.add(17, I(17), I(0), I(5), I(PLAYER), I(0), I(0)); // player tile x
         s.add(17, I(18), I(0), I(5), I(SELF), I(1), I(0)); // own tile y
         s.add(17, I(19), I(0), I(5), I(1), I(2), I(0)); // direction of actor 1
         s.add(17, I(20), I(0), I(6), I(0), I(0), I(0)); // coins
         s.add(17, I(21), I(0), I(6), I(1), I(0), I(0)); // party size
         s.add(17, I(22), I(0), I(6), I(2), I(0), I(0)); // gold
         // Each test writes its result to its own variable, 30 to 42, through condition() below.
         condition(s, 30, I(0), I(5), Z(true)); // switch 5 is on
         condition(s, 31, I(1), I(10), I(3), B(0)); // var 10 == 3
         condition(s, 32, I(2), I(11), I(10), B(1)); // var 11 > var 10
         condition(s, 33, I(3), I(0)); // member 0 in the party
         condition(s, 34, I(4), I(0), "方小石"); // role 0's name
         condition(s, 35, I(5), I(0), I(0)); // member 0 knows skill 0
         condition(s, 36, I(6), I(0), I(0)); // member 0 wears item 0
         condition(s, 37, I(7), I(0), I(1)); // member 0 in state 1
         condition(s, 38, I(8), I(PLAYER), B(2)); // the player faces up
         condition(s, 39, I(9), I(100), B(0)); // gold >= 100
         condition(s, 40, I(10), I(0)); // owns item 0
         condition(s, 41, I(11), I(1)); // owns equipment 1
         condition(s, 42, I(12), I(2)); // fire key held
         // a loop left by a break
         int loop = s.hold();
         int l0 = s.at();
         s.addVar(23, 1);
         // Command 7 leaves the loop on its first pass, so var 23 grows by exactly 1.
         s.add(7);
         int l1 = s.end();
         // Loop command 6 takes only its range; the closing end at l1 belongs to the loop.
         s.set(loop, 6, I(l0), I(l1));
         // Runs common event 0 from the database.
         s.add(8, I(0));
         s.text("开关和变量都设好了。");
         // a loop left by stopping the event once var 24 reaches 3
         loop = s.hold();
         l0 = s.at();
         s.addVar(24, 1);
         int cond = s.hold();
         int c0 = s.at();
         s.add(9);
         int c1 = s.end();
         // Compares var 24 with 3 using B(3) and has no else range, so both else indexes are 0;
         // the then range holds only command 9.
         s.set(cond, 5, I(1), Z(false), I(c0), I(c1), I(0), I(0), I(24), I(3), B(3));
         l1 = s.end();
         s.set(loop, 6, I(l0), I(l1));
         s.setVar(25, 1); // never reached: the event stopped
         s.end();
         return e;
      }

      /** Sets var to 1 when the condition holds, else to 2. */
      static void condition(Script s, int var, Object... test) {
         // Builds a then range that sets var to 1 and an else range that sets it to 2, then writes
         // command 5 with the test's first value as kind, true, the four range indexes and the
         // rest of the test. Example: condition(s, 31, I(1), I(10), I(3), B(0)) yields nine
         // arguments: 1, true, t0, t1, e0, e1, 10, 3, 0.
         int at = s.hold();
         int t0 = s.at();
         s.setVar(var, 1);
         int t1 = s.end();
         int e0 = s.at();
         s.setVar(var, 2);
         int e1 = s.end();
         // Six fixed places plus all of test except its first value; test must hold at least one
         // value.
         Object[] args = new Object[6 + test.length - 1];
         args[0] = test[0];
         args[1] = Z(true);
         args[2] = I(t0);
         args[3] = I(t1);
         args[4] = I(e0);
         args[5] = I(e1);
         System.arraycopy(test, 1, args, 6, test.length - 1);
         s.set(at, 5, args);
      }

      /** 10 flash, 11 shake, 12 weather, 13 music, 14 emoticons, 45 waits, 35 camera pan and
       * follow, 44 animation control. */
      static Event effects() {
         Event e = new Event(3, 8, 17, 0, 1);
         Script s = e.script;
         s.add(10, I(0xffffff), I(4));
         s.add(11, I(4), I(8));
         // Weather 2, then 1, each held for 20 ticks, then 0.
         s.add(12, B(2));
         s.add(45, I(20));
         s.add(12, B(1));
         s.add(45, I(20));
         s.add(12, B(0));
         s.add(13, Z(true), I(0), I(0), I(60));
         // Emoticon 6 on the event and then on the player; animation entry 6 is the bubble, the
         // one with the -24 offset.
         s.add(14, I(SELF), I(6));
         s.add(14, I(PLAYER), I(6));
         // Pans the camera with false and tile 12 5, waits 10 ticks, then passes true and PLAYER
         // to follow the player again.
         s.add(35, Z(false), I(12), I(5), I(6));
         s.add(45, I(10));
         s.add(35, Z(true), I(PLAYER));
         s.add(44, I(SELF), I(4), I(0));
         s.setVar(43, 1);
         s.text("刚才演示了闪烁、震动、天气和镜头。");
         s.end();
         return e;
      }

      /** 18 gold, 19 items, 20 equipment, 21 party, 22-28 member changes, 29 name, 30 job, 31
       * walking graphic, 32 full restore. */
      static Event party() {
         Event e = new Event(4, 10, 17, 0, 1);
         Script s = e.script;
         s.add(18, Z(true), Z(true), I(100));
         s.add(19, I(0), Z(true), Z(true), I(3));
         s.add(19, I(2), Z(true), Z(true), I(2));
         s.add(20, I(1), Z(true), Z(true), I(1));
         s.add(20, I(2), Z(true), Z(true), I(1));
         s.add(20, I(3), Z(true), Z(true), I(1));
         // Command 21 names role 2, the only role written with inParty false.
         s.add(21, I(2), Z(true), Z(false));
         s.add(22, I(0), I(2), Z(true), Z(true), I(5));
         s.add(23, I(0), I(1), Z(true));
         s.add(24, I(0), Z(true), Z(true), I(10));
         s.add(25, I(1), Z(true), Z(true), I(1));
         s.add(26, I(0), I(4), Z(true), Z(true), I(3));
         s.add(27, I(0), I(3), Z(true));
         s.add(28, I(1), I(0), I(1));
         // Command 29 gives role 2 a new name.
         s.add(29, I(2), "明秋");
         s.add(30, I(0), I(1));
         s.add(31, I(0), I(1));
         s.add(32, I(-1));
         s.text("得到了金钱、物品和新的伙伴。");
         s.end();
         return e;
      }

      /** 36 move routes (own and the player's) with 37 waits, 34 every way of placing an event. */
      static Event routes() {
         Event e = new Event(5, 14, 17, 0, 10);
         Script s = e.script;
         // Command 36's range is the raw move commands with no closing end: r1 is the last move's
         // own index, unlike every other block.
         int move = s.hold();
         int r0 = s.at();
         s.add(74);
         s.add(73);
         s.add(72);
         int r1 = s.add(71);
         s.set(move, 36, I(SELF), Z(false), Z(false), I(r0), I(r1));
         // Command 37 follows each route block.
         s.add(37);
         // a route that skips what blocks it: turns every way, steps forward and back (through
         // the player if it stands there), wanders a step and comes back
         move = s.hold();
         r0 = s.at();
         s.add(86, I(2));
         s.add(70);
         s.add(79);
         s.add(80);
         s.add(81);
         s.add(82);
         s.add(85);
         s.add(84);
         s.add(76);
         s.add(78, I(3));
         s.add(77);
         s.add(83);
         s.add(75);
         s.add(77);
         s.add(87, I(0));
         r1 = s.add(86, I(4));
         // The same block, but with the third flag true, for the route the comment above
         // describes.
         s.set(move, 36, I(SELF), Z(false), Z(true), I(r0), I(r1));
         s.add(37);
         s.add(34, I(SELF), I(0), I(15), I(15), B(0)); // to 15,15 facing down the map
         s.setVar(50, 14);
         s.setVar(51, 15);
         s.add(34, I(SELF), I(1), I(50), I(51), B(-1)); // to var 50, var 51
         s.add(34, I(SELF), I(2), I(6), B(3)); // swap with event 6
         s.add(45, I(8));
         s.add(34, I(SELF), I(2), I(6), B(-1)); // and back
         // Back to the starting tile 14 17 given in the constructor.
         s.add(34, I(SELF), I(0), I(14), I(17), B(0));
         move = s.hold();
         r0 = s.at();
         s.add(72);
         r1 = s.add(74);
         // A two-step route given to the player instead of the event.
         s.set(move, 36, I(PLAYER), Z(false), Z(false), I(r0), I(r1));
         s.add(37);
         s.setVar(52, 1);
         s.text("路线走完了。");
         s.end();
         return e;
      }

      /** 38: a fight that may be escaped; its three outcomes set var 60 to 1, 2 or 3. */
      static Event battle() {
         Event e = new Event(6, 16, 17, 0, 1);
         // Enemy 0 twice on backdrop 0, with the outcome written to var 60.
         fight(e.script, true, 0, new int[] { 0, 0 }, 60, "两只野狼扑了上来！");
         return e;
      }

      /**
       * Shows the text, then holds command 38 until the outcome ranges exist. Its arguments are
       * escape, false, 0, the enemy count, the enemy ids, the backdrop, then start-end pairs for
       * victory, defeat and escape.
       */
      static void fight(Script s, boolean escape, int backdrop, int[] enemies, int var, String before) {
         s.text(before);
         int at = s.hold();
         String[] after = { "战斗胜利！", "战斗失败……", "逃跑了。" };
         int[] range = new int[6];
         // without escape the script goes on after the second range, so there is no third
         for (int i = 0; i < (escape ? 3 : 2); i++) {
            range[2 * i] = s.at();
            s.text(after[i]);
            s.setVar(var, i + 1);
            range[2 * i + 1] = s.end();
         }
         // Without escape the third pair repeats the defeat range, so command 38 always gets six
         // range indexes. Example: hardBattle's one enemy gives 12 arguments: false, false, 0, 1,
         // 2, 1, then four indexes with the defeat pair repeated.
         if (!escape) {
            range[4] = range[2];
            range[5] = range[3];
         }
         List<Object> a = new ArrayList<>();
         a.add(Z(escape));
         a.add(Z(false));
         a.add(I(0));
         a.add(I(enemies.length));
         for (int id : enemies) {
            a.add(I(id));
         }
         a.add(I(backdrop));
         for (int r : range) {
            a.add(I(r));
         }
         s.set(at, 38, a.toArray());
         // Closes the script after the block; in the cutscene more commands follow this end.
         s.end();
      }

      /** 39: the shop. */
      static Event shop() {
         Event e = new Event(7, 18, 17, 0, 10);
         Script s = e.script;
         s.text("看看有什么需要的。");
         // After I(0) and a count of 3 come three groups, each a byte and two ints.
         s.add(39, I(0), I(3), B(0), I(20), I(0), B(0), I(30), I(1), B(1), I(80), I(1));
         s.text("欢迎再来。");
         s.end();
         return e;
      }

      /** 46: purchases by text message; var 61 records the outcome of the last one. */
      static Event mall() {
         Event e = new Event(8, 20, 17, 0, 10);
         Script s = e.script;
         int choice = s.hold();
         int[] r = new int[6];
         // Each row holds the purchase index, its message and a flag that becomes the command's
         // sixth argument.
         Object[][] buys = { { I(0), "发送短信开启全部存档位置。", Z(true) }, { I(1), "发送短信购买复活道具，战败后可以复活。", Z(true) },
               { I(2), "发送短信购买1000金钱。", Z(false) } };
         // Indexes for the first branch: the choice is 0, the branch and its command 46 start at
         // 1, success runs 2 to 3, failure 4 to 6, and the branch ends at 7; the third branch runs
         // 15 to 22.
         for (int i = 0; i < 3; i++) {
            r[2 * i] = s.at();
            int sms = s.hold();
            int y0 = s.at();
            s.setVar(61, 1);
            if (i == 2) {
               s.add(18, Z(true), Z(true), I(1000));
            }
            int y1 = s.end();
            int n0 = s.at();
            s.setVar(61, 2);
            s.text("购买没有成功。");
            int n1 = s.end();
            // Command 46 gets the purchase index and message, two empty strings, 0, the flag, then
            // the success range y0 to y1 and the failure range n0 to n1.
            s.set(sms, 46, buys[i][0], buys[i][1], "", "", I(0), buys[i][2], I(y0), I(y1), I(n0), I(n1));
            // This end closes the choice branch, so each branch range starts at its own command 46
            // and contains both outcome ranges.
            r[2 * i + 1] = s.end();
         }
         // A three-way choice, with each option text followed by its branch's start and end.
         s.set(choice, 2, I(3), "解锁存档", I(r[0]), I(r[1]), "复活道具", I(r[2]), I(r[3]), "购买金钱", I(r[4]), I(r[5]));
         s.end();
         return e;
      }

      /** 41 opens the game menu, 43 goes back to the title; 40 and 42 do nothing. */
      static Event menu() {
         Event e = new Event(9, 12, 14, 0, 1);
         Script s = e.script;
         int soft = s.hold();
         int l0 = s.at();
         s.add(40);
         s.add(41);
         int l1 = s.end();
         int r0 = s.at();
         s.add(42);
         s.add(43);
         int r1 = s.end();
         s.set(soft, 3, "打开菜单，还是回到标题？", "菜单", I(l0), I(l1), "标题", I(r0), I(r1));
         s.end();
         return e;
      }

      /** Auto-run: greets the player once, then erases itself (15). */
      static Event welcome() {
         // Trigger state 3 with no sprite, on tile 1 1 just inside the corner walls.
         Event e = new Event(10, 1, 1, 3, -1);
         Script s = e.script;
         int cond = s.hold();
         int t0 = s.at();
         s.text("欢迎！方向键行走，确定键对话，右软键打开菜单。");
         s.setSwitch(2, true);
         int t1 = s.end();
         // Condition kind 0 tests switch 2 for false, with no else range; the branch turns switch
         // 2 on, so the greeting can only play while the switch is still off.
         s.set(cond, 5, I(0), Z(false), I(t0), I(t1), I(0), I(0), I(2), Z(false));
         s.add(15);
         s.end();
         return e;
      }

      /** Parallel: counts var 9 up every 25 ticks while the map runs. */
      static Event counter() {
         // State 4 with no sprite, at tile 22 1; each pass waits 25 ticks and then adds 1 to var
         // 9.
         Event e = new Event(11, 22, 1, 4, -1);
         e.script.add(45, I(25));
         e.script.addVar(9, 1);
         e.script.end();
         return e;
      }

      /** An event that walks a repeating route given with the map. */
      static Event walker() {
         Event e = new Event(12, 4, 24, 0, 10);
         // The route is its own Script of move commands with no closing end, written ahead of the
         // event's script.
         e.route = new Script();
         e.route.add(74);
         e.route.add(78, I(4));
         e.route.add(74);
         e.route.add(72);
         e.route.add(72);
         e.repeat = true;
         e.script.text("我在散步。");
         e.script.end();
         return e;
      }

      /** Event touch (2): walks up and down and speaks when it walks into the player. */
      static Event toucher() {
         Event e = new Event(13, 20, 23, 2, 1);
         e.route = new Script();
         e.route.add(71);
         e.route.add(71);
         e.route.add(73);
         e.route.add(73);
         e.repeat = true;
         Script s = e.script;
         s.text("哎呀，撞到你了！");
         s.addVar(62, 1);
         // After speaking, the event is placed back on its starting tile 20 23.
         s.add(34, I(SELF), I(0), I(20), I(23), B(0));
         s.end();
         return e;
      }

      /** Player touch (1), no sprite: walking into it moves to another scene (33). */
      static Event door(int id, int x, int y, int stage, int toX, int toY) {
         // State 1 and sprite -1; command 33 carries the target stage and tile, and B(2), the same
         // value the database uses for the start facing up the map.
         Event e = new Event(id, x, y, 1, -1);
         e.script.add(33, Z(true), I(stage), I(toX), I(toY), B(2));
         e.script.end();
         return e;
      }

      /** A fight that cannot be escaped nor won; the revive needs switch 54 and item 1. */
      static Event hardBattle() {
         Event e = new Event(15, 2, 20, 0, 1);
         // Switch 54 is turned on before the fight, as the revive described above requires.
         e.script.setSwitch(54, true);
         fight(e.script, false, 1, new int[] { 2 }, 63, "树精挡住了去路！");
         return e;
      }

      /** Shown only while switch 5 is on and var 3 is at least 1 (page conditions). */
      static Event hidden() {
         Event e = new Event(16, 14, 14, 0, 10);
         e.sw = 5;
         e.countVar = 3;
         e.count = 1;
         e.script.text("开关5打开了，我才出现。");
         e.script.end();
         return e;
      }

      static List<Event> house() {
         List<Event> events = new ArrayList<>();
         // Returns to stage 0 at 12 27, one tile above the village door at 12 28.
         events.add(door(1, 6, 9, 0, 12, 27));
         Event memory = new Event(2, 6, 2, 0, 10);
         Script s = memory.script;
         int soft = s.hold();
         int l0 = s.at();
         // Moves to stage 2, the cutscene, passing tile 0 0 and B(-1).
         s.add(33, Z(true), I(2), I(0), I(0), B(-1));
         int l1 = s.end();
         int r0 = s.at();
         s.text("那就算了。");
         int r1 = s.end();
         s.set(soft, 3, "要回忆往事吗？", "回忆", I(l0), I(l1), "算了", I(r0), I(r1));
         s.end();
         events.add(memory);
         Event back = new Event(3, 9, 2, 0, 1);
         // 6 is the index the cutscene turns on with setSwitch(6, true) before moving back to this
         // house.
         back.flag = 6;
         back.script.text("你从回忆里回来了。");
         back.script.end();
         events.add(back);
         return events;
      }

      /** The cutscene: an animation (type 0) and a script with a fight of its own. */
      static byte[] cutscene() throws IOException {
         Script s = new Script();
         s.text("很久以前……");
         s.add(44, I(0), I(1), I(0));
         s.add(10, I(0xffffff), I(3));
         s.add(11, I(6), I(10));
         s.add(45, I(10));
         // Enemy 1 on backdrop 1, with the outcome in var 64; fight() puts its own end before the
         // commands below.
         fight(s, true, 1, new int[] { 1 }, 64, "回忆中的蛇妖出现了！");
         s.setSwitch(6, true);
         // Back to stage 1, the house, at tile 6 4, a floor tile inside its walls.
         s.add(33, Z(true), I(1), I(6), I(4), B(2));
         s.end();
         return bytes(out -> {
            // Byte 1 marks a cutscene and the next byte is animation type 0; 7 matches the
            // animation entry that pairs scene sprite 5 with the 120 by 120 image, and the script
            // follows.
            out.writeByte(1);
            out.writeByte(0);
            out.writeInt(7);
            s.write(out);
         });
      }
   }
}
