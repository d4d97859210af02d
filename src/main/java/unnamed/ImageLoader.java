/*
 * Loads images by path, either as plain resources or from a packed file, depending on a platform
 * mode read once from an application property. The mode is kept in a static field, so the first
 * call fixes it for later calls. Paths whose file name starts with an excepted prefix always load
 * plain. In modes 2 to 4, a failed packed load falls back to the plain path, so null means both
 * routes failed.
 */
package unnamed;

import cn.com.miremi.GameMIDlet;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageLoader extends Hashtable {
   
   private static final String propertyKey = new String(
                                             new byte[] { 80, 75, 71, 77, 79, 68, 69 });
   private static final String packPrefix = new String(new byte[]{ 105, 109, 103 });
   private static final String imageExtension = new String(new byte[] { 46, 112, 107, 103 });
   /**
    * Modes 1 to 4 pick the load route in loadImage and are set only by the property check below.
    */
   private static byte platformMode = 0; //0=未初始化
   
   public static Image loadImage(String imagePath) {
      Image image = null;
      //检测平台类型
      if (platformMode == 0) {
         //读取程序描述文件，判断当前度的设备是哪个平台.
         String mode = GameMIDlet.instance.getAppProperty(propertyKey);
         if (mode == null) {
            //默认平台
            platformMode = 1;
         } else {
            //根据第一个字符，设置platformMode
            switch (mode.charAt(0)) {
            case 'F':
               platformMode = 2;
               break;
            case 'A':
               platformMode = 3;
               break;
            case 'H':
               platformMode = 4;
               break;
            }
         }
      }
      // Excepted names always load as plain files.
      if (isExcepted(imagePath)) {
         //没有经过打包的图片
         image = loadPlain(imagePath);
      } else {
         //打包的图片
         switch (platformMode) {
         case 1:
            image = loadPlain(imagePath);
            break;
         case 2:
            image = loadPacked(imagePath, (byte) 2);
            if (image == null) {
                image = loadPlain(imagePath);
            }
            break;
         case 3:
            image = loadPacked(imagePath, (byte) 3);
            if (image == null) {
               image = loadPlain(imagePath);
            }
            break;
         case 4:
            image = loadPacked(imagePath, (byte) 4);
            if (image == null) {
               image = loadPlain(imagePath);
            }
            break;
         }
      }
      return image;
   }

   /**
    * Only the part after the last slash is compared, so /ui/qqlogo_big.png is excepted whatever
    * folder it is in.
    */
   private static boolean isExcepted(String resourceFilePath) {
      int offset = resourceFilePath.lastIndexOf('/');
      if (offset >= 0) {
         resourceFilePath = resourceFilePath.substring(offset + 1);
      }
      String[] exceptedPrefixes = new String[]{ "qqlogo", "dontpackagethisfile" };
      for (int index = 0; index < exceptedPrefixes.length; index++) {
         if (resourceFilePath.startsWith(exceptedPrefixes[index])) {
            return true;
         }
      }
      return false;
   }

   /**
    * An IOException is printed and turned into null, which callers treat as a failed load.
    */
   private static Image loadPlain(String imageFilePath) {
      try {
         return Image.createImage(imageFilePath);
      }catch (IOException e) {
         e.printStackTrace();
      }
      return null;
   }

   /**
    * Splits the path into a folder and a name, then looks the name up inside a packed file.
    * Strategy 2 gives one packed file per image, 3 one shared file per folder, and 4 one file per
    * folder and first letter of the name. Any other strategy, or a packed file that is not
    * present, gives null.
    */
   private static Image loadPacked(String resourceFilePath, byte u8PackageStrategy) {
      String packedFilePath;
      String name = null;
      int offset = resourceFilePath.lastIndexOf('/');
      // Searching from the last slash finds the dot of the file name rather than one in a folder
      // name. For example, /fight/cmdpad.png gives folder /fight/ and name cmdpad.
      int indexOfExtBeginning = resourceFilePath.indexOf('.', offset);
      String folder;
      if (offset >= 0) {
         name = resourceFilePath.substring(offset + 1, indexOfExtBeginning);
         folder = resourceFilePath.substring(0, offset + 1);
      } else {
         name = resourceFilePath.substring(0, indexOfExtBeginning);
         folder = "";
      }
      packedFilePath = null;
      switch (u8PackageStrategy) {

      case 2:
         packedFilePath = folder + name + imageExtension;
         break;
      case 3:
         packedFilePath = folder + packPrefix + imageExtension;
         break;
      case 4:
         char c = name.charAt(0);
         packedFilePath = folder + packPrefix + c + imageExtension;
         break;
      default:
         return null;
      }
      if (PngLoader.resourceExists(packedFilePath)) {
         PngLoader pl = new PngLoader(packedFilePath);
         return pl.loadImage(name);
      } else {
         return null;
      }
   }
}
