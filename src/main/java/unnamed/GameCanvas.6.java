package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends BaseCanvas implements Runnable {
   public boolean loaded;
   public boolean active;
   public static final int lineHeight;
   public static final int digitWidth;
   public static int menuTick;
   public static int subMenuIndex;
   public static final String[] subMenuNames;
   public static ItemBag inventory;
   public static int selectedIndex;
   public static int scrollOffset;
   public static ItemDeck deck;
   public boolean menuVisible;
   public static int deckPhase;
   public static int deckSlot;
   public static int deckPage;
   public static boolean equipMode;
   public static Property[] itemTypes;
   public static Item[] magicList;
   public static ItemDeck equipment;
   public static short[] flags;
   public static Player[] players;
   public static boolean soundOn;
   public static int savedX;
   public static int savedY;
   public static long lastSoundTime;
   public static boolean musicPaused;
   private static String[] strings;
   public static byte[] sceneData;
   public static int layerCount;
   public static byte[] layerIds;
   public static int actorCount;
   public static int objectCount;
   public static short[] spawnList;
   public static int[] blockIds;
   public static int[] blockOffsets;
   public static short[] blockTiles;
   public static int bossHp;
   public static short[] enemyList;
   public static short[] groupCounts;
   public static short[][] groupItems;
   public static byte[][][] groupData;
   public static int dataEnd;
   public static Image[] images;
   public static Animation[] effects;
   public static int effectCount;
   public static int[] imageSizes;
   public static int drawCount;
   public static int activeCount;
   public static boolean hidden;
   public static int resourceCount;
   public static final String[] menuLabels;
   public static int cursorPos;

   private void drawPanel(Painter renderer, Graphics g) {
      // menuTick cycles through the six values 0 to 5; the highlight swaps images on menuTick % 4.
      if (menuTick++ > 4) {
         menuTick = 0;
      }

      drawBackground(renderer, g);
      if (menuVisible) {
         for(int i = 0; i < menuLabels.length; ++i) {
            renderer.drawImage(loadImage(9), 42, 70 + i * 43, 0, 0);
            if (i == 0) {
               renderer.drawRegion(loadImage(25), 0, 57, 37, 19, 0, 69, 75 + i * 43, 0);
            } else if (i == 1) {
               renderer.drawRegion(loadImage(25), 0, 0, 37, 19, 0, 69, 75 + i * 43, 0);
            }

            if (i == cursorPos) {
               renderer.drawImage(loadImage(21), 27, 75 + i * 43, 0, 0);
            }
         }
      } else {
         int i;
         for(i = 0; i < 4; ++i) {
            renderer.drawImage(loadImage(12), 18 + i * 36, 165, 0, 0);
            renderer.drawTile(i, loadImage(24), 10 + i * 36, 191, 0, 36, 6, 9);
         }

         int count;
         if (!equipMode) {
            Property[] items = inventory.items;
            int first = inventory.firstVisible;
            count = inventory.count;
            int selected = inventory.selected;
            int pageSize = inventory.pageSize;

            for(int row = 0; row < pageSize; ++row) {
               int index = first + row;
               if (index >= count) {
                  break;
               }

               int rowY = 50 + row * 40;
               // Worked example: with lineHeight 16, (40 - 16 + 3) / 4 is 6, so text sits 6 px
               // below the row top.
               int textY = rowY + (40 - lineHeight + 3) / 4;
               g.setColor(10921727);
               g.fillRect(48, rowY + 1, 110, 28);
               g.setColor(8218074);
               g.drawRect(48, rowY + 1, 110, 28);
               g.setColor(13421823);
               g.drawRect(49, rowY + 1 + 1, 108, 26);
               items[index].draw(renderer, 18, rowY, 26);
               g.setColor(16777215);
               g.drawString(items[index].name, 58, textY, 20);
               renderer.drawNumber(loadImage(44), String.valueOf(items[index].quantity), "0123456789/", 149, textY + 6, digitWidth, 7, 24, 0, 0);
               if (selected == index) {
                  if (menuTick % 4 < 2) {
                     g.drawImage(loadImage(36), 16, rowY, 0);
                  } else {
                     g.drawImage(loadImage(37), 16, rowY, 0);
                  }
               }
            }

            if (count > pageSize) {
               // Track height follows pageSize * 40 - 14; three rows give 106, the same as the
               // magic list below.
               drawScrollBar(g, 163, 50, 5, pageSize * 40 - 14, first, pageSize, count);
            }
         } else {
            count = equipment.size;

            // The magic list always shows three rows, scrolled by scrollOffset.
            for(int row = 0; row < 3; ++row) {
               int index = scrollOffset + row;
               if (index >= count) {
                  break;
               }

               Item magic = (Item)equipment.get(index);
               int rowY = 50 + row * 40;
               int textY = rowY + (40 - lineHeight + 3) / 4;
               g.setColor(10921727);
               g.fillRect(48, rowY + 1, 110, 28);
               g.setColor(8218074);
               g.drawRect(48, rowY + 1, 110, 28);
               g.setColor(13421823);
               g.drawRect(49, rowY + 1 + 1, 108, 26);
               magic.draw(renderer, 18, rowY);
               g.setColor(16777215);
               g.drawString(magic.name, 58, textY, 20);
               renderer.drawNumber(loadImage(44), String.valueOf(magic.count), "0123456789/", 149, textY + 6, digitWidth, 7, 24, 0, 0);
               if (selectedIndex == index) {
                  if (menuTick % 4 < 2) {
                     g.drawImage(loadImage(36), 16, rowY, 0);
                  } else {
                     g.drawImage(loadImage(37), 16, rowY, 0);
                  }
               }
            }

            if (count > 3) {
               drawScrollBar(g, 163, 50, 5, 106, scrollOffset, 3, count);
            }
         }

         for(i = 0; i < 4; ++i) {
            // Each page shows four deck slots; page 1, slot 2 is deck index 6.
            int slotIndex = deckPage * 4 + i;
            if (deckPage % 2 == 0) {
               renderer.drawTile(1, loadImage(23), 174, 194, 0, 40, 11, 12);
            } else if (deckPage % 2 == 1) {
               renderer.drawTile(0, loadImage(23), 174, 194, 0, 40, 11, 12);
            }

            Object slotValue;
            if ((slotValue = deck.get(slotIndex)) != null) {
               // A slot holds either a Property, drawn with its quantity, or anything else, which
               // is cast to Item and drawn without a number.
               if (slotValue instanceof Property) {
                  Property item;
                  (item = (Property)slotValue).draw(renderer, 18 + i * 36, 164, 26);
                  renderer.drawNumber(loadImage(44), String.valueOf(item.quantity), "0123456789/", 18 + i * 36 + 2, 164, digitWidth, 7, 0, 0, 0);
               } else {
                  Item magic;
                  (magic = (Item)slotValue).draw(renderer, 18 + i * 36, 164);
               }
            }
         }

         if (deckPhase == 1) {
            if (menuTick % 4 < 2) {
               g.drawImage(loadImage(36), 18 + deckSlot * 36 - 2, 163, 0);
            } else {
               g.drawImage(loadImage(37), 18 + deckSlot * 36 - 2, 163, 0);
            }
         }
      }

      drawMenuOverlay(renderer);
      drawSoftKeys(renderer);
   }

   /**
    * The states are: menuVisible for the top menu, deckPhase 1 for choosing a deck slot, and
    * deckPhase 2 for choosing what to place there. Keys are tested in else-if order, so one press
    * acts at most once per call.
    */
   private void updateInput() {
      if (menuVisible) {
         if (BaseCanvas.isKeyHeld(4)) {
            if (cursorPos > 0) {
               --cursorPos;
               return;
            }
         } else if (BaseCanvas.isKeyHeld(8)) {
            if (cursorPos < menuLabels.length - 1) {
               ++cursorPos;
               return;
            }
         } else if (BaseCanvas.isKeyHeld(1)) {
            if (subMenuIndex > 0) {
               --subMenuIndex;
               onSubMenuSelect(subMenuIndex);
               return;
            }
         } else if (BaseCanvas.isKeyHeld(2)) {
            if (subMenuIndex + 1 < subMenuNames.length) {
               ++subMenuIndex;
               onSubMenuSelect(subMenuIndex);
               return;
            }
         } else {
            if (BaseCanvas.isKeyHeld(48)) {
               switch(cursorPos) {
               case 0:
                  menuVisible = false;
                  deckPhase = 1;
                  equipMode = false;
                  return;
               case 1:
                  menuVisible = false;
                  deckPhase = 1;
                  equipMode = true;
                  return;
               default:
                  return;
               }
            }

            if (BaseCanvas.isKeyHeld(64)) {
               resetEquipState();
               BaseCanvas.clearKeys();
               return;
            }
         }
      } else if (deckPhase == 1) {
         if (BaseCanvas.isKeyHeld(1)) {
            // deck.cursor and deckSlot move together but are clamped separately to 0..3.
            --deck.cursor;
            if (deck.cursor < 0) {
               deck.cursor = 0;
            }

            --deckSlot;
            if (deckSlot < 0) {
               deckSlot = 0;
               return;
            }
         } else if (BaseCanvas.isKeyHeld(2)) {
            ++deck.cursor;
            if (deck.cursor > 3) {
               deck.cursor = 3;
            }

            ++deckSlot;
            if (deckSlot > 3) {
               deckSlot = 3;
               return;
            }
         } else {
            if (BaseCanvas.isKeyHeld(48)) {
               deckPhase = 2;
               return;
            }

            if (BaseCanvas.isKeyHeld(64)) {
               menuVisible = true;
               deckPhase = 0;
               equipMode = false;
               return;
            }

            // Only pages 0 and 1 can be reached, giving deck indexes 0 to 7.
            if (BaseCanvas.isKeyHeld(524288)) {
               deckPage = 0;
               return;
            }

            if (BaseCanvas.isKeyHeld(1048576)) {
               deckPage = 1;
               return;
            }
         }
      } else if (deckPhase == 2) {
         if (equipMode) {
            if (BaseCanvas.isKeyHeld(4)) {
               if (selectedIndex > 0) {
                  --selectedIndex;
                  // scrollOffset follows the selection so it stays inside the three visible rows.
                  if (selectedIndex < scrollOffset) {
                     --scrollOffset;
                     return;
                  }
               }

               return;
            }

            if (BaseCanvas.isKeyHeld(8)) {
               if (selectedIndex < equipment.size - 1) {
                  ++selectedIndex;
                  if (selectedIndex > scrollOffset + 3 - 1) {
                     ++scrollOffset;
                     return;
                  }
               }

               return;
            }

            if (!BaseCanvas.isKeyHeld(64)) {
               if (BaseCanvas.isKeyHeld(48)) {
                  if (!equipment.isEmpty()) {
                     Item magic = (Item)equipment.get(selectedIndex);
                     int oldSlot;
                     // Clear the slot that already holds this entry before placing it again
                     if ((oldSlot = indexOfItem(magic)) != -1) {
                        deck.set(null, oldSlot);
                     }

                     deck.set(magic, deckPage * 4 + deckSlot);
                  }

                  // Confirming returns to slot choice; any other key but cancel stays in this
                  // phase.
                  --deckPhase;
                  return;
               }

               return;
            }
         } else {
            if (inventory.isEmpty()) {
               return;
            }

            if (!BaseCanvas.isKeyHeld(64)) {
               if (!BaseCanvas.isKeyHeld(48)) {
                  return;
               }

               if (!inventory.isFull()) {
                  int oldSlot;
                  if ((oldSlot = indexOfItem(inventory.current())) != -1) {
                     deck.set(null, oldSlot);
                  }

                  deck.set(inventory.current(), deckPage * 4 + deckSlot);
               }
            }
         }

         // Reached after confirm or cancel in the inventory list, returning to slot choice.
         --deckPhase;
      }

   }

   private static void drawSlots(Painter renderer, Graphics g, int cursorX, int y) {
      for(int i = 0; i < 4; ++i) {
         int slotIndex = deckPage * 4 + i;

         Item slot;
         Property item;
         if (deckPage % 2 == 0) {
            renderer.drawTile(1, loadImage(23), 174, y + 26 + 4, 0, 40, 11, 12);
         } else if (deckPage % 2 == 1) {
            renderer.drawTile(0, loadImage(23), 174, y + 26 + 4, 0, 40, 11, 12);
         }

         Object slotValue;
         if ((slotValue = deck.get(slotIndex)) != null) {
            if (slotValue instanceof Property) {
               item = (Property)slotValue;
               // Slots 0 and 1 are drawn from cursorX; slots 2 and 3 are shifted 100 px right, so
               // slot 3 lands at cursorX + 136.
               if (i < 2) {
                  item.draw(renderer, cursorX + i * 36, y, 26);
                  renderer.drawNumber(loadImage(44), String.valueOf(item.quantity), "0123456789/", cursorX + i * 36 + 2, y, digitWidth, 7, 0, 0, 0);
               } else {
                  item.draw(renderer, cursorX + 100 + (i - 2) * 36, y, 26);
                  renderer.drawNumber(loadImage(44), String.valueOf(item.quantity), "0123456789/", cursorX + 100 + (i - 2) * 36 + 2, y, digitWidth, 7, 0, 0, 0);
               }
            } else {
               slot = (Item)slotValue;
               if (i < 2) {
                  slot.draw(renderer, cursorX + i * 36, y);
               } else {
                  slot.draw(renderer, cursorX + 100 + (i - 2) * 36, y);
               }
            }
         }
      }

   }

   private static void drawBackground(Painter renderer, Graphics g) {
      g.setColor(13421823);
      g.fillRect(0, 0, 176, 208);
      renderer.drawImage(loadImage(16), 0, 8, 0, 0);
      // The tab highlight moves 41 px per index; index 2 is drawn at x 92.
      renderer.drawTile(subMenuIndex, loadImage(15), 10 + subMenuIndex * 41, 8, 0, 0, 32, 16);
   }

   private static void loadProperties() {
      try {
         DataInputStream in = openResource("/Property.bin");
         // The first byte gives how many header bytes to skip before the unsigned-short record
         // count.
         int skipCount = in.readUnsignedByte();

         int i;
         for(i = 0; i < skipCount; ++i) {
            in.readByte();
         }

         itemTypes = new Property[in.readUnsignedShort()];

         // Fields must be read in exactly the file's order and widths; any mismatch shifts every
         // later record.
         for(i = 0; i < itemTypes.length; ++i) {
            Property item = new Property();
            item.index = i;
            item.name = in.readUTF();
            item.description = in.readUTF();
            item.type = in.readByte();
            item.subtype = in.readByte();
            item.value = in.readShort();
            item.rank = in.readByte();
            item.attack = in.readShort();
            item.defense = in.readShort();
            item.speed = in.readShort();
            item.magic = in.readShort();
            item.range = in.readShort();
            item.power = in.readShort();
            item.weight = in.readShort();
            item.price = in.readShort();
            item.tier = in.readByte();
            item.slot = in.readByte();
            item.bonus1 = in.readShort();
            item.bonus2 = in.readShort();
            item.bonus3 = in.readShort();
            item.bonus4 = in.readShort();
            item.bonus5 = in.readShort();
            itemTypes[i] = item;
         }

         closeStream(in);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private static void loadMagic() {
      try {
         DataInputStream in = openResource("/magic.bin");
         int skipCount = in.readUnsignedByte();

         int i;
         for(i = 0; i < skipCount; ++i) {
            in.readByte();
         }

         magicList = new Item[in.readUnsignedShort()];

         for(i = 0; i < magicList.length; ++i) {
            Item magic;
            (magic = new Item()).index = i;
            magic.name = in.readUTF();
            magic.description = in.readUTF();
            magic.kind = in.readByte();
            magic.cost = in.readShort();
            magic.rank = (short)in.readByte();
            magic.element = (short)in.readByte();
            magic.hitRate = in.readShort();
            magic.range = in.readShort();
            magic.damage = in.readShort();
            magic.cooldown = in.readShort();
            magic.targets = (short)in.readByte();
            magic.duration = (short)in.readByte();
            magic.status = (short)in.readByte();
            magic.stat1 = in.readShort();
            magic.stat2 = in.readShort();
            magic.stat3 = in.readShort();
            magic.stat4 = in.readShort();
            magic.stat5 = in.readShort();
            magic.stat6 = in.readShort();
            magic.stat7 = in.readShort();
            magic.stat8 = in.readShort();
            magic.stat9 = in.readShort();
            magicList[i] = magic;
         }

         closeStream(in);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Only the first two flags start at 1; all others are reset to 0.
    */
   private static void initFlags() {
      flags[0] = 1;
      flags[1] = 1;
      flags[2] = 0;
      flags[3] = 0;

      for(int i = 4; i < flags.length; ++i) {
         flags[i] = 0;
      }

   }

   private static void initPlayers() {
      if (players == null) {
         try {
            // The archive is opened once before resourceCount is used to size the player array.
            closeStream(openResourceAt("/sd.bin", 0));
         } catch (Exception e) {
            e.printStackTrace();
         }

         players = new Player[resourceCount];
      }

      for(int i = 0; i < resourceCount; ++i) {
         loadSound(i);
      }

   }

   private static void loadSound(int soundId) {
      // Players are created once per id and reused; lastSoundTime is updated only when a load was
      // attempted.
      if (players[soundId] == null) {
         try {
            DataInputStream in = openResourceAt("/sd.bin", soundId);
            // The whole entry is copied into memory so the archive stream can be closed while the
            // player keeps its own source.
            byte[] data = new byte[resourceSize(soundId)];
            in.readFully(data);
            InputStream is = new ByteArrayInputStream(data);
            players[soundId] = Manager.createPlayer(is, "audio/midi");
            players[soundId].realize();
            VolumeControl vc;
            (vc = (VolumeControl)((Controllable)players[soundId]).getControl("VolumeControl")).setLevel(80);
            is.close();
            closeStream(in);
         } catch (Exception e) {
            e.printStackTrace();
         }
         lastSoundTime = System.currentTimeMillis();
      }
   }

   public static void playSound(int soundId, int loopCount) {
      if (soundId >= 0) {
         // The request is recorded before the sound-on, hidden and paused checks, so it is kept
         // even when nothing is played.
         savedY = loopCount;
         savedX = soundId;
         if (soundOn && !hidden && !musicPaused) {
            if (players == null) {
               try {
                  (openResourceAt("/sd.bin", 0)).close();
                  players = new Player[resourceCount];
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            loadSound(soundId);
            // 400 is Player.STARTED
            if (players[soundId] == null || players[soundId].getState() == 400) {
               stopCurrentTrack();
            }

            try {
               // If the last sound operation was under 100 ms ago, this waits a full 100 ms, not
               // the remainder; one 30 ms ago still waits 100 ms.
               if (System.currentTimeMillis() - lastSoundTime < 100L) {
                  Thread.sleep(100L);
               }

               savedY = loopCount;
               savedX = soundId;
               // A null player throws here and the empty catch hides it, so a failed load plays
               // nothing.
               players[soundId].setLoopCount(loopCount);
               players[soundId].start();
            } catch (Exception e) {
            }

         }
      }
   }

   private static void stopTrack(int trackIndex, boolean releasePlayer) {
      if (trackIndex >= 0 && players != null && players[trackIndex] != null) {
         try {
            players[trackIndex].stop();
            players[trackIndex].setMediaTime(0L);
            // Releasing also resets savedX to -1, so a later stopCurrentTrack does nothing until
            // another sound is played.
            if (releasePlayer) {
               players[trackIndex].close();
               savedX = -1;
               savedY = -1;
               System.gc();
            }
            lastSoundTime = System.currentTimeMillis();
         } catch (Exception e) {
         }

      }
   }

   public static void stopCurrentTrack() {
      stopTrack(savedX, false);
   }

   /**
    * Valid only after loadStrings succeeded and only for indexes below the loaded count.
    */
   public static String getString(int index) {
      return strings[index];
   }

   private static void loadStrings() {
      try {
         DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/s.bin"));
         // The file is an unsigned-short count followed by that many UTF strings.
         strings = new String[in.readUnsignedShort()];

         for(int i = 0; i < strings.length; ++i) {
            strings[i] = in.readUTF();
         }

         closeStream(in);
      } catch (Exception e) {
         ErrorLog.log(e, "s");
      }

   }

   private static void loadScene(int sceneId) {
      try {
         DataInputStream in = openResourceAt("/c.bin", sceneId);
         sceneData = new byte[resourceSize(sceneId)];
         in.readFully(sceneData, 0, sceneData.length);
         closeStream(in);
      } catch (Exception e) {
         ErrorLog.log(e, "scene");
      }

   }

   private static void parseScene() {
      int offset = 0;
      // readByte yields a signed byte, so each byte-sized count must be 0 to 127; a higher value
      // reads negative and the array allocation throws.
      layerCount = readByte(sceneData, 0);
      ++offset;
      layerIds = new byte[layerCount];

      for(int i = 0; i < layerCount; ++i) {
         layerIds[i] = readByte(sceneData, offset);
         ++offset;
      }

      objectCount = readInt(sceneData, offset, 2);
      offset += 2;
      spawnList = new short[objectCount];

      for(int i = 0; i < objectCount; ++i) {
         spawnList[i] = (short)readInt(sceneData, offset, 2);
         offset += 2;
      }

      actorCount = readInt(sceneData, offset, 2);
      offset += 2;
      blockOffsets = new int[actorCount];
      blockTiles = new short[actorCount * 4];
      blockIds = new int[actorCount];

      for(int i = 0; i < actorCount; ++i) {
         blockOffsets[i] = offset;
         blockIds[i] = readInt(sceneData, offset + 4, 4);
         // The four tile shorts sit at 14, 16, 18 and 20 bytes into the block, after the 4-byte id
         // at byte 4; bytes 2, 3 and 8 to 13 are not read here.
         blockTiles[i * 4] = (short)readInt(sceneData, offset + 10 + 3 + 1, 2);
         blockTiles[i * 4 + 1] = (short)readInt(sceneData, offset + 12 + 3 + 1, 2);
         blockTiles[i * 4 + 2] = (short)readInt(sceneData, offset + 14 + 3 + 1, 2);
         blockTiles[i * 4 + 3] = (short)readInt(sceneData, offset + 16 + 3 + 1, 2);
         // Each block starts with its body length; the record is that length plus 6 bytes
         offset += 6 + readInt(sceneData, offset, 2);
      }

      // parseGroups starts reading at dataEnd, so parseScene must run on the same sceneData first.
      dataEnd = offset;
      activeCount = actorCount;
   }

   /**
    * sceneData and dataEnd are not reset here, so parseGroups can still read them.
    */
   private static void clearScene() {
      layerCount = 0;
      layerIds = null;
      actorCount = 0;
      objectCount = 0;
      spawnList = null;
      blockIds = null;
      blockOffsets = null;
      blockTiles = null;
   }

   private static void clearGroups() {
      bossHp = 0;
      enemyList = null;
      groupCounts = null;
      groupItems = (short[][])null;
      groupData = (byte[][][])null;
   }

   private static void parseGroups() {
      int offset = dataEnd;
      bossHp = readByte(sceneData, offset);
      // A zero group count returns before any array is built, leaving the group arrays as they
      // were, null after clearGroups.
      if (bossHp == 0) {
         return;
      }

      ++offset;
      enemyList = new short[bossHp];
      groupCounts = new short[bossHp];
      groupItems = new short[bossHp][];
      groupData = new byte[bossHp][][];

      for(int i = 0; i < bossHp; ++i) {
         enemyList[i] = readShort(sceneData, offset);
         offset += 2;
         byte entryCount = readByte(sceneData, offset);
         ++offset;
         groupCounts[i] = (short)entryCount;
         groupItems[i] = new short[entryCount];
         groupData[i] = new byte[entryCount][];

         for(int j = 0; j < entryCount; ++j) {
            groupItems[i][j] = readShort(sceneData, offset);
            offset += 2;
            byte recordCount = readByte(sceneData, offset);
            ++offset;
            // Each entry holds 10 bytes per record
            groupData[i][j] = new byte[recordCount * 10];
            copyBytes(sceneData, offset, groupData[i][j]);
            offset += groupData[i][j].length;
         }
      }
   }

   private static void clearImages() {
      images = null;
      effects = null;
      effectCount = 0;
      imageSizes = null;
   }

}
