/**
 * Level-select panel: the cursor moves among a difficulty item (kind 10), a level item (kind 30)
 * and a start item (kind 40), left and right keys change the focused value, and select starts the
 * chosen level. Event 301 captures the label children by kind, event 0 sets the slot from the
 * app's current level, and refreshView rewrites a label only when its value differs from the
 * cached one. Events it does not consume go on to ActorSprite.
 */
public final class ControlPanel extends ActorSprite {
   /**
    * -1 forces the first refreshView to write the difficulty label.
    */
   private int lastDifficulty;
   /**
    * -1 makes the next refreshView reset selectedSlot to 0.
    */
   private int initState;
   /**
    * Slot 0 to 19; may point past the unlocked levels.
    */
   private int selectedSlot;
   private Creature difficultyLabel;
   private Creature levelNumberLabel;
   private Creature levelNameLabel;
   private Creature foundLabel;
   private Creature totalLabel;
   private Creature separatorLabel;
   private Sprite targetsCaption;
   private int lastSlot;
   private int lastFound;
   private int lastTotal;

   public ControlPanel() {
      super(28683);
      this.lastDifficulty = -1;
      this.initState = -1;
      this.lastSlot = -1;
      this.lastFound = -1;
      this.lastTotal = -1;
      RICApp.instance.endGame(0, 0);
   }

   /**
    * The labels must already be captured through event 301, since they are dereferenced here.
    */
   private final void refreshView() {
      RICApp app;
      if ((app = RICApp.instance).getDifficulty() != this.lastDifficulty) {
         this.lastDifficulty = app.getDifficulty();
         this.difficultyLabel.setId(RICApp.getDifficultyNameId(this.lastDifficulty));
      }

      if (this.initState == -1) {
         this.initState = 0;
         int firstSlot = 0;
         this.selectedSlot = 0;
         // lastSlot -1 forces the name and count labels to be rewritten below.
         this.lastSlot = -1;
      }

      int slot;
      // With getUnlockedLevels 3, slots 0 to 3 show the counters and slot 4 hides them.
      if ((slot = this.selectedSlot) <= app.getUnlockedLevels()) {
         this.foundLabel.flags |= 2;
         this.totalLabel.flags |= 2;
         this.separatorLabel.flags |= 2;
         this.targetsCaption.flags |= 2;
      } else {
         this.foundLabel.flags &= -3;
         this.totalLabel.flags &= -3;
         this.separatorLabel.flags &= -3;
         this.targetsCaption.flags &= -3;
      }

      if (this.selectedSlot != this.lastSlot) {
         this.lastSlot = this.selectedSlot;
         this.levelNameLabel.setId(RICApp.getLevelNameId(slot));
         // The number label is one-based.
         this.levelNumberLabel.setValue(slot + 1);
         int value;
         // Found is capped at the level's target count, so it never reads above total.
         if ((value = RICApp.min(app.getBestTargets(slot), app.getLevelTargets(slot))) != this.lastFound) {
            this.lastFound = value;
            this.foundLabel.setValue(this.lastFound);
         }

         if (app.getLevelTargets(slot) != this.lastTotal) {
            this.lastTotal = app.getLevelTargets(slot);
            this.totalLabel.setValue(this.lastTotal);
         }
      }
   }

   public final boolean handleEvent(Sprite source, int event, Object arg, int keys) {
      RICApp app = RICApp.instance;
      switch (event) {
         case 0:
            boolean forced = false;
            // Toggle 3 forces the unlock; on success the view is reset and refreshed, the slot
            // restored and refreshed again.
            if (RICApp.cheatToggles[2] || RICApp.cheatToggles[3]) {
               if (RICApp.cheatToggles[3]) {
                  forced = true;
               }

               if (app.unlockLevels(20, forced)) {
                  int savedSlot = this.selectedSlot;
                  this.initState = -1;
                  this.refreshView();
                  this.selectedSlot = savedSlot;
                  this.refreshView();
                  app.clearFlags(8);
               }

               RICApp.cheatToggles[2] = false;
               RICApp.cheatToggles[3] = false;
            }

            this.refreshView();
            // Current level, capped at the unlocked limit and wrapped into 0 to 19, e.g. level 25
            // with 30 unlocked gives 5.
            this.selectedSlot = RICApp.min(app.getLevel(), app.getUnlockedLevels()) % 20;
            this.refreshView();
            break;
         case 4:
            if (app.screenStack.size() > 0 && app.getTopScreen() == this) {
               Sprite focused = this.cursor;
               // Returning false skips ActorSprite's own back handling.
               if ((keys & 655360) != 0) {
                  app.clearPendingScreens();
                  app.pendingEvent = 2;
                  return false;
               }

               if ((keys & 266272) != 0) {
                  switch(focused.kind) {
                     case 40:
                        int slot;
                        if ((slot = this.selectedSlot) > app.getUnlockedLevels()) {
                           // A locked slot shows GameScene(179, ...) instead of starting.
                           app.pushScreen(new GameScene(179, -1, -1, -1));
                           return false;
                        }

                        app.startGame(slot);
                        app.clearPendingScreens();
                        app.pendingEvent = 1;
                        break;
                     default:
                        // On other items select acts like the step-forward key.
                        this.nextSprite();
                        this.refreshLinks();
                        this.flags &= -1572865;
                  }

                  return false;
               }

               // Left bits 8192 and 16 (keys -61 and 4): difficulty wraps 0 to 3, slot wraps 0 to
               // 19 and is stored with setLevel.
               if ((keys & 8208) != 0) {
                  int difficulty;
                  switch(focused.kind) {
                     case 10:
                        if ((difficulty = app.getDifficulty() - 1) < 0) {
                           difficulty = 3;
                        }

                        app.setDifficulty(difficulty);
                        break;
                     case 30:
                        this.selectedSlot--;
                        if (this.selectedSlot < 0) {
                           this.selectedSlot = 19;
                        }

                        app.setLevel(this.selectedSlot);
                  }

                  this.refreshView();
                  return false;
               }

               // Right bits 16384 and 64 (keys -62 and 6) wrap the other way: difficulty 3 to 0,
               // slot 19 to 0.
               if ((keys & 16448) != 0) {
                  int difficulty;
                  switch(focused.kind) {
                     case 10:
                        if ((difficulty = app.getDifficulty() + 1) >= 4) {
                           difficulty = 0;
                        }

                        app.setDifficulty(difficulty);
                        break;
                     case 30:
                        this.selectedSlot++;
                        if (this.selectedSlot >= 20) {
                           this.selectedSlot = 0;
                        }

                        app.setLevel(this.selectedSlot);
                  }

                  this.refreshView();
                  return false;
               }
            }
            // Keys not consumed above, such as the step keys, reach ActorSprite.
            break;
         case 301:
            Sprite child;
            // Kind 36 stays a plain Sprite; the others are cast to Creature for setId and
            // setValue.
            switch((child = (Sprite)arg).kind) {
               case 11:
                  this.difficultyLabel = (Creature)child;
                  break;
               case 31:
                  this.levelNumberLabel = (Creature)child;
                  break;
               case 32:
                  this.levelNameLabel = (Creature)child;
                  break;
               case 33:
                  this.foundLabel = (Creature)child;
                  break;
               case 34:
                  this.totalLabel = (Creature)child;
                  break;
               case 35:
                  this.separatorLabel = (Creature)child;
                  break;
               case 36:
                  this.targetsCaption = child;
            }
      }

      return super.handleEvent(source, event, arg, keys);
   }
}
