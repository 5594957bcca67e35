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
					Creature leftToggle = (Creature) findChild(1002);
					if(leftToggle != null){
						if(app.isKeyDown(1)){
							leftToggle.setFrame(11);
						}else{
							leftToggle.setFrame(10);
						}
					}

					Creature rightToggle = (Creature) findChild(1004);
					if(rightToggle != null){
						if(app.isKeyDown(8)){
							rightToggle.setFrame(11);
						}else{
							rightToggle.setFrame(10);
						}
					}
				}
				break;

			case 4:
				if(app.screenStack.size() > 0 && app.getTopScreen() == this){
					Sprite cursorSprite = ((SpriteLayer)this).cursor;
					int id2 = cursorSprite.kind;
					
					Creature paddle = (Creature)findChild(id2+1000);
					switch(id2){

					case 2:
						if((val & 0x47070) != 0){
							if(paddle != null){
								if(app.isKeyDown(1)){
									paddle.setFrame(10);
									app.pressKey(1);
								}else{
									paddle.setFrame(11);
									app.releaseKey(1);
									app.playSound(0);
								}
							}
						}
						break;
					
					case 4:		
						if((val & 0x47070) != 0){
							if(paddle != null){
								if(app.isKeyDown(8)){
									paddle.setFrame(10);
									app.pressKey(8);
								}else{
									paddle.setFrame(11);
									app.releaseKey(8);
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
