package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {

	public Dialog dialog;
	public int menuIndex;
	
	public boolean active;
	
	public static Font font;
	public static final int lineHeight;
	public static final int borderColor;
	public static final int digitWidth;
	private int phase3;
	
	public static int scrollX;

    public static ItemBag equipment2;
    public static Item2[] itemTypes;
    
    public static int savedX;
    public static int savedY;
    public static byte[][][] groupData;
    public static Player2[] actors2;

    public static int bonusB;
	public static int actorCount2;
    
	public static int mapWidth;
	public static int mapHeight;
	
	public static boolean dirty;
		
	public static final int bottomEdge;
	
	  public static final int flagE;
	  public static final int flagF;
	  
	  public static int levelCounter;
	  
	   public static final int flagH;
	  public static final int MAX_LEVEL;
	  
	  public static Viewport hud;
    
    public static ItemBag inventory;
    public static boolean composing;
    public static boolean composeStep;
    public static boolean composeReady;
    public static boolean resultFlag;
    public static byte choice;

    public static Recipe[] recipes;
	
	private static boolean tryCompose(Item2 r) {
		boolean ingredient1 = false;
		boolean ingredient2 = false;
		boolean ingredient31 = false;
		int index = -1;
        // This early return leaves composing, composeReady, composeStep, resultFlag and choice
        // untouched. Every later exit clears all five and sets choice to 0.
        if (Player2.player.gold < r.cost) {
           	GameCanvas.getGame().showMessage("金钱不足", true, false);
        	return false;
        }
        
    	for (int i = 0; i < recipes.length; i++) { // Check if item can be composed
    		if (r.name.equals(recipes[i].name)) {	    			
	    		if (recipes[i].ingredient1 != -1) {
		    		if (recipes[i].count1 > inventory.countOf(itemTypes[recipes[i].ingredient1])) {
						 GameCanvas.getGame().showMessage("数量不足！无法合成！", true, false);
						composing = false;
						composeReady = false;
						composeStep = false;
						resultFlag = false;
						choice = (byte) 0;
						return false;
		    		}
	    			ingredient1 = true;
	    		}
	    		
	    		if (recipes[i].ingredient2 != -1) {
					if (recipes[i].count2 > inventory.countOf(itemTypes[recipes[i].ingredient2])) {
						 GameCanvas.getGame().showMessage("数量不足！无法合成！", true, false);
						composing = false;
						composeReady = false;
						composeStep = false;
						resultFlag = false;
						choice = (byte) 0;
						return false;
		    		}
					
	    			ingredient2 = true;
	    		}

	    		// An ingredient3 of -1 or 146 skips the quantity check and counts as satisfied,
	    		// but the removal loops below still run count3 times on it. Menu result 1 grants
	    		// item 146 five at a time.
	    		if (recipes[i].ingredient3 != -1 && recipes[i].ingredient3 != 146) {
					if (recipes[i].count3 > inventory.countOf(itemTypes[recipes[i].ingredient3])) {
						 GameCanvas.getGame().showMessage("数量不足！无法合成！", true, false);
						composing = false;
						composeReady = false;
						composeStep = false;
						resultFlag = false;
						choice = (byte) 0;
						return false;
		    		}
					
	    			ingredient31 = true;
	    		}
	    		
	    		if (recipes[i].ingredient3 == -1 || recipes[i].ingredient3 == 146) {
	    			ingredient31 = true;
	    		}
	    		
	    		// In mode 8 composing always succeeds and nothing is unequipped
	    		if (ingredient1 && ingredient2 && ingredient31 && Player2.mode == 8) {
	            	Player2.player.gold -= r.cost;
	            	for (int j = 0; j < recipes[i].count1; j++) {
	            		inventory.remove(itemTypes[recipes[i].ingredient1]);
	            	}
	            	for (int j = 0; j < recipes[i].count2; j++) {
	            		inventory.remove(itemTypes[recipes[i].ingredient2]);
	            	}
	            	for (int j = 0; j < recipes[i].count3; j++) {
	            		inventory.remove(itemTypes[recipes[i].ingredient3]);
	            	}
	            	GameCanvas.getGame().showMessage("合成成功", true, false);
	            	inventory.add(r);
					composing = false;
					composeReady = false;
					composeStep = false;
					resultFlag = false;
					choice = (byte) 0;
					return true;
	    		}
	    		
	    		// While resultFlag is false, success needs a roll no greater than
	    		// recipes[i].chance. Once it is set, the else branch succeeds without a roll.
	    		if (!resultFlag) {
	    			// Check if required ingredients are met
	    			if (ingredient1 && ingredient2 && ingredient31 && RandomUtil.range(0, 100) <= recipes[i].chance) { // Chance of success
		            	Player2.player.gold -= r.cost;
		            	for (int j = 0; j < recipes[i].count1; j++) {
		            		// An equipped first ingredient has its atk and def taken off both the
		            		// base and bonus totals before it is removed. Its slot goes into index
		            		// so the result can be equipped in the same place.
		            		if (equipment2.slotOf(itemTypes[recipes[i].ingredient1]) == recipes[i].ingredient1) { // Unequip
		            			equipment2.itemAt(recipes[i].ingredient1).equipped = false;
		            			
		                		Player2.player.atk -= equipment2.itemAt(recipes[i].ingredient1).atkValue;
			            		Player2.player.def -= equipment2.itemAt(recipes[i].ingredient1).defValue;
			            		Player2.player.atkBonus -= equipment2.itemAt(recipes[i].ingredient1).atkValue;
			            		Player2.player.defBonus -= equipment2.itemAt(recipes[i].ingredient1).defValue;
			            		Player2.player.refreshStats(Player2.player.level);
		            			index = equipment2.findSlot(recipes[i].ingredient1);
		            		}
		            		inventory.remove(itemTypes[recipes[i].ingredient1]);
		            	}
		            	for (int j = 0; j < recipes[i].count2; j++) {
		            		inventory.remove(itemTypes[recipes[i].ingredient2]);
		            	}
		            	for (int j = 0; j < recipes[i].count3; j++) {
		            		inventory.remove(itemTypes[recipes[i].ingredient3]);
		            	}
		            	
		            	GameCanvas.getGame().showMessage("合成成功", true, false);
		            	inventory.add(r);
		            	if (index > -1) {
		            		equipment2.equip(r, index); // Equip if already had
		            		r.equipped = true;
		            		inventory.itemAt(r.index).equipped = true;
		            	}
						composing = false;
						composeReady = false;
						composeStep = false;
						resultFlag = false;
						choice = (byte) 0;
						return true;
	    			}
	    			// Failure: gold and materials are consumed anyway
	            	Player2.player.gold -= r.cost;
	            	for (int j = 0; j < recipes[i].count1; j++) {
	            		// On failure the slot is not recorded, so an equipped ingredient is lost
	            		// with no replacement equipped.
	            		if (equipment2.slotOf(itemTypes[recipes[i].ingredient1]) == recipes[i].ingredient1) { // Unequip
	            			equipment2.itemAt(recipes[i].ingredient1).equipped = false;
	                		Player2.player.atk -= equipment2.itemAt(recipes[i].ingredient1).atkValue;
		            		Player2.player.def -= equipment2.itemAt(recipes[i].ingredient1).defValue;
		            		Player2.player.atkBonus -= equipment2.itemAt(recipes[i].ingredient1).atkValue;
		            		Player2.player.defBonus -= equipment2.itemAt(recipes[i].ingredient1).defValue;
		            		Player2.player.refreshStats(Player2.player.level);
	            		}
	            		inventory.remove(itemTypes[recipes[i].ingredient1]);
	            	}
	            	for (int j = 0; j < recipes[i].count2; j++) {
	            		inventory.remove(itemTypes[recipes[i].ingredient2]);
	            	}
	            	for (int j = 0; j < recipes[i].count3; j++) {
	            		inventory.remove(itemTypes[recipes[i].ingredient3]);
	            	}
	    		} else if (ingredient1 && ingredient2 && ingredient31) {
					// Successful crafting
	            	Player2.player.gold -= r.cost;
	            	for (int j = 0; j < recipes[i].count1; j++) {
	            		if (equipment2.slotOf(itemTypes[recipes[i].ingredient1]) == recipes[i].ingredient1) { // Unequip
	            			equipment2.itemAt(recipes[i].ingredient1).equipped = false;
	                		Player2.player.atk -= equipment2.itemAt(recipes[i].ingredient1).atkValue;
		            		Player2.player.def -= equipment2.itemAt(recipes[i].ingredient1).defValue;
		            		Player2.player.atkBonus -= equipment2.itemAt(recipes[i].ingredient1).atkValue;
		            		Player2.player.defBonus -= equipment2.itemAt(recipes[i].ingredient1).defValue;
		            		Player2.player.refreshStats(Player2.player.level);
	            			index = equipment2.findSlot(recipes[i].ingredient1);
	
	            		}
	            		inventory.remove(itemTypes[recipes[i].ingredient1]);
	            	}
	            	for (int j = 0; j < recipes[i].count2; j++) {
	            		inventory.remove(itemTypes[recipes[i].ingredient2]);
	            	}
	            	for (int j = 0; j < recipes[i].count3; j++) {
	            		inventory.remove(itemTypes[recipes[i].ingredient3]);
	            	}
	            	getGame().showMessage("合成成功", true, false);
	            	inventory.add(r);
	            	if (index > -1) {
	            		equipment2.equip(r, index);
	            		r.equipped = true;
	            		inventory.itemAt(r.index).equipped = true;
	            	}
					composing = false;
					composeReady = false;
					composeStep = false;
					resultFlag = false;
					choice = (byte) 0;
					return true;
	            	
	    		}
			}
		} 
	    		
		composing = false;
		composeReady = false;
		composeStep = false;
		resultFlag = false;
		choice = (byte) 0;
    	getGame().showMessage("合成失败！", true, false);
    	return false;
	}
	
	public static boolean messageVisible2;
	public static boolean exitRequested;
	public static String message2;
	public static String[] scrollLines;
	public static int scrollHeight;
	public static int dialogHeight;
	public static boolean dialogClosed;
	public static boolean dialogActive;
	public static int dialogScroll;
	public static boolean dialogSkip;
	public static Image dialogImage;
	public static boolean scrollLoop;
	public static boolean scrollVisible;

	public static void showMessage2(String text) {
		// The message starts at x 176, the same width used for wrapping and the background fill.
		scrollX = 176;
 		messageVisible2 = true;
 		exitRequested = false;
		message2 = text;
		flush();
	}
	
	private static void hideMessage2() {
		messageVisible2 = false;
		exitRequested = true;
	}
	
	public static void dismissMessage() {
		hideMessage2();
		message2 = null;
	}
	
	private static void startScroll(String text, boolean skip, boolean loop, Image img) {
		scrollLines = TextUtil.wrap(text, font, 176, '^');
		scrollHeight = scrollLines.length * lineHeight;
		// The text starts at y 208, the bottom of the 208-high area, and updateCutscene moves it
		// up from there.
		dialogHeight = 208;
		dialogClosed = false;
		scrollVisible = false;
		dialogActive = true;
		dialogScroll = 0;
		dialogSkip = skip;
		dialogImage = img;
		scrollLoop = loop;	
	}
	
	private static void updateCutscene() {
			// The text rises 2 pixels per call. Once its bottom (dialogHeight + scrollHeight) is
			// below 145, the step is undone and the text stays put. For example, scrollHeight 60
			// from 208 stops after 62 calls at 84, then is put back to 86.
			dialogHeight = dialogHeight - 2;
			int scrollPos;
			if ((scrollPos = dialogHeight + scrollHeight) < 170 - 25) {
				scrollVisible = true;
				dialogHeight = dialogHeight + 2;
				// Post-increment means endScroll runs on the 42nd settled call, when the old value
				// 41 is first above 40. Without scrollLoop the text stays until something else
				// ends it.
				if (scrollLoop && (dialogScroll++) > 40) {
					dialogClosed = true;
					endScroll();
				}
			}
	}
	
	private static void endScroll() {
		scrollVisible = false;
		dialogActive = false;
		scrollLines = null;
		dialogClosed = true;
		releaseImage(dialogImage);
		if (dialogImage != null) {
			releaseSlot(0);
			dialogImage = null;
		}
		
		// useActive is cleared before resetStage, so this state change happens once per set.
		if (GameCanvas.getGame().useActive) {
			GameCanvas.getGame().changeState(4, 15, null); 
			GameCanvas.getGame().useActive = false;
			resetStage();
		}
	}
	
	private static void drawScroll(Painter gfx, Graphics g) {
		if (dialogSkip) {
			g.setColor(0); // Black background
			g.fillRect(0, 0, 176, 208);
		}
    	if (dialogImage != null) {
   	   		// 88 and 104 are half of 176 and 208, and anchor 3 is HCENTER|VCENTER, so the image is
   	   		// centered in the area cleared above.
   	   		gfx.drawImage(dialogImage, 88, 104, 0, 3);
    	}
    	
		for (int i = 0; i < scrollLines.length; i++) {
			g.setColor(0x333333);
			// The 0x333333 copy is one pixel right and down, so the white text drawn after it has
			// a shadow. Anchor 17 is HCENTER|TOP.
			g.drawString(scrollLines[i], 89, i * lineHeight + dialogHeight + 1, 17);
			g.setColor(0xFFFFFF);
 			g.drawString(scrollLines[i], 88, i * lineHeight + dialogHeight, 17);
 		}
	}
	
    private void openMenu() {
		dirty2 = true;
		stopCurrentTrack();
		flush();
    }
    
    private void closeMenu() {
		dirty2 = false;
		restoreState(savedX, savedY);
		flush();
    }
	
    /**
     * The eight one-pixel offsets in fillColor surround the text, and the final draw in topColor
     * sits on top, giving a one-pixel outline. aligntop is passed straight through as the anchor.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int fillColor, int topColor, int aligntop) {
			g.setFont(font);
			g.setColor(fillColor);
	 		g.drawString(text, x + 1, y, aligntop);
	 		g.drawString(text, x - 1, y, aligntop);
	 		g.drawString(text, x, y + 1, aligntop);
	 		g.drawString(text, x, y - 1, aligntop);
	 		g.drawString(text, x + 1, y + 1, aligntop);
	 		g.drawString(text, x - 1, y - 1, aligntop);
	 		g.drawString(text, x + 1, y - 1, aligntop);
	 		g.drawString(text, x - 1, y + 1, aligntop);
			g.setColor(topColor);
 			g.drawString(text, x, y, aligntop);
    }
	
	private void drawMenu(Painter gfx, Graphics g) {
		if ((phase3 == 10) && !dialogActive) {
			drawGameFrame(gfx, g);
		}
		
		g.setColor(0x000000);
		g.fillRect(0, 0, 176, 208);
				 
		g.setColor(0xffffff);
		for (int i = 0; i < menuItems4.length; i++) {
    		if (menuIndex == i) {
    			g.setColor(0xff0000);
 	   			// The first row sits at (208 - n*(lineHeight+4)) >> 1, and rows are lineHeight+2
 	   			// apart. With 5 items and lineHeight 16, that gives y = 54, 72, 90, 108, 126.
 	   			g.drawString(menuItems4[menuIndex], 88, ((208 - (menuItems4.length * (lineHeight+4))) >> 1) + (menuIndex * (lineHeight + 2)), 17);
    		} else {
    			g.setColor(0xffffff);
	   			g.drawString(menuItems4[i], 88, ((208 - (menuItems4.length * (lineHeight+4))) >> 1) + (i * (lineHeight + 2)), 17);
	   		}
 		}
   		drawBuildIconB(gfx);
	}
	
	private void handleMenuInput() {
		if (isPressed(4)) {
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = 0;
			}
 		} else if (isPressed(8)) {
			menuIndex++;
			// Clamps to the last item, so an empty menuItems4 would leave menuIndex at -1.
			if ((menuIndex+1) > menuItems4.length) {
				menuIndex = menuItems4.length - 1;
			}
		} else if (isPressed(48)) {
			switch (menuIndex) {
			case 0: 
	  			dialog.show(this, menuIndex, 1, "", "购买10000元游戏币即可获得额外的2000元游戏币酬金，买的越多送得越多，2元/次。需发送短信1条，2.00元/条，不含通信费，购买成功后，获得总共12000元游戏币。"); 
	  			break;
			case 1:
	  			dialog.show(this, menuIndex, 1, "", "害怕贵重的材料合成失败？一次购买3个混天符就再送你2个，5次合成必定成功，机会难得，2元/次。需发送短信1条，2.00元/条，不含通信费，购买成功后，获得总共5个混天符。"); 
	  			break;
			case 2:
				// Once upgradeBought is set, this returns before handleMenuAction and before the
				// 0x40 close check for this call.
				if (upgradeBought) {
					return;
				}
	  			dialog.show(this, menuIndex, 1, "", "升级太辛苦了？立即发送短信，即可获得永久双倍经验。2元/次 ，不含通信费，需发送短信1条，2.00元/条。"); break;
			case 3:
	  			dialog.show(this, menuIndex, 1, "", "练级太麻烦？轻轻松松升1级。2.00元/次，不含通信费，付费1次升1级，需发送短信1条。"); break;
			case 4:
	  			dialog.show(this, menuIndex, 1, "", "血气全满");
				break;
			default:
				break;
			}
			handleMenuAction();
		} 
		if (isPressed(0x0040)) {
			closeMenu();
			flush();
		}
	}
	
	public static boolean upgradeBought;
	public static boolean bonusA;
	public static boolean bonusB2;
	public static boolean bonusC;
	public static boolean bonusD2;
	public static int bonusLevel;
	public static boolean bonusE;
	public static byte bonusF;
	public static int bonusCount;
	
	/**
	 * The write order must match loadFlags field for field: five booleans, bonusCount, bonusLevel,
	 * a boolean, then a byte.
	 */
	private static void saveFlags() {
		unnamed.RecordWriter rs = null;
		try {
			rs = new RecordWriter("jsctgsmssms");
			rs.writeBoolean(upgradeBought);
			rs.writeBoolean(bonusA);
			rs.writeBoolean(bonusB2);
			rs.writeBoolean(bonusC);
			rs.writeBoolean(bonusD2);
			rs.writeInt(bonusCount);
			rs.writeInt(bonusLevel);
			rs.writeBoolean(bonusE);
			rs.writeByte(bonusF);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Exceptions are swallowed, so a short or missing record leaves every field not yet read at
	 * its current value. If the constructor throws, rs stays null and the close call's
	 * NullPointerException is caught and ignored.
	 */
	private static void loadFlags() {
		unnamed.RecordReader rs = null;
		try {
			rs = new RecordReader("jsctgsmssms");
			upgradeBought = rs.readBoolean();
			bonusA = rs.readBoolean();
			bonusB2 = rs.readBoolean();
			bonusC = rs.readBoolean();
			bonusD2 = rs.readBoolean();
			bonusCount = rs.readInt();
			bonusLevel = rs.readInt();
			bonusE = rs.readBoolean();
			bonusF = rs.readByte();
		} catch (Exception e) {
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
		}
	}
	
	private void handleMenuAction() {
		if (dialog.isFinished()) {
			closeMenu();
       		// Finished dialogs apply the granted effect and then save flags. Unfinished ones go
       		// through the second switch and save nothing.
       		switch (dialog.result) {
            case 0:
    			Player2.player.gold += 12000;
    			saveGame();
    			break;
    			
            case 1:
    			for (int i = 0; i < 5; i++) {
    				inventory.addItem(146);
    			}
    			break;
    			
            case 2: upgradeBought = true; break;

            case 3:
            
    			// The player's stats are refreshed after the level change so that recalcStats and
    			// refresh use the new level.
    			Player2.player.level += 3;
    			Player2.player.refreshStats(Player2.player.level);
		    	Player2.player.recalcStats();
				Player2.player.refresh();

				hud.show(3, Viewport.MAIN);
			    Player2.setCurrent(Player2.player);
	    		for (int i = 0; i < actorCount2; i++) {
	    			Player2 p;
	    			if ((p = actors2[i]) != null) {
			    		if (p.equip != null) {
			    			// Only actors with bit 4 set in equip.flags and a nonzero kind are
			    			// turned on the player. Kind 67 goes to state 0 instead of 6, and all
			    			// of them get a 1000 timer.
			    			if ((p.equip.flags & 4) != 0) {
							if (p.kind != 0) {
				                p.aggro = true;
					        	p.target = Player2.player;
						        p.following = true;
					        	if (p.kind != 67) {
						        	p.setState(6);
								} else {
									p.setState(0);
								}	 
								p.setTimer(1000);
					        }
					        }
					    }
					}
	        	}
	        	
				break;
            case 4: 
		    	Player2.player.recalcStats();
				Player2.player.refresh();
				break;
            
            case 5:
           
      	 		active = false;
			    Player2.player.setFlag(4, false);
			    Player2.player.setState(0);
		    	Player2.player.recalcStats();
				Player2.player.refresh();
				// Adds ten each of items 17 and 20.
				for (int i = 0; i < 10; i++) {
					inventory.addItem(17);
					inventory.addItem(20);
				}
	  			dialog.show(this, 3, 1, "", "敌人是不是太厉害了？立即发送短信，人物级别飞涨3级，拥有无人匹敌的力量。2.00元/次，不含通信费，付费1次升3级，需发送短信1条。");
	  			// This recursive call runs at once on the dialog just shown. It takes the finished
	  			// or unfinished branch depending on that dialog's state. It repeats only if the
	  			// result comes back as 5 again.
	  			handleMenuAction();
	  			break;
   						
            case 6:
            	bonusE = true;
			    changeState(10, 0, null);
				break;
       		 
       		 case 7:
       		 	bonusD2 = true;
       		 	bonusLevel = 1;
       		 	break;

       		 default:
       		 	break;
       		}
    		// Runs after every finished result, including default, so the purchase flags are
    		// written even when none changed.
    		saveFlags();
       	} else {
    		closeMenu();
       		switch (dialog.result) {
            case 1: 
    			composeReady = true;
    			composeStep = false;
       		 	break;
            case 3: 
			    hud.show(3, Viewport.MAIN);
			    Player2.setCurrent(Player2.player);
	    		for (int i = 0; i < actorCount2; i++) {
	    			Player2 p;
	    			if ((p = actors2[i]) != null) {
			    		if (p.equip != null) {
			    			if ((p.equip.flags & 4) != 0) {
							if (p.kind != 0) {
				                p.aggro = true;
					        	p.target = Player2.player;
						        p.following = true;
						        	if (p.kind != 67) {
							        	p.setState(6);
									} else {
										p.setState(0);
									}	 
								p.setTimer(1000);
					        }
					        }
					    }
					}
				}
	        	
				break;
            case 5:
  				getGame().changeState(34, 15, null);
   				active = false;
	            break;        
            case 6:
            	resetStage();
       		 	break;
            case 7:
            	bonusLevel = 0;
				break;
            default:
            	break;
       		}
       	}
	}	

	public boolean dirty2;
	public static String[] menuItems4;
}
