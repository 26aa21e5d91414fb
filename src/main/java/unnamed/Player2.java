package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every actor: the hero, the enemies, spawned effects and the notice portrait. Positions are map
 * pixels of the foot point; walls are the non-empty cells of map layer 2.
 */
public class Player2
{
    /** Kinds from the scene block (spawned actors are effects), then the scripted actors of respond(). */
    public static final int HERO = 0, ENEMY = 1, EFFECT = 2, BOSS = 3, TALKER = 4, SHOP = 5, TEACHER = 6, SAVE = 7,
            DOOR = 8, GUIDE = 9;
    /** GameCanvas.flags slots (saved with the game): the story text was shown, the tutorial was begun. */
    private static final int STORY_SHOWN = 100, TUTORIAL_BEGUN = 101;
    /** Combo keys (up, down, left, right) in the order of their icons in image 51, and keys 2/8/4/6. */
    private static final int[] DIRS = {4, 8, 1, 2}, KEYPAD = {256, 2048, 512, 1024};
    private static final int FRAME = Animation.FRAME;
    private static final short[] NONE = new short[0];

    /** The hero. */
    public static Player2 player;
    public static boolean locked;
    /** Text of the bottom ticker. */
    public static String scrollText = "";
    /** 8 makes composing always succeed. */
    public static int mode;
    public static int flashCount, comboProgress;
    public static int[] comboKeys = new int[4];
    /** Tutorial step state, set by the tutorial script and GameCanvas.handleTutorialInput. */
    public static int stepType, expectedAction, performedAction = -1, tutorialState;
    public static int action0Flag, action1Flag, action2Flags, action3Flags;
    public static boolean actionFlag, stepBlocking;
    /** Next enemy wave of the scene's groups (-1 when none is left) and the group enemies alive. */
    private static int wave, alive;

    public int slot = -1;
    public Animation animation;
    public int animationId;
    public Image[] frames;
    public int drawLayer, depthScale = 1;
    public int viewOffsetX, viewOffsetY, viewMarginX, viewMarginY;
    /** posY is the ground y, cameraY the y the camera follows, depth the sort key, posZ the height. */
    public int posX, posY, cameraY, depth, posZ, baseY;
    /** 1 right, -1 left. */
    public int facing = 1;
    public Player2 owner, target;
    public boolean aggro, following;
    public int kind;
    public int hp, mp, maxHp = 100, maxMp = 100, power, maxPower = 100, level = 1, exp, money;
    public short attack, defense, agility, luck;
    public int atk, def, atkBonus, defBonus, attackPower, boostAttack, boostAgility, boostLevel;
    public int currentAction;
    /** True while a one-shot action plays and is not yet in its last frame. */
    public boolean holdAction;
    /** Bits: 4 dead, 8 no control, 16 hidden, 64 remove after this frame. */
    public int stateFlags;
    public boolean comboActive, flashing;
    /** 6 ints per task: [3] skill id, [4] status (1 = waits for that skill, 2 = done). */
    public int[] tasks = new int[0];

    /** 0 idle, 6 chase, 28 dead but kept in place. */
    private int state;
    private int timer, frameIndex, frameTime, invul, cooldown;
    /** Damage in percent of the attacker's atk; item dropped on death (-1 none). */
    private int rate = 100, drop = -1;
    private boolean grouped;
    /** Tile rectangle (col0, row0, col1, row1): an enemy wakes when its target stands in it. */
    private final int[] zone = new int[4];
    /** Script bytes of the block in GameCanvas.sceneData, for the world scripts. */
    public int script, scriptEnd;
    /** Script progress: the talker's next line, the guide's step, the door opening, the boss's aid asked. */
    private int step;

    /**
     * Scene actor from its block in GameCanvas.sceneData (offsets from the block start):
     * +0 u16 len; +2 u8 kind; +3 u8 facing (0 right, 1 left); +4 s32 a.bin id; +8 s16 x, s16 y,
     * s16 unused; +14 4 × s16 zone; +22 s16 level, hp, atk, def, exp, money, drop; +36 script
     * bytes up to the block end (their layout per kind is at enterLevel and respond). The hero (kind 0)
     * takes level, stats and position from the statics instead when they hold a game.
     */
    public void init(int block)
    {
        byte[] d = GameCanvas.sceneData;
        int o = GameCanvas.blockOffsets[block];
        setup(block, GameCanvas.blockAnimationIds[block]);
        kind = d[o + 2] & 255;
        facing = d[o + 3] == 0 ? 1 : -1;
        posX = s16(d, o + 8);
        posY = s16(d, o + 10);
        for (int i = 0; i < 4; i++)
        {
            zone[i] = GameCanvas.blockZones[block * 4 + i];
        }
        level = s16(d, o + 22);
        hp = maxHp = s16(d, o + 24);
        atk = attackPower = s16(d, o + 26);
        def = s16(d, o + 28);
        exp = s16(d, o + 30);
        money = s16(d, o + 32);
        drop = s16(d, o + 34);
        script = o + 36;
        scriptEnd = o + 6 + GameCanvas.readInt(d, o, 2);
        aggro = kind == ENEMY || kind == BOSS;
        if (kind == HERO)
        {
            restore();
            enterLevel();
        }
        place();
    }

    /**
     * The hero's tail: u8 music track; s8 mini-map /sm_<n>.bin (-1 none); u8 its map index; s16
     * story text (s.bin, -1 none), shown once a game.
     */
    private void enterLevel()
    {
        byte[] d = GameCanvas.sceneData;
        GameCanvas.playSound(d[script], -1);
        if (d[script + 1] >= 0)
        {
            // The grid is read only while none is loaded.
            GameCanvas.releaseMiniMap();
            GameCanvas.loadMiniMap(d[script + 1], d[script + 2]);
        }
        int story = s16(d, script + 3);
        if (story >= 0 && GameCanvas.flags[STORY_SHOWN] == 0)
        {
            GameCanvas.flags[STORY_SHOWN] = 1;
            GameCanvas.openTextScreen(GameCanvas.getString(story), true, true, null);
        }
    }

    /** The hero at level start: level, HP or MP 0 in the statics mean the block's level and full HP or MP. */
    private void restore()
    {
        player = this;
        if (GameCanvas.level > 0)
        {
            level = GameCanvas.level;
        }
        exp = GameCanvas.exp;
        money = GameCanvas.gold;
        if (GameCanvas.entryX != -1)
        {
            posX = GameCanvas.entryX;
        }
        if (GameCanvas.entryY != -1)
        {
            posY = GameCanvas.entryY;
        }
        // Used once: the next level entered without a position starts at its block.
        GameCanvas.entryX = GameCanvas.entryY = -1;
        posZ = Math.max(0, GameCanvas.playerZ);
        baseY = GameCanvas.playerBaseY;
        // attack, defense, agility and luck follow from level and equipment, as maxHp does; what
        // the statics hold above that is the boost of consumables used earlier.
        refreshStats(level);
        boostAttack = Math.max(0, GameCanvas.attackStat - attack);
        boostAgility = Math.max(0, GameCanvas.playerAgility - agility);
        refreshStats(level);
        hp = GameCanvas.playerHp <= 0 ? maxHp : Math.min(GameCanvas.playerHp, maxHp);
        mp = GameCanvas.playerMp <= 0 ? maxMp : Math.min(GameCanvas.playerMp, maxMp);
        viewOffsetY = 47;
        viewMarginX = viewMarginY = 8;
        wave = alive = 0;
        // The level starts black (onEnterLevel); fade it in.
        GameCanvas.startFade(2);
    }

    /** Spawned actor (an effect until the caller says otherwise); param is its damage in percent. */
    public Player2 init(int poolIndex, int anim, int param)
    {
        setup(poolIndex, anim);
        if (param > 0)
        {
            rate = param;
        }
        return this;
    }

    private void setup(int s, int anim)
    {
        reset();
        slot = s;
        animationId = anim;
        animation = GameCanvas.animations[anim];
        frames = new Image[animation.imageIds.length];
        for (int j = 0; j < frames.length; j++)
        {
            frames[j] = GameCanvas.animationImages[animation.imageIds[j]];
        }
        kind = EFFECT;
        facing = 1;
        owner = target = null;
        aggro = following = grouped = false;
        posZ = 0;
        level = 1;
        hp = maxHp = 1;
        atk = def = exp = money = 0;
        rate = 100;
        drop = -1;
        step = 0;
    }

    /** Runtime state only: slot, animation, position and stats stay. */
    public void reset()
    {
        state = timer = frameIndex = frameTime = invul = cooldown = stateFlags = currentAction = 0;
        holdAction = comboActive = flashing = false;
    }

    /** Back to the first frame of the current action. */
    public void rewindAnimation()
    {
        frameIndex = frameTime = 0;
    }

    /** Starts a skill effect in front of its owner. */
    public void start()
    {
        posX = owner.posX + owner.facing * 24;
        posY = owner.posY + 1;
        setAction(0, true);
        place();
    }

    public void update()
    {
        if (state == 28 || animation == null)
        {
            return;
        }
        animate();
        if (invul > 0)
        {
            invul--;
        }
        if (cooldown > 0)
        {
            cooldown--;
        }
        if (kind == HERO)
        {
            updateHero();
            if (GameCanvas.miniMapIndex >= 0)
            {
                // The mini-map cell under the hero is revealed and marked.
                GameCanvas.revealMiniMapCell(GameCanvas.miniMapIndex, posY * GameCanvas.miniMapRows / (GameCanvas.mapRows * GameCanvas.tileH),
                        posX * GameCanvas.miniMapCols / (GameCanvas.mapCols * GameCanvas.tileW));
            }
        }
        else if (kind == ENEMY || kind == BOSS)
        {
            updateEnemy();
        }
        else if (kind > BOSS)
        {
            respond();
        }
        strike();
        place();
    }

    private void updateHero()
    {
        if (hasFlag(4))
        {
            return;
        }
        if (hp <= 0)
        {
            // Dead: the next updateGame offers the revive (dialog 5); declined, it is game over.
            // The tutorial's ticker would take game over's keys: it goes, and comes back on a revive.
            GameCanvas.dismissTutorialTicker();
            setFlag(4, true);
            setAction(19, true);
            GameCanvas.getInstance().active = true;
            return;
        }
        if (alive == 0 && wave >= 0)
        {
            spawnWave();
        }
        combo();
        if (hasFlag(8))
        {
            return;
        }
        for (int k = 0; k < 4; k++)
        {
            if (BaseCanvas.isKeyPressed(BaseCanvas.HOTKEYS[k]))
            {
                useSlot(GameCanvas.deckPage * 4 + k);
            }
        }
        if (BaseCanvas.isKeyPressed(524288))
        {
            GameCanvas.deckPage = 0;
        }
        if (BaseCanvas.isKeyPressed(1048576))
        {
            GameCanvas.deckPage = 1;
        }
        if (BaseCanvas.isKeyPressed(16))
        {
            // Attack 10, chained into 11 when pressed again in the last frame of 10.
            setAction(holdAction ? currentAction : currentAction == 10 ? 11 : 10, !holdAction);
        }
        if (animation.next[act()] != Animation.LOOP)
        {
            return;
        }
        int dx = (BaseCanvas.isKeyDown(2 | 1024) ? 2 : 0) - (BaseCanvas.isKeyDown(1 | 512) ? 2 : 0);
        int dy = (BaseCanvas.isKeyDown(8 | 2048) ? 2 : 0) - (BaseCanvas.isKeyDown(4 | 256) ? 2 : 0);
        if (dx != 0)
        {
            facing = dx > 0 ? 1 : -1;
        }
        move(dx, dy);
        setAction(dx != 0 ? 18 : dy != 0 ? 2 : 0);
    }

    /** A full power bar starts the combo: type its four keys before the bar drains to hit every foe in view. */
    private void combo()
    {
        if (!comboActive)
        {
            if (power >= maxPower)
            {
                comboActive = true;
                comboProgress = 0;
                for (int i = 0; i < comboKeys.length; i++)
                {
                    comboKeys[i] = DIRS[RandomUtil.range(0, 3)];
                }
            }
            return;
        }
        if (flashing)
        {
            return;
        }
        if (comboProgress >= comboKeys.length || --power <= 0)
        {
            comboActive = false;
            comboProgress = power = 0;
            return;
        }
        for (int i = 0; i < 4; i++)
        {
            if (BaseCanvas.isKeyPressed(DIRS[i] | KEYPAD[i]))
            {
                if (DIRS[i] != comboKeys[comboProgress])
                {
                    comboProgress = 0;
                }
                else if (++comboProgress == comboKeys.length)
                {
                    flashing = true;
                    Viewport v = GameCanvas.camera;
                    for (int j = 0; j < GameCanvas.activeCount; j++)
                    {
                        Player2 a = GameCanvas.actors[j];
                        if (foe(a) && a.touches(v.getX(), v.getY(), v.width, v.height))
                        {
                            a.hurt(this, atk * 3);
                        }
                    }
                }
                return;
            }
        }
    }

    /** Quick slot i: a skill is cast, an item used; a used-up item leaves the slot. */
    private static void useSlot(int i)
    {
        Object o = GameCanvas.deck.get(i);
        if (o instanceof Item)
        {
            GameCanvas.castSkill((Item) o);
        }
        else if (o instanceof Item2)
        {
            GameCanvas.useItem((Item2) o);
            if (GameCanvas.inventory.countOf((Item2) o) <= 0)
            {
                GameCanvas.deck.set(null, i);
            }
        }
    }

    private void updateEnemy()
    {
        if (hasFlag(4))
        {
            if (++timer > 20)
            {
                setFlag(64, true);
            }
            return;
        }
        if (animation.next[act()] != Animation.LOOP)
        {
            return;
        }
        if (target == null)
        {
            target = player;
        }
        Player2 t = target;
        if (state != 6)
        {
            if (!aggro || !inZone(t))
            {
                return;
            }
            following = true;
            setState(6);
            timer = 60;
        }
        if (timer > 0)
        {
            timer--;
        }
        else if (!inZone(t))
        {
            setState(0);
            return;
        }
        int dx = t.posX - posX, dy = t.posY - posY;
        if (dx != 0)
        {
            facing = dx > 0 ? 1 : -1;
        }
        if (aggro && !t.hasFlag(4) && Math.abs(dx) <= 20 && Math.abs(dy) <= 6)
        {
            if (cooldown == 0)
            {
                setAction(10, true);
                cooldown = 45;
            }
            else
            {
                setAction(0);
            }
        }
        else
        {
            setAction(following && move(dx > 0 ? 1 : dx < 0 ? -1 : 0, dy > 0 ? 1 : dy < 0 ? -1 : 0) ? 18 : 0);
        }
    }

    /**
     * The scripted actors, driven by their tails (s16 ids of s.bin, item types or skills). Each
     * answers FIRE next to it; while the tutorial ticker takes the keys, only the shopkeeper does
     * (the shop hides the ticker after 10 ticks).
     * Talker: u8 n, n × { u8 speaker (portrait 0..13); s16 name; s16 text }, one notice each.
     * Shopkeeper: u8 n, n × s16 item type, its priced stock. Teacher: u8 n, n × s16 skill, its offers.
     * Save point: nothing. Door: s16 level (-1: back to where the ghost-market trip began).
     * Guide: u8 n, n × { s8 stepType; s8 expectedAction; s16 ticker text; s16 item given (-1 none);
     * s16 gold given; s8 quick slot taking the given item, or the first skill when none (-1 none) }.
     */
    private void respond()
    {
        byte[] d = GameCanvas.sceneData;
        GameCanvas g = GameCanvas.getInstance();
        int n = d[script];
        boolean fire = BaseCanvas.isKeyPressed(16) && near(24, 10) && (kind == SHOP || !GameCanvas.tickerVisible);
        if (kind == TALKER && (fire || step > 0))
        {
            // Past the first line, the level ticks again only once the notice is done (noticeDone).
            if (step == n)
            {
                GameCanvas.clearNotice();
                step = 0;
                return;
            }
            int o = script + 1 + 5 * step++;
            GameCanvas.showNotice(d[o], GameCanvas.getString(s16(d, o + 1)), GameCanvas.getString(s16(d, o + 3)));
        }
        else if (kind == SHOP && fire)
        {
            ItemBag stock = new ItemBag();
            for (int i = 0; i < n; i++)
            {
                stock.add(GameCanvas.itemTypes[s16(d, script + 1 + 2 * i)].copy());
            }
            g.openShopWith(stock);
        }
        else if (kind == TEACHER && fire)
        {
            Item[] offers = new Item[n];
            for (int i = 0; i < n; i++)
            {
                offers[i] = new Item(s16(d, script + 1 + 2 * i));
            }
            g.openSkillShop(offers);
        }
        else if (kind == SAVE && fire)
        {
            g.openSaveScreen(true);
        }
        else if (kind == DOOR)
        {
            door(s16(d, script));
        }
        else if (kind == GUIDE)
        {
            guide(d, n, fire);
        }
    }

    /** Walked into, the door fades out (odd); once black, the level ticks again and the next one loads. */
    private void door(int level)
    {
        if (step == 0)
        {
            if (near(8, 6) && !GameCanvas.tickerVisible)
            {
                step = 1;
                GameCanvas.startFade(1);
            }
        }
        else if (level < 0)
        {
            GameCanvas.leaveMarket();
        }
        else
        {
            GameCanvas.changeLevel(level);
        }
    }

    /**
     * The tutorial, begun once a game by talking to the guide: each step shows on the ticker until
     * handleTutorialInput passes it (tutorialState 1; a key in a condition step is blocked, not passed).
     * Passing the last step ends it.
     */
    private void guide(byte[] d, int n, boolean fire)
    {
        if (step == 0)
        {
            if (!fire || GameCanvas.flags[TUTORIAL_BEGUN] != 0)
            {
                return;
            }
            // Marked at once: the skip (right soft key at the key step) saves, then starts level 6 again.
            GameCanvas.flags[TUTORIAL_BEGUN] = 1;
        }
        else if (step > n)
        {
            return;
        }
        else if (tutorialState == 0 || stepBlocking)
        {
            // The shop hides the ticker after 10 ticks, counted in tickerHideTimer: both start over here.
            GameCanvas.tickerHideTimer = 0;
            if (!GameCanvas.tickerVisible && !player.hasFlag(4))
            {
                lesson(d);
            }
            return;
        }
        if (step++ == n)
        {
            GameCanvas.dismissTutorialTicker();
            return;
        }
        int o = script + 9 * step - 8, item = s16(d, o + 4);
        if (item >= 0)
        {
            GameCanvas.inventory.addItem(item);
        }
        player.money += s16(d, o + 6);
        if (d[o + 8] >= 0)
        {
            GameCanvas.deck.set(item >= 0 ? (Object) GameCanvas.inventory.find(item) : GameCanvas.learnedSkills.get(0), d[o + 8]);
        }
        lesson(d);
    }

    /** Shows the current step; a condition step (stepType 2 and up) lets the level run under the ticker. */
    private void lesson(byte[] d)
    {
        int o = script + 9 * step - 8;
        stepType = d[o];
        expectedAction = d[o + 1];
        tutorialState = 0;
        actionFlag = stepBlocking = false;
        // A step passes only at tickerHideTimer 0, which a shop left mid-count would block for good.
        GameCanvas.tickerHideTimer = 0;
        GameCanvas.showTutorialTicker(GameCanvas.getString(s16(d, o + 2)));
        GameCanvas.playAllowed = stepType > 1;
    }

    private boolean near(int dx, int dy)
    {
        return Math.abs(player.posX - posX) <= dx && Math.abs(player.posY - posY) <= dy;
    }

    private boolean inZone(Player2 t)
    {
        int c = t.posX / GameCanvas.tileW, r = t.posY / GameCanvas.tileH;
        return c >= zone[0] && r >= zone[1] && c <= zone[2] && r <= zone[3];
    }

    /** Spawns the next wave of every enemy group: GameCanvas.groupAnimationIds[g] is the animation,
     *  groupWaveDrops[g][w] the drop of wave w, and each 10-byte record of groupWaveEnemies[g][w] one enemy:
     *  s16 x, s16 y, s16 hp, s16 atk, u8 exp, u8 money. */
    private static void spawnWave()
    {
        boolean any = false;
        for (int g = 0; g < GameCanvas.enemyGroupCount; g++)
        {
            if (wave >= GameCanvas.groupWaveCounts[g])
            {
                continue;
            }
            byte[] d = GameCanvas.groupWaveEnemies[g][wave];
            for (int r = 0; r < d.length; r += 10)
            {
                Player2 e = GameCanvas.spawnActor(GameCanvas.groupAnimationIds[g], 0);
                e.kind = ENEMY;
                e.aggro = e.following = e.grouped = true;
                e.target = player;
                e.posX = s16(d, r);
                e.posY = s16(d, r + 2);
                e.hp = e.maxHp = s16(d, r + 4);
                e.atk = s16(d, r + 6);
                e.exp = d[r + 8] & 255;
                e.money = d[r + 9] & 255;
                e.drop = GameCanvas.groupWaveDrops[g][wave];
                e.zone[0] = e.zone[1] = 0;
                e.zone[2] = e.zone[3] = Short.MAX_VALUE;
                e.state = 6;
                e.place();
                alive++;
                any = true;
            }
        }
        wave = any ? wave + 1 : -1;
    }

    /** Hits every foe whose body meets the attack box of the current frame. */
    private void strike()
    {
        short[] f = cells();
        int o = frameIndex * FRAME;
        if (hasFlag(4) || f.length == 0 || f[o + Animation.AW] == 0)
        {
            return;
        }
        Player2 src = owner != null ? owner : this;
        int w = f[o + Animation.AW];
        int x = facing > 0 ? posX + f[o + Animation.AX] : posX - f[o + Animation.AX] - w;
        for (int i = 0; i < GameCanvas.activeCount; i++)
        {
            Player2 v = GameCanvas.actors[i];
            if (src.foe(v) && v.touches(x, posY + f[o + Animation.AY], w, f[o + Animation.AH]))
            {
                v.hurt(src, src.atk * rate / 100);
            }
        }
    }

    /** The hero's foes are the hostile actors; everybody else's foe is the hero. */
    private boolean foe(Player2 v)
    {
        return v != this && v.slot >= 0 && v.state != 28 && !v.hasFlag(4) && v.invul == 0 && v.animation != null
                && (kind == HERO ? v.aggro && v.kind != HERO && v.kind != EFFECT : v == player);
    }

    private boolean touches(int x, int y, int w, int h)
    {
        Animation a = animation;
        int bx = facing > 0 ? posX + a.bodyX : posX - a.bodyX - a.bodyW;
        int by = posY + a.bodyY;
        return bx < x + w && x < bx + a.bodyW && by < y + h && y < by + a.bodyH;
    }

    /** Takes damage; at 0 HP an enemy dies and rewards the hero (the hero's own death is in updateHero). */
    private void hurt(Player2 src, int amount)
    {
        hp -= Math.max(1, amount - def / 2);
        if (kind == BOSS && hp <= 0 && GameCanvas.bonusLevel != 1)
        {
            // Undying: only the bought aid (dialog 7, offered once) lets the boss fall.
            hp = 1;
            if (step == 0)
            {
                step = 1;
                GameCanvas.bonusLevel = 2;
            }
        }
        invul = kind == HERO ? 24 : 10;
        fx(22, posX, posY + 1, 16);
        if (src == player && !src.comboActive)
        {
            src.power = Math.min(src.maxPower, src.power + 10);
        }
        if (hp > 0)
        {
            setAction(1, true);
            move(src.posX < posX ? 3 : -3, 0);
            return;
        }
        hp = 0;
        if (kind == HERO)
        {
            return;
        }
        setFlag(4, true);
        setAction(19, true);
        timer = 0;
        if (grouped)
        {
            alive--;
        }
        player.gainExp(exp);
        player.money += money;
        if (drop >= 0)
        {
            GameCanvas.inventory.addItem(drop);
        }
        fx(23, posX, posY + 1, 0);
    }

    /** Experience (doubled once double EXP is bought); level * 50 raises the level. */
    private void gainExp(int n)
    {
        exp += GameCanvas.upgradeBought ? n * 2 : n;
        while (exp >= level * 50)
        {
            exp -= level * 50;
            level++;
            refreshStats(level + boostLevel);
            recalcStats();
            fx(31, posX, posY + 1, 0);
        }
    }

    private static void fx(int anim, int x, int y, int z)
    {
        Player2 e = GameCanvas.spawnActor(anim, 0);
        e.posX = x;
        e.posY = y;
        e.posZ = z;
        e.place();
    }

    /** Moves by (dx, dy) where the 12 × 5 foot box stays inside the map and off walls. */
    private boolean move(int dx, int dy)
    {
        boolean moved = false;
        if (dx != 0 && free(posX + dx, posY))
        {
            posX += dx;
            moved = true;
        }
        if (dy != 0 && free(posX, posY + dy))
        {
            posY += dy;
            moved = true;
        }
        return moved;
    }

    private static boolean free(int x, int y)
    {
        return x >= 6 && y >= 4 && x + 6 <= GameCanvas.mapCols * GameCanvas.tileW && y < GameCanvas.mapRows * GameCanvas.tileH
                && !wall(x - 6, y - 4) && !wall(x + 5, y - 4) && !wall(x - 6, y) && !wall(x + 5, y);
    }

    private static boolean wall(int x, int y)
    {
        return GameCanvas.getTileAt(x, y, 2, false, false) >= 0;
    }

    private void place()
    {
        cameraY = depth = posY;
    }

    public void paint(Painter p, Graphics g)
    {
        // Blinks while hit-proof after a hit and while dying.
        if ((invul & 2) != 0 || hasFlag(4) && kind != HERO && (timer & 2) != 0)
        {
            return;
        }
        draw(p, posX - GameCanvas.camera.getX(), posY - posZ - GameCanvas.camera.getY(), facing < 0, false);
    }

    /** Draws the current frame with its foot point at (x, y), mirrored and/or flipped. */
    public void draw(Painter p, int x, int y, boolean mirror, boolean flip)
    {
        short[] f = cells();
        if (f.length == 0 || frames == null)
        {
            return;
        }
        int o = frameIndex * FRAME, w = f[o + Animation.W], h = f[o + Animation.H];
        Image img = frames[f[o + Animation.IMG]];
        if (img != null)
        {
            p.drawRegion(img, f[o + Animation.SX], f[o + Animation.SY], w, h, (mirror ? 2 : 0) | (flip ? 1 : 0),
                    mirror ? x - f[o + Animation.OX] - w : x + f[o + Animation.OX],
                    flip ? y - f[o + Animation.OY] - h : y + f[o + Animation.OY], 0);
        }
    }

    /** The action played: the current one, or 0 when the animation has no frames for it. */
    private int act()
    {
        short[][] a = animation.actions;
        return currentAction < a.length && a[currentAction].length > 0 ? currentAction : 0;
    }

    private short[] cells()
    {
        return animation == null || animation.actions.length == 0 ? NONE : animation.actions[act()];
    }

    private void animate()
    {
        short[] f = cells();
        if (f.length == 0 || ++frameTime < f[frameIndex * FRAME + Animation.TICKS])
        {
            return;
        }
        frameTime = 0;
        if (++frameIndex * FRAME >= f.length)
        {
            int n = animation.next[act()];
            if (n == Animation.LOOP)
            {
                frameIndex = 0;
            }
            else if (n == Animation.REMOVE)
            {
                frameIndex--;
                setFlag(64, true);
            }
            else
            {
                setAction(n, true);
            }
        }
        holdAction = animation.next[act()] != Animation.LOOP && (frameIndex + 1) * FRAME < cells().length;
    }

    public void setAction(int a)
    {
        setAction(a, false);
    }

    public void setAction(int a, boolean restart)
    {
        if (restart || a != currentAction)
        {
            currentAction = a;
            frameIndex = frameTime = 0;
            holdAction = animation != null && animation.next[act()] != Animation.LOOP && FRAME < cells().length;
        }
    }

    public int getAction()
    {
        return currentAction;
    }

    /** Re-applies the current frame and the limits of hp and mp. */
    public void refresh()
    {
        if (frameIndex * FRAME >= cells().length)
        {
            frameIndex = 0;
        }
        hp = Math.min(hp, maxHp);
        mp = Math.min(mp, maxMp);
        place();
    }

    public void setState(int s)
    {
        setState(s, false);
    }

    /** A dead scene actor (28) stays dead unless forced; 28 hides it, any other state restarts action 0. */
    public void setState(int s, boolean force)
    {
        if (state == 28 && !force)
        {
            return;
        }
        state = s;
        if (s == 28)
        {
            stateFlags |= 16;
        }
        else
        {
            setAction(0, true);
        }
    }

    public void setMode(int m, boolean on)
    {
        mode = on ? m : 0;
    }

    public void setFlag(int bit, boolean on)
    {
        stateFlags = on ? stateFlags | bit : stateFlags & ~bit;
    }

    public boolean hasFlag(int mask)
    {
        return (stateFlags & mask) != 0;
    }

    public void setTimer(int t)
    {
        timer = t;
    }

    /** Rebuilds maxHp, maxMp, atk, def and the bonuses from the level and what equipSlots holds. */
    public void refreshStats(int lv)
    {
        int hpBonus = 0;
        atkBonus = defBonus = 0;
        ItemBag eq = GameCanvas.equipSlots;
        for (int i = 0; i < eq.count; i++)
        {
            Item2 it = eq.items[i];
            if (it != null && it.id >= 0 && it.equipped)
            {
                atkBonus += it.powerBonus;
                defBonus += it.defenseBonus;
                hpBonus += it.hpBonus;
            }
        }
        maxHp = 80 + 20 * lv + hpBonus;
        maxMp = 20 + 10 * lv;
        atk = attackPower = 8 + 2 * lv + atkBonus + boostAttack;
        def = 2 + lv + defBonus;
        attack = (short) atk;
        defense = (short) def;
        agility = (short) (5 + lv + boostAgility);
        luck = (short) (5 + lv);
        refresh();
    }

    /** Full HP and MP. */
    public void recalcStats()
    {
        hp = maxHp;
        mp = maxMp;
    }

    public void changeHp(int n)
    {
        hp = Math.max(0, Math.min(maxHp, hp + n));
    }

    public void changeEnergy(int n)
    {
        mp = Math.max(0, Math.min(maxMp, mp + n));
    }

    public void completeTask(int t)
    {
        tasks[t * 6 + 4] = 2;
    }

    /** Makes p the hero the game controls and the camera follows. */
    public static void setCurrent(Player2 p)
    {
        player = GameCanvas.player = p;
    }

    /** Frame of image 51 for a combo key. */
    public static int comboIcon(int key)
    {
        for (int i = 0; i < 4; i++)
        {
            if (DIRS[i] == key)
            {
                return i;
            }
        }
        return 0;
    }

    private static int s16(byte[] d, int o)
    {
        return (short) GameCanvas.readInt(d, o, 2);
    }
}
