/*
 * Holds the game's shared state in public static fields that other classes read and write
 * directly, and moves that state to and from storage. Slot summaries go through loadSlots and
 * saveSlots, full saves through saveGame and loadGame, and all four use GameUtil.readWriteRecord,
 * which gives null when nothing is stored. init fills the database fields from a resource stream
 * in one fixed sequence, using the small count-prefixed readers at the end of the class. loadGame
 * needs roles to be set already, since the number of cards it reads comes from it. Every stream
 * format here is positional, so each reader must stay in step with its writer field by field.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Global game state, persisted in record stores: "RPGRecord" holds the four slot summaries and
 * "RPGRecord" plus the slot number holds that slot's full save.
 * It also holds the game's database, read once by init() from /database/d_d_data (written by
 * src/main/data/MakeData.java), and the reader of script arguments.
 */
public final class GameData {
   public static int level = 0;
   public static boolean soundOn = true;
   public static int coinCount;
   public static int stage;
   public static int[] variables;
   public static boolean[] clearedFlags;
   public static int mode;
   public static boolean fightPending;
   public static int loadSlot;
   public static TileMap tileMap;
   public static ObjectManager player;
   public static Stage music;
   /**
    * Parallel to cardOwned: loadGame sizes both to roles.length, and saveGame walks cards.length,
    * writing cardOwned at the same index.
    */
   public static EventSlot[] cards;
   public static boolean[] cardOwned;
   /**
    * itemCounts and equipCounts are saved with their lengths, so loadGame rebuilds them at
    * whatever size was saved.
    */
   public static int[] itemCounts;
   public static int[] equipCounts;
   public static int gold;
   public static ObjectList drawList = new ObjectList();
   /**
    * Static copies of the player's tile position and direction, set by loadGame right after it
    * restores the player.
    */
   public static int playerX;
   public static int playerY;
   public static int playerDirection;
   public static boolean shopOpen;
   public static boolean menuRequested;
   public static boolean dialogOpen;
   public static boolean choiceOpen;
   public static boolean softKeyChoice;
   public static boolean cameraPanning;
   public static boolean loaded;
   public static int timer;
   public static boolean freeControl = true;
   public static int fightShakeX;
   public static int fightShakeY;
   public static int marginX;
   public static int marginY;
   public static TextBox dialog;
   /**
    * Created with four entries by loadSlots; saveSlots reads all four, so loadSlots must have run
    * before it.
    */
   public static SaveSlot[] saveSlots;
   /** Walking speed of map actors, in pixels per tick. */
   public static int defaultSpeed;
   /** Ticks between two characters of a dialog. */
   public static int defaultDelay;
   /** Names of the equipment slots. */
   public static String[] slotNames;
   /** Names of the stats. */
   public static String[] statLabels;
   /** Face animations. */
   public static String[] faceNames;
   /**
    * Built by init, with each entry's index set to its position; clearCaches sizes
    * MediaLoader.animations from its length.
    */
   public static AnimationInfo[] animationData;
   public static MapConfig[] tilesets;
   /**
    * Its length decides how many cards loadGame reads from a save.
    */
   public static Role[] roles;
   public static Action[] skills;
   /** Items used up: name, text, kind, enabled (used up on use), index (icon), values (effect). */
   public static RecordData[] consumables;
   /** Items worn: name, text, kind (slot), index (icon), values (stat bonuses). */
   public static RecordData[] equipItems;
   public static Fighter[] fighters;
   public static EventGroup[] eventGroups;
   /**
    * startStage through stateCount, together with the two fields above, are the ten header ints
    * that init reads first, in this order.
    */
   public static int startStage;
   public static int startX;
   public static int startY;
   public static int startDirection;
   public static int startGold;
   public static int switchCount;
   public static int variableCount;
   public static int stateCount;

   /**
    * Always starts from four fresh SaveSlot objects. A missing record leaves all of them as
    * constructed, and a read failure leaves the slots not yet reached as constructed. Per slot the
    * record holds a presence flag and, only when it is set, a pixel count, that many ARGB ints,
    * then year, month, day, hour and minute.
    */
   public static void loadSlots() {
      saveSlots = new SaveSlot[4];

      for(int i = 0; i < 4; ++i) {
         saveSlots[i] = new SaveSlot();
      }

      byte[] data = GameUtil.readWriteRecord(true, null, "RPGRecord");

      try {
         if (data != null) {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);

            for(int i = 0; i < 4; ++i) {
               saveSlots[i].hasData = dis.readBoolean();
               if (saveSlots[i].hasData) {
                  // Despite the name this is a pixel count; saveSlots always writes 1024, which is
                  // the 32 by 32 thumbnail.
                  int width = dis.readInt();
                  int[] rgb = new int[width];

                  int j;
                  for(j = 0; j < rgb.length; ++j) {
                     rgb[j] = dis.readInt();
                  }

                  // processAlpha false makes the thumbnail opaque, whatever alpha the stored
                  // pixels carry.
                  saveSlots[i].image = Image.createRGBImage(rgb, 32, 32, false);
                  saveSlots[i].year = dis.readInt();
                  saveSlots[i].month = dis.readInt();
                  saveSlots[i].day = dis.readInt();
                  saveSlots[i].hour = dis.readInt();
                  saveSlots[i].minute = dis.readInt();
               }
            }

            dis.close();
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * The read order must match saveGame exactly, so a change to one needs the same change in the
    * other. variables, clearedFlags, player and the map engine's units must already exist. Their
    * lengths are not stored, so they must match the lengths used at save time.
    */
   public static void loadGame(int slot) {
      // A null result means no record is stored; it skips the whole load and leaves all state
      // unchanged.
      byte[] data = GameUtil.readWriteRecord(true, null, "RPGRecord" + slot);

      try {
         if (data != null) {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            // The card count comes from GameData.roles.length, not from the record. It must
            // equal the number of cards saved.
            cards = new EventSlot[GameData.roles.length];
            cardOwned = new boolean[GameData.roles.length];

            int i;
            int j;
            int k;
            // Each card is stored as owned flag, name and id, then length-prefixed flags and
            // skills, level and exp, then length-prefixed stats, equipIds and extraStats, and last
            // index and equipClass.
            for(i = 0; i < cards.length; ++i) {
               cardOwned[i] = dis.readBoolean();
               cards[i] = new EventSlot(0);
               cards[i].name = dis.readUTF();
               cards[i].id = dis.readInt();
               j = dis.readInt();
               cards[i].flags = new boolean[j];

               for(k = 0; k < j; ++k) {
                  cards[i].flags[k] = dis.readBoolean();
               }

               j = dis.readInt();
               cards[i].skills = new ObjectList();

               for(k = 0; k < j; ++k) {
                  // Skill ids are boxed because ObjectList holds objects; saveGame unboxes them
                  // with a cast to Integer.
                  cards[i].skills.add(new Integer(dis.readInt()));
               }

               cards[i].level = dis.readInt();
               cards[i].exp = dis.readInt();
               j = dis.readInt();
               cards[i].stats = new int[j];

               for(k = 0; k < j; ++k) {
                  cards[i].stats[k] = dis.readInt();
               }

               j = dis.readInt();
               cards[i].equipIds = new int[j];

               for(k = 0; k < j; ++k) {
                  cards[i].equipIds[k] = dis.readInt();
               }

               j = dis.readInt();
               cards[i].extraStats = new int[j];

               for(k = 0; k < j; ++k) {
                  cards[i].extraStats[k] = dis.readInt();
               }

               cards[i].index = dis.readInt();
               cards[i].equipClass = dis.readInt();
            }

            // i is reused here as the item count, with j and k as loop counters.
            i = dis.readInt();
            itemCounts = new int[i];

            for(j = 0; j < i; ++j) {
               itemCounts[j] = dis.readInt();
            }

            j = dis.readInt();
            equipCounts = new int[j];

            for(k = 0; k < j; ++k) {
               equipCounts[k] = dis.readInt();
            }

            gold = dis.readInt();

            for(k = 0; k < variables.length; ++k) {
               variables[k] = dis.readInt();
            }

            for(k = 0; k < clearedFlags.length; ++k) {
               clearedFlags[k] = dis.readBoolean();
            }

            coinCount = dis.readInt();
            stage = dis.readInt();
            // The actor loop below reads GameEngine.screen.actors only after setStage. It
            // therefore consumes one entry per actor of the screen current after this call, and
            // that count must match what saveGame wrote.
            GameEngine.setStage(stage);
            player.direction = dis.readInt();
            player.tileX = dis.readInt();
            player.tileY = dis.readInt();
            // The restored direction and tile are mirrored into the static copies.
            playerDirection = player.direction;
            playerX = player.tileX;
            playerY = player.tileY;

            for(k = 0; k < GameEngine.screen.actors.length; ++k) {
               GameEngine.screen.actors[k].disabled = dis.readBoolean();
               GameEngine.screen.actors[k].tileX = dis.readInt();
               GameEngine.screen.actors[k].tileY = dis.readInt();
               GameEngine.screen.actors[k].pixelX = dis.readInt();
               GameEngine.screen.actors[k].pixelY = dis.readInt();
               GameEngine.screen.actors[k].targetX = dis.readInt();
               GameEngine.screen.actors[k].targetY = dis.readInt();
            }

            // TextBox.defaultRows is the last field in the record.
            TextBox.defaultRows = dis.readInt();
            dis.close();
         }
      } catch (Exception e) {
         System.out.println("读取记录失败");
      }

   }

   /**
    * Writes the four summaries in the layout loadSlots reads. Each slot with hasData set needs an
    * image at least 32 by 32, since its pixels are read from the top-left corner.
    */
   public static void saveSlots() {
      try {
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(bos);

         for(int i = 0; i < 4; ++i) {
            dos.writeBoolean(saveSlots[i].hasData);
            if (saveSlots[i].hasData) {
               // 1024 is 32 by 32 pixels; getRGB with a scan length of 32 fills the buffer row by
               // row.
               int[] rgb = new int[1024];
               dos.writeInt(rgb.length);
               saveSlots[i].image.getRGB(rgb, 0, 32, 0, 0, 32, 32);

               for(int j = 0; j < rgb.length; ++j) {
                  dos.writeInt(rgb[j]);
               }

               dos.writeInt(saveSlots[i].year);
               dos.writeInt(saveSlots[i].month);
               dos.writeInt(saveSlots[i].day);
               dos.writeInt(saveSlots[i].hour);
               dos.writeInt(saveSlots[i].minute);
            }
         }

         // The byte array is taken before the stream is closed; readWriteRecord replaces the whole
         // store with it.
         GameUtil.readWriteRecord(false, bos.toByteArray(), "RPGRecord");
         dos.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Writes fields in the order loadGame reads them. The variables, clearedFlags and unit
    * sections carry no length prefix.
    */
   public static void saveGame(int slot) {
      try {
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(bos);

         int k;
         int i;
         for(k = 0; k < cards.length; ++k) {
            dos.writeBoolean(cardOwned[k]);
            dos.writeUTF(cards[k].name);
            dos.writeInt(cards[k].id);
            dos.writeInt(cards[k].flags.length);

            for(i = 0; i < cards[k].flags.length; ++i) {
               dos.writeBoolean(cards[k].flags[i]);
            }

            // skills.size is the list's own count, so exactly that many ids follow.
            dos.writeInt(cards[k].skills.size);

            for(i = 0; i < cards[k].skills.size; ++i) {
               dos.writeInt(((Integer)cards[k].skills.get(i)).intValue());
            }

            dos.writeInt(cards[k].level);
            dos.writeInt(cards[k].exp);
            dos.writeInt(cards[k].stats.length);

            for(i = 0; i < cards[k].stats.length; ++i) {
               dos.writeInt(cards[k].stats[i]);
            }

            dos.writeInt(cards[k].equipIds.length);

            for(i = 0; i < cards[k].equipIds.length; ++i) {
               dos.writeInt(cards[k].equipIds[i]);
            }

            dos.writeInt(cards[k].extraStats.length);

            for(i = 0; i < cards[k].extraStats.length; ++i) {
               dos.writeInt(cards[k].extraStats[i]);
            }

            dos.writeInt(cards[k].index);
            dos.writeInt(cards[k].equipClass);
         }

         dos.writeInt(itemCounts.length);

         for(k = 0; k < itemCounts.length; ++k) {
            dos.writeInt(itemCounts[k]);
         }

         dos.writeInt(equipCounts.length);

         for(k = 0; k < equipCounts.length; ++k) {
            dos.writeInt(equipCounts[k]);
         }

         dos.writeInt(gold);

         for(k = 0; k < variables.length; ++k) {
            dos.writeInt(variables[k]);
         }

         for(k = 0; k < clearedFlags.length; ++k) {
            dos.writeBoolean(clearedFlags[k]);
         }

         dos.writeInt(coinCount);
         dos.writeInt(stage);
         dos.writeInt(player.direction);
         dos.writeInt(player.tileX);
         dos.writeInt(player.tileY);

         // Actor entries carry no count; loadGame reads back one entry per actor of the screen it
         // has just set.
         for(i = 0; i < GameEngine.screen.actors.length; ++i) {
            dos.writeBoolean(GameEngine.screen.actors[i].disabled);
            dos.writeInt(GameEngine.screen.actors[i].tileX);
            dos.writeInt(GameEngine.screen.actors[i].tileY);
            dos.writeInt(GameEngine.screen.actors[i].pixelX);
            dos.writeInt(GameEngine.screen.actors[i].pixelY);
            dos.writeInt(GameEngine.screen.actors[i].targetX);
            dos.writeInt(GameEngine.screen.actors[i].targetY);
         }

         dos.writeInt(TextBox.defaultRows);
         // readWriteRecord recreates the store for this slot, so the previous save is replaced
         // rather than merged.
         GameUtil.readWriteRecord(false, bos.toByteArray(), "RPGRecord" + slot);
         dos.close();
      } catch (Exception e) {
         System.out.println("meicuncheng");
      }

   }

   /**
    * Reads the database resource in one fixed order: the ten header ints, three string tables,
    * then count-prefixed tables of animations, tilesets, roles, skills, consumables, equipment,
    * fighters and event groups. The layout must match the writer of the resource exactly. An
    * IOException stops reading, and the tables after that point keep their earlier values.
    */
   public static void init() {
      try {
         DataInputStream in = new DataInputStream(GameData.class.getResourceAsStream("/database/d_d_data"));
         defaultSpeed = in.readInt();
         defaultDelay = in.readInt();
         startStage = in.readInt();
         startX = in.readInt();
         startY = in.readInt();
         startDirection = in.readInt();
         startGold = in.readInt();
         switchCount = in.readInt();
         variableCount = in.readInt();
         stateCount = in.readInt();
         slotNames = readStrings(in);
         statLabels = readStrings(in);
         faceNames = readStrings(in);

         // The index comes from the position in the table, not from the data.
         animationData = new AnimationInfo[in.readInt()];
         for (int i = 0; i < animationData.length; ++i) {
            AnimationInfo a = animationData[i] = new AnimationInfo();
            a.index = i;
            a.resIndex = in.readInt();
            a.frames = readInts(in);
            a.offsetX = in.readInt();
            a.offsetY = in.readInt();
         }

         tilesets = new MapConfig[in.readInt()];
         for (int i = 0; i < tilesets.length; ++i) {
            MapConfig m = tilesets[i] = new MapConfig();
            m.hasMap = in.readBoolean();
            m.tilesetIndex = in.readInt();
            m.mapIndex = in.readInt();
            m.hasOverlay = in.readBoolean();
            m.overlayIndex = in.readInt();
            m.mapCols = in.readInt();
            m.mapRows = in.readInt();
            m.tileWidth = in.readInt();
            m.tileHeight = in.readInt();
         }

         roles = new Role[in.readInt()];
         for (int i = 0; i < roles.length; ++i) {
            Role r = roles[i] = new Role();
            r.name = in.readUTF();
            r.maxLevel = in.readInt();
            // levelValues is a row count followed by one length-prefixed int array per row.
            r.levelValues = new int[in.readInt()][];
            for (int s = 0; s < r.levelValues.length; ++s) {
               r.levelValues[s] = readInts(in);
            }
            r.expThresholds = readInts(in);
            r.learnLevels = readInts(in);
            r.skillIds = readInts(in);
            r.fixedSlots = readBooleans(in);
            r.equipIds = readInts(in);
            r.allowedEquips = new ObjectList();
            // allowedEquips is a count followed by that many length-prefixed int arrays, each
            // added as one element.
            for (int n = in.readInt(); n > 0; --n) {
               r.allowedEquips.add(readInts(in));
            }
            r.animation = in.readInt();
            r.inParty = in.readBoolean();
         }

         skills = new Action[in.readInt()];
         for (int i = 0; i < skills.length; ++i) {
            Action a = skills[i] = new Action();
            a.index = i;
            a.name = in.readUTF();
            a.desc = in.readUTF();
            a.kind = in.readInt();
            a.costs = readInts(in);
            a.animIndex = in.readInt();
         }

         consumables = readItems(in);
         equipItems = readItems(in);

         fighters = new Fighter[in.readInt()];
         for (int i = 0; i < fighters.length; ++i) {
            Fighter f = fighters[i] = new Fighter();
            // As with animations and skills, a fighter's id is its position in the table.
            f.id = i;
            f.name = in.readUTF();
            f.stats = readInts(in);
            // loadStats runs as soon as the stat array has been read, before the remaining fields.
            f.loadStats(f.stats);
            f.actionIds = readInts(in);
            f.equipDrops = readInts(in);
            f.equipDropFlags = readBooleans(in);
            f.itemDrops = readInts(in);
            f.itemDropFlags = readBooleans(in);
         }

         eventGroups = new EventGroup[in.readInt()];
         for (int i = 0; i < eventGroups.length; ++i) {
            eventGroups[i] = new EventGroup();
            eventGroups[i].commands = new ObjectProperty[in.readInt()];
            // Each command is its type int followed by its tagged arguments.
            for (int c = 0; c < eventGroups[i].commands.length; ++c) {
               ObjectProperty p = eventGroups[i].commands[c] = new ObjectProperty();
               p.type = in.readInt();
               p.args = readValue(in, p.type);
            }
         }

         in.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Lets go of the sprites loaded for the database's animations.
    */
   public static void clearCaches() {
      // The new array is all null and sized to animationData, so init must have run first.
      MediaLoader.animations = new Sprite[animationData.length];
   }

   /**
    * Reads the arguments of one command of the given type: a count, then each value behind a
    * tag byte (0 Integer, 1 Byte, 2 Boolean, 3 String). The tags make every command, the route
    * commands included, read the same way, so the type itself is not needed to decode them.
    */
   public static Object[] readValue(DataInputStream in, int type) throws IOException {
      Object[] args = new Object[in.readInt()];
      for (int i = 0; i < args.length; ++i) {
         // Tag 3 and any unknown tag are both read as a UTF string.
         switch (in.readByte()) {
         case 0:
            args[i] = new Integer(in.readInt());
            break;
         case 1:
            args[i] = new Byte(in.readByte());
            break;
         case 2:
            args[i] = new Boolean(in.readBoolean());
            break;
         default:
            args[i] = in.readUTF();
         }
      }

      return args;
   }

   /**
    * Reads a count-prefixed item table. The consumable and equipment tables share this layout,
    * with kind read as a single byte and values as a length-prefixed int array.
    */
   private static RecordData[] readItems(DataInputStream in) throws IOException {
      RecordData[] items = new RecordData[in.readInt()];
      for (int i = 0; i < items.length; ++i) {
         RecordData r = items[i] = new RecordData();
         r.name = in.readUTF();
         r.text = in.readUTF();
         r.kind = in.readByte();
         r.enabled = in.readBoolean();
         r.index = in.readInt();
         r.values = readInts(in);
      }

      return items;
   }

   /**
    * readInts, readBooleans and readStrings each read a count and then that many values; a count
    * of zero gives an empty array, not null.
    */
   private static int[] readInts(DataInputStream in) throws IOException {
      int[] values = new int[in.readInt()];
      for (int i = 0; i < values.length; ++i) {
         values[i] = in.readInt();
      }

      return values;
   }

   private static boolean[] readBooleans(DataInputStream in) throws IOException {
      boolean[] values = new boolean[in.readInt()];
      for (int i = 0; i < values.length; ++i) {
         values[i] = in.readBoolean();
      }

      return values;
   }

   private static String[] readStrings(DataInputStream in) throws IOException {
      String[] values = new String[in.readInt()];
      for (int i = 0; i < values.length; ++i) {
         values[i] = in.readUTF();
      }

      return values;
   }
}
