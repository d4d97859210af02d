/*
 * Interprets event scripts: a runner steps through an array of typed commands and applies each one
 * to shared static game state such as GameData, GameEngine.screen, TextBox and the music player.
 * The caller invokes run() repeatedly. Each call first hands control to an active child runner,
 * then holds while flashes, shakes, shops, dialogs, pauses, camera pans or frame waits are active,
 * and otherwise executes commands until one returns false. Block commands (choices, branches,
 * loops, battles, SMS) copy an inclusive range of absolute command indexes into a child runner.
 * That child's baseOffset maps the absolute indexes back to local ones, and the parent moves pc to
 * a resume index. Most block commands work in two calls: the first records jumpRanges and
 * resumeIndex, and the second, once pendingJump is set, picks a range using a result left in
 * shared state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * One runner executes one command array; nesting is a chain of runners linked through subRunner,
 * and on each run() call only the deepest runner that still has commands executes anything.
 */
public final class ScriptRunner {
    /**
     * The owner of the commands; every child receives the same Unit, so pause flags, the -1 actor
     * lookup and handler calls refer to one owner at every depth of nesting.
     */
    public Unit         script;
    /**
     * Null means this runner has finished or was never started; endScript() sets it to null and
     * hasCommands() tests it.
     */
    public ObjectProperty[] commands;
    /**
     * Local index into commands. Block commands overwrite it with a resume or end index, and run()
     * increments it after each command that returns true.
     */
    public int          pc;
    /**
     * Set by the first phase of a two-phase block command and cleared by its second phase; while
     * it is set, re-executing the same command takes the branch-selection path instead of setting
     * the block up again.
     */
    public boolean      pendingJump;
    /**
     * Number of further run() calls that return without executing anything; it is loaded by
     * waitFrames() and counted down in run().
     */
    private int         waitCount;
    /**
     * Absolute index of commands[0] within the array that jump ranges refer to; subtracting it
     * turns an absolute index into a local one. For example, a child holding commands 10..14 has
     * baseOffset 10, so absolute 12 is its commands[2].
     */
    private int         baseOffset;
    /**
     * One inclusive [start, end] pair of absolute command indexes per branch, filled in by the
     * first phase of a block command and read by its second phase.
     */
    private int[][]     jumpRanges;
    /**
     * Local index (baseOffset already subtracted) that pc is set to once a branch has been handed
     * to the child runner.
     */
    private int         resumeIndex;
    /**
     * When set, reaching the end of commands restarts at index 0 instead of ending the runner;
     * only loop() sets it, and only on the child runner it creates.
     */
    private boolean     repeat;
    /**
     * Child runner for the block currently being executed; run() delegates to it while it has
     * commands.
     */
    private ScriptRunner subRunner;

    /**
     * pendingJump and waitCount keep their values here; repeat is cleared, so a runner reused for
     * a later block does not repeat it unless loop() asks. Each start creates a fresh child
     * runner, so the chain of nested runners grows one level per nested block actually entered.
     */
    private void reset() {
        repeat = false;
        jumpRanges = null;
        resumeIndex = 0;
        baseOffset = 0;
        // The new child has null commands and no subRunner of its own, so it must be started
        // before anything calls its run(); run() only calls it once hasCommands() is true, which
        // guarantees that.
        subRunner = new ScriptRunner();
    }

    /**
     * Entry point for a top-level script: executes the Unit's own command array from index 0 with
     * baseOffset 0, discarding any child left from an earlier run.
     */
    public final void start(Unit script) {
        reset();
        this.script   = script;
        this.commands = script.commands;
        this.pc       = 0;
    }

    /**
     * Used for nested blocks. commands may be null, which leaves the runner inactive. Callers
     * assign baseOffset after this call, because reset() sets it back to 0.
     */
    private void startWithCommands(Unit script, ObjectProperty[] commands) {
        reset();
        this.script   = script;
        this.commands = commands;
        this.pc       = 0;
    }

    /**
     * True while the runner still has a command array; it becomes false when endScript() runs or
     * when the runner was started with null commands.
     */
    public final boolean hasCommands() {
        if (commands != null)
            return true;
        return false;
    }

    /**
     * Reads the stored record named "sms" followed by the id and returns its first boolean. It
     * returns false when there is no record or when reading throws, since every exception is
     * swallowed.
     */
    static boolean readFlag(int id) {
        byte[] data = GameUtil.readWriteRecord(true, null, "sms" + id);
        boolean val = false;
        try {
            if (data != null) {
                ByteArrayInputStream in = new ByteArrayInputStream(data);
                DataInputStream      dis = new DataInputStream(in);
                val = dis.readBoolean();
                dis.close();
            }
        } catch (Exception e) {}
        return val;
    }

    /**
     * The dialog flag, the owner's paused flag and the camera-pan flag each hold the whole runner
     * chain, because run() checks them before every command.
     */
    private boolean shouldPause() {
        if (GameData.dialogOpen || script.paused || GameData.cameraPanning)
            return true;
        return false;
    }

    /**
     * Called once per update. Commands that return true advance pc and the loop goes on in the
     * same call, so a run of immediate commands completes within one call. A command that returns
     * false ends the call with pc unchanged.
     */
    public final void run() {
        while (true) {
            // An active child takes the whole call; this runner returns even if the child finishes
            // during it, so this runner's next command runs on the following call at the earliest.
            if (subRunner.hasCommands()) {
                subRunner.run();
                return;
            }
            // These checks run before each command, not only once per call. A command that sets
            // one of these flags therefore stops the loop right after its pc++.
            if (GameEngine.screen.flashing)
                return;
            if (GameEngine.screen.shaking)
                return;
            if (GameData.shopOpen)
                return;
            if (shouldPause())
                return;

            // A pending wait consumes this call without executing a command; see waitFrames() for
            // how many calls a wait of N lasts.
            if (waitCount > 0) {
                waitCount--;
                return;
            }

            // False leaves pc on the current command, so the same command is executed again on a
            // later call. Two-phase block commands rely on this to reach their second phase.
            if (!executeCurrent())
                return;

            // Commands that jump (setMovePath, branchCondition's second phase) set pc to the last
            // index they want to skip, and this increment moves past it.
            pc++;
        }
    }

    /**
     * Resolves an actor id: -2 is the player, -1 is the script's owner cast to MapActor (so the
     * owner must be a MapActor), and any other value is matched against actorId on the current
     * scene's actors.
     */
    private MapActor findActor(int id) {
        switch (id) {
        case -2:
            return GameData.player;
        case -1:
            return (MapActor) script;
        default:
            // The screen must be a MapScene here, or the cast throws.
            MapActor[] actors = ((MapScene) GameEngine.screen).actors;
            for (int i = 0; i < actors.length; i++) {
                if (actors[i].actorId == id)
                    return actors[i];
            }
        }
        // Null when no actor has the id; every caller in this class dereferences the result
        // directly.
        return null;
    }

    /**
     * Executes commands[pc] and reports whether run() may advance pc and continue. Falling off the
     * end either restarts a repeating block or ends the runner.
     */
    private boolean executeCurrent() {
        if (commands == null)
            return false;

        // pc can pass the end either by normal advancing or because a jump left it at the last
        // index.
        if (pc >= commands.length) {
            // A repeating runner restarts at 0 but returns false, so the loop body's next pass
            // begins on the next run() call, not in this one.
            if (repeat) {
                pc = 0;
                return false;
            }
            endScript();
            return false;
        }

        // Dispatches on the command type; each case prints a trace line to standard output first,
        // then returns the handler's result.
        switch (commands[pc].type) {
        case 1:
            System.out.println("********指令01* 显示选项 ****************");
            return applyDialogLayout();
        case 2:
            System.out.println("********指令02* 选择项 ****************");
            return openChoice();
        case 3:
            System.out.println("********指令03* 左右软键选项 ****************");
            return openSoftKeyMenu();
        case 4:
            System.out.println("********指令04* 显示文章 ****************");
            return showArticle();
        case 5:
            System.out.println("********指令05* 条件分歧 ****************");
            return branchCondition();
        case 6:
            System.out.println("********指令06* 循环 ****************");
            return loop();
        case 7:
            System.out.println("********指令07* 中断循环 ****************");
            return breakLoop();
        case 8:
            System.out.println("********指令08* 公共事件 ****************");
            return callEvent();
        case 9:
            System.out.println("********指令09* 中断事件处理 ****************");
            return handleInterrupt();
        case 10:
            System.out.println("********指令10* 画面闪烁 ****************");
            return flashScreen();
        case 11:
            System.out.println("********指令11* 画面震动 ****************");
            return shakeScreen();
        case 12:
            System.out.println("********指令12* 天气设置 ****************");
            return setWeather();
        case 13:
            System.out.println("********指令13* 演奏声音 ****************");
            return playSound();
        case 14:
            System.out.println("********指令14* 显示表情符 ****************");
            return showEmoticon();
        case 15:
            System.out.println("********指令15* 暂时消除事件 ****************");
            return hideEvent();
        case 16:
            System.out.println("********指令16* 开关操作 ****************");
            return toggleSwitch();
        case 17:
            System.out.println("********指令17* 变量操作 ****************");
            return varOperation();
        case 18:
            System.out.println("********指令18* 增减金钱 ****************");
            return adjustGold();
        case 19:
            System.out.println("********指令19* 增减物品 ****************");
            return adjustItem();
        case 20:
            System.out.println("********指令20* 增减装备 ****************");
            return adjustEquip();
        case 21:
            System.out.println("********指令21* 替换队员 ****************");
            return replaceMember();
        case 22:
            System.out.println("********指令22* 增减参数 ****************");
            return adjustParam();
        case 23:
            System.out.println("********指令23* 更改状态 ****************");
            return setState();
        case 24:
            System.out.println("********指令24* 增减经验值 ****************");
            return adjustExp();
        case 25:
            System.out.println("********指令25* 增减等级 ****************");
            return adjustLevel();
        case 26:
            System.out.println("********指令26* 增减能力值 ****************");
            return adjustAbility();
        case 27:
            System.out.println("********指令27* 增减技能 ****************");
            return adjustSkill();
        case 28:
            System.out.println("********指令28* 变更装备 ****************");
            return changeEquip();
        case 29:
            System.out.println("********指令29* 更改角色名字 ****************");
            return changeRoleName();
        case 30:
            System.out.println("********指令30* 更改角色职业 ****************");
            return changeRoleJob();
        case 31:
            System.out.println("********指令31* 更改角色动画 ****************");
            return changeRoleAnim();
        case 32:
            System.out.println("********指令32* 完全恢复 ****************");
            return fullRestore();
        case 33:
            System.out.println("********指令33* 场景移动 ****************");
            return moveScene();
        case 34:
            System.out.println("********指令34* 设置事件位置 ****************");
            return setEventPosition();
        case 35:
            System.out.println("********指令35* 画面卷动 ****************");
            return scrollScreen();
        case 36:
            System.out.println("********指令36* 设置移动路线 ****************");
            return setMovePath();
        case 37:
            System.out.println("********指令37* 等待移动结束 ****************");
            return waitMoveEnd();
        case 38:
            System.out.println("********指令38* 战斗处理 ****************");
            return battle();
        case 39:
            System.out.println("********指令39* 商店处理 ****************");
            return openShop();
        case 40:
            System.out.println("********指令40* 显示存档画面 ****************");
            return showArchive();
        case 41:
            System.out.println("********指令41* 显示菜单画面 ****************");
            return showMenu();
        case 42:
            System.out.println("********指令42* 结束游戏 ****************");
            return endGame();
        case 43:
            System.out.println("********指令43* 返回标题画面 ****************");
            return returnToTitle();
        case 44:
            System.out.println("********指令44* 控制动画 ****************");
            return controlAnimation();
        case 45:
            System.out.println("********指令45*时间控制 ****************");
            return waitFrames();
        case 46:
            System.out.println("********指令46*短信指令 ****************");
            return sendSms();
        case 100:
            System.out.println("********指令100* 结束 ****************");
            return end();
        // An unknown type returns false without advancing, so the runner stays on that command and
        // returns immediately on every later call.
        default:
            return false;
        }
    }

    /**
     * Sets waitCount from args[0] and returns true. Example with args[0] = 3: this call sets 3 and
     * advances pc, then run() counts down to 2 and returns; the next two calls count down to 1 and
     * 0, and the fourth call executes the following command.
     */
    private boolean waitFrames() {
        // The guard keeps a wait that is still running from being reloaded.
        if (waitCount <= 0)
            waitCount = ((Integer) this.commands[this.pc].args[0]).intValue();
        return true;
    }

    /**
     * Marks this runner finished; its parent sees hasCommands() false and resumes on its next
     * call.
     */
    private void endScript() {
        this.commands = null;
    }

    /**
     * Sets the static TextBox defaults (alignment, row count, border, fixed bounds) used by text
     * boxes created later. Returns true, so the next command runs at once.
     */
    private boolean applyDialogLayout() {
        TextBox.defaultAlign = ((Byte) this.commands[this.pc].args[0]).byteValue();

        ((Byte) this.commands[this.pc].args[1]).byteValue();

        TextBox.defaultRows = ((Integer)this.commands[this.pc].args[2]).intValue();

        TextBox.showBorder = ((Boolean) this.commands[this.pc].args[3]).booleanValue();
        TextBox.fixedBounds = ((Boolean)this.commands[this.pc].args[4]).booleanValue();
        TextBox.fixedX = ((Integer)this.commands[this.pc].args[5]).intValue();
        TextBox.fixedY = ((Integer)this.commands[this.pc].args[6]).intValue();
        TextBox.fixedWidth = ((Integer)this.commands[this.pc].args[7]).intValue();
        TextBox.fixedHeight = ((Integer)this.commands[this.pc].args[8]).intValue();
        return true;
    }

    /**
     * Shows a list of choices and then runs the block for the chosen line. The first phase opens
     * the dialog; the second, reached only after something sets pendingJump while the dialog is
     * closed, copies the selected range into the child runner.
     */
    private boolean openChoice() {
        // While GameData.dialogOpen is set (the first phase sets it when the box opens), the
        // command waits on this index by returning false.
        if (GameData.dialogOpen) return false;

        // Second phase: GameData.dialog.selected picks the row, and the row's [start, end] range
        // is copied into a new array.
        if (this.pendingJump) {
            int selected = GameData.dialog.selected;
            // The range is inclusive, so [10, 14] yields an array of 5 commands.
            ObjectProperty[] cmds2 = new ObjectProperty[(this.jumpRanges[selected][1] - this.jumpRanges[selected][0]) + 1];
            for (int i = 0; i < cmds2.length; i++) {
                // Absolute indexes are turned into local ones by subtracting this runner's
                // baseOffset; with baseOffset 0 and start 10, entries 10..14 are copied.
                cmds2[i] = this.commands[this.jumpRanges[selected][0] + i - this.baseOffset];
            }
            this.subRunner.startWithCommands(this.script, cmds2);
            // The child's baseOffset is the range start, so any nested ranges inside the copied
            // commands, which are absolute, still map correctly.
            this.subRunner.baseOffset = this.jumpRanges[selected][0];
            // pc is left at resumeIndex (the end of the last branch), so after the child finishes,
            // this runner's next executed command is the one at that index.
            this.pc = this.resumeIndex;
            this.pendingJump = false;
            // Returning false lets the child start on the next call without pc being advanced
            // first.
            return false;
        }
        // First phase: dialogOpen makes shouldPause() hold the runner while the box is shown. This
        // phase does not set pendingJump itself.
        GameData.dialogOpen = true;
        GameData.choiceOpen = true;

        // Layout: args[0] is the branch count, then three entries per branch: label, range start
        // and range end. With 2 branches the labels are args[1] and args[4], and the ranges are
        // args[2..3] and args[5..6].
        int branchCount = ((Integer) this.commands[this.pc].args[0]).intValue();
        this.jumpRanges = new int[branchCount][2];
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < branchCount; i++) {
            sb.append((String) this.commands[this.pc].args[(3 * i) + 1]);
            if (i < branchCount - 1) {
                sb.append('\n');
            } else {
                // Only the last branch sets resumeIndex, from its range end; with 2 branches that
                // is args[6] minus baseOffset.
                this.resumeIndex = ((Integer) this.commands[this.pc].args[(3 * i) + 3]).intValue() - this.baseOffset;
            }
            this.jumpRanges[i][0] = ((Integer) this.commands[this.pc].args[(3 * i) + 2]).intValue();
            this.jumpRanges[i][1] = ((Integer) this.commands[this.pc].args[(3 * i) + 3]).intValue();
        }

        // the box gets one row per branch; the previous row count is restored afterwards
        TextBox.savedRows = TextBox.defaultRows;
        TextBox.defaultRows = branchCount;

        // The box receives the joined labels, one per line, together with this runner.
        GameData.dialog = new TextBox(sb.toString(), this);

        TextBox.defaultRows = TextBox.savedRows;
        return false;
    }

    /**
     * Two-option prompt whose options are bound to the left and right soft-key labels. The second
     * phase is the same range copy as in openChoice. The first phase sets pendingJump itself, so
     * selection happens as soon as the dialog closes.
     */
    private boolean openSoftKeyMenu() {
        if (GameData.dialogOpen) return false;

        // Second phase: the same range copy as in openChoice.
        if (this.pendingJump) {
            int selected = GameData.dialog.selected;
            ObjectProperty[] cmds2 = new ObjectProperty[(this.jumpRanges[selected][1] - this.jumpRanges[selected][0]) + 1];
            for (int i = 0; i < cmds2.length; i++) {
                cmds2[i] = this.commands[this.jumpRanges[selected][0] + i - this.baseOffset];
            }
            this.subRunner.startWithCommands(this.script, cmds2);
            this.subRunner.baseOffset = this.jumpRanges[selected][0];
            this.pc = this.resumeIndex;
            this.pendingJump = false;
            return false;
        }
        GameData.dialogOpen = true;
        GameData.softKeyChoice = true;
        // Layout: args[0] message, args[1] left label, args[2..3] left range, args[4] right label,
        // args[5..6] right range. Row 0 is the left range and row 1 the right.
        this.jumpRanges = new int[2][2];
        this.jumpRanges[0][0] = ((Integer) this.commands[this.pc].args[2]).intValue();
        this.jumpRanges[0][1] = ((Integer) this.commands[this.pc].args[3]).intValue();
        this.jumpRanges[1][0] = ((Integer) this.commands[this.pc].args[5]).intValue();
        this.jumpRanges[1][1] = ((Integer) this.commands[this.pc].args[6]).intValue();
        // Resumption is at the end of the right-hand range, minus baseOffset.
        this.resumeIndex = this.jumpRanges[1][1] - this.baseOffset;
        // fieldAlign serves as the save slot for defaultAlign while this box is built with one row
        // and alignment 1; both defaults are restored right after.
        TextBox.savedRows = TextBox.defaultRows;
        TextBox.fieldAlign = TextBox.defaultAlign;
        TextBox.defaultRows = 1;
        TextBox.defaultAlign = (byte) 1;
        GameData.dialog = new TextBox((String) this.commands[this.pc].args[0]);
        GameData.dialog.leftLabel = (String) this.commands[this.pc].args[1];
        GameData.dialog.rightLabel = (String) this.commands[this.pc].args[4];
        TextBox.defaultRows = TextBox.savedRows;
        TextBox.defaultAlign = TextBox.fieldAlign;
        // Set here rather than by the dialog, so the next execution of this command once
        // dialogOpen is clear goes straight to the range copy.
        this.pendingJump = true;
        return false;
    }

    /**
     * title and icon are static and are assigned only when their flags are set; otherwise the
     * previous values remain. Returning true advances pc, and the dialogOpen flag set here then
     * pauses run() until it is cleared.
     */
    private boolean showArticle() {
        if (GameData.dialogOpen) return false;

        GameData.dialogOpen = true;
        // args[0] turns the title on; args[1] chooses between the literal args[2] and the name of
        // role args[3].
        if (((Boolean) this.commands[this.pc].args[0]).booleanValue()) {
            if (((Boolean) this.commands[this.pc].args[1]).booleanValue()) {
                TextBox.title = (String) this.commands[this.pc].args[2];
            } else {
                TextBox.title = GameData.roles[((Integer) this.commands[this.pc].args[3]).intValue()].name;
            }
        }
        // args[4] turns the icon on, loaded from args[5].
        if (((Boolean) this.commands[this.pc].args[4]).booleanValue()) {
            TextBox.icon = MediaLoader.getImage(3, ((Integer) this.commands[this.pc].args[5]).intValue());
        }
        TextBox.titleAlign = ((Byte) this.commands[this.pc].args[6]).byteValue();

        // The text comes from args[7]. Because this returns true, pc moves past the command before
        // the dialogOpen flag set above starts pausing run().
        String word = (String) this.commands[this.pc].args[7];
        GameData.dialog = new TextBox(word);
        return true;
    }

    /**
     * Evaluates the test stored in the current command. args[0] selects the kind of test, and
     * args[6], args[7] and sometimes args[8] hold its operands.
     */
    private boolean evaluateCondition() {
        // Kind 0 compares a flag with a boolean; 1 compares a variable with a constant; 2 compares
        // two variables; 3 checks card ownership; 4 checks a role name; 5 and 6 check a card's
        // skills and equipment; 7 a card flag; 8 an actor's facing; 9 gold; 10 and 11 item and
        // equipment counts; 12 a held key.
        switch (((Integer) this.commands[this.pc].args[0]).intValue()) {
        case 0:
            // True when clearedFlags[args[6]] equals the boolean args[7], so a test with args[7]
            // false passes when the flag is clear.
            if (GameData.clearedFlags[((Integer) this.commands[this.pc].args[6]).intValue()] == ((Boolean) this.commands[this.pc].args[7]).booleanValue()) {
                return true;
            }
            return false;
        case 1:
            // Comparison codes in args[8]: 0 equal, 1 greater, 2 less, 3 greater or equal, 4 less
            // or equal, 5 not equal. The left side is variables[args[6]] and the right side is the
            // constant args[7]. Example: code 3 with a variable of 5 and a constant of 5 is true.
            switch (((Byte) this.commands[this.pc].args[8]).byteValue()) {
            case 0:
                if (GameData.variables[((Integer) this.commands[this.pc].args[6]).intValue()] == ((Integer) this.commands[this.pc].args[7]).intValue()) {
                    return true;
                }
                return false;
            case 1:
                if (GameData.variables[((Integer) this.commands[this.pc].args[6]).intValue()] > ((Integer) this.commands[this.pc].args[7]).intValue()) {
                    return true;
                }
                return false;
            case 2:
                if (GameData.variables[((Integer) this.commands[this.pc].args[6]).intValue()] < ((Integer) this.commands[this.pc].args[7]).intValue()) {
                    return true;
                }
                return false;
            case 3:
                if (GameData.variables[((Integer) this.commands[this.pc].args[6]).intValue()] >= ((Integer) this.commands[this.pc].args[7]).intValue()) {
                    return true;
                }
                return false;
            case 4:
                if (GameData.variables[((Integer) this.commands[this.pc].args[6]).intValue()] <= ((Integer) this.commands[this.pc].args[7]).intValue()) {
                    return true;
                }
                return false;
            case 5:
                if (GameData.variables[((Integer) this.commands[this.pc].args[6]).intValue()] != ((Integer) this.commands[this.pc].args[7]).intValue()) {
                    return true;
                }
                return false;
            }
            // an unknown comparison falls through to case 2 and then to case 3
        case 2:
            // Same comparison codes, but args[7] is a second variable index rather than a
            // constant.
            switch (((Byte) this.commands[this.pc].args[8]).byteValue()) {
            case 0:
                if (GameData.variables[((Integer) this.commands[this.pc].args[6]).intValue()] == GameData.variables[((Integer) this.commands[this.pc].args[7]).intValue()]) {
                    return true;
                }
                return false;
            case 1:
                if (GameData.variables[((Integer) this.commands[this.pc].args[6]).intValue()] > GameData.variables[((Integer) this.commands[this.pc].args[7]).intValue()]) {
                    return true;
                }
                return false;
            case 2:
                if (GameData.variables[((Integer) this.commands[this.pc].args[6]).intValue()] < GameData.variables[((Integer) this.commands[this.pc].args[7]).intValue()]) {
                    return true;
                }
                return false;
            case 3:
                if (GameData.variables[((Integer) this.commands[this.pc].args[6]).intValue()] >= GameData.variables[((Integer) this.commands[this.pc].args[7]).intValue()]) {
                    return true;
                }
                return false;
            case 4:
                if (GameData.variables[((Integer) this.commands[this.pc].args[6]).intValue()] <= GameData.variables[((Integer) this.commands[this.pc].args[7]).intValue()]) {
                    return true;
                }
                return false;
            case 5:
                if (GameData.variables[((Integer) this.commands[this.pc].args[6]).intValue()] != GameData.variables[((Integer) this.commands[this.pc].args[7]).intValue()]) {
                    return true;
                }
                return false;
            }
        // Also reached when case 2 meets an unknown comparison code.
        case 3:
            return GameData.cardOwned[((Integer) this.commands[this.pc].args[6]).intValue()];
        case 4:
            // Compares role args[6]'s name with args[7] through String.equals, so the test is
            // exact and case-sensitive.
            return GameData.roles[((Integer) this.commands[this.pc].args[6]).intValue()].name.equals(this.commands[this.pc].args[7]);
        case 5:
            // True when card args[6] has skill id args[7] anywhere in its list; an empty list
            // gives false.
            ObjectList sk = GameData.cards[((Integer) this.commands[this.pc].args[6]).intValue()].skills;
            for (int i = 0; i < sk.size; i++) {
                if (((Integer) sk.get(i)).intValue() == ((Integer) this.commands[this.pc].args[7]).intValue()) {
                    return true;
                }
            }
            return false;
        case 6:
            // True when any equipment slot of card args[6] holds equipment id args[7].
            int[] eqp = GameData.cards[((Integer) this.commands[this.pc].args[6]).intValue()].equipIds;
            for (int i = 0; i < eqp.length; i++) {
                if (eqp[i] == ((Integer) this.commands[this.pc].args[7]).intValue()) {
                    return true;
                }
            }
            return false;
        case 7:
            // Tests flag args[7] of card args[6]; a card with an empty flag array gives false.
            boolean[] sta = GameData.cards[((Integer) this.commands[this.pc].args[6]).intValue()].flags;
            for (int i = 0; i < sta.length; i++) {
                if (sta[((Integer) this.commands[this.pc].args[7]).intValue()]) {
                    return true;
                }
            }
            return false;
        case 8:
            // Compares the facing of actor args[6] with args[7]; the actor must exist, since
            // findActor's result is dereferenced.
            if (findActor(((Integer) this.commands[this.pc].args[6]).intValue()).direction == ((Byte) this.commands[this.pc].args[7]).byteValue()) {
                return true;
            }
            return false;
        case 9:
            // Here the comparison is in args[7] and the constant in args[6]: 0 tests gold >=
            // constant, 1 tests gold <= constant.
            switch (((Byte) this.commands[this.pc].args[7]).byteValue()) {
            // Example: with args[6] = 100 and args[7] = 0, gold of 120 passes and gold of 80
            // fails.
            case 0:
                if (GameData.gold >= ((Integer) this.commands[this.pc].args[6]).intValue()) {
                    return true;
                }
                return false;
            case 1:
                if (GameData.gold <= ((Integer) this.commands[this.pc].args[6]).intValue()) {
                    return true;
                }
                return false;
            default:
                break;
            }
            // an unknown comparison falls through to the item check
        case 10:
            // True when itemCounts[args[6]] is above zero; it is read as long as the array is not
            // empty.
            int[] itemCounts = GameData.itemCounts;
            for (int i = 0; i < itemCounts.length; i++) {
                if (itemCounts[((Integer) this.commands[this.pc].args[6]).intValue()] > 0) {
                    return true;
                }
            }
            return false;
        case 11:
            // Same test against equipCounts[args[6]].
            int[] equipCounts = GameData.equipCounts;
            for (int i = 0; i < equipCounts.length; i++) {
                if (equipCounts[((Integer) this.commands[this.pc].args[6]).intValue()] > 0) {
                    return true;
                }
            }
            return false;
        case 12:
            // args[6] picks one of 19 key bit masks passed to KeyInput.isHeld; any other value
            // gives false.
            switch (((Integer) this.commands[this.pc].args[6]).intValue()) {
            case 0:
                if (KeyInput.isHeld(32768)) {
                    return true;
                }
                return false;
            case 1:
                if (KeyInput.isHeld(65536)) {
                    return true;
                }
                return false;
            case 2:
                if (KeyInput.isHeld(16384)) {
                    return true;
                }
                return false;
            case 3:
                if (KeyInput.isHeld(4096)) {
                    return true;
                }
                return false;
            case 4:
                if (KeyInput.isHeld(8192)) {
                    return true;
                }
                return false;
            case 5:
                if (KeyInput.isHeld(1024)) {
                    return true;
                }
                return false;
            case 6:
                if (KeyInput.isHeld(2048)) {
                    return true;
                }
                return false;
            case 7:
                if (KeyInput.isHeld(2)) {
                    return true;
                }
                return false;
            case 8:
                if (KeyInput.isHeld(4)) {
                    return true;
                }
                return false;
            case 9:
                if (KeyInput.isHeld(8)) {
                    return true;
                }
                return false;
            case 10:
                if (KeyInput.isHeld(16)) {
                    return true;
                }
                return false;
            case 11:
                if (KeyInput.isHeld(32)) {
                    return true;
                }
                return false;
            case 12:
                if (KeyInput.isHeld(64)) {
                    return true;
                }
                return false;
            case 13:
                if (KeyInput.isHeld(128)) {
                    return true;
                }
                return false;
            case 14:
                if (KeyInput.isHeld(256)) {
                    return true;
                }
                return false;
            case 15:
                if (KeyInput.isHeld(512)) {
                    return true;
                }
                return false;
            case 16:
                if (KeyInput.isHeld(1)) {
                    return true;
                }
                return false;
            case 17:
                if (KeyInput.isHeld(262144)) {
                    return true;
                }
                return false;
            case 18:
                if (KeyInput.isHeld(524288)) {
                    return true;
                }
                return false;
            default:
                return false;
            }
        default:
            return false;
        }
    }

    /**
     * Conditional branch in two calls. The first records both ranges and returns false. The
     * second, on the very next execution of this command, evaluates the test at that moment and
     * starts the matching range in the child.
     */
    private boolean branchCondition() {
        // Second phase. Unlike the dialog commands, nothing else has to happen before it, because
        // the first phase sets pendingJump itself and pauses nothing.
        if (this.pendingJump) {
            // args[1] set means an else range exists: a true test runs range 0 and a false one
            // runs range 1.
            if (((Boolean) this.commands[this.pc].args[1]).booleanValue()) {
                int selected = evaluateCondition() ? 0 : 1;
                ObjectProperty[] cmds2 = new ObjectProperty[(this.jumpRanges[selected][1] - this.jumpRanges[selected][0]) + 1];
                for (int i = 0; i < cmds2.length; i++) {
                    cmds2[i] = this.commands[this.jumpRanges[selected][0] + i - this.baseOffset];
                }
                this.subRunner.startWithCommands(this.script, cmds2);
                this.subRunner.baseOffset = this.jumpRanges[selected][0];
                this.pc = this.resumeIndex;
            } else {
                // Without an else range, a false test runs nothing and only skips ahead.
                int selected = evaluateCondition() ? 0 : 1;
                if (selected == 0) {
                    ObjectProperty[] cmds2 = new ObjectProperty[(this.jumpRanges[0][1] - this.jumpRanges[0][0]) + 1];
                    for (int i = 0; i < cmds2.length; i++) {
                        cmds2[i] = this.commands[this.jumpRanges[0][0] + i - this.baseOffset];
                    }
                    this.subRunner.startWithCommands(this.script, cmds2);
                    this.subRunner.baseOffset = this.jumpRanges[0][0];
                    this.pc = this.resumeIndex;
                } else {
                    // Starting the child with null commands gives it a fresh, inactive state, so
                    // run() does not delegate to it.
                    this.subRunner.startWithCommands(this.script, null);
                    this.subRunner.baseOffset = this.baseOffset;
                    this.pc = this.resumeIndex;
                }
            }
            this.pendingJump = false;
            // Returning true makes run() increment pc past resumeIndex and then, on its next loop
            // pass, delegate to the child in the same call. Example: ranges [10,12] and [13,15]
            // with an else range and baseOffset 0 give resumeIndex 15, so the parent goes on at 16
            // after the child. Without an else range the parent goes on at 13.
            return true;
        }
        // First phase: args[2..3] are the true range and args[4..5] the else range.
        this.jumpRanges = new int[2][2];
        this.jumpRanges[0][0] = ((Integer) this.commands[this.pc].args[2]).intValue();
        this.jumpRanges[0][1] = ((Integer) this.commands[this.pc].args[3]).intValue();
        this.jumpRanges[1][0] = ((Integer) this.commands[this.pc].args[4]).intValue();
        this.jumpRanges[1][1] = ((Integer) this.commands[this.pc].args[5]).intValue();
        // With an else range, resumption follows its end (args[5]); otherwise it follows the end
        // of the true range (args[3]).
        if (((Boolean) this.commands[this.pc].args[1]).booleanValue()) {
            this.resumeIndex = ((Integer) this.commands[this.pc].args[5]).intValue() - this.baseOffset;
        } else {
            this.resumeIndex = ((Integer) this.commands[this.pc].args[3]).intValue() - this.baseOffset;
        }
        this.pendingJump = true;
        // False keeps pc here, so the next call re-executes this command and takes the second
        // phase.
        return false;
    }

    /**
     * Starts a repeating block: the inclusive range args[0]..args[1] is copied into the child,
     * which restarts at its own index 0 each time it reaches the end. Only breakLoop() executed by
     * that child ends it.
     */
    private boolean loop() {
        int start = ((Integer) this.commands[this.pc].args[0]).intValue();
        int end = ((Integer) this.commands[this.pc].args[1]).intValue();
        ObjectProperty[] cmds2 = new ObjectProperty[(end - start) + 1];
        for (int i = 0; i < cmds2.length; i++) {
            // Example: a range of 5..9 with baseOffset 0 copies 5 commands, and the child's
            // baseOffset becomes 5.
            cmds2[i] = this.commands[((Integer) this.commands[this.pc].args[0]).intValue() + i - this.baseOffset];
        }
        this.subRunner.startWithCommands(this.script, cmds2);
        this.subRunner.baseOffset = ((Integer) this.commands[this.pc].args[0]).intValue();
        // Set after startWithCommands, because reset() clears repeat.
        this.subRunner.repeat = true;
        // The right-hand side reads args[1] before pc is overwritten. The parent waits at the
        // range end (9 in the example) and executes that command once the loop has ended.
        this.pc = ((Integer) this.commands[this.pc].args[1]).intValue() - this.baseOffset;
        // False so the child starts on the next call without pc advancing first.
        return false;
    }

    /**
     * Ends the runner executing it, but only if that runner repeats. repeat is set only on a
     * runner started by loop(), so a break inside a nested branch runs in a runner without repeat
     * and just advances.
     */
    private boolean breakLoop() {
        if (this.repeat) {
            endScript();
            return false;
        }
        return true;
    }

    /**
     * Runs shared event group args[0] as a child block. The group's commands are used directly
     * with baseOffset 0. A null group is skipped.
     */
    private boolean callEvent() {
        EventGroup group;
        int index = ((Integer) this.commands[this.pc].args[0]).intValue();
        if ((group = GameData.eventGroups[index]) != null) {
            this.subRunner.startWithCommands(this.script, group.commands);
        }
        // Returning true lets run() advance pc and then delegate to the new child in the same
        // call, so the called event starts at once and this runner goes on after it.
        return true;
    }

    /**
     * endScript() is private to this class, so handler is a ScriptRunner; clearing its commands
     * stops that runner, and its parent resumes on a later call.
     */
    private boolean handleInterrupt() {
        this.script.handler.endScript();
        return true;
    }

    /**
     * flashing stops run() until it is cleared elsewhere.
     */
    private boolean flashScreen() {
        GameEngine.screen.flashing = true;
        // args[0] is the flash colour and args[1] its duration in ticks.
        GameEngine.screen.flashColor = ((Integer) this.commands[this.pc].args[0]).intValue();
        GameEngine.screen.flashTicks = ((Integer) this.commands[this.pc].args[1]).intValue();
        return true;
    }

    private boolean shakeScreen() {
        // shaking stops run() until it is cleared elsewhere.
        GameEngine.screen.shaking = true;
        // args[0] is the shake distance and args[1] its duration in ticks.
        GameEngine.screen.shakeDistance = ((Integer) this.commands[this.pc].args[0]).intValue();
        GameEngine.screen.shakeTicks = ((Integer) this.commands[this.pc].args[1]).intValue();
        return true;
    }

    private boolean setWeather() {
        GameEngine.screen.weather = ((Byte) this.commands[this.pc].args[0]).byteValue();
        return true;
    }

    /**
     * Layout: args[0] on, args[1] index, args[2] read and discarded, args[3] volume. An index of -1
     * only stops and releases the music. A new index stops, releases and plays that track, and
     * the same index with a different volume only calls setVolume. Both values are stored so the
     * next call compares against them.
     */
    private boolean playSound() {
        boolean isOn = ((Boolean) this.commands[this.pc].args[0]).booleanValue();
        if (isOn) {
            int index = ((Integer) this.commands[this.pc].args[1]).intValue();
            ((Integer) this.commands[this.pc].args[2]).intValue();
            int volume = ((Integer) this.commands[this.pc].args[3]).intValue();
            if (index == -1) {
                GameData.music.stop();
                GameData.music.release();
            } else if (GameData.music.currentTrack != index) {
                GameData.music.stop();
                GameData.music.release();
                GameData.music.play(index, volume);
            } else if (GameData.music.volume != volume) {
                GameData.music.setVolume(volume);
            }
            GameData.music.currentTrack = index;
            GameData.music.volume = volume;
        } else {
            // Turning music off only stops it. currentTrack and volume keep their stored values,
            // so a later "on" with the same index and volume triggers neither play nor setVolume.
            GameData.music.stop();
        }
        return true;
    }

    /**
     * Attaches an emoticon animation taken from animationData[args[1]] to actor args[0] and copies
     * that entry's offsets onto the actor.
     */
    private boolean showEmoticon() {
        int actorId = ((Integer) this.commands[this.pc].args[0]).intValue();
        int i = ((Integer) this.commands[this.pc].args[1]).intValue();
        MapActor ch = findActor(actorId);
        ch.bubble = new Animation(GameData.animationData[i]);
        ch.offsetX = GameData.animationData[i].offsetX;
        ch.offsetY = GameData.animationData[i].offsetY;
        ch.bubble.sprite.frameIndex = -1;
        return true;
    }

    /**
     * Flags the owner itself as disabled; the owner must be a MapActor for the cast.
     */
    private boolean hideEvent() {
        ((MapActor) this.script).disabled = true;
        return true;
    }

    /**
     * Sets the boolean flag args[0] to args[1]; the same array is tested by condition kind 0.
     */
    private boolean toggleSwitch() {
        GameData.clearedFlags[((Integer) this.commands[this.pc].args[0]).intValue()] = ((Boolean) this.commands[this.pc].args[1]).booleanValue();
        return true;
    }

    /**
     * Computes a value from the source chosen by args[2], then combines it into variables[args[0]]
     * using the operation chosen by args[1]. Example: args {7, 1, 0, 5} adds the constant 5 to
     * variables[7].
     */
    private boolean varOperation() {
        int temp = 0;
        // Sources: 0 constant args[3]; 1 variables[args[3]]; 2 random from args[3] and args[4]; 3
        // itemCounts[args[3]]; 4 a card attribute; 5 an actor's tile position or facing; 6 coins,
        // number of owned cards or gold. An unknown source leaves the value 0.
        switch (((Integer) this.commands[this.pc].args[2]).intValue()) {
        case 0:
            temp = ((Integer) this.commands[this.pc].args[3]).intValue();
            break;
        case 1:
            temp = GameData.variables[((Integer) this.commands[this.pc].args[3]).intValue()];
            break;
        case 2:
            temp = GameUtil.randomInt(((Integer) this.commands[this.pc].args[3]).intValue(), ((Integer) this.commands[this.pc].args[4]).intValue());
            break;
        case 3:
            int i = ((Integer) this.commands[this.pc].args[3]).intValue();
            temp = GameData.itemCounts[i];
            break;
        // Card attribute args[4]: 0 gives level when args[5] is 0 and exp otherwise; 1 gives
        // stats[args[5]]; 2 gives getBonuses()[args[5]].
        case 4:
            int roleIndex = ((Integer) this.commands[this.pc].args[3]).intValue();
            int attrIndex = ((Integer) this.commands[this.pc].args[4]).intValue();
            int subIndex = ((Integer) this.commands[this.pc].args[5]).intValue();
            switch (attrIndex) {
            case 0:
                if (subIndex == 0) {
                    temp = GameData.cards[roleIndex].level;
                    break;
                }
                temp = GameData.cards[roleIndex].exp;
                break;
            case 1:
                temp = GameData.cards[roleIndex].stats[subIndex];
                break;
            case 2:
                temp = GameData.cards[roleIndex].getBonuses()[subIndex];
                break;
            }
            break;
        // args[4] selects tileX (0), tileY (1) or facing (2).
        case 5:
            int actorIndex = ((Integer) this.commands[this.pc].args[3]).intValue();
            int attributeIndex = ((Integer) this.commands[this.pc].args[4]).intValue();
            // A positive index is used directly as an index into the screen's actor array, not
            // matched against actorId as findActor does. An index of 0 matches none of the three
            // tests and leaves 0.
            if (actorIndex > 0) {
                if (attributeIndex == 0) {
                    temp = GameEngine.screen.actors[actorIndex].tileX;
                }
                if (attributeIndex == 1) {
                    temp = GameEngine.screen.actors[actorIndex].tileY;
                }
                if (attributeIndex == 2) {
                    temp = GameEngine.screen.actors[actorIndex].direction;
                }
            }
            if (actorIndex == -2) {
                if (attributeIndex == 0) {
                    temp = GameData.player.tileX;
                }
                if (attributeIndex == 1) {
                    temp = GameData.player.tileY;
                }
                if (attributeIndex == 2) {
                    temp = GameData.player.direction;
                }
            }
            if (actorIndex == -1) {
                if (attributeIndex == 0) {
                    temp = this.script.tileX;
                }
                if (attributeIndex == 1) {
                    temp = this.script.tileY;
                }
                if (attributeIndex == 2) {
                    temp = this.script.direction;
                }
            }
            break;
        // args[3] 0 gives coinCount, 1 counts the true entries of cardOwned, 2 gives gold.
        case 6:
            int idx = ((Integer) this.commands[this.pc].args[3]).intValue();
            if (idx == 0) {
                temp = GameData.coinCount;
            }
            if (idx == 1) {
                int count = 0;
                for (int i2 = 0; i2 < GameData.cardOwned.length; i2++) {
                    if (GameData.cardOwned[i2]) {
                        count++;
                    }
                }
                temp = count;
            }
            if (idx == 2) {
                temp = GameData.gold;
            }
            break;
        }
        // Operations: 0 assign, 1 add, 2 subtract, 3 multiply, 4 divide, 5 remainder; any other
        // code leaves the variable unchanged. Integer arithmetic wraps on overflow.
        switch (((Integer) this.commands[this.pc].args[1]).intValue()) {
        case 0:
            GameData.variables[((Integer) this.commands[this.pc].args[0]).intValue()] = temp;
            break;
        case 1:
            GameData.variables[((Integer) this.commands[this.pc].args[0]).intValue()] += temp;
            break;
        case 2:
            GameData.variables[((Integer) this.commands[this.pc].args[0]).intValue()] -= temp;
            break;
        case 3:
            GameData.variables[((Integer) this.commands[this.pc].args[0]).intValue()] *= temp;
            break;
        case 4:
            // A value of 0 makes division and remainder throw ArithmeticException.
            GameData.variables[((Integer) this.commands[this.pc].args[0]).intValue()] /= temp;
            break;
        case 5:
            GameData.variables[((Integer) this.commands[this.pc].args[0]).intValue()] %= temp;
            break;
        }
        return true;
    }

    /**
     * args[0] selects add or subtract, and args[1] selects whether args[2] is a constant or a
     * variable index. Example: false, false, 4 subtracts variables[4] from gold. No bounds
     * are applied.
     */
    private boolean adjustGold() {
        boolean addSub = ((Boolean) this.commands[this.pc].args[0]).booleanValue();
        boolean mode = ((Boolean) this.commands[this.pc].args[1]).booleanValue();
        int value = ((Integer) this.commands[this.pc].args[2]).intValue();
        GameData.gold += addSub ? mode ? value : GameData.variables[value] : mode ? -value : -GameData.variables[value];
        return true;
    }

    /**
     * Layout: args[0] item index, args[1] add or subtract, args[2] constant or variable, args[3]
     * amount or variable index. Example: {3, true, true, 2} adds 2 to itemCounts[3]. Counts are
     * not bounded below.
     */
    private boolean adjustItem() {
        int idx = ((Integer) this.commands[this.pc].args[0]).intValue();
        boolean increase = ((Boolean) this.commands[this.pc].args[1]).booleanValue();
        boolean useConstant = ((Boolean) this.commands[this.pc].args[2]).booleanValue();
        int value = ((Integer) this.commands[this.pc].args[3]).intValue();
        GameData.itemCounts[idx] += (increase ? useConstant ? value : GameData.variables[value] : useConstant ? -value : -GameData.variables[value]);
        return true;
    }

    /**
     * Uses the same sign and source scheme, applied to equipCounts[args[0]].
     */
    private boolean adjustEquip() {
        int idx = ((Integer) this.commands[this.pc].args[0]).intValue();
        boolean increase = ((Boolean) this.commands[this.pc].args[1]).booleanValue();
        boolean useConstant = ((Boolean) this.commands[this.pc].args[2]).booleanValue();
        int value = ((Integer) this.commands[this.pc].args[3]).intValue();
        GameData.equipCounts[idx] += (increase ? useConstant ? value : GameData.variables[value] : useConstant ? -value : -GameData.variables[value]);
        return true;
    }

    /**
     * Sets whether card args[0] is owned; when args[2] is true the card is also reset. Ownership
     * decides which cards the "all owned" commands and battle party building visit.
     */
    private boolean replaceMember() {
        int slot = ((Integer) this.commands[this.pc].args[0]).intValue();
        boolean enable = ((Boolean) this.commands[this.pc].args[1]).booleanValue();
        boolean resetMember = ((Boolean) this.commands[this.pc].args[2]).booleanValue();
        GameData.cardOwned[slot] = enable;
        if (resetMember) {
            GameData.cards[slot].reset();
        }
        return true;
    }

    /**
     * Adds to or subtracts from stats[args[1]] of card args[0] or, when args[0] is negative, of
     * every owned card. args[3] chooses between the constant args[4] and variables[args[4]]. No
     * bounds are applied.
     */
    private boolean adjustParam() {
        int target = ((Integer) this.commands[this.pc].args[0]).intValue();
        int param = ((Integer) this.commands[this.pc].args[1]).intValue();
        boolean increase = ((Boolean) this.commands[this.pc].args[2]).booleanValue();
        boolean useConstant = ((Boolean) this.commands[this.pc].args[3]).booleanValue();
        int value = ((Integer) this.commands[this.pc].args[4]).intValue();
        if (target < 0) {
            for (int c = 0; c < GameData.cardOwned.length; c++) {
                if (GameData.cardOwned[c]) {
                    if (increase) {
                        if (useConstant) {
                            GameData.cards[c].stats[param] += value;
                        } else {
                            GameData.cards[c].stats[param] += GameData.variables[value];
                        }
                    } else if (useConstant) {
                        GameData.cards[c].stats[param] -= value;
                    } else {
                        GameData.cards[c].stats[param] -= GameData.variables[value];
                    }
                }
            }
        } else if (increase) {
            if (useConstant) {
                GameData.cards[target].stats[param] += value;
            } else {
                GameData.cards[target].stats[param] += GameData.variables[value];
            }
        } else if (useConstant) {
            GameData.cards[target].stats[param] -= value;
        } else {
            GameData.cards[target].stats[param] -= GameData.variables[value];
        }
        return true;
    }

    /**
     * Sets flag args[1] to args[2] on card args[0] or, for a negative target, on every owned card;
     * condition kind 7 reads these flags.
     */
    private boolean setState() {
        int target = ((Integer) this.commands[this.pc].args[0]).intValue();
        if (target < 0) {
            for (int i = 0; i < GameData.cardOwned.length; i++) {
                if (GameData.cardOwned[i]) {
                    int flagIndex = ((Integer) this.commands[this.pc].args[1]).intValue();
                    boolean flagValue = ((Boolean) this.commands[this.pc].args[2]).booleanValue();
                    GameData.cards[i].flags[flagIndex] = flagValue;
                }
            }
        } else {
            int flagIndex = ((Integer) this.commands[this.pc].args[1]).intValue();
            boolean flagValue = ((Boolean) this.commands[this.pc].args[2]).booleanValue();
            GameData.cards[target].flags[flagIndex] = flagValue;
        }
        return true;
    }

    /**
     * Changes exp by the usual sign and source scheme, for one card or for every owned card when
     * args[0] is negative. Level is not recalculated here.
     */
    private boolean adjustExp() {
        int target = ((Integer) this.commands[this.pc].args[0]).intValue();
        if (target < 0) {
            for (int i = 0; i < GameData.cardOwned.length; i++) {
                if (GameData.cardOwned[i]) {
                    boolean increase = ((Boolean) this.commands[this.pc].args[1]).booleanValue();
                    boolean useConstant = ((Boolean) this.commands[this.pc].args[2]).booleanValue();
                    int value = ((Integer) this.commands[this.pc].args[3]).intValue();
                    GameData.cards[i].exp += increase ? useConstant ? value : GameData.variables[value] : useConstant ? -value : -GameData.variables[value];
                }
            }
        } else {
            boolean increase = ((Boolean) this.commands[this.pc].args[1]).booleanValue();
            boolean useConstant = ((Boolean) this.commands[this.pc].args[2]).booleanValue();
            int value = ((Integer) this.commands[this.pc].args[3]).intValue();
            GameData.cards[target].exp += increase ? useConstant ? value : GameData.variables[value] : useConstant ? -value : -GameData.variables[value];
        }
        return true;
    }

    /**
     * Changes level, for one card or for every owned card when args[0] is negative. When args[2]
     * is true the raw args[3] is used, otherwise variables[args[3]]. Cards and roles share an
     * index. A level above maxLevel is clamped and nothing else changes. Otherwise stats, exp and,
     * on a rise, skills are rebuilt for the new level.
     */
    private boolean adjustLevel() {
        int target = ((Integer) this.commands[this.pc].args[0]).intValue();
        if (target < 0) {
            for (int i = 0; i < GameData.cardOwned.length; i++) {
                if (GameData.cardOwned[i]) {
                    boolean rise = ((Boolean) this.commands[this.pc].args[1]).booleanValue();
                    boolean varRef = ((Boolean) this.commands[this.pc].args[2]).booleanValue();
                    int value = ((Integer) this.commands[this.pc].args[3]).intValue();
                    GameData.cards[i].level += rise ? varRef ? value : GameData.variables[value] : varRef ? -value : -GameData.variables[value];
                    // On clamping, stats and exp keep their earlier values.
                    if (GameData.cards[i].level > GameData.roles[i].maxLevel) {
                        GameData.cards[i].level = GameData.roles[i].maxLevel;
                    } else {
                        for (int s = 0; s < GameData.cards[i].stats.length; s++) {
                            // Stats are taken from column level - 1, so level must be at least 1:
                            // at level 3 column 2 is read. recalc() runs after each stat is
                            // copied.
                            GameData.cards[i].stats[s] = GameData.roles[i].levelValues[s][GameData.cards[i].level - 1];
                            GameData.cards[i].recalc();
                        }
                        if (GameData.cards[i].level > 1) {
                            // Exp becomes the threshold stored for the previous level: level 3
                            // reads expThresholds[1], and level 1 gets 0.
                            GameData.cards[i].exp = GameData.roles[i].expThresholds[GameData.cards[i].level - 2];
                        } else {
                            GameData.cards[i].exp = 0;
                        }
                        // On a rise, every skill whose learn level is at most the new level is
                        // added, and addUniqueValue skips skills already known; lowering a level
                        // removes none.
                        if (rise) {
                            for (int sk = 0; sk < GameData.roles[i].learnLevels.length; sk++) {
                                if (GameData.roles[i].learnLevels[sk] <= GameData.cards[i].level) {
                                    addUniqueValue(GameData.cards[i], GameData.roles[i].skillIds[sk]);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            boolean rise = ((Boolean) this.commands[this.pc].args[1]).booleanValue();
            boolean varRef = ((Boolean) this.commands[this.pc].args[2]).booleanValue();
            int value = ((Integer) this.commands[this.pc].args[3]).intValue();
            GameData.cards[target].level += rise ? varRef ? value : GameData.variables[value] : varRef ? -value : -GameData.variables[value];
            if (GameData.cards[target].level > GameData.roles[target].maxLevel) {
                GameData.cards[target].level = GameData.roles[target].maxLevel;
            } else {
                for (int s = 0; s < GameData.cards[target].stats.length; s++) {
                    GameData.cards[target].stats[s] = GameData.roles[target].levelValues[s][GameData.cards[target].level - 1];
                    GameData.cards[target].recalc();
                }
                if (GameData.cards[target].level > 1) {
                    GameData.cards[target].exp = GameData.roles[target].expThresholds[GameData.cards[target].level - 2];
                } else {
                    GameData.cards[target].exp = 0;
                }
                if (rise) {
                    for (int sk = 0; sk < GameData.roles[target].learnLevels.length; sk++) {
                        if (GameData.roles[target].learnLevels[sk] <= GameData.cards[target].level) {
                            addUniqueValue(GameData.cards[target], GameData.roles[target].skillIds[sk]);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Appends value to slot.skills only if it is not already present.
     */
    private static void addUniqueValue(EventSlot slot, int value) {
        boolean present = false;
        for (int i = 0; i < slot.skills.size; i++) {
            int v = ((Integer) slot.skills.get(i)).intValue();
            if (v == value) {
                present = true;
            }
        }
        if (!present) {
            slot.skills.add(new Integer(value));
        }
    }

    /**
     * Adds to or subtracts from extraStats[args[1]] (separate from stats) for one card or for
     * every owned card. args[3] chooses the constant or the variable value of args[4].
     */
    private boolean adjustAbility() {
        int target = ((Integer) this.commands[this.pc].args[0]).intValue();
        if (target < 0) {
            for (int i = 0; i < GameData.cardOwned.length; i++) {
                if (GameData.cardOwned[i]) {
                    int attr = ((Integer) this.commands[this.pc].args[1]).intValue();
                    boolean add = ((Boolean) this.commands[this.pc].args[2]).booleanValue();
                    boolean useImmediate = ((Boolean) this.commands[this.pc].args[3]).booleanValue();
                    int value = ((Integer) this.commands[this.pc].args[4]).intValue();
                    GameData.cards[i].extraStats[attr] += add ? useImmediate ? value : GameData.variables[value] : useImmediate ? -value : -GameData.variables[value];
                }
            }
        } else {
            int attr = ((Integer) this.commands[this.pc].args[1]).intValue();
            boolean add = ((Boolean) this.commands[this.pc].args[2]).booleanValue();
            boolean useImmediate = ((Boolean) this.commands[this.pc].args[3]).booleanValue();
            int value = ((Integer) this.commands[this.pc].args[4]).intValue();
            GameData.cards[target].extraStats[attr] += (add ? useImmediate ? value : GameData.variables[value] : useImmediate ? -value : -GameData.variables[value]);
        }
        return true;
    }

    /**
     * Teaches or removes skill args[1] for card args[0]. Teaching scans the list first, so a skill
     * is never added twice.
     */
    private boolean adjustSkill() {
        int target = ((Integer) this.commands[this.pc].args[0]).intValue();
        int skillId = ((Integer) this.commands[this.pc].args[1]).intValue();
        boolean learn = ((Boolean) this.commands[this.pc].args[2]).booleanValue();
        int flg = 0;
        if (learn) {
            for (int i = 0; i < GameData.cards[target].skills.size; i++) {
                int value = ((Integer) GameData.cards[target].skills.get(i)).intValue();
                if (value == skillId) {
                    flg = 1;
                }
            }
            if (flg == 0) {
                // The boxed argument object itself is stored, so the list holds the same Integer
                // the command holds.
                GameData.cards[target].skills.add(this.commands[this.pc].args[1]);
            }
        } else {
            GameData.cards[target].skills.remove(this.commands[this.pc].args[1]);
        }
        return true;
    }

    /**
     * Writes equipment id args[2] into slot args[1] of card args[0]; equipment counts are left
     * untouched.
     */
    private boolean changeEquip() {
        int target = ((Integer) this.commands[this.pc].args[0]).intValue();
        int slot = ((Integer) this.commands[this.pc].args[1]).intValue();
        int equipId = ((Integer) this.commands[this.pc].args[2]).intValue();
        GameData.cards[target].equipIds[slot] = equipId;
        return true;
    }

    /**
     * Renames card args[0] to args[1]; condition kind 4 compares role names, not card names.
     */
    private boolean changeRoleName() {
        int i = ((Integer) this.commands[this.pc].args[0]).intValue();
        GameData.cards[i].name = (String) this.commands[this.pc].args[1];
        return true;
    }

    private boolean changeRoleJob() {
        ((Integer) this.commands[this.pc].args[0]).intValue();
        ((Integer) this.commands[this.pc].args[1]).intValue();
        return true;
    }

    /**
     * Sets card args[0]'s animation index to args[1]. A non-negative index rebuilds the player's
     * sprite from that animation whichever card was changed; a negative index only stores the
     * value.
     */
    private boolean changeRoleAnim() {
        int i = ((Integer) this.commands[this.pc].args[0]).intValue();
        GameData.cards[i].index = ((Integer) this.commands[this.pc].args[1]).intValue();
        if (GameData.cards[i].index >= 0) {
            GameData.player.sprite = new Animation(GameData.animationData[GameData.cards[i].index]);
            // direction fills the low two bits and animFrame the bits above them; animFrame 2 with
            // direction 1 gives frame 9.
            GameData.player.sprite.setFrame((GameData.player.animFrame << 2) | GameData.player.direction);
            GameData.player.sprite.setPosition(GameData.player.pixelX, GameData.player.pixelY);
        }
        return true;
    }

    /**
     * args[0] -1 applies recalc() to every owned card; any other value applies it to that one card
     * only.
     */
    private boolean fullRestore() {
        int arg = ((Integer) this.commands[this.pc].args[0]).intValue();
        if (arg == -1) {
            for (int i = 0; i < GameData.cardOwned.length; i++) {
                if (GameData.cardOwned[i]) {
                    GameData.cards[i].recalc();
                }
            }
        } else {
            GameData.cards[arg].recalc();
        }
        return true;
    }

    /**
     * Requests a scene change. When args[0] is true, args[1..3] are the stage and tile position
     * themselves; otherwise they are variable indexes. Clearing loaded is the request.
     */
    private boolean moveScene() {
        boolean immediate = ((Boolean) this.commands[this.pc].args[0]).booleanValue();
        int arg1 = ((Integer) this.commands[this.pc].args[1]).intValue();
        int arg2 = ((Integer) this.commands[this.pc].args[2]).intValue();
        int arg3 = ((Integer) this.commands[this.pc].args[3]).intValue();
        byte dir = ((Byte) this.commands[this.pc].args[4]).byteValue();
        GameData.stage = immediate ? arg1 : GameData.variables[arg1];
        GameData.playerX = immediate ? arg2 : GameData.variables[arg2];
        GameData.playerY = immediate ? arg3 : GameData.variables[arg3];
        // A negative direction keeps the player's current facing.
        GameData.playerDirection = dir < 0 ? GameData.player.direction : dir;
        GameData.loaded = false;
        // False ends this call with pc still on this command.
        return false;
    }

    /**
     * Places actor args[0]. Mode args[1] 0 uses tile args[2], args[3] as given and mode 1 reads
     * them from variables; mode 2 swaps positions with actor args[2]. A negative facing keeps the
     * current direction.
     */
    private boolean setEventPosition() {
        int actorId = ((Integer) this.commands[this.pc].args[0]).intValue();
        switch (((Integer) this.commands[this.pc].args[1]).intValue()) {
        case 0:
        case 1:
            int conditionArgA = ((Integer) this.commands[this.pc].args[2]).intValue();
            int conditionArgB = ((Integer) this.commands[this.pc].args[3]).intValue();
            byte facing = ((Byte) this.commands[this.pc].args[4]).byteValue();
            findActor(actorId).setTile(((Integer) this.commands[this.pc].args[1]).intValue() == 0 ? conditionArgA : GameData.variables[conditionArgA], ((Integer) this.commands[this.pc].args[1]).intValue() == 0 ? conditionArgB : GameData.variables[conditionArgB]);
            findActor(actorId).direction = facing < 0 ? findActor(actorId).direction : facing;
            break;
        case 2:
            int actorId2 = ((Integer) this.commands[this.pc].args[2]).intValue();
            byte val = ((Byte) this.commands[this.pc].args[3]).byteValue();
            // Swap: the other actor's tile is saved, the other actor moves to this actor's tile,
            // then this actor moves to the saved tile. With A at (2,3) and B at (5,1), A ends at
            // (5,1) and B at (2,3).
            int tx = findActor(actorId2).tileX;
            int ty = findActor(actorId2).tileY;
            findActor(actorId2).setTile(findActor(actorId).tileX, findActor(actorId).tileY);
            findActor(actorId).setTile(tx, ty);
            findActor(actorId).direction = val < 0 ? findActor(actorId).direction : val;
            break;
        }
        return true;
    }

    /**
     * Waits while a pan is running. args[0] true makes the camera follow actor args[1]; otherwise
     * it pans to tile (args[1], args[2]) converted to pixels, passing args[3] along. Example: with
     * 16-pixel tiles, tile (4, 6) becomes (64, 96).
     */
    private boolean scrollScreen() {
        if (GameData.cameraPanning) return false;
        if (((Boolean) this.commands[this.pc].args[0]).booleanValue()) {
            int actorId = ((Integer) this.commands[this.pc].args[1]).intValue();
            ((MapScene) GameEngine.screen).followTarget = findActor(actorId);
            return true;
        }
        ((MapScene) GameEngine.screen).setTarget(((Integer) this.commands[this.pc].args[1]).intValue() * TileMap.tileWidth, ((Integer) this.commands[this.pc].args[2]).intValue() * TileMap.tileHeight, ((Integer) this.commands[this.pc].args[3]).intValue());
        // cameraPanning makes shouldPause() hold the runner until it is cleared elsewhere.
        GameData.cameraPanning = true;
        return true;
    }

    /**
     * Hands a move route to actor args[0] and skips its commands here. args[3]..args[4] is the
     * inclusive absolute range of route commands, args[1] goes to the route's loop flag and
     * args[2] to its passThrough flag.
     */
    private boolean setMovePath() {
        MoveCommand move = new MoveCommand();
        int actorId = ((Integer) this.commands[this.pc].args[0]).intValue();
        boolean isPixel = ((Boolean) this.commands[this.pc].args[1]).booleanValue();
        boolean isForce = ((Boolean) this.commands[this.pc].args[2]).booleanValue();
        int first = ((Integer) this.commands[this.pc].args[3]).intValue();
        int last = ((Integer) this.commands[this.pc].args[4]).intValue();
        ObjectProperty[] cmds2 = new ObjectProperty[(last - first) + 1];
        for (int i = 0; i < cmds2.length; i++) {
            cmds2[i] = this.commands[first + i - this.baseOffset];
        }
        move.loop = isPixel;
        move.passThrough = isForce;
        move.commands = cmds2;
        // The route runs on the target actor with this script as the owner passed along; the route
        // does not block this runner.
        findActor(actorId).startScript(move, this.script);
        // pc lands on the range's last command and run()'s increment moves past it. Example: range
        // 20..23 with baseOffset 0 copies 4 commands and resumes at 24.
        this.pc = last - this.baseOffset;
        return true;
    }

    /**
     * Returns true, so pc advances first; shouldPause() then holds the runner while the owner's
     * paused flag stays set.
     */
    private boolean waitMoveEnd() {
        this.script.paused = true;
        return true;
    }

    /**
     * GameData.mode, the fight's result, selects among the three ranges, so it must be 0, 1 or 2.
     */
    private boolean battle() {
        // Second phase, after the fight: the chosen range is copied into the child as in
        // openChoice, and the runner resumes at resumeIndex on the call after the child finishes.
        if (this.pendingJump) {
            int selected = GameData.mode;
            ObjectProperty[] cmds2 = new ObjectProperty[(this.jumpRanges[selected][1] - this.jumpRanges[selected][0]) + 1];
            for (int i = 0; i < cmds2.length; i++) {
                cmds2[i] = this.commands[this.jumpRanges[selected][0] + i - this.baseOffset];
            }
            this.subRunner.startWithCommands(this.script, cmds2);
            this.subRunner.baseOffset = this.jumpRanges[selected][0];
            this.pc = this.resumeIndex;
            this.pendingJump = false;
            return false;
        }
        // Layout: args[0] escapeAllowed, args[1] explicit list flag, then (if set) a count and that
        // many indexes, then a value count and the values, a default index, and three ranges.
        // Example without a list: args[3] = 2, values at args[4..5], default at args[6], ranges at
        // args[7..12].
        FightScreen.choiceState = new ChoiceState();
        FightScreen.choiceState.escapeAllowed = ((Boolean) this.commands[this.pc].args[0]).booleanValue();
        boolean chooseByFormation = ((Boolean) this.commands[this.pc].args[1]).booleanValue();
        // The first index after the fixed flags. With a formation list, args[2] is its length and
        // the entries start here; without one, args[2] is skipped and the enemy count is read from
        // here.
        int index = 3;
        if (chooseByFormation) {
            int formationCount = ((Integer) this.commands[this.pc].args[2]).intValue();
            FightScreen.choiceState.party = new int[formationCount];
            for (int i = 0; i < FightScreen.choiceState.party.length; i++) {
                FightScreen.choiceState.party[i] = ((Integer) this.commands[this.pc].args[i + index]).intValue();
            }
            index += FightScreen.choiceState.party.length;
        } else {
            // Without a list, the party is every owned card in ascending index order, counted
            // first so the array fits exactly.
            int count = 0;
            for (int i = 0; i < GameData.cardOwned.length; i++) {
                if (GameData.cardOwned[i]) {
                    count++;
                }
            }
            FightScreen.choiceState.party = new int[count];
            int idx = 0;
            for (int i = 0; i < GameData.cardOwned.length; i++) {
                if (GameData.cardOwned[i]) {
                    FightScreen.choiceState.party[idx] = i;
                    idx++;
                }
            }
        }
        int enemyCount = ((Integer) this.commands[this.pc].args[index++]).intValue();
        FightScreen.choiceState.enemies = new int[enemyCount];
        for (int i = 0; i < FightScreen.choiceState.enemies.length; i++) {
            FightScreen.choiceState.enemies[i] = ((Integer) this.commands[this.pc].args[index + i]).intValue();
        }
        index += FightScreen.choiceState.enemies.length;
        FightScreen.choiceState.stage = ((Integer) this.commands[this.pc].args[index++]).intValue();
        // The fight state records this runner and GameData.fightPending requests the battle; this
        // method does not set up or start the battle screen.
        FightScreen.choiceState.sessionRunner = this;
        GameData.fightPending = true;
        this.jumpRanges = new int[3][2];
        this.jumpRanges[0][0] = ((Integer) this.commands[this.pc].args[index++]).intValue();
        this.jumpRanges[0][1] = ((Integer) this.commands[this.pc].args[index++]).intValue();
        this.jumpRanges[1][0] = ((Integer) this.commands[this.pc].args[index++]).intValue();
        this.jumpRanges[1][1] = ((Integer) this.commands[this.pc].args[index++]).intValue();
        this.jumpRanges[2][0] = ((Integer) this.commands[this.pc].args[index++]).intValue();
        this.jumpRanges[2][1] = ((Integer) this.commands[this.pc].args[index++]).intValue();
        // With escapeAllowed, execution resumes after the third range; otherwise it resumes after
        // the second (args[12] or args[10] in the example above).
        if (FightScreen.choiceState.escapeAllowed) {
            this.resumeIndex = ((Integer) this.commands[this.pc].args[index - 1]).intValue() - this.baseOffset;
        } else {
            this.resumeIndex = ((Integer) this.commands[this.pc].args[index - 3]).intValue() - this.baseOffset;
        }
        this.pendingJump = true;
        return false;
    }

    /**
     * Fills the shared ItemHolder.batch that the shop reads: args[0] goes to target and args[1] is
     * the number of entries.
     */
    private boolean openShop() {
        // Entries start at args[2]: with a count of 2 they occupy args[2..4] and args[5..7].
        // Setting shopOpen afterwards stops run() until it is cleared.
        ItemHolder.batch = new ItemBatch();
        ItemHolder.batch.target = ((Integer) this.commands[this.pc].args[0]).intValue();
        int length = ((Integer) this.commands[this.pc].args[1]).intValue();
        ItemHolder.batch.kinds = new byte[length];
        ItemHolder.batch.prices = new int[length];
        ItemHolder.batch.ids = new int[length];
        // each entry takes three arguments: kind, amount, id
        for (int i = 0; i < length; i++) {
            ItemHolder.batch.kinds[i] = ((Byte) this.commands[this.pc].args[i * 3 + 2]).byteValue();
            ItemHolder.batch.prices[i] = ((Integer) this.commands[this.pc].args[i * 3 + 3]).intValue();
            ItemHolder.batch.ids[i] = ((Integer) this.commands[this.pc].args[i * 3 + 4]).intValue();
        }
        GameData.shopOpen = true;
        return true;
    }

    /**
     * Has no effect beyond letting pc advance.
     */
    private static boolean showArchive() {
        return true;
    }

    /**
     * Only raises GameData.menuRequested; the menu screen is opened elsewhere.
     */
    private static boolean showMenu() {
        GameData.menuRequested = true;
        return true;
    }

    /**
     * Has no effect beyond letting pc advance.
     */
    private static boolean endGame() {
        return true;
    }

    /**
     * Reloads media, clears cached game data, stops and releases the music, and installs a fading
     * menu screen.
     */
    private static boolean returnToTitle() {
        MediaLoader.loadAll();
        MediaLoader.loadAll();
        GameData.clearCaches();
        GameData.music.stop();
        GameData.music.release();
        // Dropping GameEngine.screen leaves run()'s checks on screen flags with a null screen if
        // this runner were called again.
        GameEngine.screen = null;
        ScreenManager.setScreen(new FadeScreen(new MenuScreen(false)));
        // The scene is gone, so this runner stops here.
        return false;
    }

    /**
     * GameData.mode, the same field battle() uses to pick its branch, selects the target. In mode
     * 0 actor args[0]'s sprite gets frame args[1] and frame index args[2]. In mode 1, with args[0]
     * = 0, the cutscene screen's animation gets them. Any other mode changes nothing.
     */
    private boolean controlAnimation() {
        switch (GameData.mode) {
        case 0:
            int actorId = ((Integer) this.commands[this.pc].args[0]).intValue();
            findActor(actorId).sprite.sprite.setFrame(((Integer) this.commands[this.pc].args[1]).intValue());
            findActor(actorId).sprite.sprite.frameIndex = ((Integer) this.commands[this.pc].args[2]).intValue();
            break;
        case 1:
            int sort = ((Integer) this.commands[this.pc].args[0]).intValue();
            if (sort == 0) {
                ((CutsceneScreen) GameEngine.screen).animation.sprite.setFrame(((Integer) this.commands[this.pc].args[1]).intValue());
                ((CutsceneScreen) GameEngine.screen).animation.sprite.frameIndex = ((Integer) this.commands[this.pc].args[2]).intValue();
            }
            break;
        }
        return true;
    }

    /**
     * Shows a message scene and then branches in two calls. GameData.level selects row 0 or 1 of
     * the ranges in args[6..9] once pendingJump is set and this command executes again.
     */
    private boolean sendSms() {
        if (this.pendingJump) {
            // Row 0 is args[6..7] and row 1 is args[8..9], so level must be 0 or 1.
            int selected = GameData.level;
            ObjectProperty[] cmds2 = new ObjectProperty[(this.jumpRanges[selected][1] - this.jumpRanges[selected][0]) + 1];
            for (int i = 0; i < cmds2.length; i++) {
                cmds2[i] = this.commands[this.jumpRanges[selected][0] + i - this.baseOffset];
            }
            this.subRunner.startWithCommands(this.script, cmds2);
            this.subRunner.baseOffset = this.jumpRanges[selected][0];
            this.pc = this.resumeIndex;
            this.pendingJump = false;
            return false;
        }
        SmsScene.info = new SmsInfo();
        SmsScene.info.number = ((Integer) this.commands[this.pc].args[0]).intValue();
        // args[1] is converted with toString() rather than cast, so any object type is accepted
        // for the text.
        SmsScene.info.text = this.commands[this.pc].args[1].toString();
        this.commands[this.pc].args[2].toString();
        this.commands[this.pc].args[3].toString();
        SmsScene.info.kind = ((Integer) this.commands[this.pc].args[4]).intValue();
        SmsScene.info.hidden = ((Boolean) this.commands[this.pc].args[5]).booleanValue();
        this.jumpRanges = new int[2][2];
        this.jumpRanges[0][0] = ((Integer) this.commands[this.pc].args[6]).intValue();
        this.jumpRanges[0][1] = ((Integer) this.commands[this.pc].args[7]).intValue();
        this.jumpRanges[1][0] = ((Integer) this.commands[this.pc].args[8]).intValue();
        this.jumpRanges[1][1] = ((Integer) this.commands[this.pc].args[9]).intValue();
        // Resumption is at the end of the second range, minus baseOffset.
        this.resumeIndex = ((Integer) this.commands[this.pc].args[9]).intValue() - this.baseOffset;
        this.pendingJump = true;
        // Pending key state is cleared before the scene is shown, so a key press still held from
        // earlier input is not picked up.
        KeyInput.clear();
        // A hidden message whose stored flag reads true is not shown again: level is forced to 0,
        // so the first range runs on the next execution. Otherwise the scene opens over the
        // current screen.
        if (SmsScene.info.hidden) {
            boolean viewed = readFlag(SmsScene.info.number);
            if (viewed) {
                this.pendingJump = true;
                GameData.level = 0;
            } else {
                ScreenManager.setScreen(new FadeScreen(new SmsScene(ScreenManager.getScreen())));
                System.out.println("sms");
            }
        } else {
            ScreenManager.setScreen(new FadeScreen(new SmsScene(ScreenManager.getScreen())));
        }
        // False keeps pc here so that the next execution takes the range-selection phase.
        return false;
    }

    /**
     * Only advances pc; the runner itself ends when pc passes the last command.
     */
    private static boolean end() {
        return true;
    }
}
