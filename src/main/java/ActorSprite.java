/*
 * Drives a menu-like layer: a cursor moves between child sprites on key events, a focus sprite and
 * marker sprites follow it, and a selection becomes a new screen pushed onto RICApp's screen
 * stack. handleEvent is the entry point: event 0 sets up focus and cursor, event 4 handles key
 * presses, event 5 ends auto-repeat, event 301 registers children, and events 1401 and 1602 return
 * from a dialog and from help pages. Key presses and update share the repeat bits 524288 and
 * 1048576 and tickTimer, and each cursor move is followed by refreshLinks so the highlights match.
 * levelId picks the action table: 4107 uses createMenuScreen, 8203 sets the language, 16395 uses
 * createSubScreen.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ActorSprite extends SpriteLayer {
   /**
    * Acts only when levelId is 11: time left before the layer closes itself, held at 10000 while
    * the canvas is hidden.
    */
   public int countdown;
   /**
    * Kind of the child the cursor jumps to on event 0; 0 leaves the cursor as it is.
    */
   public int targetKind;
   /**
    * Either a kind-100 child registered by event 301 or a kind-101 box created on event 0.
    */
   protected Sprite focusSprite;
   /**
    * Cursor kind at the last refreshLinks, or 0; its markers are the sprites at lastKind plus each
    * stepTable offset.
    */
   protected int lastKind;
   /**
    * Position of the shown help page within its table; one index shared by all three help tables.
    */
   private int subIndex;
   /**
    * Countdown to the next auto-repeat step: 400 after a press, then 200 per repeat.
    */
   protected int tickTimer;

   public ActorSprite(int id) {
      super(id);
      this.flags |= 32768;
      // Bit 2097152 makes the back-key branch of handleEvent remove the top screen after its
      // level-specific work.
      this.flags |= 2097152;
   }

   /**
    * Call after every cursor change so the focus sprite and markers follow the new cursor.
    */
   public final void refreshLinks() {
      Sprite current = super.cursor;
      int posX;
      int posY;
      if (this.focusSprite != null) {
         if (current != null) {
            this.focusSprite.flags |= 2;
            // The kind-101 box is stretched to the cursor's size and takes its position and depth;
            // any other focus sprite keeps its size and only moves.
            if (this.focusSprite.kind == 101) {
               this.focusSprite.setSize(current.width, current.height, 0);
               this.focusSprite.setPosition(current.posX, current.posY, current.depth);
               this.focusSprite.flags |= 2;
               this.resetFocus();
            } else {
               // With bit 134217728 the cursor's centre is used, e.g. left 4096 and width 8192
               // give 4096 + 4096 = 8192.
               if ((current.flags & 134217728) != 0) {
                  posX = current.left + (current.width >> 1);
                  posY = current.top + (current.height >> 1);
               } else {
                  posX = current.posX;
                  posY = current.posY;
               }

               this.focusSprite.setPosition(posX, posY, this.focusSprite.depth);
            }
         } else {
            // No cursor: clear bit 2, the same bit the marker loops below clear to hide.
            this.focusSprite.flags &= -3;
         }
      }

      // hide the markers of the previously focused kind, then show those of the new one
      if (this.lastKind != 0) {
         // step runs 3, 2, 1, 0, so four stepTable offsets are tried; absent markers are skipped.
         int step = 4;

         while(--step >= 0) {
            Sprite marker;
            if ((marker = this.findSprite(this.lastKind + stepTable[step])) != null) {
               marker.flags &= -3;
            }
         }
      }

      if (current != null) {
         this.lastKind = current.kind;
      } else {
         this.lastKind = 0;
      }

      if (this.lastKind != 0) {
         int step = 4;

         while(--step >= 0) {
            Sprite marker;
            if ((marker = this.findSprite(this.lastKind + stepTable[step])) != null) {
               marker.flags |= 2;
            }
         }
      }

   }

   public void performAction(int action) {
      Composite screen = null;
      // Clears both repeat bits (1572864 = 524288 + 1048576) so a held key stops stepping once an
      // action runs.
      this.flags &= -1572865;
      switch(super.levelId) {
         case 4107:
            screen = createMenuScreen(action);
            break;
         case 8203:
            // Values 1 to 5 select a language; anything else only saves. Both paths close this
            // layer and then show Winch(246, 245) if saveRecord fails, or post pending event 7.
            if (action < 1 || action > 5) {
               action = -1;
               if (!RICApp.getInstance().saveRecord()) {
                  screen = new Winch(246, 245);
               } else {
                  RICApp.getInstance().pendingEvent = 7;
               }
            } else {
               RICApp.getInstance().setLanguage(action);
               RICApp.getInstance().applyLanguage();
               RICApp.softKeyLocked = false;
               action = -1;
               if (!RICApp.getInstance().saveRecord()) {
                  screen = new Winch(246, 245);
               } else {
                  RICApp.getInstance().pendingEvent = 7;
               }
            }
            break;
         case 16395:
            screen = this.createSubScreen(action);
      }

      // Removing before pushing makes a returned screen replace this layer; -1 also arrives from
      // handleEvent when there is no cursor.
      if (action == -1) {
         RICApp.instance.removeTopScreen();
      }

      if (screen != null) {
         RICApp.instance.pushScreen(screen);
      }

   }

   /**
    * Stores the action as pendingTarget; actions 1 and 4 are handled in place and return null, as
    * do unknown actions.
    */
   private static Composite createMenuScreen(int action) {
      RICApp app;
      (app = RICApp.instance).pendingTarget = action;
      switch(action) {
         case 1:
            RICApp.soundIndex = -1;
            app.clearPendingScreens();
            app.pendingEvent = 4;
            break;
         case 2:
            return new PaddleEventHandler();
         case 3:
            return new ActorSprite(16395);
         case 4:
            // Kind 4 is the child that event 301 hides when catalogUrl is null.
            app.openUrl(app.catalogUrl);
      }

      return null;
   }

   /**
    * Actions 4 to 6 start paging a help table at its first entry, passing this layer so event 1602
    * comes back here; a table whose first entry is negative yields null.
    */
   private final Composite createSubScreen(int action) {
      switch(action) {
         case 1:
            return new Winch(251, 250);
         case 2:
            return new Winch(185, 25);
         case 3:
            return new Winch(183, 26);
         case 4:
            if (Tables.brickHelpPages[0] >= 0) {
               this.subIndex = 0;
               return new Winch(Tables.brickHelpPages[0], this);
            }
            break;
         case 5:
            if (Tables.pickupHelpPages[0] >= 0) {
               this.subIndex = 0;
               return new Winch(Tables.pickupHelpPages[0], this);
            }
            break;
         case 6:
            if (Tables.tipsHelpPages[0] >= 0) {
               this.subIndex = 0;
               return new Winch(Tables.tipsHelpPages[0], this);
            }
            break;
         case 7:
            return new Winch(182, 27);
      }

      return null;
   }

   /**
    * Checks brick, pickup, then tips; each table must end with a negative entry, which stops its
    * scan. Null if no table holds the id.
    */
   private static int[] findTable(int id) {
      int index;
      for(index = 0; Tables.brickHelpPages[index] >= 0; ++index) {
         if (Tables.brickHelpPages[index] == id) {
            return Tables.brickHelpPages;
         }
      }

      for(index = 0; Tables.pickupHelpPages[index] >= 0; ++index) {
         if (Tables.pickupHelpPages[index] == id) {
            return Tables.pickupHelpPages;
         }
      }

      for(index = 0; Tables.tipsHelpPages[index] >= 0; ++index) {
         if (Tables.tipsHelpPages[index] == id) {
            return Tables.tipsHelpPages;
         }
      }

      return null;
   }

   public void update(int elapsed) {
      // While the canvas is hidden countdown is reset each update, so the wait counts from when it
      // is shown again; a countdown of 0 stays idle.
      if (super.levelId == 11) {
         if (!((Displayable)RICApp.instance.canvas).isShown()) {
            this.countdown = 10000;
         }

         if (this.countdown > 0) {
            this.countdown -= elapsed;
            if (this.countdown <= 0) {
               RICApp.instance.pendingEvent = 2;
               RICApp.instance.removeTopScreen();
            }
         }
      }

      // A held direction steps on press, again after 400, then every 200, e.g. elapsed 100 per
      // update gives steps at 0, 400, 600, 800.
      if ((this.flags & 1572864) != 0) {
         this.tickTimer -= elapsed;
         if (this.tickTimer <= 0) {
            this.tickTimer = 200;
            if ((this.flags & 1048576) != 0) {
               this.previousSprite();
            } else if ((this.flags & 524288) != 0) {
               this.nextSprite();
            }

            this.refreshLinks();
         }
      }

      super.update(elapsed);
   }

   public boolean handleEvent(Sprite source, int event, Object arg, int keys) {
      RICApp app = RICApp.instance;
      switch(event) {
         case 0:
            // The focus box is only created when there are children; kind 101 makes refreshLinks
            // resize it to the cursor.
            if (super.activeSprites != null && super.activeSprites.size() > 0) {
               if (this.focusSprite == null) {
                  this.focusSprite = new Sprite(0, 0, 1, 1);
                  this.focusSprite.kind = 101;
                  this.addChild(this.focusSprite);
               }

               if (this.targetKind != 0) {
                  // Scanning from the end means that among duplicates the highest-indexed child of
                  // targetKind wins.
                  for(int index = super.activeSprites.size(); --index >= 0; ) {
                     Sprite candidate = (Sprite)super.activeSprites.elementAt(index);
                     if (candidate.kind == this.targetKind) {
                        super.cursor = candidate;
                        break;
                     }
                  }
               }
            }

            // No break: event 0 falls into case 7 and also clears the repeat bits.
            this.refreshLinks();
         case 7:
            this.flags &= -1572865;
            break;
         case 4:
            if (app.screenStack.size() > 0 && app.getTopScreen() == this) {
               // Bits 65536 and 256 (keys -60 and 8 in GameCanvas) step forward, 32768 and 4 (-59
               // and 2) step back; each sets its repeat bit for update.
               if ((keys & 65792) != 0) {
                  this.nextSprite();
                  this.refreshLinks();
                  this.flags |= 524288;
                  this.tickTimer = 400;
               } else if ((keys & 32772) != 0) {
                  this.previousSprite();
                  this.refreshLinks();
                  this.flags |= 1048576;
                  this.tickTimer = 400;
               } else if ((keys & 266272) != 0) {
                  // Select bits are 262144, 4096 and 32. Bit 262144 is ignored on level 40971, on
                  // level 20491 with startX 12, and on level 20491 whenever RICApp.lastEventBits
                  // holds it.
                  if (super.levelId == 11) {
                     app.setFlags(1);
                     app.pendingEvent = 2;
                     app.removeTopScreen();
                  } else if (!(super.levelId == 40971 && (keys & 262144) != 0
                        || super.levelId == 20491 && ((SlotLayout)this).startX == 12 && (keys & 262144) != 0
                        || super.levelId == 20491 && (RICApp.lastEventBits & 262144) != 0)) {
                     this.performAction(super.cursor != null ? super.cursor.kind : -1);
                  }
               } else if ((keys & 655360) != 0) {
                  // Back bits are 524288 and 131072; level 11 clears app flag 1 where select sets
                  // it.
                  if (super.levelId == 11) {
                     app.clearFlags(1);
                     app.pendingEvent = 2;
                     app.removeTopScreen();
                  } else {
                     // Level 4107 asks first with a SlotLayout (startX 14, slots 15 and 16)
                     // answered through event 1401; returning false keeps this layer open.
                     if (super.levelId == 4107) {
                        SlotLayout confirm;
                        (confirm = new SlotLayout(24587, 14, this)).addSlotById(15, 15);
                        confirm.addSlotById(16, 16);
                        app.pushScreen(confirm);
                        return false;
                     }

                     if (super.levelId == 20491 && ((SlotLayout)this).startX == 12) {
                        RICApp.getInstance().showSprites = true;
                     }
                  }

                  if ((this.flags & 2097152) != 0) {
                     RICApp.instance.removeTopScreen();
                  }
               }
            }
            break;
         case 5:
            if ((keys & 65792) != 0) {
               this.flags &= -524289;
            } else if ((keys & 32772) != 0) {
               this.flags &= -1048577;
            }
            break;
         case 301:
            // A kind-100 child becomes the focus sprite, which refreshLinks only moves.
            if (((Sprite)arg).kind == 100) {
               this.focusSprite = (Sprite)arg;
            }

            Sprite child = (Sprite)arg;
            if (super.levelId == 4107) {
               switch(child.kind) {
                  case 4:
                     // With no catalog URL the kind-4 item is hidden, and a non-zero state also
                     // gives it bit 16.
                     if (child.state != 0) {
                        if (RICApp.getInstance().catalogUrl == null) {
                           child.flags |= 16;
                           child.flags &= -3;
                        }
                     } else if (RICApp.getInstance().catalogUrl == null) {
                        child.flags &= -3;
                     }
                  default:
               }
            }
            break;
         case 1401:
            // Startx 14 is the confirm dialog from level 4107: slot 15 sets showingSplash and
            // clears pending screens, slot 16 closes the dialog. Every 1401 then returns via
            // super, never reaching case 1602.
            switch(((SlotLayout)source).startX) {
               case 14:
                  switch(keys) {
                     case 15:
                        RICApp.showingSplash = true;
                        app.clearPendingScreens();
                        break;
                     case 16:
                        app.removeTopScreen();
                  }
               default:
                  return super.handleEvent(source, event, arg, keys);
            }
         case 1602:
            if (app.screenStack.size() > 0 && app.getTopScreen() == arg) {
               if ((keys & 655360) != 0) {
                  app.removeTopScreen();
               } else {
                  Winch current;
                  int[] table;
                  if ((table = findTable((current = (Winch)arg).levelId)) != null) {
                     Winch next;
                     // Forward keys (332064 = 262144 + 65536 + 4096 + 256 + 32) advance only while
                     // the next entry is not the negative end, e.g. table {a, b, -1} at subIndex 1
                     // stays on b.
                     if ((keys & 332064) != 0) {
                        if (table[this.subIndex + 1] >= 0) {
                           next = new Winch(table[this.subIndex + 1], this);
                           ++this.subIndex;
                           app.removeTopScreen();
                           app.pushScreen(next);
                        }
                     } else if ((keys & 32772) != 0 && this.subIndex > 0) {
                        next = new Winch(table[this.subIndex - 1], this);
                        --this.subIndex;
                        app.removeTopScreen();
                        app.pushScreen(next);
                     }
                  }
               }
            }
      }

      return super.handleEvent(source, event, arg, keys);
   }

   public final void paintHighlight(Graphics graphics, Sprite sprite) {
      // Addition binds before the shift: sprite offset plus layer position, both with 12
      // fractional bits, becomes pixels, e.g. 40960 + 8192 >> 12 = 12.
      int left = sprite.left + super.posX >> 12;
      int top = sprite.top + super.posY >> 12;
      int width = sprite.width >> 12;
      int height = sprite.height >> 12;
      graphics.setColor(1316468);
      graphics.fillRect(left, top, width, height);
      // The two-pixel bands are drawn only above 4 pixels of height so they cannot overlap.
      if (height > 4) {
         graphics.setColor(2172876);
         graphics.fillRect(left, top, width, 2);
         graphics.fillRect(left, top + height - 2, width, 2);
      }

      super.paintHighlight(graphics, sprite);
   }
}
