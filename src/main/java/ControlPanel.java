public final class ControlPanel extends ActorSprite {
   private int lastStage;
   private int initState;
   private int selectedSlot;
   private Creature titleLabel;
   private Creature dayLabel;
   private Creature monthLabel;
   private Creature hourLabel;
   private Creature minuteLabel;
   private Creature secondLabel;
   private Sprite cursorSprite;
   private int lastSlot;
   private int lastValueA;
   private int lastValueB;

   public ControlPanel() {
      super(28683);
      this.lastStage = -1;
      this.initState = -1;
      this.lastSlot = -1;
      this.lastValueA = -1;
      this.lastValueB = -1;
      RICApp.instance.endGame(0, 0);
   }

   private final void refreshView() {
      RICApp app;
      if ((app = RICApp.instance).getDifficulty() != this.lastStage) {
         this.lastStage = app.getDifficulty();
         this.titleLabel.setId(RICApp.getDifficultyNameId(this.lastStage));
      }

      if (this.initState == -1) {
         this.initState = 0;
         int firstSlot = 0;
         this.selectedSlot = 0;
         this.lastSlot = -1;
      }

      int slot;
      if ((slot = this.selectedSlot) <= app.getUnlockedLevels()) {
         this.hourLabel.flags |= 2;
         this.minuteLabel.flags |= 2;
         this.secondLabel.flags |= 2;
         this.cursorSprite.flags |= 2;
      } else {
         this.hourLabel.flags &= -3;
         this.minuteLabel.flags &= -3;
         this.secondLabel.flags &= -3;
         this.cursorSprite.flags &= -3;
      }

      if (this.selectedSlot != this.lastSlot) {
         this.lastSlot = this.selectedSlot;
         this.monthLabel.setId(RICApp.getLevelNameId(slot));
         this.dayLabel.setValue(slot + 1);
         int value;
         if ((value = RICApp.min(app.getBestTargets(slot), app.getLevelTargets(slot))) != this.lastValueA) {
            this.lastValueA = value;
            this.hourLabel.setValue(this.lastValueA);
         }

         if (app.getLevelTargets(slot) != this.lastValueB) {
            this.lastValueB = app.getLevelTargets(slot);
            this.minuteLabel.setValue(this.lastValueB);
         }
      }
   }

   public final boolean handleEvent(Sprite source, int event, Object arg, int keys) {
      RICApp app = RICApp.instance;
      switch (event) {
         case 0:
            boolean forced = false;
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
            this.selectedSlot = RICApp.min(app.getLevel(), app.getUnlockedLevels()) % 20;
            this.refreshView();
            break;
         case 4:
            if (app.screenStack.size() > 0 && app.getTopScreen() == this) {
               Sprite focused = ((SpriteLayer)this).cursor;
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
                           app.pushScreen(new GameScene(179, -1, -1, -1));
                           return false;
                        }

                        app.startGame(slot);
                        app.clearPendingScreens();
                        app.pendingEvent = 1;
                        break;
                     default:
                        this.nextSprite();
                        this.refreshLinks();
                        this.flags &= -1572865;
                  }

                  return false;
               }

               if ((keys & 8208) != 0) {
                  int language;
                  switch(focused.kind) {
                     case 10:
                        if ((language = app.getDifficulty() - 1) < 0) {
                           language = 3;
                        }

                        app.setDifficulty(language);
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

               if ((keys & 16448) != 0) {
                  int language;
                  switch(focused.kind) {
                     case 10:
                        if ((language = app.getDifficulty() + 1) >= 4) {
                           language = 0;
                        }

                        app.setDifficulty(language);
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
            break;
         case 301:
            Sprite child;
            switch((child = (Sprite)arg).kind) {
               case 11:
                  this.titleLabel = (Creature)child;
                  break;
               case 31:
                  this.dayLabel = (Creature)child;
                  break;
               case 32:
                  this.monthLabel = (Creature)child;
                  break;
               case 33:
                  this.hourLabel = (Creature)child;
                  break;
               case 34:
                  this.minuteLabel = (Creature)child;
                  break;
               case 35:
                  this.secondLabel = (Creature)child;
                  break;
               case 36:
                  this.cursorSprite = child;
            }
      }

      return super.handleEvent(source, event, arg, keys);
   }
}
