/**
 * Handles overlaps: category-4 sprites get flag 1 and their state applied as a powerup, while
 * category-1 walkers without flag 8 are reset, but only if this container has category 2.
 */
public final class GridContainer extends Sprite {
   public GridContainer(int id) {
      super(id, -1);
      super.collisionMask = 5;
   }

   public final boolean collidesWith(Sprite other) {
      if ((other.category & 4) != 0) {
         if (super.collidesWith(other)) {
            other.flags |= 1;
            // Without a screen the powerup is skipped, yet the hit still returns true.
            if (super.screen != null) {
               ((GameScreen)super.screen).applyPowerup(other.state);
            }

            return true;
         }
      } else if ((other.category & 1) != 0 && (super.category & 2) != 0 && (other.flags & 8) == 0 && super.collidesWith(other)) {
         ((Walker)other).reset();
         return true;
      }

      return false;
   }
}
