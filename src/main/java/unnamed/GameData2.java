package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The game's database, read once by init() from /database/d_d_data (written by
 * src/main/data/MakeData.java), and the reader of script arguments.
 */
public final class GameData2 {
   /** Walking speed of map actors, in pixels per tick. */
   public static int defaultSpeed;
   /** Ticks between two characters of a dialog. */
   public static int defaultDelay;
   /** Names of the equipment slots. */
   public static String[] statNames;
   /** Names of the stats. */
   public static String[] statLabels;
   /** Face animations. */
   public static String[] faceNames;
   public static AnimationInfo[] animationData;
   public static MapConfig[] tilesets;
   public static Role[] roles;
   public static Action[] skills;
   /** Items used up: name, text, kind, enabled (used up on use), index (icon), values (effect). */
   public static RecordData[] consumables;
   /** Items worn: name, text, kind (slot), index (icon), values (stat bonuses). */
   public static RecordData[] equipItems;
   public static Fighter[] fighters;
   public static EventGroup[] eventGroups;
   public static int startStage;
   public static int startX;
   public static int startY;
   public static int startDirection;
   public static int startGold;
   public static int switchCount;
   public static int variableCount;
   public static int stateCount;

   public static void init() {
      try {
         DataInputStream in = new DataInputStream(GameData2.class.getResourceAsStream("/database/d_d_data"));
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
         statNames = readStrings(in);
         statLabels = readStrings(in);
         faceNames = readStrings(in);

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
            f.id = i;
            f.name = in.readUTF();
            f.stats = readInts(in);
            f.loadStats(f.stats);
            f.actionIds = readInts(in);
            f.skillIds = readInts(in);
            f.skillFlags = readBooleans(in);
            f.itemIds = readInts(in);
            f.itemFlags = readBooleans(in);
         }

         eventGroups = new EventGroup[in.readInt()];
         for (int i = 0; i < eventGroups.length; ++i) {
            eventGroups[i] = new EventGroup();
            eventGroups[i].commands = new ObjectProperty[in.readInt()];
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
