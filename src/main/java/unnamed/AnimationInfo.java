/*
 * A field-only database record tying one animation to its sprite resource, its frame list and its
 * emoticon placement.
 */
package unnamed;

/**
 * One animation of the database: sprite resIndex of /media/m_d_anu drawn with the given frames of
 * /media/m_g_anime. index is its own place in GameData.animationData, which is also its slot in
 * the sprite cache; offsetX/offsetY place it over an actor when shown as an emoticon.
 */
public final class AnimationInfo {
   public int index;
   public int resIndex;
   public int[] frames;
   public int offsetX;
   public int offsetY;
}
