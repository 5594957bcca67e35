/**
 * Drives a menu screen with two on/off items and a quit option, mirroring two application flags.
 * Events 0 and 7 set the sprites 1002 and 1004 to id 11 when flag 1 or 8 is set and to id 10 when
 * it is clear. Event 4 acts on the item under the cursor: the two toggles flip their flag and id,
 * and item 6 pushes a two-choice dialog. Event 1401 carries the dialog's answer back here. Every
 * path except a successful shutdown ends in the superclass handler.
 */
public final class PaddleEventHandler extends ActorSprite  {

	public PaddleEventHandler() {
		super(12299);
	}

	@Override
	public boolean handleEvent(Sprite s, int id, Object data, int val){
		RICApp app = RICApp.instance;
		switch (id) {
			case 0:
			case 7:
				{
					// show the current state of both toggles
					Creature leftToggle = (Creature) findSprite(1002);
					if(leftToggle != null){
						if(app.hasFlag(1)){
							leftToggle.setId(11);
						}else{
							leftToggle.setId(10);
						}
					}

					Creature rightToggle = (Creature) findSprite(1004);
					if(rightToggle != null){
						if(app.hasFlag(8)){
							rightToggle.setId(11);
						}else{
							rightToggle.setId(10);
						}
					}
				}
				break;

			case 4:
				// Input only counts while this handler is on top of the screen stack. The cursor's
				// kind picks the item, and the sprite with id kind + 1000 shows that item's state.
				if(app.screenStack.size() > 0 && app.getTopScreen() == this){
					Sprite cursorSprite = this.cursor;
					int id2 = cursorSprite.kind;
					
					Creature paddle = (Creature)findSprite(id2+1000);
					switch(id2){

					case 2:
						// Only presses whose val shares a bit with this mask flip the toggle. The
						// sound plays only when flag 1 is being set.
						if((val & 0x47070) != 0){
							if(paddle != null){
								if(app.hasFlag(1)){
									paddle.setId(10);
									app.clearFlags(1);
								}else{
									paddle.setId(11);
									app.setFlags(1);
									app.playSound(0);
								}
							}
						}
						break;
					
					case 4:		
						if((val & 0x47070) != 0){
							if(paddle != null){
								if(app.hasFlag(8)){
									paddle.setId(10);
									app.clearFlags(8);
								}else{
									paddle.setId(11);
									app.setFlags(8);
								}
							}
						}
						break;
						
					case 6:
						if((val & 0x41020) != 0){							
							// ask before quitting
							SlotLayout confirm = new SlotLayout(
									24587,
									257,
									this
									);
							// Slot ids 15 and 16 come back as val in event 1401. The dialog is
							// recognised there by its startX of 257.
							confirm.addSlotById(15, 15);
							confirm.addSlotById(16, 16);
							app.pushScreen(confirm);
						}
						break;
						
					}
				}
				break;
				
			case 1401:
				SlotLayout sl = (SlotLayout)s;
				switch (sl.startX) {
				case 257:
					switch (val) {
					case 15:
						RICApp.showingSplash = true;
						app.removeTopScreen();
						RICApp.getInstance().setLanguage(0);
						RICApp.getInstance().saveRecord();
						
						// If shutdown throws, the case breaks and the event still goes to the
						// superclass. Returning false skips it only when shutdown succeeds.
						try {
							app.destroyApp(true);
							app.notifyDestroyed();
							return false;
						} catch (Exception e) {
							// fall back to the default handling
						}
						break;
					case 16:
						app.removeTopScreen();
						break;
					}
					break;
				}
				break;
		}
		
		return super.handleEvent(s, id, data, val);
	}

}
