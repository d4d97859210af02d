/*
 * Runs the in-game pause menu as a byte-coded state machine: update() polls KeyInput and calls the
 * handler for the current state, and paint() redraws that state's screen, drawing the screen
 * underneath first for popup states. Handlers move between screens through setState, which does
 * the entry work for the item, equipment and skill screens, so whatever else a state needs
 * (equipment list, queued result messages, message box) is prepared before that call. Cursor
 * fields, the description marquee and the result-message queue are shared across screens. load()
 * must run before the first paint or update, since it loads every image and builds the first item
 * list. Leaving the menu hands control back to the parent screen or starts a fresh title screen.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance serves one opening of the menu; every screen reads and changes the shared
 * playerData and GameData tables directly, so item use, skill casts and equipment swaps change
 * that data in place.
 */
public final class GameMenu implements GameScreen {

   /**
    * Read every frame by both paint and update; change it only through setState so the entry work
    * for states 2, 3 and 4 runs. States 10, 11, 12, 14, 15, 16, 18 and 19 are popups drawn over
    * another screen, and state 7 draws only PlayerData.background and takes no input.
    */
   private byte state;              // 0-主菜单,1-人物菜单,2-道具菜单,10-道具结果窗口,3-装备主菜单,
                                    // 11-装备菜单,18-装备提示窗口,
                                    // 4-技能菜单,12-使用道具界面,14-技能目标界面,15-技能结果窗口,19-法力不足窗口,
                                    // 5-系统菜单,6-保存菜单,16-保存确认窗口,17-正在保存窗口
   private GameScreen parent;                     
   /**
    * Static and replaced by each constructor call, so any code reading GameMenu.playerData sees
    * the data of the most recently created menu; instance code reaches the same object through
    * this.
    */
   public static PlayerData playerData;

   public Image digitFont;      // num00.png
   public Image digitFontAlt;   // num01.png
   public Image background;     // 00_gameui.png
   public Image frame;          // 03_gameui.png
   private Panel panel;

   /**
    * Counts from 0 to blinkPeriod and wraps in the main and status menu updates; with blinkPeriod
    * 3 it runs 0, 1, 2, 3, 0, a four-update cycle.
    */
   private int frameCounter;                                 // 闪烁计时器
   private int blinkPeriod = 3;                              // 闪烁周期(帧)
                                                    
   /**
    * Also positions art: the main menu frame is drawn at y = (menuIndex - 1) * 18 + 12 and every
    * submenu shifts the background up by 15 + (menuIndex - 1) * 18; for item 3 those are 48 and
    * -51.
    */
   private byte menuIndex = 1;                                // 主菜单选中索引 (1-7)
   private int charIndex;                                     // 角色选择索引
   public ScrollList itemList;                   // 道具列表
   public ScrollList equipList;                  // 装备列表
   /**
    * Row r of itemList shows consumable itemIndices[r], so the two must be rebuilt together, as
    * buildItemList does.
    */
   public Vector itemIndices = new Vector(); // 道具在背包中的索引
   /**
    * Row r of equipList shows equipment id equipIndices[r]; buildEquipList refills both at once.
    */
   public Vector equipIndices = new Vector(); // 装备在库存中的索引
   private int itemCursor;                                    // 道具选择索引
   private int equipCursor;                                   // 装备选择索引
   /**
    * Pixels subtracted from textScroll per update on the screens that animate the description.
    */
   private int scrollSpeed = 2;                               // 滚动速度
   /**
    * Horizontal offset of the description marquee, zero or negative; drawScrollingText wraps it
    * back to 0.
    */
   private int textScroll;                                    // 文字滚动
   private String description;                                // 描述文本
   /**
    * Holds Integer member indices, one per affected target, queued by applySkillTo or applyItemTo
    * and drained one message box at a time by the result states 10 and 15.
    */
   private Vector pendingMessages = new Vector();   // 待显示的提示信息
   private int roleCursor;                                    // 角色选择索引
   private ScrollList skillList;                 // 技能列表
   private int skillIndex;                                    // 技能选择索引
   /**
    * Skill ids in the same order as skillList rows; null until buildSkillList first runs, so the
    * party screen must be entered through setState(4).
    */
   private Vector skillIds;                         // 角色技能ID列表
   /**
    * Cursor over the four save slots, 0 to 3 with wraparound.
    */
   private int saveSlot;                                      // 保存槽索引
   private Image slashImage;                                  // "/"分割图
   private Image colonImage;                                  // ":"图
   /**
    * Indexed by member index; load fills them from zhujue1.png to zhujue3.png.
    */
   private Image[] roleImages = new Image[3]; // 主角头像(3个)
   private Image roleNumImage;                               // role_num.png
   private Image roleTitleImage;                             // role_title.png
   private Image statFont;                                   // num05.png - 等级
   /**
    * Member index of the single target for a chosen item or skill, shared by the item and skill
    * target screens; moves land only on members whose partyMembers flag is set.
    */
   private int memberCursor;                                  // 成员选择索引
   private int roleIndex;                                     // 角色选择索引
   private Image equipmentImage;                             // equipment.png
   /**
    * Selected equipment slot of the roleIndex member, 0 to 3 with wraparound; it is also the slot
    * type passed to buildEquipList.
    */
   private int slotIndex;                                     // 装备槽索引 (0-3)
   private Image plusImage;                                  // 加号
   private Image minusImage;                                 // 减号
   private Image goldIcon;                                   // goldfont.png
   private Image goldFont;                                   // num07.png
   /**
    * Working copy edited on the sound screen; copied from GameData.soundOn on entry and written
    * back only on confirm.
    */
   private boolean soundOn;                                   // 声音开关
   /**
    * True while messageBox is on screen in the result states; the next queued message is opened
    * only once it is false.
    */
   public boolean messageShowing;                             // 消息窗口显示标志
   /**
    * Updates since the current message box opened; a box closes only after this passes 30.
    */
   public int messageTimer;                                   // 消息计时器
   private TextBox messageBox;                               // 消息窗口
   /**
    * Set when a targetable item or skill is confirmed; the update then slides the target panel in
    * through detailPage, and paint draws that panel.
    */
   private boolean showDetail;                               // 目标选择面板展开标志
   /**
    * Panel x is 105 * detailPage / 2 and name x is 125 * detailPage / 2, giving 0, 52, 105 and 0,
    * 62, 125 for pages 0 to 2.
    */
   private int detailPage;                                    // 面板滑入进度 (0-2)

   /**
    * Only stores the return screen and makes a fresh PlayerData; images and lists wait for load().
    */
   public GameMenu(GameScreen parent) {
      this.parent = parent;
      playerData = new PlayerData();
   }

     /**
      * Lists each owned equipment item whose kind equals slotType and that canEquip allows for the
      * given class, which callers pass as the member's equipClass. A new ScrollList replaces the
      * old one, and equipCursor and description are set to the first row, or to the empty text
      * when nothing qualifies.
      */
     private void buildEquipList(int role, int slotType) {
         this.equipIndices = new Vector();
         this.equipList = new ScrollList(85, 150);
         this.equipList.setRowHeight(20);
         // Anchor values are MIDP Graphics constants: 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
         this.equipList.columnAlign = new int[]{36, 36, 40};  // 左,左,右
         this.equipList.setColumnTypes(new int[]{1, 0, 2});   // 图片,文字,图片文字
         this.equipList.setColumnWidths(new int[]{30, 50, 30});

         for (int id = 0; id < playerData.equipCounts.length; ++id) {
            // All three must hold: at least one in stock, kind equal to the slot type, and the id
            // listed for this class under that slot type.
            if (playerData.equipCounts[id] > 0
                  && GameData.equipItems[id].kind == slotType
                  && canEquip(id, role, slotType)) {
               this.equipIndices.addElement(new Integer(id));
               ItemSlots slots = new ItemSlots(3);
               Image icon = MediaLoader.getImage(4, GameData.equipItems[id].index);
               String name = GameData.equipItems[id].name;
               int count = playerData.equipCounts[id];
               slots.setValue(0, icon);
               slots.setValue(1, name);
               // The count column uses the alternate digit font, so digitFontAlt must already be
               // loaded.
               slots.setValueWithImage(2, new Integer(count), this.digitFontAlt);
               this.equipList.addItem(slots);
            }
         }

         // An empty list still resets equipCursor to 0; the replace screen guards every use of it
         // with equipIndices.size().
         if (this.equipIndices.size() > 0) {
            this.description = GameData.equipItems[((Integer)this.equipIndices.firstElement()).intValue()].text;
            this.equipCursor = 0;
         } else {
            this.description = "无道具";
            this.equipCursor = 0;
         }

      }
     
     /**
      * Linear search of the id table stored for this class under the slot type; returns false when
      * the id is not listed.
      */
     private static boolean canEquip(int item, int role, int type) {
    	 int[] ids = (int[])GameData.roles[role].allowedEquips.get(type);

         for(int i = 0; i < ids.length; ++i) {
            if(ids[i] == item) {
               return true;
            }
         }

         return false;
      }     
     
     
   /**
    * Rebuilds the consumable list from every count above zero, with icon, name and count columns.
    * It leaves description alone; showItemName sets it when state 2 is entered.
    */
   private void buildItemList() {
	      this.itemIndices = new Vector();
	      this.itemList = new ScrollList(100, 210);
	      this.itemList.setRowHeight(20);
	      this.itemList.columnAlign = new int[]{36, 36, 40};  // 左,左,右
	      this.itemList.setColumnTypes(new int[]{1, 0, 2});   // 图片,文字,图片文字
	      this.itemList.setColumnWidths(new int[]{17, 48, 20});

	      for(int i = 0; i < this.playerData.consumableCounts.length; ++i) {
	         if(this.playerData.consumableCounts[i] > 0) {
	            this.itemIndices.addElement(new Integer(i));
	            ItemSlots slots = new ItemSlots(3);
	            Image icon = MediaLoader.getImage(4, GameData.consumables[i].index);
	            String name = GameData.consumables[i].name;
	            int count = this.playerData.consumableCounts[i];
	            slots.setValue(0, icon);
	            slots.setValue(1, name);
	            slots.setValueWithImage(2, new Integer(count), digitFontAlt);
	            this.itemList.addItem(slots);
	         }
	      }

	   }     
     
   // -------- 绘制 --------
   public final void paint(Graphics g) {
	      // PlayerData.background is drawn first in every state, anchor 20 (TOP|LEFT), and the
	      // state's screen paints over it.
	      g.drawImage(PlayerData.background, 0, 0, 20);
	      g.setFont(Fonts.font);
	      // Popup states repaint their base screen in full each frame and then their overlay, so
	      // the order of calls in each case is the stacking order.
	      switch(state) {

	      case 0: 
	         drawMainMenu(g);
	         return;
	      case 1: 
	    	  drawStatusMenu(g);
		         return;
	      case 2:
	         drawItemMenu(g);
	         return;
	      case 10:
	         drawItemMenu(g);
	         drawMessageOverlay(g);
	         return;
	      case 12:
	         drawItemMenu(g);
	         drawSelectRoleHint(g);
	         return;
	      case 3: 
	    	  drawEquipView(g);
		         return;
	      case 11:
	         drawEquipView(g);
	         drawEquipReplace(g);
	         return;
	      case 18:
		         drawEquipView(g);
		         drawEquipReplace(g);
		         drawMessage(g);
		         return;
	      case 4: 
	    	  drawPartyMenu(g);
		         return;
	      case 14:
	         drawPartyMenu(g);
	         drawSelectRole(g);
	         return;
	      case 15:
		         drawPartyMenu(g);
		         drawMessageIfShown(g);
		         return;
	      case 5:
		         drawSoundSettings(g);
		         return;
	      case 6:
	         drawSaveSlots(g);
	         return;
	      case 16:
	         drawSaveSlots(g);
	         drawOverwriteConfirm(g);
	         return;
	      case 17:
	         drawSaving(g);
	         return;
	      case 7:
	         return;
	      case 19:
		         drawPartyMenu(g);
		         drawSelectRole(g);
		         drawNotEnough(g);
		         return;
	      default:
	         return;
	      }
	   }
   

    // 用灰色盖住经验条中尚未获得的部分
    private void drawExpBar(EventSlot card, Graphics g, int x, int y) {
        g.setColor(6710886);
        int wid = 0;
        // Progress is measured inside the current level band. With expThresholds[0] = 100, [1] =
        // 300, level 2 and exp 200: (200 - 100) * 50 / (300 - 100) = 25, so the grey covers the
        // right 25 px. At level 1 the band starts at 0: exp 40 of 100 gives 20.
        if(card.level - 2 >= 0) {
           wid = (card.exp - GameData.roles[card.id].expThresholds[card.level - 2]) * 50
                 / (GameData.roles[card.id].expThresholds[card.level - 1] - GameData.roles[card.id].expThresholds[card.level - 2]);
        } else {
           wid = card.exp * 50 / GameData.roles[card.id].expThresholds[card.level - 1];
        }

        // A 50 by 3 px strip 9 px below y; integer division rounds the earned width down, so the
        // grey part rounds up.
        g.fillRect(x + wid, y + 9, 50 - wid, 3);
     }
    
    /**
     * Drawn on top of the party screen and its button bar while state 19 waits for a key.
     */
    private void drawNotEnough(Graphics g) {
        Panel.draw(g, 70, 145, 100, 30);
        g.setColor(16777215);
        g.drawString("法力不足!", 120, 150, 17);
     }
    
    private void drawSoundSettings(Graphics g) {
        // Shows the working soundOn flag, not GameData.soundOn: the active option is outlined on
        // green, the other is plain grey.
        g.drawImage(this.background, 0, -15 - (this.menuIndex - 1) * 18, 20);
        Panel.draw(g, 0, 18, 105, 157);
        g.setColor(16777215);
        g.drawString("声音开关", 52, 40, 17);
        if(this.soundOn) {
           GameUtil.drawOutlinedString(g, "开启", 10, 105, 36, 16777215, 43520);
           g.setColor(10066329);
           g.drawString("关闭", 95, 105, 40);
        } else {
           g.setColor(10066329);
           g.drawString("开启", 10, 105, 36);
           GameUtil.drawOutlinedString(g, "关闭", 95, 105, 40, 16777215, 43520);
        }

        drawButtonBar(g, "确定", "返回");
     }
    
    private void drawMessage(Graphics g) {
        if(this.messageBox != null) {
           this.messageBox.paint(g);
        }

     }

    /**
     * Labels sit at the panel's lower corners (anchors 36 and 40), matching the confirm and cancel
     * keys that updateOverwriteConfirm reads.
     */
    private void drawOverwriteConfirm(Graphics g) {
        Panel.draw(g, 60, 130, 120, 60);
        g.setColor(16777215);
        g.drawString("确实覆盖此记录？", 120, 135, 17);
        g.drawString("确定", 62, 188, 36);
        g.drawString("取消", 178, 188, 40);
     }
    
    
    /**
     * Apart from PlayerData.background, the only thing drawn in state 17; saveRecord does the
     * writing in that state's update.
     */
    private void drawSaving(Graphics g) {
        Panel.draw(g, 60, 130, 120, 30);
        g.setColor(16777215);
        g.drawString("正在保存...", 120, 135, 17);
     }


        /**
         * The highlight bar is 35 px tall at 26 + saveSlot * 35, matching row i drawn from 27 + i
         * * 35. A slot shows as empty when its image is null, while the overwrite prompt looks at
         * hasData instead.
         */
        private void drawSaveSlots(Graphics g) {
        g.drawImage(background, 0, -15 - (menuIndex - 1) * 18, 20);
        Panel.draw(g, 0, 18, 105, 157);
        g.setColor(13158);
        g.fillRect(5, 26 + saveSlot * 35, 90, 35);

        for(int i = 0; i < GameData.saveSlots.length; ++i) {
           g.setColor(16777215);
           if(GameData.saveSlots[i].image == null) {
              g.drawString("空记录", 7, 30 + i * 35, 20);
           } else {
              g.drawImage(GameData.saveSlots[i].image, 6, 27 + i * 35, 20);
              // Date on the first line with slashImage separators, time on the second with
              // colonImage.
              GameUtil.drawThreeNumbers(g, this.digitFont, this.slashImage, GameData.saveSlots[i].year, GameData.saveSlots[i].month, GameData.saveSlots[i].day, 40, 27 + i * 35, 20, 0);
              GameUtil.drawNumberPair(g, this.digitFont, this.colonImage, GameData.saveSlots[i].hour, GameData.saveSlots[i].minute, 40, 43 + i * 35, 20, 0);
           }
        }

        drawButtonBar(g, "确定", "返回");
     }
    
    /**
     * Draws only while a result message is open; between messages the party screen shows alone.
     */
    private void drawMessageIfShown(Graphics g) {
        if(this.messageShowing) {
           this.messageBox.paint(g);
        }

     }
    
    /**
     * Only the button bar changes in skill target selection; the cursor itself is drawn by
     * drawSkillCursor inside drawPartyMenu.
     */
    private void drawSelectRole(Graphics g) {
        drawButtonBar(g, "选择角色", "返回");
     }

    
    /**
     * The item target cursor is drawn by drawItemCursor inside drawItemMenu; this adds only the
     * button bar.
     */
    private void drawSelectRoleHint(Graphics g) {
    drawButtonBar(g, "选择角色", "返回");
    }

    
    /**
     * Skill screen: member tabs along the top, the optional target panel, the skill list and the
     * description marquee, in that order.
     */
    private void drawPartyMenu(Graphics g)
    {
        g.drawImage(this.background, 0, -15 - (this.menuIndex - 1) * 18, 20);
        int xOffset = 0;

        int yOffset;
        // xOffset counts only present members, so tabs pack left 58 px apart whatever the member
        // indices are.
        for(yOffset = 0; yOffset < this.playerData.partyMembers.length; ++yOffset) {
           if(this.playerData.partyMembers[yOffset]) {
              Panel.draw(g, xOffset * 58, 18, 58, 24);
              if(this.roleCursor == yOffset) {
                 GameUtil.drawOutlinedString(g, this.playerData.members[this.roleCursor].name, xOffset * 58 + 4, 20, 20, 65280, 0);
              } else {
                 g.setColor(6710886);
                 g.drawString(this.playerData.members[yOffset].name, xOffset * 58 + 4, 20, 20);
              }

              ++xOffset;
           }
        }

        // Drawn before the skill list panel, which covers x 0 to 105, so as detailPage grows the
        // panel appears to slide out from behind the list.
        if(this.showDetail) {
           Panel.draw(g, 105 * this.detailPage / 2, 40, 80, 157);
           yOffset = 0;

           for(int i = 0; i < this.playerData.partyMembers.length; ++i) {
              if(this.playerData.partyMembers[i]) {
                 g.setColor(16777215);
                 g.drawString(this.playerData.members[i].name, 125 * this.detailPage / 2, 50 + yOffset * 20, 20);
                 ++yOffset;
              }
           }
           drawSkillCursor(g, 105 * this.detailPage / 2, 50, 13158);
        }

        Panel.draw(g, 0, 40, 105, 200);
        // The return value is taken as the number of visible rows; xOffset then walks those rows,
        // offset by scrollOffset to reach the skill index.
        yOffset = this.skillList.drawVisibleCount(g, 5, 45);
        xOffset = 0;

        while(true) {
           if(xOffset >= yOffset) {
              drawButtonBar(g, "选择技能", "返回");
              drawScrollingText(g, this.description, 3, 240, 240);
              return;
           }

           // Skills whose kind has low nibble 2 or 3, the kinds the target screen can apply, are
           // drawn white; the rest grey.
           if((GameData.skills[((Integer)this.skillIds.elementAt(xOffset + this.skillList.scrollOffset)).intValue()].kind & 15) == 2 || (GameData.skills[((Integer)this.skillIds.elementAt(xOffset + this.skillList.scrollOffset)).intValue()].kind & 15) == 3) {
              g.setColor(16777215);
           } else {
              g.setColor(6710886);
           }
           ItemSlots item = this.skillList.getItem(xOffset + this.skillList.scrollOffset);
           this.skillList.drawRow(g, item, 5, 45 + this.skillList.rowHeight * xOffset);
           ++xOffset;
        }
     }

    /**
     * Low nibble 2 marks only memberCursor's row, 3 marks every present member's row, others
     * nothing. Rows count present members only, so a member's row can be lower than its index;
     * triangles are 12 px tall and 20 px apart.
     */
    private void drawSkillCursor(Graphics g, int x, int y, int color) {
        if(this.skillIds.size() > 0) {
           int index;
           int i;
           int xOffset;
           switch(GameData.skills[((Integer)this.skillIds.elementAt(this.skillIndex)).intValue()].kind & 15) {
           case 2:
              i = 0;
              xOffset = 0;

              while(true) {
                 if(i >= this.playerData.partyMembers.length) {
                    return;
                 }

                 if(this.playerData.partyMembers[i]) {
                    if(this.memberCursor == i) {
                       g.setColor(color);
                       g.fillTriangle(x + 5, y + xOffset * 20, x + 5, y + 12 + xOffset * 20, x + 17, y + 6 + xOffset * 20);
                    }

                    ++xOffset;
                 }

                 ++i;
              }
           case 3:
              i = 0;

              for(index = 0; index < this.playerData.partyMembers.length; ++index) {
                 if(this.playerData.partyMembers[index]) {
                    g.setColor(color);
                    g.fillTriangle(x + 5, y + i * 20, x + 5, y + 12 + i * 20, x + 17, y + 6 + i * 20);
                    ++i;
                 }
              }
           default:
           }
        }

     }
     
   /**
    * Each nonzero stat change of the highlighted item is drawn as a plus or minus icon with its
    * number on the row of stat i, at 63 + i * 13, the same y where drawRoleInfo with y 40 puts
    * that stat (40 + 23 + i * 13). The list panel is drawn on top afterwards.
    */
   private void drawEquipReplace(Graphics g) {
	      int index;
	      int i;
	      if(this.equipIndices.size() > 0) {
	         index = ((Integer)this.equipIndices.elementAt(this.equipCursor)).intValue();

	         for(i = 0; i < GameData.equipItems[index].values.length; ++i) {
	            if(GameData.equipItems[index].values[i] > 0) {
	               g.drawImage(this.plusImage, 50, 61 + i * 13, 20);
	               GameUtil.drawNumber(g, this.digitFont, GameData.equipItems[index].values[i], 65, 63 + i * 13, 20, 0);
	            }

	            if(GameData.equipItems[index].values[i] < 0) {
	               g.drawImage(this.minusImage, 50, 61 + i * 13, 20);
	               GameUtil.drawNumber(g, this.digitFont, GameData.equipItems[index].values[i], 65, 63 + i * 13, 20, 0);
	            }
	         }
	      }

	      Panel.draw(g, 85, 60, 130, 160);
	      this.equipList.draw(g, 88, 63);
	      drawButtonBar(g, "更换装备", "返回");
	   }
          
   /**
    * Equipment screen: tabs marked by roleIndex, the selected member's panel, and a highlight on
    * slot slotIndex.
    */
   private void drawEquipView(Graphics g) {
	      g.drawImage(this.background, 0, -15 - (this.menuIndex - 1) * 18, 20);
	      drawGoldHeader(g);
	      int xOffset = 0;

	      int yOffset;
	      for(yOffset = 0; yOffset < this.playerData.partyMembers.length; ++yOffset) {
	         if(this.playerData.partyMembers[yOffset]) {
	            Panel.draw(g, xOffset * 58, 18, 58, 24);
	            if(this.roleIndex == yOffset) {
	               GameUtil.drawOutlinedString(g, this.playerData.members[this.roleIndex].name, xOffset * 58 + 4, 20, 20, 65280, 0);
	            } else {
	               g.setColor(6710886);
	               g.drawString(this.playerData.members[yOffset].name, xOffset * 58 + 4, 20, 20);
	            }

	            ++xOffset;
	         }
	      }

	      Panel.draw(g, 0, 40, 176, 150);
	      g.setColor(13158);
	      // The bar at y 59 + slotIndex * 25 sits under the slot icon that drawRoleInfo puts at 60
	      // + i * 25.
	      g.fillRect(84, 60 + this.slotIndex * 25 - 1, 87, 20);

	      // Only the member at roleIndex is drawn, and only if present.
	      for(yOffset = 0; yOffset < this.playerData.partyMembers.length; ++yOffset) {
	         if(this.playerData.partyMembers[yOffset] && this.roleIndex == yOffset) {
	            this.drawRolePanel(g, yOffset, 0, 40);
	         }
	      }

	      drawButtonBar(g, "查看可更换装备", "返回");
	      drawScrollingText(g, this.description, 3, 240, 240);
	   }

	   private void drawRolePanel(Graphics g, int role, int x, int y) {
	      g.drawImage(this.equipmentImage, 2, y + 20, 20);
	      g.drawImage(this.roleTitleImage, 174, y + 4, 24);
	      this.drawRoleInfo(g, this.playerData.members[role], x, y + 1);
	   }

	   /**
	    * Shows level, exp, the exp bar, one row per equipment slot and five stats. Stats 0 and 1
	    * are always raw; 2 and 3 show effectiveStats() in state 3 but raw stats in states 11 and
	    * 18, where drawEquipReplace puts the item's deltas beside them; stat 4 is always
	    * effective.
	    */
	   private void drawRoleInfo(Graphics g, EventSlot card, int x, int y) {
	      g.setColor(0);
	      g.drawString(card.name, x + 3, y + 3, 20);
	      GameUtil.drawNumber(g, this.statFont, card.level, 70, y + 4, 20, 0);
	      // Exp is read from members[roleIndex], the same member as card when called from
	      // drawEquipView.
	      GameUtil.drawNumber(g, this.digitFont, this.playerData.members[this.roleIndex].exp, 169, y + 3, 24, 0);
	      this.drawExpBar(card, g, 123, y);
	      g.setColor(16777215);

	      int i;
	      for(i = 0; i < card.equipIds.length; ++i) {
	         // A negative id means an empty slot: no icon, but the slot name is still drawn.
	         if(card.equipIds[i] >= 0) {
	            g.drawImage(MediaLoader.getImage(4, GameData.equipItems[card.equipIds[i]].index), 85, 60 + i * 25, 20);
	         }

	         g.drawString(GameData.slotNames[i], 110, 61 + i * 25, 20);
	      }

	      for(i = 0; i < 2; ++i) {
	         GameUtil.drawNumber(g, this.digitFont, card.stats[i], 30, y + 23 + i * 13, 20, 0);
	      }

	      for(i = 2; i < 4; ++i) {
	         if(this.state == 3) {
	            GameUtil.drawNumber(g, this.digitFont, card.effectiveStats()[i], 30, y + 23 + i * 13, 20, 0);
	         } else {
	            GameUtil.drawNumber(g, this.digitFont, card.stats[i], 30, y + 23 + i * 13, 20, 0);
	         }
	      }

	      GameUtil.drawNumber(g, this.digitFont, card.effectiveStats()[4], 30, y + 23 + 52, 20, 0);
	   }   
   
   /**
    * Same as drawMessageIfShown; used over the item screen in state 10.
    */
   private void drawMessageOverlay(Graphics g) {
	      if(this.messageShowing) {
	         this.messageBox.paint(g);
	      }

	   }
   
   /**
    * Item screen: gold, the optional target panel, the item list, the marquee and the buttons.
    */
   private void drawItemMenu(Graphics g) {
	      g.drawImage(this.background, 0, -15 - (this.menuIndex - 1) * 18, 20);
	      this.drawGoldHeader(g);
	      int xOffset;
	      int i;
	      if(this.showDetail) {
	         // As on the party screen, the target panel goes down first so the list panel covers
	         // the part that has not slid out yet.
	         Panel.draw(g, 105 * this.detailPage / 2, 18, 80, 157);
	         xOffset = 0;

	         for(i = 0; i < this.playerData.partyMembers.length; ++i) {
	            if(this.playerData.partyMembers[i]) {
	               g.setColor(16777215);
	               g.drawString(this.playerData.members[i].name, 125 * this.detailPage / 2, 30 + xOffset * 20, 20);
	               ++xOffset;
	            }
	         }

	         this.drawItemCursor(g, 105 * this.detailPage / 2, 30, 13158);
	      }

	      Panel.draw(g, 0, 18, 105, 220);
	      this.itemList.draw(g, 4, 25);
	      this.drawScrollingText(g, this.description, 3, 240, 240);
	      this.drawButtonBar(g, "选择物品", "返回");
	   }
   
   /**
    * Chooses the cursor by the highlighted consumable's kind low nibble: 2 marks memberCursor's
    * row, 3 every present member's row, others none.
    */
   private void drawItemCursor(Graphics g, int x, int y, int color) {
	      if(this.itemIndices.size() > 0) {
	         int row;
	         switch(GameData.consumables[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].kind & 15) {
	         case 2:
	            row = 0;
	            for(int i = 0; i < this.playerData.partyMembers.length; ++i) {
	               if(this.playerData.partyMembers[i]) {
	                  if(this.memberCursor == i) {
	                     g.setColor(color);
	                     g.fillTriangle(x + 5, y + row * 20, x + 5, y + 12 + row * 20, x + 17, y + 6 + row * 20);
	                  }

	                  ++row;
	               }
	            }
	            return;
	         case 3:
	            row = 0;
	            for(int index = 0; index < this.playerData.partyMembers.length; ++index) {
	               if(this.playerData.partyMembers[index]) {
	                  g.setColor(color);
	                  g.fillTriangle(x + 5, y + row * 20, x + 5, y + 12 + row * 20, x + 17, y + 6 + row * 20);
	                  ++row;
	               }
	            }
	            break;
	         default:
	         }
	      }

	   }
   
   
   /**
    * Text no wider than width is drawn still. Wider text is drawn twice, 20 px apart, at x +
    * textScroll; update handlers lower textScroll and this resets it to 0 once -textScroll exceeds
    * wid + 20. With wid 300 and speed 2 that is at -322, where the first copy takes the spot the
    * second held one update earlier.
    */
   private void drawScrollingText(Graphics g, String text, int x, int y, int width) {
      Panel.draw(g, -5, y, 250, 25);
      char[] chars = text.toCharArray();
      int wid = Fonts.font.charsWidth(chars, 0, chars.length);
      if(wid <= width) {
         g.setColor(16777215);
         g.drawString(text, x, y + 3, 20);
      } else {
         if(-this.textScroll > wid + 20) {
            this.textScroll = 0;
         }

         g.setColor(16777215);
         g.drawString(text, x + this.textScroll, y + 3, 20);
         g.drawString(text, x + this.textScroll + wid + 20, y + 3, 20);
      }

   }
   

   /**
    * The background is clipped to the 100 by 40 top-left corner, then the clip is restored to the
    * full 240 by 320 screen.
    */
   private void drawStatusMenu(Graphics g) {
      g.setClip(0, 0, 100, 40);
      g.drawImage(this.background, 0, -15 - (this.menuIndex - 1) * 18, 20);
      g.setClip(0, 0, 240, 320);
      this.drawGoldHeader(g);
      int yOffset = 0;

      // The selected member's card is 89 px tall and the others 48, so cards after it move down by
      // 41; selecting row 0 puts rows at y 18, 107 and 155. The charIndex < i test compares member
      // indices, which works because rows follow index order.
      for(int i = 0; i < this.playerData.partyMembers.length; ++i) {
         if(this.playerData.partyMembers[i]) {
            if(this.charIndex == i) {
               Panel.draw(g, 0, 18 + yOffset * 48, 240, 89);
               this.drawRoleCard(g, i, 0, 18 + yOffset * 48, true);
            } else if(this.charIndex < i) {
               Panel.draw(g, 0, 18 + (yOffset - 1) * 48 + 89, 240, 48);
               this.drawRoleCard(g, i, 0, 18 + (yOffset - 1) * 48 + 89, false);
            } else {
               Panel.draw(g, 0, 18 + yOffset * 48, 240, 48);
               this.drawRoleCard(g, i, 0, 18 + yOffset * 48, false);
            }

            ++yOffset;
         }
      }

      this.drawButtonBar(g, "", "返回");
   }   
   
   /**
    * The gold count is right-aligned at x 237 (anchor 24, TOP|RIGHT).
    */
   private void drawGoldHeader(Graphics g) {
      g.drawImage(this.goldIcon, 140, 2, 20);
      GameUtil.drawNumber(g, this.goldFont, this.playerData.gold, 237, 4, 24, 0);
   }

   
   /**
    * Bottom 20 px strip of the 240 by 320 screen, under the two button labels.
    */
   private void drawButtonBar(Graphics g, String left, String right) {
      Panel.draw(g, 0, 300, 240, 20);
      ButtonBar.draw(g, left, right, 16777215);
   }
   
   private void drawRoleCard(Graphics g, int role, int x, int y, boolean expanded) {
      if(expanded) {
         // The portrait's bottom edge sits 2 px above the 89 px card's bottom, at y + 87.
         g.drawImage(this.roleImages[role], 2, y + 89 - 2, Graphics.BOTTOM | Graphics.LEFT);
         g.drawImage(this.roleNumImage, 70, y + 18, 20);
         g.drawImage(this.roleTitleImage, 238, y + 3, 24);
         this.drawRoleStats(g, role, this.playerData.members[role], x, y);
      } else {
         // Collapsed cards clip the portrait to a 30 px band from y + 14, then clip everything to
         // the 44 px card, and restore the full-screen clip at the end so later drawing is not
         // cut.
         g.setClip(0, y + 14, 240, 30);
         g.drawImage(this.roleImages[role], 2, y, 20);
         g.setClip(0, y, 240, 44);
         g.drawImage(this.roleNumImage, 70, y + 18, 20);
         g.drawImage(this.roleTitleImage, 238, y + 3, 24);
         this.drawRoleDetails(g, this.playerData.members[role], x, y);
         g.setClip(0, 0, 240, 320);
      }

   }

   /**
    * Name, level, exp, exp bar, then stats 0 and 1 as current / maximum pairs with the maximum
    * from statValues(), right-aligned at x 133.
    */
   private void drawRoleDetails(Graphics g, EventSlot card, int x, int y) {
      g.setColor(0);
      g.drawString(card.name, x + 3, y + 3, 20);
      GameUtil.drawNumber(g, this.statFont, card.level, 135, y + 4, 20, 0);
      GameUtil.drawNumber(g, this.digitFont, card.exp, 230, y + 3, 24, 0);
      this.drawExpBar(card, g, 187, y);

      for(int i = 0; i < 2; ++i) {
         GameUtil.drawNumberWithIconLeft(g, this.digitFont, this.slashImage, card.stats[i], card.statValues()[i], 133, y + 21 + i * 13, 24, 0);
      }

   }

    /**
     * The expanded card adds stats 2, 3 and 4 from effectiveStats() on the rows below, 13 px
     * apart; stat 4 lands at y + 73.
     */
    private void drawRoleStats(Graphics g, int role, EventSlot card, int x, int y) {
      this.drawRoleDetails(g, card, x, y);

      for(int i = 2; i < 4; ++i) {
         GameUtil.drawNumber(g, this.digitFont, card.effectiveStats()[i], 133, y + 21 + i * 13, 24, 0);
      }

      GameUtil.drawNumber(g, this.digitFont, card.effectiveStats()[4], 133, y + 21 + 52, 24, 0);
   }

    /**
     * Highlight frame at (menuIndex - 1) * 18 + 12: item 1 at 12, item 7 at 120.
     */
    private void drawMainMenu(Graphics g) {
      g.drawImage(this.background, 0, 0, 20);
      g.drawImage(this.frame, -2, (this.menuIndex - 1) * 18 + 12, 20);
      this.drawButtonBar(g, "确定", "返回");
   }
     
	/**
	 * Music is synced to GameData.soundOn on every update before the state handler runs, so a
	 * confirmed sound change takes effect on the next update.
	 */
	public final void update() {
	      if(GameData.soundOn) {
	         GameData.music.resume(GameData.music.volume);
	      } else {
	         GameData.music.stop();
	      }

	      // State 7 and any unlisted state take no input.
	      switch(this.state) {
	      case 0: 
	    	  updateMainMenu();
	    	  return;
	      case 1: 
	    	  updateStatusMenu();
	    	  return;
	      case 2: 
	    	  updateItemMenu();
	    	  return;
	      case 3: 
	    	  updateEquipView();
	    	  return;
	      case 4: 
	    	  updatePartyView();
	    	  return;
	      case 5: 
	    	  updateSettings();
	    	  return;
	      case 6:            updateSaveSlots();
	         return;
	      case 7: 
	         return;
	      case 10: 
	    	  updateItemResult();
	    	  return;
	      case 11:           
	    	  updateEquipReplace();  return;      
	      case 12:           
	    	  updateItemTarget();        
	    	  return;
	      case 14:           updateSkillTarget(); return;
	      case 15:           updateGainMessages(); return;
	      case 16:           updateOverwriteConfirm();        
	    	  return;
	      case 17:           saveRecord(); return;
	      case 18:           updateMessage();         
	    	  return;
	      case 19:           updateNotEnough();        
	      return;
	      default:
	         return;
	      }
	   }
	
	/**
	 * Any held key closes the message and returns to target selection; setState(14) does no entry
	 * work, so the panel and cursor stay as they were.
	 */
	private void updateNotEnough() {
	      if(KeyInput.held != 0) {
	    	  setState((byte)14);
	      }

	   }
	
	   /**
	    * Uses isHeld rather than isPressed, so holding a key keeps setting the flag. Key 65536
	    * leaves without saving the change; 49184 writes it to GameData.soundOn first.
	    */
	   private void updateSettings() {
	      if(KeyInput.isHeld(4112)) {
	         this.soundOn = true;
	      }

	      if(KeyInput.isHeld(8256)) {
	         this.soundOn = false;
	      }

	      if(KeyInput.isHeld(65536)) {
	    	  setState((byte)0);
	      }

	      if(KeyInput.isHeld(49184)) {
	         GameData.soundOn = this.soundOn;
	         setState((byte)0);
	      }

	   }
	   
	   /**
	    * State 18 handler: input is cleared so the equipment screens ignore keys while the box
	    * shows. The test uses the value before incrementing, so the earliest return to state 3 is
	    * on the 32nd update, and only once the box has finished.
	    */
	   private void updateMessage() {
	      KeyInput.clear();
	      this.messageBox.update();
	      if(this.messageTimer++ > 30 && this.messageBox.finished) {
	    	  this.messageTimer = 0;
	    	  setState((byte)3);
	      }

	   }	
	   
	   /**
	    * State 17 handler: fills and writes the slot within one update, then returns to the slot
	    * list.
	    */
	   private void saveRecord() {
	      this.fillSaveRecord();
	      GameData.saveGame(this.saveSlot);
	      this.setState((byte)6);
	   }
	
	   /**
	    * Stamps the slot with PlayerData.screenshot and the current time in the Asia/Shanghai
	    * zone. Calendar fields 1, 2, 5, 11 and 12 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY and
	    * MINUTE; MONTH counts from 0, hence the + 1. hasData marks the slot occupied for the
	    * overwrite check.
	    */
	   private void fillSaveRecord() {
		      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
		      GameData.saveSlots[this.saveSlot].image = PlayerData.screenshot;
		      GameData.saveSlots[this.saveSlot].year = cal.get(1);
		      GameData.saveSlots[this.saveSlot].month = cal.get(2) + 1;
		      GameData.saveSlots[this.saveSlot].day = cal.get(5);
		      GameData.saveSlots[this.saveSlot].hour = cal.get(11);
		      GameData.saveSlots[this.saveSlot].minute = cal.get(12);
		      GameData.saveSlots[this.saveSlot].hasData = true;
		      // Runs after the header fields are set; both callers follow it with
		      // GameData.saveGame(saveSlot).
		      GameData.saveSlots();
		   }	
	   
	   /**
	    * Confirm here is key 32768 rather than the 49184 used elsewhere, and it saves directly
	    * without passing through state 17.
	    */
	   private void updateOverwriteConfirm() {
		      if(KeyInput.isPressed(32768)) {
		         this.fillSaveRecord();
		         GameData.saveGame(this.saveSlot);
		         this.setState((byte)6);
		      }

		      if(KeyInput.isPressed(65536)) {
		    	  setState((byte)6);
		      }

		   }
		   
		   /**
		    * The cursor range is fixed at 0 to 3.
		    */
		   private void updateSaveSlots() {
		      if(KeyInput.isPressed(2304)) {
		         ++this.saveSlot;
		         if(this.saveSlot > 3) {
		            this.saveSlot = 0;
		         }
		      }

		      if(KeyInput.isPressed(1028)) {
		         --this.saveSlot;
		         if(this.saveSlot < 0) {
		            this.saveSlot = 3;
		         }
		      }

		      // Slot 0 is always writable; other slots only when ScriptRunner.readFlag(0) is true,
		      // otherwise confirm does nothing. An occupied slot goes to the overwrite prompt
		      // (16), an empty one straight to saving (17).
		      if(KeyInput.isPressed(49184)) {
		         if(this.saveSlot == 0) {
		            if(GameData.saveSlots[this.saveSlot].hasData) {
		               this.setState((byte)16);
		            } else {
		               this.setState((byte)17);
		            }
		         } else if(ScriptRunner.readFlag(0)) {
		            if(GameData.saveSlots[this.saveSlot].hasData) {
		               this.setState((byte)16);
		            } else {
		               this.setState((byte)17);
		            }
		         }
		      }

		      if(KeyInput.isPressed(65536)) {
		    	  setState((byte)0);
		      }

		   }	   
		   
		   /**
		    * pendingMessages holds member indices, one result message per target that lists every
		    * gain, a line each, and none for a target that gains nothing. A new box is opened only
		    * after the previous one has closed. Each box stays open for at least 31 updates and until
		    * it finishes, and input is cleared meanwhile. Index 1 of costs is left out of the text
		    * because it is the caster's price, not a gain.
		    */
		   private void updateGainMessages() {
		      int target;
		      if(this.pendingMessages.size() > 0) {
		         if(!this.messageShowing) {
		            target = ((Integer)this.pendingMessages.firstElement()).intValue();

		            this.pendingMessages.removeElementAt(0);
		            this.showGains(target, GameData.skills[((Integer)this.skillIds.elementAt(this.skillIndex)).intValue()].costs, 1);
		         }
		      } else if(!this.messageShowing) {
		    	  // With the queue empty and no box open, control returns to target selection with
		    	  // the panel still out, so another target can be picked.
		    	  setState((byte)14);
		         this.messageTimer = 0;
		      }

		      if(this.messageShowing) {
		         KeyInput.clear();
		         this.messageBox.update();
		         ++this.messageTimer;
		         if(this.messageBox.finished && this.messageTimer > 30) {
		            this.messageShowing = false;
		            this.messageTimer = 0;
		         }
		      }

		   }
		   
		   /**
		    * Moves memberCursor over present members only, wrapping at both ends; the while loops
		    * skip members whose partyMembers flag is false.
		    */
		   private void updateSkillTarget() {
		      textScroll -= scrollSpeed;
		      if(KeyInput.isPressed(2304)) {
		         ++this.memberCursor;
		         if(this.memberCursor > this.playerData.members.length - 1) {
		            this.memberCursor = 0;
		         }

		         while(!this.playerData.partyMembers[this.memberCursor]) {
		            ++this.memberCursor;
		            if(this.memberCursor > this.playerData.members.length - 1) {
		               this.memberCursor = 0;
		            }
		         }
		      }

		      if(KeyInput.isPressed(1028)) {
		         --this.memberCursor;
		         if(this.memberCursor < 0) {
		            this.memberCursor = this.playerData.members.length - 1;
		         }

		         while(!this.playerData.partyMembers[this.memberCursor]) {
		            --this.memberCursor;
		            if(this.memberCursor < 0) {
		               this.memberCursor = this.playerData.members.length - 1;
		            }
		         }
		      }

		      if(KeyInput.isPressed(49184)) {
		         // Only skills whose kind has high nibble 16 or 48 act here. The price is
		         // costs[1], checked against and taken from the caster's stats[1] (roleCursor),
		         // not the target's; a caster who is short goes to state 19 and pays nothing.
		         if((GameData.skills[((Integer)this.skillIds.elementAt(this.skillIndex)).intValue()].kind & 240) == 16 || (GameData.skills[((Integer)this.skillIds.elementAt(this.skillIndex)).intValue()].kind & 240) == 48) {
		            switch(GameData.skills[((Integer)this.skillIds.elementAt(this.skillIndex)).intValue()].kind & 15) {
		            case 2:
		               if(GameData.skills[((Integer)this.skillIds.elementAt(this.skillIndex)).intValue()].costs[1] <= this.playerData.members[this.roleCursor].stats[1]) {
		                  this.playerData.members[this.roleCursor].stats[1] -= GameData.skills[((Integer)this.skillIds.elementAt(this.skillIndex)).intValue()].costs[1];
		                  this.pendingMessages = new Vector();
		                  this.applySkillTo(this.memberCursor);
		                  this.setState((byte)15);
		               } else {
		                  this.setState((byte)19);
		               }
		               break;
		            // Area skill: one payment, then applySkillTo for each present member, queuing
		            // one message each.
		            case 3:
		               if(GameData.skills[((Integer)this.skillIds.elementAt(this.skillIndex)).intValue()].costs[1] <= this.playerData.members[this.roleCursor].stats[1]) {
		                  this.playerData.members[this.roleCursor].stats[1] -= GameData.skills[((Integer)this.skillIds.elementAt(this.skillIndex)).intValue()].costs[1];
		                  this.pendingMessages = new Vector();

		                  for(int i = 0; i < this.playerData.partyMembers.length; ++i) {
		                     if(this.playerData.partyMembers[i]) {
		                        this.applySkillTo(i);
		                     }
		                  }

		                  this.setState((byte)15);
		               } else {
		                  this.setState((byte) 19);
		               }
		            }
		         }

		         // Clears input after any confirm, so the same press is not read again by the next
		         // state.
		         KeyInput.clear();
		      }

		      // setState(4) rebuilds the skill list and closes the target panel.
		      if(KeyInput.isPressed(65536)) {
		    	  setState((byte)4);
		      }

		   }
		   
		   /**
		    * Adds the skill's costs to each stat except index 1, the caster's price, then caps
		    * every stat at statValues(). Example: stat 0 at 80 with maximum 100 and costs[0] 50
		    * ends at 100. Only the upper bound is applied.
		    */
		   private void applySkillTo(int member) {
		      this.pendingMessages.addElement(new Integer(member));
		      int[] stats = this.playerData.members[member].stats;
		      int[] costs = GameData.skills[((Integer)this.skillIds.elementAt(this.skillIndex)).intValue()].costs;

		      for(int i = 0; i < stats.length; ++i) {
		         if(i != 1) {
		            stats[i] += costs[i];
		         }

		         if(stats[i] > this.playerData.members[member].statValues()[i]) {
		            stats[i] = this.playerData.members[member].statValues()[i];
		         }
		      }

		   }	
		   
		   /**
		    * Same member cursor handling as updateSkillTarget.
		    */
		   private void updateItemTarget() {
		      textScroll -= scrollSpeed;
		      if(KeyInput.isPressed(2304)) {
		         ++this.memberCursor;
		         if(this.memberCursor > this.playerData.members.length - 1) {
		            this.memberCursor = 0;
		         }

		         while(!this.playerData.partyMembers[this.memberCursor]) {
		            ++this.memberCursor;
		            if(this.memberCursor > this.playerData.members.length - 1) {
		               this.memberCursor = 0;
		            }
		         }
		      }

		      if(KeyInput.isPressed(1028)) {
		         --this.memberCursor;
		         if(this.memberCursor < 0) {
		            this.memberCursor = this.playerData.members.length - 1;
		         }

		         while(!this.playerData.partyMembers[this.memberCursor]) {
		            --this.memberCursor;
		            if(this.memberCursor < 0) {
		               this.memberCursor = this.playerData.members.length - 1;
		            }
		         }
		      }

		      // Only consumables whose kind has high nibble 16 or 48 can be used here.
		      if(KeyInput.isPressed(49184) && ((GameData.consumables[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].kind & 240) == 16 || (GameData.consumables[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].kind & 240) == 48)) {
		         switch(GameData.consumables[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].kind & 15) {
		         case 2:
		            // One unit is consumed per use whatever the number of targets, and only when
		            // the item's enabled flag is set; otherwise the use costs nothing.
		            if(GameData.consumables[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].enabled) {
		               this.playerData.consumableCounts[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()]--;
		            }

		            this.pendingMessages = new Vector();
		            this.applyItemTo(this.memberCursor);
		            this.setState((byte)10);
		            break;
		         case 3:
		            // Keeps the target panel flagged on while state 10 shows the results.
		            this.showDetail = true;
		            if(GameData.consumables[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].enabled) {
		               this.playerData.consumableCounts[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()]--;
		            }

		            this.pendingMessages = new Vector();

		            for(int i = 0; i < this.playerData.partyMembers.length; ++i) {
		               if(this.playerData.partyMembers[i]) {
		                  this.applyItemTo(i);
		               }
		            }

		            this.setState((byte)10);
		         }
		      }

		      // Back (65536 or 4112) goes through setState(2), which closes the panel and resets
		      // description to the first item.
		      if(KeyInput.isPressed(65536) || KeyInput.isPressed(4112)) {
		    	  setState((byte)2);
		      }

		   }
		   
		   /**
		    * Adds every entry of the item's values table, index 1 included, then caps each stat at
		    * statValues(). The item is read through itemCursor, so itemIndices must not be rebuilt
		    * until all targets have been applied.
		    */
		   private void applyItemTo(int member) {
		      this.pendingMessages.addElement(new Integer(member));
		      int[] stats = this.playerData.members[member].stats;
		      int[] effect = GameData.consumables[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].values;

		      for(int i = 0; i < stats.length; ++i) {
		         stats[i] += effect[i];
		         if(stats[i] > this.playerData.members[member].statValues()[i]) {
		            stats[i] = this.playerData.members[member].statValues()[i];
		         }
		      }

		   }
		   
		   private void updatePartyView() {
		      textScroll -= scrollSpeed;
		      // While the target panel slides, it moves one step per update and input is ignored:
		      // 0 to 1, 1 to 2, then on the third update detailPage is held at 2 and state 14
		      // begins.
		      if(this.showDetail) {
		          ++this.detailPage;
		          if(this.detailPage > 2) {
		             this.detailPage = 2;
		             this.setState((byte)14);
		          }

		          return;
		       }

		      if(KeyInput.isPressed(65536)) {
		    	  setState((byte)0);
		      }

		      // Keys 8256 and 4112 change the caster, skipping absent members, and rebuild the
		      // skill list for the new one.
		      if(KeyInput.isPressed(8256)) {
		         ++this.roleCursor;
		         if(this.roleCursor > this.playerData.members.length - 1) {
		            this.roleCursor = 0;
		         }

		         while(!this.playerData.partyMembers[this.roleCursor]) {
		            ++this.roleCursor;
		            if(this.roleCursor > this.playerData.members.length - 1) {
		               this.roleCursor = 0;
		            }
		         }

		         this.buildSkillList(this.roleCursor);
		         this.skillIndex = 0;
		      }

		      if(KeyInput.isPressed(4112)) {
		         --this.roleCursor;
		         if(this.roleCursor < 0) {
		            this.roleCursor = this.playerData.members.length - 1;
		         }

		         while(!this.playerData.partyMembers[this.roleCursor]) {
		            --this.roleCursor;
		            if(this.roleCursor < 0) {
		               this.roleCursor = this.playerData.members.length - 1;
		            }
		         }

		         this.buildSkillList(this.roleCursor);
		         this.skillIndex = 0;
		      }

		      if(this.skillIds.size() > 0) {
		         if(KeyInput.isPressed(2304)) {
		            this.skillList.moveDown();
		            this.description = GameData.skills[((Integer)this.skillIds.elementAt(this.skillList.selected)).intValue()].desc;
		            this.textScroll = 0;
		            this.skillIndex = this.skillList.selected;
		         }

		         if(KeyInput.isPressed(1028)) {
		            this.skillList.moveUp();
		            this.description = GameData.skills[((Integer)this.skillIds.elementAt(this.skillList.selected)).intValue()].desc;
		            this.textScroll = 0;
		            this.skillIndex = this.skillList.selected;
		         }

		         // Only a skill with high nibble 16 or 48 and low nibble 2 or 3 starts the target
		         // slide; any other confirmed skill does nothing.
		         if(KeyInput.isPressed(49184)) {
		            this.skillIndex = this.skillList.selected;
		            if((GameData.skills[((Integer)this.skillIds.elementAt(this.skillIndex)).intValue()].kind & 240) == 16 || (GameData.skills[((Integer)this.skillIds.elementAt(this.skillIndex)).intValue()].kind & 240) == 48) {
		               switch(GameData.skills[((Integer)this.skillIds.elementAt(this.skillIndex)).intValue()].kind & 15) {
		               case 2:
		                  this.showDetail = true;
		                  break;
		               case 3:
		                  this.showDetail = true;
		               }
		            }
		         }
		      }

		   }
		   
		   /**
		    * Empty: this screen polls KeyInput in update instead of taking key events.
		    */
		   public final void handleKey(int key) {
			   
		   }
		   
		   /**
		    * Rebuilds skillList and skillIds together from the member's skill list, with name and
		    * costs[1] columns; description becomes the first skill's text or the no-skill text.
		    * skillIndex is left to the callers.
		    */
		   private void buildSkillList(int role) {
			      this.skillList = new ScrollList(100, 190);
			      this.skillIds = new Vector();
			      this.skillList.setRowHeight(20);
			      this.skillList.columnAlign = new int[]{36, 40};  // 左,右
			      this.skillList.setColumnTypes(new int[]{0, 2});  // 文字,图片文字
			      this.skillList.setColumnWidths(new int[]{75, 20});

			      for(int i = 0; i < this.playerData.members[role].skills.size; ++i) {
			         int id = ((Integer)this.playerData.members[role].skills.get(i)).intValue();
			         this.skillIds.addElement(this.playerData.members[role].skills.get(i));
			         ItemSlots slots = new ItemSlots(2);
			         String name = GameData.skills[id].name;
			         int cost = GameData.skills[id].costs[1];
			         slots.setValue(0, name);
			         slots.setValueWithImage(1, new Integer(cost), this.digitFontAlt);
			         this.skillList.addItem(slots);
			      }

			      if(this.skillIds.size() > 0) {
			         this.description = GameData.skills[((Integer)this.skillIds.firstElement()).intValue()].desc;
			      } else {
			         this.description = "没有技能";
			      }

			   }		   
		   
	   /**
	    * State 11: the equipment list shown over the equipment screen.
	    */
	   private void updateEquipReplace() {
	      if(KeyInput.isPressed(65536)) {
	    	  setState((byte)3);
	      }

	      if(this.equipIndices.size() > 0) {
	         if(KeyInput.isPressed(2304)) {
	            this.equipList.moveDown();
	            this.description = GameData.equipItems[((Integer)this.equipIndices.elementAt(this.equipList.selected)).intValue()].text;
	            this.textScroll = 0;
	            this.equipCursor = this.equipList.selected;
	         }

	         if(KeyInput.isPressed(1028)) {
	            this.equipList.moveUp();
	            this.description = GameData.equipItems[((Integer)this.equipIndices.elementAt(this.equipList.selected)).intValue()].text;
	            this.textScroll = 0;
	            this.equipCursor = this.equipList.selected;
	         }

	         if(KeyInput.isPressed(49184)) {
	            // fixedSlots is looked up by roleIndex, the member index, and the slot being
	            // changed.
	            if(GameData.roles[this.roleIndex].fixedSlots[this.slotIndex]) {
	            	setState((byte)18);
	               // The state is set first and the box right after in the same call;
	               // updateMessage only runs on the next update, when the box exists.
	               this.messageBox = new TextBox("/C[ff0000]装备固定不可更换!", 240, 20);
	            } else {
	                // Swap: the old item, if any, goes back to stock, one unit of the new one is
	                // taken, the slot is set and the member's reset() runs. Rebuilding the list
	                // then drops items now out of stock: putting the last unit of id 7 in place of
	                // id 5 leaves 7 at count 0 and adds one to 5.
	                int id = ((Integer)this.equipIndices.elementAt(this.equipCursor)).intValue();
	                if(this.playerData.members[this.roleIndex].equipIds[this.slotIndex] >= 0) {
	                   this.playerData.equipCounts[this.playerData.members[this.roleIndex].equipIds[this.slotIndex]]++;
	                }

	                this.playerData.equipCounts[id]--;
	                this.playerData.members[this.roleIndex].equipIds[this.slotIndex] = id;
	                this.playerData.members[this.roleIndex].reset();
	                this.buildEquipList(this.playerData.members[this.roleIndex].equipClass, this.slotIndex);
	            }
	         }
	      }

	   }

	    /**
	     * State 3 handler: roleIndex cycles over present members with 8256 and 4112, slotIndex
	     * cycles 0 to 3 with 2304 and 1028, and each move shows the equipped item's name or the
	     * empty text.
	     */
	    private void updateEquipView() {
	      textScroll -= scrollSpeed;
	      // Back also resets roleIndex and equipCursor, so the next visit starts at member 0.
	      if(KeyInput.isPressed(65536)) {
	         textScroll = 0;
	         roleIndex = 0;
	         equipCursor = 0;
	         setState((byte)0);
	      }

	      if(KeyInput.isPressed(8256)) {
	         ++this.roleIndex;
	         if(this.roleIndex > this.playerData.members.length - 1) {
	            this.roleIndex = 0;
	         }

	         while(!this.playerData.partyMembers[this.roleIndex]) {
	            ++this.roleIndex;
	            if(this.roleIndex > this.playerData.members.length - 1) {
	               this.roleIndex = 0;
	            }
	         }

	         if(this.playerData.members[this.roleIndex].equipIds[this.slotIndex] < 0) {
	            this.description = "无装备";
	            this.textScroll = 0;
	         } else {
	            this.description = GameData.equipItems[this.playerData.members[this.roleIndex].equipIds[this.slotIndex]].name;
	            this.textScroll = 0;
	         }
	      }

	      if(KeyInput.isPressed(4112)) {
	         --this.roleIndex;
	         if(this.roleIndex < 0) {
	            this.roleIndex = this.playerData.members.length - 1;
	         }

	         while(!this.playerData.partyMembers[this.roleIndex]) {
	            --this.roleIndex;
	            if(this.roleIndex < 0) {
	               this.roleIndex = this.playerData.members.length - 1;
	            }
	         }

	         if(this.playerData.members[this.roleIndex].equipIds[this.slotIndex] < 0) {
	            this.description = "无装备";
	            this.textScroll = 0;
	         } else {
	            this.description = GameData.equipItems[this.playerData.members[this.roleIndex].equipIds[this.slotIndex]].name;
	            this.textScroll = 0;
	         }
	      }

	      if(KeyInput.isPressed(2304)) {
	         ++this.slotIndex;
	         if(this.slotIndex > 3) {
	            this.slotIndex = 0;
	         }

	         if(this.playerData.members[this.roleIndex].equipIds[this.slotIndex] < 0) {
	            this.description = "无装备";
	            this.textScroll = 0;
	         } else {
	            this.description = GameData.equipItems[this.playerData.members[this.roleIndex].equipIds[this.slotIndex]].name;
	            this.textScroll = 0;
	         }
	      }

	      if(KeyInput.isPressed(1028)) {
	         --this.slotIndex;
	         if(this.slotIndex < 0) {
	            this.slotIndex = 3;
	         }

	         if(this.playerData.members[this.roleIndex].equipIds[this.slotIndex] < 0) {
	            this.description = "无装备";
	            this.textScroll = 0;
	         } else {
	            this.description = GameData.equipItems[this.playerData.members[this.roleIndex].equipIds[this.slotIndex]].name;
	            this.textScroll = 0;
	         }
	      }

	      // The list must be built before the state change, since setState(11) does no entry work.
	      if(KeyInput.isPressed(49184)) {
	         this.buildEquipList(this.playerData.members[this.roleIndex].equipClass, this.slotIndex);
	         setState((byte)11);
	      }
	   }
		   
		   /**
		    * Opens the target's one result message, every positive value but the one at skip a line
		    * of it, and nothing when there is none.
		    */
		   private void showGains(int target, int[] values, int skip) {
		      // The /C[...] colour tags are markup for TextBox; the newline goes before every line
		      // but the first because lines is post-incremented.
		      String gains = "";
		      int lines = 0;
		      for(int i = 0; i < values.length; ++i) {
		         if(values[i] > 0 && i != skip) {
		            gains += (lines++ > 0 ? "\n" : "") + "/C[ff0000]" + values[i] + "/C[ffffff]点/C[ffff00]" + GameData.statLabels[i];
		         }
		      }

		      if(lines > 0) {
		         // Box height is 20 px per line: values {30, 0, 10} with skip -1 give two lines
		         // and height 40. The name comes from GameData.roles indexed by the target member.
		         this.messageBox = new TextBox("/C[ff00]" + GameData.roles[target].name + "/C[ffffff]得到了" + gains, 240, 20 * lines);
		         this.messageShowing = true;
		      }
		   }

		/**
		 * This is the item version of the result queue. Only positive effect entries produce text,
		 * a line each in the target's one message.
		 * Once the queue is drained, control goes back to the item list, which is rebuilt so
		 * used-up items drop out.
		 */
		private void updateItemResult()
		{
		      int target;
		      if(this.pendingMessages.size() > 0) {
		         if(!this.messageShowing) {
		            target = ((Integer)this.pendingMessages.firstElement()).intValue();

		            this.pendingMessages.removeElementAt(0);
		            this.showGains(target, GameData.consumables[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].values, -1);
		         }
		      } else if(!this.messageShowing) {
		         // The list is rebuilt before setState(2) so showItemName reads the new
		         // itemIndices; itemCursor is reset since rows may have shifted.
		         this.buildItemList();
		    	  setState((byte)2);
		         this.itemCursor = 0;
		         this.messageTimer = 0;
		      }

		      if(this.messageShowing) {
		         KeyInput.clear();
		         this.messageBox.update();
		         ++this.messageTimer;
		         if(this.messageBox.finished && this.messageTimer > 30) {
		            this.messageShowing = false;
		            this.messageTimer = 0;
		         }
		      }

		   }

		/**
		 * State 2 handler; the panel slides in the same three steps as in updatePartyView, ending
		 * in state 12.
		 */
		private void updateItemMenu() {
		      textScroll -= scrollSpeed;
		      if(this.showDetail) {
		         ++this.detailPage;
		         if(this.detailPage > 2) {
		            this.detailPage = 2;
		            this.setState((byte)12);
		         }

		         return;
		      }

		      // Back resets the list position, cursor and marquee so the next visit starts at the
		      // top.
		      if(KeyInput.isPressed(65536)) {
		         this.itemList.reset();
		         this.itemCursor = 0;
		         this.textScroll = 0;
		         setState((byte)0);
		      }

		      if(this.itemIndices.size() > 0) {
		         if(KeyInput.isPressed(2304)) {
		            this.itemList.moveDown();
		            this.description = GameData.consumables[((Integer)this.itemIndices.elementAt(this.itemList.selected)).intValue()].text;
		            this.textScroll = 0;
		            this.itemCursor = this.itemList.selected;
		         }

		         if(KeyInput.isPressed(1028)) {
		            this.itemList.moveUp();
		            this.description = GameData.consumables[((Integer)this.itemIndices.elementAt(this.itemList.selected)).intValue()].text;
		            this.textScroll = 0;
		            this.itemCursor = this.itemList.selected;
		         }

		         // Confirm accepts 49184 or 8256; only kinds that pass the nibble checks start the
		         // slide.
		         if(KeyInput.isPressed(49184) || KeyInput.isPressed(8256)) {
		            this.itemCursor = this.itemList.selected;
		            if((GameData.consumables[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].kind & 240) == 16 || (GameData.consumables[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].kind & 240) == 48) {
		               switch(GameData.consumables[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].kind & 15) {
		               case 2:
		                  this.showDetail = true;
		                  break;
		               case 3:
		                  this.showDetail = true;
		               }
		            }
		         }
		      }

		   }

		/**
		 * Status screen: charIndex moves over present members with wraparound; back returns to the
		 * main menu.
		 */
		private void updateStatusMenu() {
		      ++frameCounter;
		      if(frameCounter > blinkPeriod) {
		         frameCounter = 0;
		      }

		      if(KeyInput.isPressed(2304)) {
		         ++this.charIndex;
		         if(this.charIndex > this.playerData.members.length - 1) {
		            this.charIndex = 0;
		         }

		         while(!this.playerData.partyMembers[this.charIndex]) {
		            ++this.charIndex;
		            if(this.charIndex > this.playerData.members.length - 1) {
		               this.charIndex = 0;
		            }
		         }
		      }

		      if(KeyInput.isPressed(1028)) {
		         --this.charIndex;
		         if(this.charIndex < 0) {
		            this.charIndex = this.playerData.members.length - 1;
		         }

		         while(!this.playerData.partyMembers[this.charIndex]) {
		            --this.charIndex;
		            if(this.charIndex < 0) {
		               this.charIndex = this.playerData.members.length - 1;
		            }
		         }
		      }

		      if(KeyInput.isPressed(65536)) {
		    	  setState((byte)0);
		      }

		   }
		
		private void updateMainMenu() {
		      ++frameCounter;
		      if(frameCounter > blinkPeriod) {
		         frameCounter = 0;
		      }

		      // The menu cursor runs 1 to 7 and wraps at both ends.
		      if(KeyInput.isPressed(2304)) {
		         ++menuIndex;
		         if(menuIndex > 7) {
		            menuIndex = 1;
		         }
		      }

		      if(KeyInput.isPressed(1028)) {
		         --menuIndex;
		         if(menuIndex < 1) {
		            menuIndex = 7;
		         }
		      }

		      if(KeyInput.isPressed(49184)) {
		         activateMainMenu();
		      }

		      // Back closes the menu: clears GameData.menuRequested, resets PlayerData and returns
		      // to the parent screen.
		      if(KeyInput.isPressed(65536)) {
		    	  GameData.menuRequested = false;
		          PlayerData.reset();
		          ScreenManager.setScreen(this.parent);
		      }

		   }

		/**
		 * Items 1 to 4 and 6 open their screens; 5 first copies the live sound flag into the
		 * working copy; 7 leaves for the title.
		 */
		private void activateMainMenu() {
		      switch(menuIndex) {
		      case 1:
		    	  setState((byte)1);
		    	  return;
		      case 2:
		    	  setState((byte)2);
		    	  return;
		      case 3:
		    	  setState((byte)3);
		    	  return;
		      case 4:
		    	  setState((byte)4);
		    	  return;
		      case 5:
		    	  this.soundOn = GameData.soundOn;
		    	  setState((byte)5);
		    	  return;
		      case 6:
		    	  setState((byte)6);
		    	  return;
		      // Quit to title: resets player data, reloads media, reinitializes GameData, stops
		      // and releases music, clears GameEngine.screen and fades into a new MenuScreen.
		      case 7:
		         GameData.menuRequested = false;
		         PlayerData.reset();
		         MediaLoader.loadAll();
		         GameData.init();
		         GameData.music.stop();
		         GameData.music.release();
		         GameEngine.screen = null;
		         ScreenManager.setScreen(new FadeScreen(new MenuScreen(false)));
		         break;
		      default:
		      }
		   }		
		
		/**
		 * Entry work for state 3: shows the name of the item in the current slot, or the empty
		 * text, and restarts the marquee.
		 */
		private void showEquipName() {
		      if(this.playerData.members[this.roleIndex].equipIds[this.slotIndex] < 0) {
		         this.description = "无装备";
		         this.textScroll = 0;
		      } else {
		         this.description = GameData.equipItems[this.playerData.members[this.roleIndex].equipIds[this.slotIndex]].name;
		         this.textScroll = 0;
		      }

		}
		
		/**
		 * Entry work for state 2: describes the first row and closes the target panel, with
		 * detailPage back at 0 so the next confirm slides it in from the start.
		 */
		private void showItemName() {
		      if(this.itemIndices.size() > 0) {
		         this.description = GameData.consumables[((Integer)this.itemIndices.firstElement()).intValue()].text;
		      } else {
		         this.description = "没有物品！";
		      }

		      this.showDetail = false;
		      this.detailPage = 0;
		}
		
		/**
		 * Must run before the first paint or update. buildItemList comes last because its rows use
		 * digitFontAlt.
		 */
		public final void load() {
		      this.playerData.load();
		      this.panel = new Panel();
		      this.digitFont = GameUtil.loadImage("/common/num00.png");
		      this.digitFontAlt = GameUtil.loadImage("/common/num01.png");
		      this.goldFont = GameUtil.loadImage("/common/num07.png");
		      this.background = GameUtil.loadImage("/gamemenu/00_gameui.png");
		      this.frame = GameUtil.loadImage("/gamemenu/03_gameui.png");
		      this.statFont = GameUtil.loadImage("/common/num05.png");
		      this.slashImage = GameUtil.loadImage("/common/semi.png");
		      this.colonImage = GameUtil.loadImage("/common/maohao.png");
		      this.goldIcon = GameUtil.loadImage("/common/goldfont.png");

		      // Portrait i is loaded from zhujue(i + 1).png.
		      for(int i = 0; i < this.roleImages.length; ++i) {
		         this.roleImages[i] = GameUtil.loadImage("/common/zhujue" + (i + 1) + ".png");
		      }

		      this.roleNumImage = GameUtil.loadImage("/gamemenu/role_num.png");
		      this.roleTitleImage = GameUtil.loadImage("/gamemenu/role_title.png");
		      this.equipmentImage = GameUtil.loadImage("/gamemenu/equipment.png");
		      this.plusImage = GameUtil.loadImage("/gamemenu/equipment_plus.png");
		      this.minusImage = GameUtil.loadImage("/gamemenu/equipment_decrease.png");
		      this.buildItemList();
		   }

		/**
		 * Sets the state, then runs entry work for 2, 3 and 4 only; any data another state needs
		 * is prepared by the caller before this call.
		 */
		private void setState(byte newState) {
			this.state = newState;		
			switch(this.state) {
		      case 0: 
		      case 1: 
		    	  return;
		      case 2:
		    	  showItemName();
		    	  return;
		      case 3:
		    	  showEquipName();
		    	  return;
		      // Party screen entry: the skill list is rebuilt for roleCursor and the target panel
		      // is closed and reset.
		      case 4:
		         this.buildSkillList(this.roleCursor);
		         this.showDetail = false;
		         this.detailPage = 0;
		         break;
		      case 12: 
		    	  return;
		      default:
		    	  return;
		      }
		   }



}
