public final class GridContainer extends Sprite {
   public GridContainer(int id) {
      super(id, -1);
      super.layerMask = 5;
   }

   public final boolean tryAttach(Sprite other) {
      if ((other.collisionMask & 4) != 0) {
         if (super.tryAttach(other)) {
            other.flags |= 1;
            if (super.owner != null) {
               ((GameScreen)super.owner).handleAction(other.index);
            }

            return true;
         }
      } else if ((other.collisionMask & 1) != 0 && (super.collisionMask & 2) != 0 && (other.flags & 8) == 0 && super.tryAttach(other)) {
         ((Walker)other).reset();
         return true;
      }

      return false;
   }
}
