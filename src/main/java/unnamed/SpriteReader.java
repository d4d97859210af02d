/*
 * Parses a binary sprite description into a Sprite. After a header come counted sections of
 * fixed-size records, each flattened into a short or int array with a fixed stride. The caller's
 * images are kept for each action slot that is non-null. The stream is closed whether parsing
 * succeeds or fails, and read errors are rethrown. Once reading is done, a bounding box is
 * computed for each frame from its module records and the pose sizes they point to.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class SpriteReader {
   
   public static Sprite readSprite(DataInputStream dis, Image[] imgs) throws Exception {
       DataInputStream in = dis;
       ObjectList images = new ObjectList();
       Sprite s = new Sprite();
       short[] colors;
       short[] polyBuff;
       short[] moduleBuff;
       short[] frameBuff;
       short[] posesBuff;
       short[] frameModuleIndexBuff;
       int[] hitRectBuff;
       int[] ckRectBuff;
       int[] ckPointBuff;
       int[] attackRectBuff;
       short[] bounds;
       try {
           dis.readShort();
           dis.readUTF();
           // The count is a signed byte, and each entry is two shorts.
           int j = dis.readByte();
           colors = new short[j << 1];
           for (int i = 0; i < j; i++) {
               colors[2 * i] = dis.readShort();
               colors[2 * i + 1] = dis.readShort();
           }
           j = dis.readShort();
           // Four values per record. The second is read as a byte and widened to short.
           polyBuff = new short[j * 4];
           for (int i = 0; i < j; i++) {
               polyBuff[4 * i] = dis.readShort();
               polyBuff[4 * i + 1] = dis.readByte();
               polyBuff[4 * i + 2] = dis.readShort();
               polyBuff[4 * i + 3] = dis.readShort();
           }
           j = dis.readShort();
           // This length is a count of values, not records. It must equal four times the sum of
           // every frame's module count, because each module fills four slots.
           moduleBuff = new short[j];
           j = dis.readShort();
           frameBuff = new short[j << 1];
           int v = 0;
           for (int i = 0; i < j; i++) {
               // frameBuff keeps the first and last moduleBuff index of each frame. A first frame
               // with 2 modules gives 0 and 7, and a frame with no modules gives last = first - 1.
               frameBuff[2 * i] = (short) v;
               int k = dis.readShort();
               for (int l = 0; l < k; l++) {
                   moduleBuff[v++] = dis.readShort();
                   moduleBuff[v++] = dis.readShort();
                   moduleBuff[v++] = dis.readShort();
                   moduleBuff[v++] = dis.readByte();
               }
               frameBuff[2 * i + 1] = (short) (v - 1);
           }
           j = dis.readShort();
           int k = dis.readByte();
           // j is the total number of poses across all actions, and k, a byte, is the number of
           // actions. j must be at least the sum of the per-action frame counts.
           posesBuff = new short[j << 2];
           v = 0;
           short[] actionFramesBuff = new short[k];
           int startFrame = 0;
           for (int i = 0; i < k; i++) {
               actionFramesBuff[i] = (short) startFrame;
               int frameCount = dis.readShort();
               for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
                   posesBuff[v++] = dis.readShort();
                   posesBuff[v++] = dis.readShort();
                   posesBuff[v++] = dis.readShort();
                   posesBuff[v++] = dis.readShort();
               }
               startFrame += frameCount;
               // imgs needs at least k entries. Null slots are skipped, so s.images can be shorter
               // than k, with later images moved to lower indexes.
               if (imgs[i] != null) {
                   images.add(imgs[i]);
               }
           }
           j = dis.readShort();
           // Hit and attack rects are four shorts plus an int, five slots each. Check rects and
           // points are two shorts plus an int, three slots each.
           hitRectBuff = new int[j * 5];
           for (int i = 0; i < j; i++) {
               hitRectBuff[5 * i] = dis.readShort();
               hitRectBuff[5 * i + 1] = dis.readShort();
               hitRectBuff[5 * i + 2] = dis.readShort();
               hitRectBuff[5 * i + 3] = dis.readShort();
               hitRectBuff[5 * i + 4] = dis.readInt();
           }
           
           j = dis.readShort();
           ckRectBuff = new int[j * 3];
           for (int i = 0; i < j; i++) {
               ckRectBuff[3 * i] = dis.readShort();
               ckRectBuff[3 * i + 1] = dis.readShort();
               ckRectBuff[3 * i + 2] = dis.readInt();
           }
           j = dis.readShort();
           ckPointBuff = new int[j * 3];
           for (int i = 0; i < j; i++) {
               ckPointBuff[3 * i] = dis.readShort();
               ckPointBuff[3 * i + 1] = dis.readShort();
               ckPointBuff[3 * i + 2] = dis.readInt();
           }
           j = dis.readShort();
           attackRectBuff = new int[j * 5];
           for (int i = 0; i < j; i++) {
               attackRectBuff[5 * i] = dis.readShort();
               attackRectBuff[5 * i + 1] = dis.readShort();
               attackRectBuff[5 * i + 2] = dis.readShort();
               attackRectBuff[5 * i + 3] = dis.readShort();
               attackRectBuff[5 * i + 4] = dis.readInt();
           }
           j = dis.readShort();
           frameModuleIndexBuff = new short[j << 1];
           for (int i = 0; i < j; i++) {
               frameModuleIndexBuff[2 * i] = dis.readShort();
               frameModuleIndexBuff[2 * i + 1] = dis.readShort();
           }
       } catch (Exception e) {
           // The stream is rethrown unchanged, and finally closes the caller's stream on every
           // path, so it can't be read afterwards.
           throw e;
       } finally {
           if (in != null) in.close();
       }
       // 计算每一帧的包围盒
       int frames = frameBuff.length >> 1;
       bounds = new short[frames << 2];
       // Each frame's modules are merged into one box, skipping modules whose flag has bit 0 set.
       // A module's width and height come from the pose its first value indexes. Boxes are stored
       // as x, y, width, height.
       for (int frameIndex = 0; frameIndex < frames; frameIndex++) {
           int minX = 0;
           int minY = 0;
           int maxX = 0;
           int maxY = 0;
           boolean isFirst = true;
           int begin = frameBuff[frameIndex << 1];
           int end = frameBuff[1 + (frameIndex << 1)];
           if (end > begin) {
               // end - begin + 1 is four times the module count, so begin 8 and end 15 give 2
               // modules. If every module is skipped, the box stays 0, 0, 0, 0.
               int rectCount = (end - begin + 1) >> 2;
               for (int r = 0; r < rectCount; r++) {
                   short attackAttribute = moduleBuff[(r << 2) + begin + 3];
                   if ((attackAttribute & 1) == 1) {
                       continue;
                   }
                   int w = moduleBuff[(r << 2) + begin];
                   int x = moduleBuff[(r << 2) + begin + 1];
                   int y = moduleBuff[(r << 2) + begin + 2];
                   // For example, x -10 with pose width 30 gives right 20, narrowed to short like
                   // the stored values.
                   int right = (short) (x + posesBuff[2 + (w << 2)]);
                   int bottom = (short) (y + posesBuff[3 + (w << 2)]);
                   if (isFirst) {
                       isFirst = false;
                       minX = x;
                       minY = y;
                       maxX = right;
                       maxY = bottom;
                   } else {
                       if (x < minX) {
                           minX = x;
                       }
                       if (y < minY) {
                           minY = y;
                       }
                       if (right > maxX) {
                           maxX = right;
                       }
                       if (bottom > maxY) {
                           maxY = bottom;
                       }
                   }
               }
               bounds[frameIndex << 2] = (short) minX;
               bounds[1 + (frameIndex << 2)] = (short) minY;
               bounds[2 + (frameIndex << 2)] = (short) (maxX - minX);
               bounds[3 + (frameIndex << 2)] = (short) (maxY - minY);
           } else {
               // An empty frame gets width and height -1, with x and y left at 0.
               bounds[2 + (frameIndex << 2)] = -1;
               bounds[3 + (frameIndex << 2)] = -1;
           }
       }
       // The Sprite field names differ from the local names: colors go to imageClips, the
       // four-value records to actions, poses to clips, and the last pairs to steps.
       s.images = images.toArray();
       s.imageClips = colors;
       s.actions = polyBuff;
       s.modules = moduleBuff;
       s.clips = posesBuff;
       s.frames = frameBuff;
       s.hitBoxes = hitRectBuff;
       s.rects = ckRectBuff;
       s.points = ckPointBuff;
       s.attackRects = attackRectBuff;
       s.steps = frameModuleIndexBuff;
       s.bounds = bounds;
       return s;
   }
   
}
