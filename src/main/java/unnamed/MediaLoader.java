/*
 * Loads images and sprites on demand from indexed resource archives and caches them in static
 * arrays. loadAll reads each image archive's leading count to size one cache array per field, and
 * sizes the sprite caches from GameData tables. It must run before getImage, getAnimation or
 * getFaceAnimation, which return null while their cache array is null. readEntry pulls one entry's
 * raw bytes out of an archive, and the getters decode those bytes on the first request for a slot
 * and return the stored object afterwards.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class MediaLoader {
    /**
     * Image caches, one per archive in mediaPaths, indexed by entry number; each slot stays null
     * until getImage decodes it.
     */
    public static Image[] anime;

    public static Image[] background;

    public static Image[] face;

    public static Image[] head;

    public static Image[] icon;

    public static Image[] tiles;

    /**
     * Sprite caches indexed by the caller's field number, sized by loadAll from
     * GameData.animationData and GameData.faceNames.
     */
    public static Sprite[] animations;

    public static Sprite[] faceAnimations;

    /**
     * The order fixes the field numbers used by getImage, allocateImages and getImageArray: 0 is
     * the anime archive and 5 the tiles archive.
     */
    public static final String[] mediaPaths = { "/media/m_g_anime",
            "/media/m_g_background", "/media/m_g_face", "/media/m_g_head",
            "/media/m_g_icon", "/media/m_g_tiles" };

    /**
     * An instance only triggers loadAll; every cache lives in static fields.
     */
    public MediaLoader() {
        loadAll();
    }

    /**
     * Clears all existing media resources and reinitializes the system.
     */
    public static void loadAll() {
        // Nulling first makes allocateImages size fresh arrays, so a reload drops every cached
        // image.
        anime = null;
        background = null;
        face = null;
        head = null;
        icon = null;
        tiles = null;
        int i = 0;
        DataInputStream ds;
        while (i < 6) { 
            try {
                ds = new DataInputStream(MediaLoader.class
                        .getResourceAsStream(mediaPaths[i]));
                // Only the header count is read here; entries are decoded lazily by getImage.
                int count = ds.readInt(); 
                allocateImages(i, count);
                ds.close();
            }
            catch (Exception ex) {
                // A failing archive is reported and its array stays null, so getImage returns null
                // for that field while the other archives still load.
                System.out.println("read_Uni_b_e error!" + ex.getMessage());
            }
            i++;
        }
        // Resetting the sprite caches discards every sprite loaded so far.
        animations = null;
        try {
                if (animations == null) {
                    animations = new Sprite[GameData.animationData.length];
                }
        }
        catch (Exception ex) {
            System.out.println("read_Uni_b_e error!" + ex.getMessage());
        }
        faceAnimations = null;
        try {
                if (faceAnimations == null) {
                    faceAnimations = new Sprite[GameData.faceNames.length];
                }
        }
        catch (Exception ex) {
            System.out.println("read_Uni_b_e error!" + ex.getMessage());
        }
    }

    /**
	 * Creates an <code>Image</code> object from the specified indexed resource file.
	 * 
	 * @param field The field to index from.
	 * @param resIndex The index of the resource file.
	 * @return The <code>Image</code> object stored at the specified index in the specified field.
	 */
	public static Image getImage(int field, int resIndex) {
		// get array of appropriate image type
		if (getImageArray(field) == null)
		    return null;
		// On the first request for this entry, its bytes are read, decoded and stored, so later
		// calls skip the resource read.
		if (getImageArray(field)[resIndex] == null) {
	        byte[] ba = readEntry(mediaPaths[field], resIndex);
		    getImageArray(field)[resIndex] = Image.createImage(ba, 0, ba.length);
			return getImageArray(field)[resIndex];
		}
		else {
	        return getImageArray(field)[resIndex];
		}
	}
        
        // Loads and caches a sprite from /media/m_d_anu with frames from /media/m_g_anime
        public static Sprite getAnimation(int field, int resIndex, int[] frames){
            if (animations == null) {
                    return null;
            }
            // The cache is keyed by field alone; resIndex and frames matter only on the first call
            // for that field.
            if (animations[field] == null) {
                byte[] ba = readEntry("/media/m_d_anu", resIndex);
                Image[] images = new Image[frames.length];
                for (int i=0;i < images.length; i++){  
                    // Each frame is read as a separate entry of the anime archive, not taken from
                    // the anime cache array.
                    byte[] frameData = readEntry("/media/m_g_anime", frames[i]);
                    images[i] = Image.createImage(frameData, 0, frameData.length);
                }    
                try{
                    DataInputStream ds = new DataInputStream(new ByteArrayInputStream(ba));
                    // If parsing throws, the slot stays null, so the next call for this field
                    // reads and parses again.
                    animations[field] = SpriteReader.readSprite(ds, images);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return animations[field];
            } else {
                return animations[field];
            }
        }
        
        // Loads and caches a sprite from /media/m_d_face with frames from /media/m_g_face
        public static Sprite getFaceAnimation(int field, int resIndex, int[] frames){
            if (faceAnimations == null) {
                    return null;
            }
            // Same scheme as getAnimation, keyed by field in faceAnimations, with frames read from
            // the face archive rather than the face cache.
            if (faceAnimations[field] == null) {
                byte[] ba = readEntry("/media/m_d_face", resIndex);

                Image[] images = new Image[frames.length];
                for (int i=0;i < images.length; i++){  
                    byte[] frameData = readEntry("/media/m_g_face", frames[i]);
                    images[i] = Image.createImage(frameData, 0, frameData.length);
                }    
                try{
                    DataInputStream ds = new DataInputStream(new ByteArrayInputStream(ba));
                    faceAnimations[field] = SpriteReader.readSprite(ds, images);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return faceAnimations[field];
            } else {
                return faceAnimations[field];
            }
        }
        
    /**
     * Archive layout as read here: a leading int, then 8-byte offset/length entries, with the data
     * offset counted from the end of the entry just read. On an exception the message is printed
     * and null is returned, or the buffer if it was already allocated.
     */
    public static byte[] readEntry(final String resPath, final int resIndex) {
    	DataInputStream dis = null;
        int offset = 0;
        int length = 0;
        byte[] ba = null;
        try {
            dis = new DataInputStream(MediaLoader.class.getResourceAsStream(resPath));
            dis.readInt();
            // each index entry is an offset/length pair of ints
            dis.skipBytes(resIndex << 3);
            offset = dis.readInt();
            length = dis.readInt();
            dis.skipBytes(offset);
            ba = new byte[length];
            dis.readFully(ba, 0, length);
            dis.close();
        }
        catch (Exception ex) {
            System.out.println("read_Uni_b_e error!" + ex.getMessage());
        }
        return ba;
    }

    /**
     * Sizes a field's array only while it is null; loadAll nulls all six first, so the count takes
     * effect there. Unknown fields are ignored.
     */
    private static void allocateImages(final int field, final int count) {
        switch (field) {
        case 0:
            if (anime == null) {
                anime = new Image[count];
            }
            break;
        case 1:
            if (background == null) {
                background = new Image[count];
            }
            break;
        case 2:
            if (face == null) {
                face = new Image[count];
            }
            break;
        case 3:
            if (head == null) {
                head = new Image[count];
            }
            break;
        case 4:
            if (icon == null) {
                icon = new Image[count];
            }
            break;
        case 5:
            if (tiles == null) {
                tiles = new Image[count];
            }
            break;
        }
    }

    /**
     * Maps a field number to its cache array; any number outside 0 to 5 gives null, which getImage
     * treats as nothing to load.
     */
    private static Image[] getImageArray(final int field) {
        switch (field) {
        case 0:
            return anime;
        case 1:
            return background;
        case 2:
            return face;
        case 3:
            return head;
        case 4:
            return icon;
        case 5:
            return tiles;
        }
        return null;
    }
}
