import javax.microedition.lcdui.Graphics;

/**
 * Every actor of a match: the six players (sheet 0), the two baskets (sheet 3) and the ball
 * (sheet 2). Positions are in 1/256 px; the court runs 0..70656 wide around its centre 35328, and
 * a loose ball's posY is where it shows, its height already taken off. Players 0..2 are the left
 * team (side A, the user's) and 3..5 the right one; 2 and 5 are the special players, who stay on
 * the bench until called. The ball also runs the match flow (tip-off, periods, special calls),
 * since it is updated once a frame.
 */
final class Cursor {

    /**
     * Sheet 0 animations: stand, run, dribble, jump, pass, block, fallen, catch, steal, celebrate.
     */
    private static final int ANIM_STAND = 0;
    private static final int ANIM_RUN = 1;
    private static final int ANIM_DRIBBLE = 2;
    private static final int ANIM_JUMP = 3;
    private static final int ANIM_PASS = 4;
    private static final int ANIM_BLOCK = 5;
    private static final int ANIM_CATCH = 7;
    private static final int ANIM_STEAL = 8;
    private static final int ANIM_CHEER = 9;
    /**
     * The floor players stay on, and the baskets' rims.
     */
    private static final int MIN_X = 1280;
    private static final int MAX_X = 69376;
    private static final int MIN_Y = 13312;
    private static final int MAX_Y = 34304;
    private static final int BASKET_Y = 23808;
    private static final int BASKET_Z = 11264;
    /**
     * About 0.4 px per frame, every frame.
     */
    private static final int GRAVITY = 102;
    /**
     * Ball state bits: held, loose after a miss or a block (with 4 while in the air), a shot on
     * its way (32 | 4), through the net, a pass in flight, and a dead ball.
     */
    private static final int BALL_HELD = 1;
    private static final int BALL_AIR = 4;
    private static final int BALL_LOOSE = 8;
    /**
     * 36 is 32 | 4, so a shot in flight also reads as in the air.
     */
    private static final int BALL_SHOT = 36;
    private static final int BALL_IN = 4096;
    private static final int BALL_PASS = 8192;
    private static final int BALL_DEAD = 16384;
    /**
     * ruleFlags bits: what the tutorial allows at each step; a match allows everything (-1).
     */
    static final int RULE_ALLEY = 0x1;
    static final int RULE_AI = 0x2;
    static final int RULE_SHOOT = 0x4;
    static final int RULE_PASS = 0x8;
    static final int RULE_DEFEND = 0x10;
    static final int RULE_MOVE = 0x20;
    /**
     * Zones a player heads for in the half its side attacks (16 is added on the right half).
     */
    private static final int[] attackZones = {1, 3, 4, 5, 8, 9, 11, 12, 0, 2};
    /**
     * Side B's chance in percent, by difficulty, to steal, block and to make a shot better.
     */
    private static final int[] stealChance = {8, 16, 26};
    private static final int[] blockChance = {15, 30, 45};

    static int overlayFrame = -1;
    static boolean inMatch;
    static int matchPhase = -1;
    static int ruleFlags = -1;
    static int eventIndex;
    static int lastTarget = -1;
    static int passState = -1;
    static int scoreSide;
    static int pairCount;
    static int timingFrame;
    static boolean timingDone;
    static boolean stealMade;
    static boolean blockMade;
    static boolean touched;
    static boolean holdFlag;
    static boolean blockFlag;
    static boolean bouncing;
    static boolean waitFlag;
    static int sideMode;
    static boolean aiGamble;
    /**
     * Side B's chance in percent, by difficulty, to call its special player when it loses the ball.
     */
    static final int[] specialChance = {10, 20, 35};
    static boolean actionFlagsSet;
    static int passDelay;
    private static int handX;
    private static int handY;
    private static int flowTicks;

    int posX;
    int posY;
    int posZ;
    int velX;
    int velY;
    int state;
    int sideIdx;
    int ballOwner = -1;
    int lastOwner = -1;
    int actorId;
    int[] bounds;
    int facing;
    int[] offsets;
    int kitIndex;
    int teamMask;
    boolean isSideA;
    boolean onSideA;
    int scale;
    int speed = 100;
    int kind;
    long timeoutMs;
    int spriteId;
    boolean frozen;
    boolean selected;
    int moveMode;
    boolean airborne;
    int animId = -1;
    int slotIndex = -1;
    int targetX;
    int targetY;
    boolean arrived = true;
    int pose;
    int heading;
    int pairIndex = -1;
    int slot;
    int zone;
    int timer;
    int lastFrame;
    int savedSide;
    int markTarget = -1;
    int markIndex = -1;
    int targetSlot = -1;
    private int velZ;
    private int actionTicks;
    private int aiTicks;
    private int attack = 50;
    private int defence = 50;
    // the ball's flight: from, to, length in frames, arc height, and what a shot brings
    private int fromX;
    private int fromY;
    private int fromZ;
    private int toX;
    private int toY;
    private int toZ;
    private int flightTime;
    private int flightLength;
    private int arcHeight;
    private int groundY;
    private int passTo = -1;
    private boolean shotIn;
    private int shotPoints;

    Cursor(int sprite, int kit) {
        spriteId = sprite;
        kitIndex = kit;
        state = 0;
    }

    /**
     * World to screen, as drawMap places the court: map x is world x + 6 and map y world y + 10,
     * and the view starts at cameraX + 6, cameraY + 10 on screen row 13.
     */
    static int screenX(int x) {
        return (x >> 8) - GameController.cameraX - GameController.shakeX;
    }

    static int screenY(int y) {
        return (y >> 8) - GameController.cameraY - GameController.shakeY + 13;
    }

    /**
     * A spread in px from lo to hi, so players do not all stand on the same spot.
     */
    static int randomBetween(int lo, int hi) {
        // nextInt can be negative, so the mask keeps the value 0..65535 before the modulo. hi must
        // be at least lo. For randomBetween(24, 56) the result is 24 + r % 33, so 24..56.
        return lo + (GameController.random.nextInt() & 0xFFFF) % (hi - lo + 1);
    }

    private static int percent() {
        // 0..99, so percent() < chance succeeds chance times in a hundred.
        return (GameController.random.nextInt() & 0xFFFF) % 100;
    }

    private static Cursor actor(int i) {
        return GameController.sideActors[i];
    }

    private static boolean allowed(int rule) {
        return (ruleFlags & rule) != 0;
    }

    /*
        Players
    */

    /**
     * One frame of a player: the special player's move, the human's keys, the AI, then movement.
     */
    void step() {
        // Players 2 and 5 are benched unless they are on their special move or walking in outside
        // open play.
        if ((actorId == 2 || actorId == 5) && state != 37 && (state != 36 || arrived || matchPhase == 0)) {
            state = -1;
            // -25600 is 100 px left of the court; draw skips a state -1 actor at negative x.
            posX = -25600;
            return;
        }
        // Returning before the timer and move pauses both while frozen.
        if (frozen) {
            velX = 0;
            velY = 0;
            return;
        }
        if (timer > 0) {
            timer--;
        }
        Cursor ball = GameController.ball;
        // the special key calls side A's special player while a use is left
        if (isControlled() && GameController.isKeyPressed(262144) && GameController.specialsLeft[0] > 0
                && GameController.replayPhase == 0 && matchPhase == 0 && GameController.gameMode != 4) {
            GameController.setPhase(3);
            return;
        }
        switch (state) {
            case 3:
                // passing: the ball leaves on the third frame
                if (++actionTicks == 3) {
                    GameController.handleEvent(actorId, 2);
                }
                if (actionTicks > 5) {
                    setAnim(0);
                }
                break;
            case 4:
            case 15:
                jump();
                break;
            case 27:
                // a steal: the reach is tested once, then the player recovers
                if (++actionTicks == 2) {
                    tryTake();
                }
                if (actionTicks > 6) {
                    setAnim(0);
                }
                break;
            case 37:
                special();
                break;
            case 10:
                velX = 0;
                velY = 0;
                if (isControlled()) {
                    // The user gets 90 frames to pass before it goes by itself; the AI passes 12
                    // frames after its timer runs out.
                    if (GameController.isKeyPressed(16416) || ++actionTicks > 90) {
                        pass();
                    }
                } else if (timer <= 0 && ++actionTicks > 12) {
                    pass();
                }
                break;
            case 11:
            case 30:
            case -1:
                velX = 0;
                velY = 0;
                break;
            case 12:
                // rebound: run to where the ball comes down, until someone has it
                if (!ball.hasState(BALL_LOOSE)) {
                    setAnim(0);
                    break;
                }
                targetX = ball.posX;
                targetY = ball.groundY;
                arrived = false;
                takeLooseBall();
                break;
            case 19:
                // the tutorial waits on players who have arrived, but the user's player is given
                // back to the keys; in a match they play on
                if (arrived && (GameController.gameMode != 4 || isControlled())) {
                    setAnim(0);
                }
                break;
            case 36:
                break;
            default:
                if (matchPhase == 0 || GameController.gameMode == 4) {
                    if (GameController.gameMode == 4 && isControlled() && ball.ballOwner < 0 && ball.hasState(BALL_DEAD)) {
                        // the tutorial starts with the dead ball in the user's hands
                        GameController.controlledActor = actorId;
                        GameController.handleEvent(actorId, 1);
                    }
                    if (isControlled()) {
                        control();
                    } else if (timer <= 0) {
                        think();
                    }
                    takeLooseBall();
                }
                break;
        }
        move();
    }

    /**
     * The side A player the user steers: role 2 with the ball, 131072 without.
     */
    private boolean isControlled() {
        return isSideA && (teamMask == 2 || teamMask == 131072) && state != 37;
    }

    private boolean hasTheBall() {
        return GameController.ball.ballOwner == actorId;
    }

    private void control() {
        int dx = 0;
        int dy = 0;
        if (allowed(RULE_MOVE)) {
            if (GameController.isKeyHeld(4112)) {
                dx = -1;
            } else if (GameController.isKeyHeld(8256)) {
                dx = 1;
            }
            if (GameController.isKeyHeld(1028)) {
                dy = -1;
            } else if (GameController.isKeyHeld(2304)) {
                dy = 1;
            }
        }
        // At speed 100 this is 2.5 px a frame across and 1.75 px up or down. Facing 1 is left.
        velX = dx * 640 * speed / 100;
        velY = dy * 448 * speed / 100;
        if (dx != 0) {
            facing = dx < 0 ? 1 : 0;
        }
        targetX = posX;
        targetY = posY;
        arrived = true;
        if (hasTheBall()) {
            // The alley-oop timing mark runs while the partner stands near the basket, or while
            // the tutorial shows it (passState 1).
            int mate = GameController.getPassTarget(actorId);
            // && binds before ||: the mark runs if the tutorial shows it, or if the partner's zone
            // scores 2 and scoreReady is set.
            if (mate >= 0 && allowed(RULE_ALLEY) && (passState == 1 || GameController.zonePoints(actor(mate).zone) == 2 && GameController.scoreReady)) {
                if (passState < 0) {
                    passState = 0;
                    timingFrame = 0;
                }
                // timingFrame cycles 0..17.
                timingFrame = (timingFrame + 1) % 18;
            } else if (GameController.gameMode != 4) {
                passState = -1;
            }
            if (GameController.isKeyPressed(16416) && allowed(RULE_PASS)) {
                if (passState >= 0 && inTimingWindow()) {
                    shoot();
                } else {
                    pass();
                }
            } else if ((GameController.isKeyPressed(1) || GameController.isKeyHeld(1)) && allowed(RULE_SHOOT)) {
                startShot(true);
            } else if (GameController.isKeyPressed(131072) && mate >= 0) {
                // hands the steering to the partner, who then runs without the ball
                pairIndex = mate;
                GameController.handleEvent(actorId, 5);
            }
        } else if ((teamMask & 0xFFFF) == 0) {
            if (GameController.isKeyPressed(16416) && allowed(RULE_DEFEND)) {
                steal();
            } else if (GameController.isKeyPressed(1) && allowed(RULE_DEFEND)) {
                setState(4);
            } else if (GameController.isKeyPressed(131072)) {
                int mate = GameController.getPassTarget(actorId);
                if (mate >= 0) {
                    actor(mate).teamMask = 131072;
                    teamMask = 262144;
                }
            }
        }
    }

    private static boolean inTimingWindow() {
        // Two windows of three frames, 6 of every 18.
        return (timingFrame >= 4 && timingFrame <= 6) || (timingFrame >= 13 && timingFrame <= 15);
    }

    /**
     * The AI of every player the user does not steer.
     */
    private void think() {
        Cursor ball = GameController.ball;
        boolean offence = (teamMask & 0xFFFF) != 0;
        // a holder set to shoot on cue (prepareBlock) still acts without the AI
        if (!isSideA && !allowed(RULE_AI) && !(moveMode == 1 && hasTheBall())) {
            return;
        }
        if (hasTheBall()) {
            thinkWithBall();
            return;
        }
        ++aiTicks;
        // Only the nearest of his side chases a loose ball, so two players do not run for it.
        if (ball.hasState(BALL_LOOSE) && ball.ballOwner < 0 && ball.findNearest(isSideA, -1, true) == actorId) {
            targetX = ball.posX;
            targetY = ball.groundY;
            arrived = false;
            return;
        }
        if (offence) {
            if ((arrived && aiTicks > 40) || slotIndex < 0) {
                aiTicks = 0;
                release();
            }
            return;
        }
        if (markIndex < 0) {
            // By default each defender marks his opposite number, 0 with 3 and 1 with 4.
            markIndex = actorId >= 3 ? actorId - 3 : actorId + 3;
        }
        if (aiTicks % 6 == 0) {
            resetMark();
        }
        // defence: steal from or block the player marked, a chance every few frames
        if (markIndex >= 0 && ball.ballOwner == markIndex && near(actor(markIndex), 14, 8) && aiTicks % 12 == 0) {
            // Side A's AI steals at 4%, side B at 8, 16 or 26%, one try every 12 frames while in
            // reach.
            if (percent() < (isSideA ? 4 : stealChance[GameController.difficulty])) {
                steal();
            }
        } else if (markIndex >= 0 && actor(markIndex).state == 4 && !airborne && near(actor(markIndex), 18, 10) && aiTicks % 3 == 0) {
            if (percent() < (isSideA ? 20 : blockChance[GameController.difficulty])) {
                setState(4);
            }
        }
    }

    private void thinkWithBall() {
        if (holdFlag) {
            return;
        }
        if (moveMode == 1) {
            startShot(false);
            return;
        }
        // 64512 is 252 px and 6144 is 24 px, each 29184 from the centre 35328.
        int basketX = onSideA ? 64512 : 6144;
        int distance = Math.abs(basketX - posX) + Math.abs(BASKET_Y - posY);
        if (++aiTicks % 8 != 0) {
            return;
        }
        int roll = percent();
        // Under 6 s left it always shoots; within 48 px it shoots at 45%; in a three-point zone at
        // 6%. Otherwise a roll over 82 passes, 17%.
        if (GameController.timeLeftMs < 6000 || (distance < 12288 && roll < 45) || (GameController.zonePoints(zone) == 3 && GameController.scoreReady && roll < 6)) {
            startShot(false);
        } else if (roll > 82) {
            pass();
        } else if (arrived) {
            // A spot 24..56 px in front of the basket and up to 22 px to either side.
            targetX = basketX + (onSideA ? -1 : 1) * (randomBetween(24, 56) << 8);
            targetY = BASKET_Y + (randomBetween(-22, 22) << 8);
            startMove();
        }
    }

    private boolean near(Cursor other, int dx, int dy) {
        // The test is strict: exactly dx px apart is not near.
        return Math.abs(other.posX - posX) < dx << 8 && Math.abs(other.posY - posY) < dy << 8;
    }

    /**
     * Walks toward the target, or moves by the velocity the keys gave.
     */
    private void move() {
        if (!arrived) {
            // Per frame, 768 is 3 px and 384 is 1.5 px. Side A walks 2 px and side B 1.75, 2 or
            // 2.25 px by difficulty, all scaled by speed and cut to 7/8 with the ball.
            int step = (state == 37 ? 768 : state == 36 || state == 19 ? 384 : (isSideA ? 512 : 448 + 64 * GameController.difficulty)) * speed / 100;
            if (hasTheBall()) {
                step = step * 7 / 8;
            }
            int dx = targetX - posX;
            int dy = targetY - posY;
            int distance = Math.abs(dx) + Math.abs(dy);
            // Within one step the player snaps onto the target, so he never overshoots and
            // jitters. The distance is taken as |dx| + |dy|, so the two speeds add up to about
            // step.
            if (distance <= step) {
                posX = targetX;
                posY = targetY;
                velX = 0;
                velY = 0;
                arrived = true;
            } else {
                velX = dx * step / distance;
                velY = dy * step / distance;
                facing = dx < 0 ? 1 : (dx > 0 ? 0 : facing);
            }
        }
        posX += velX;
        posY += velY;
        // The walk-in and the special player start off the court, so they are not clamped.
        if (state != 36 && state != 37) {
            posX = Math.max(MIN_X, Math.min(MAX_X, posX));
            posY = Math.max(MIN_Y, Math.min(MAX_Y, posY));
        }
        if (state == 36 && arrived) {
            setFacing(0, onSideA ? 0 : 1);
        }
        // Gravity for a jump cut short, since jump() no longer runs.
        if (posZ > 0 && state != 4 && state != 15 && state != 37) {
            // a jump cut short by a new action still comes down
            velZ -= GRAVITY;
            posZ = Math.max(0, posZ + velZ);
            if (posZ == 0) {
                velZ = 0;
                airborne = false;
            }
        }
    }

    /**
     * A jump: a shot, a block, or the alley-oop catch (state 15). A shot leaves once the press
     * is over, or for the AI after a few frames.
     */
    private void jump() {
        // The post-increment lets the catcher run for 8 frames before he jumps.
        if (state == 15 && actionTicks++ < 8) {
            // the alley-oop catcher runs to the rim before leaving the floor
            targetX = onSideA ? 62976 : 7680;
            targetY = BASKET_Y;
            arrived = false;
            return;
        }
        if (!airborne) {
            airborne = true;
            // With GRAVITY 102 a jump at 1024 peaks near 22 px after 10 frames. The alley-oop jump
            // at 1536 peaks near 48 px after 15.
            velZ = state == 15 ? 1536 : 1024;
        }
        posZ += velZ;
        velZ -= GRAVITY;
        if (hasTheBall() && state == 4) {
            boolean human = isControlled() && GameController.pressKind == 1;
            // The AI lets go on its sixth frame in the air; a human when the press meter has a
            // result.
            if (human ? GameController.pressPhase != 0 : ++actionTicks > 5) {
                shoot();
            }
        }
        if (posZ <= 0) {
            posZ = 0;
            airborne = false;
            velZ = 0;
            // Landing still holding the ball shoots it, so no jump ends with the ball in hand.
            if (hasTheBall()) {
                shoot();
            }
            setAnim(0);
            moveMode = 0;
        }
    }

    private void startShot(boolean human) {
        setAnim(4);
        velX = 0;
        velY = 0;
        arrived = true;
        // A two-point zone adds 20 to the chance. This also replaces prepareBlock's 1, so that cue
        // fires only once.
        moveMode = GameController.zonePoints(zone) == 2 ? 2 : 0;
        facing = onSideA ? 0 : 1;
        if (human) {
            GameController.setPhase(1);
        }
        if (moveMode == 2) {
            // defenders under the basket jump to block
            GameController.handleEvent(actorId, 7);
        }
    }

    /**
     * Lets the ball go: to the basket, or as an alley-oop pass when the timing mark is in its
     * window and the rules allow it.
     */
    void shoot() {
        Cursor ball = GameController.ball;
        if (!hasTheBall()) {
            return;
        }
        int mate = GameController.getPassTarget(actorId);
        if (allowed(RULE_ALLEY) && passState >= 0 && passState <= 1 && inTimingWindow() && mate >= 0) {
            passState = -1;
            timingDone = true;
            pairIndex = mate;
            animId = 116;
            GameController.handleEvent(actorId, 2);
            GameController.setPendingAction(11);
            return;
        }
        int row = zone >= 16 ? zone - 16 : zone;
        int points = GameController.zonePoints(zone);
        // Zones 16 and above mirror rows 0..15, with three entries per row, the third the base
        // chance. Example: base 40, attack 70 (+5), close range (+20) and a good human release
        // (+30) gives 95. Each defender in reach takes a quarter of his defence off.
        int chance = GameController.zoneTable[row * 3 + 2] + (attack - 50) / 4 + (moveMode == 2 ? 20 : 0);
        if (isControlled()) {
            chance += GameController.pressPhase == 1 ? 30 : -25;
        } else if (!isSideA) {
            chance += (GameController.difficulty - 1) * 10;
        }
        // Only court players 0..1 or 3..4 are tested; the special players never contest.
        for (int i = isSideA ? 3 : 0; i < (isSideA ? 5 : 2); ++i) {
            if (near(actor(i), 14, 8)) {
                chance -= actor(i).defence / 4;
            }
        }
        // Stat 1 rises on every shot and stat 12 on three-point tries, made or not.
        GameController.addScore(actorId, 1, 1);
        if (points == 3) {
            GameController.addScore(actorId, 12, 1);
        }
        GameController.handleEvent(actorId, 4);
        // The outcome is fixed at release; the flight only shows it. The tutorial's shots always
        // go in.
        ball.shotIn = GameController.gameMode == 4 || percent() < chance;
        ball.shotPoints = points;
        int basketX = onSideA ? 64512 : 6144;
        // One frame per 8 px of x distance on top of 12. A shot 200 px out (51200 >> 11 = 25)
        // flies 37 frames with a 10 px arc.
        ball.fly(basketX, BASKET_Y, BASKET_Z, 12 + (Math.abs(basketX - posX) >> 11), 10 << 8);
    }

    /**
     * A pass to the partner: a hand-off when the partner stands close, else a throw.
     */
    private void pass() {
        int mate = GameController.getPassTarget(actorId);
        if (mate < 0) {
            return;
        }
        pairIndex = mate;
        // A player waiting in state 10 always throws, never hands off.
        if (state != 10 && near(actor(mate), 20, 10)) {
            GameController.handleEvent(actorId, 14);
            return;
        }
        setAnim(3);
        velX = 0;
        velY = 0;
        facing = actor(mate).posX < posX ? 1 : 0;
    }

    private void steal() {
        setAnim(27);
        animId = 137;
        velX = 0;
        velY = 0;
    }

    /**
     * The steal's reach: the holder of the other side within 14 by 8 px loses the ball.
     */
    private void tryTake() {
        Cursor ball = GameController.ball;
        int owner = ball.ballOwner;
        if (owner < 0 || actor(owner).isSideA == isSideA || !near(actor(owner), 14, 8)) {
            return;
        }
        // Side A's chance is 45 plus a quarter of the rating gap: defence 60 against attack 40
        // gives 50%.
        int chance = isSideA ? 45 + (defence - actor(owner).attack) / 4 : stealChance[GameController.difficulty];
        if (GameController.gameMode == 4 || percent() < chance) {
            takeFrom(owner);
            stealMade = true;
        }
    }

    /**
     * The ball won from the other side, by a steal or on a pass's path: a turnover for loser
     * and a steal for this player, who takes it.
     */
    private void takeFrom(int loser) {
        GameController.addScore(loser, 9, 1);
        GameController.addScore(actorId, 7, 1);
        GameController.handleEvent(actorId, 1);
        setAnim(0);
        GameController.setPendingAction(3);
    }

    /**
     * A loose ball low enough is taken by any player standing on it.
     */
    private void takeLooseBall() {
        Cursor ball = GameController.ball;
        // The ball must be under 14 px high, and the player within 8 by 6 px of the point below
        // it.
        if (ball.ballOwner >= 0 || !ball.hasState(BALL_LOOSE) || ball.frozen || ball.posZ > 14 << 8) {
            return;
        }
        if (Math.abs(ball.posX - posX) < 8 << 8 && Math.abs(ball.groundY - posY) < 6 << 8) {
            GameController.addScore(actorId, 5, 1);
            GameController.handleEvent(actorId, 1);
            setAnim(0);
            if (isControlled()) {
                touched = true;
            }
        }
    }

    /**
     * The special player's one move: runs in, takes the ball for his side wherever it is, dunks
     * at the basket his side attacks and leaves, which ends the freeze.
     */
    private void special() {
        Cursor ball = GameController.ball;
        actionTicks++;
        if (!hasTheBall()) {
            Cursor holder = ball.ballOwner >= 0 ? actor(ball.ballOwner) : null;
            targetX = holder != null ? holder.posX : ball.posX;
            targetY = holder != null ? holder.posY : ball.groundY;
            arrived = false;
            // After 60 frames he takes the ball even out of reach, so the special move always
            // ends.
            if (near(holder != null ? holder : ball, 10, 8) || actionTicks > 60) {
                GameController.handleEvent(actorId, 1);
                // his touch must not start the clocks, which stay stopped until setPhase(9)
                GameController.timerRunning = false;
            }
            return;
        }
        targetX = onSideA ? 62976 : 7680;
        targetY = BASKET_Y;
        if (!arrived) {
            return;
        }
        GameController.replayPhase = 2;
        posZ += 1024;
        // He rises 4 px a frame and scores at 36 px, nine frames after reaching the rim.
        if (posZ >= 36 << 8) {
            GameController.setPendingAction(9);
            ball.shotPoints = 2;
            GameController.addScore(actorId, 1, 1);
            ball.score(actorId);
            GameController.setPhase(9);
            posZ = 0;
            setAnim(-1);
        }
    }

    /**
     * Brings the special player on from the bench, at the near edge of the court.
     */
    void activate() {
        setAnim(37);
        Cursor ball = GameController.ball;
        // He enters 60 px behind the ball on his own side, at the bottom edge.
        posX = ball.posX + (isSideA ? -1 : 1) * (60 << 8);
        posY = MAX_Y;
        posZ = 0;
        facing = isSideA ? 0 : 1;
        arrived = false;
    }

    /**
     * Sets the player up to shoot on cue: the next free frame he jumps, so a defender can block.
     */
    void prepareBlock() {
        moveMode = 1;
        facing = onSideA ? 0 : 1;
        setAnim(0);
    }

    /**
     * A free player takes a spot in the half his side attacks; a defender goes to his mark.
     */
    void release() {
        // The spot is freed only if it is still his, so another player's claim is not cleared.
        if (slotIndex >= 0 && GameController.slotUsed[slotIndex] == actorId) {
            GameController.slotUsed[slotIndex] = -1;
        }
        slotIndex = -1;
        if ((teamMask & 0xFFFF) == 0) {
            resetMark();
            return;
        }
        if (hasTheBall()) {
            return;
        }
        // A random start spreads the players over the spots.
        int start = randomBetween(0, attackZones.length - 1);
        for (int k = 0; k < attackZones.length; ++k) {
            int spot = attackZones[(start + k) % attackZones.length] + (onSideA ? 16 : 0);
            // If every spot is taken, slotIndex stays -1 and think() calls release again on the
            // next frame.
            if (GameController.slotUsed[spot] == -1) {
                GameController.slotUsed[spot] = (byte) actorId;
                slotIndex = spot;
                slot = spot;
                break;
            }
        }
        GameController.moveToPosition(actorId, -6, 6, -6, 6);
    }

    /**
     * Stops where the player stands, as after being placed.
     */
    void refresh() {
        velX = 0;
        velY = 0;
        posZ = 0;
        airborne = false;
        targetX = posX;
        targetY = posY;
        arrived = true;
        actionTicks = 0;
    }

    /**
     * A defender stands 10..16 px from his mark, toward the basket he guards.
     */
    void resetMark() {
        markTarget = markIndex;
        if (markIndex >= 0) {
            GameController.moveToPosition(actorId, 10, 16, -4, 4);
        }
    }

    void startMove() {
        arrived = false;
    }

    /**
     * The nearest of side A's (or B's) two court players to this actor, other than skip; with
     * any false, a player busy on the floor or out of play is passed over while another is free.
     */
    int findNearest(boolean sideA, int skip, boolean any) {
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        // The ball is measured at its floor point, since its posY is lifted by its height.
        int y = spriteId == 2 ? groundY : posY;
        for (int i = sideA ? 0 : 3; i < (sideA ? 2 : 5); ++i) {
            Cursor c = actor(i);
            int distance = Math.abs(c.posX - posX) + Math.abs(c.posY - y);
            if (i == skip || (!any && (c.state == 27 || c.state == -1) && best >= 0)) {
                continue;
            }
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * The team's ratings from its packedData record: byte 0 attack, byte 4 defence.
     */
    void setTeam(int team) {
        byte[] record = GameController.readTeamRecord(team);
        // Ratings are signed bytes; they stay 50 until a team is set.
        attack = record[0];
        defence = record[4];
    }

    void setKit(int kit) {
        kitIndex = kit;
    }

    int getKit() {
        return kitIndex;
    }

    /**
     * Starts an action; the state is the action, and animId the move shown (137 a steal, 116
     * the alley-oop pass). -1 leaves the player standing idle, out of play. On the ball the
     * action sets its state bits. Mode 1 is a call from the match rules, such as the shot clock
     * running out with the player holding the ball (30), which is then called.
     */
    void setAnim(int anim) {
        if (spriteId == 2) {
            setBallState(anim);
            return;
        }
        // A steal the tutorial stops before its reach keeps its mark, so the step sees the key.
        boolean stealing = state == 27 && animId == 137 && actionTicks < 2 && GameController.gameMode == 4;
        state = anim;
        animId = anim == 0 && stealing ? 137 : anim;
        actionTicks = 0;
        // The walk-in starts walking at once.
        if (anim == 36) {
            arrived = false;
        }
        if (anim == 19 || anim == 12 || anim == -1) {
            velX = 0;
            velY = 0;
        }
    }

    void setAnim(int anim, int mode) {
        setAnim(anim);
        if (anim == 30 && mode == 1) {
            GameController.handleEvent(actorId, 30);
        }
    }

    /**
     * A state from the match rules: 4 is a block jump, 1 and 2 a player set free.
     */
    void setState(int s) {
        state = s;
        actionTicks = 0;
        if (s == 4) {
            velX = 0;
            velY = 0;
            arrived = true;
        }
    }

    /**
     * Turns the actor; the first argument is the pose asked for, which the sheet shows by state.
     */
    void setFacing(int anim, int face) {
        facing = face;
    }

    /*
        The ball
    */

    private void setBallState(int anim) {
        switch (anim) {
            case 0:
                state = 0;
                break;
            case 1:
                state = BALL_HELD;
                break;
            case 2:
            case 18:
                state = BALL_PASS;
                ballOwner = -1;
                break;
            case 4:
                state = BALL_SHOT;
                ballOwner = -1;
                break;
            case 28:
                // a dead ball waiting for the overtime tip-off
                state = BALL_DEAD;
                ballOwner = -1;
                if (GameController.gameMode != 4) {
                    matchPhase = -1;
                    GameController.startDelay = 20;
                }
                break;
            default:
                break;
        }
    }

    boolean isBusy() {
        // BALL_SHOT shares bit 4 with a loose ball in the air, so the shot test alone would also
        // match a rebound; the BALL_LOOSE test keeps a rebound out of this.
        return hasState(BALL_SHOT | BALL_PASS) && !hasState(BALL_LOOSE);
    }

    boolean isFinished() {
        return hasState(BALL_IN | BALL_LOOSE);
    }

    boolean hasBall() {
        return ballOwner >= 0;
    }

    /**
     * Whether side A last had the ball.
     */
    boolean hasBallOnSideA() {
        return lastOwner >= 0 && actor(lastOwner).isSideA;
    }

    boolean hasState(int mask) {
        return (state & mask) != 0;
    }

    /**
     * On the floor, where the markers above the player are shown.
     */
    boolean isDown() {
        return posZ == 0 && state != -1;
    }

    /**
     * A held ball sits in its holder's hand, part 70 of the sheet as the holder was last drawn.
     */
    void syncPosition() {
        if (ballOwner < 0) {
            return;
        }
        Cursor owner = actor(ballOwner);
        // The hand point is from the holder's last draw, so the ball trails him by a frame. 256 is
        // 1 px right and 768 is 3 px up, and the holder's height lifts the ball with his jump.
        posX = owner.posX + handX + 256;
        groundY = owner.posY;
        posZ = 0;
        posY = owner.posY - owner.posZ - handY - 768;
    }

    /**
     * A pass in flight to actor; mode 2 is the alley-oop, thrown to the rim.
     */
    void takeBall(int actor, int mode) {
        passTo = actor;
        ballOwner = -1;
        Cursor receiver = actor(actor);
        if (mode == 2) {
            int basketX = receiver.onSideA ? 64512 : 6144;
            fly(basketX, BASKET_Y, BASKET_Z, 14, 12 << 8);
        } else {
            // The pass leads the receiver by four frames of his run. It takes 3 frames plus one
            // per 8 px of distance, ends 10 px up, and arcs 2 px.
            fly(receiver.posX + receiver.velX * 4, receiver.posY + receiver.velY * 4, 10 << 8, 3 + ((Math.abs(receiver.posX - posX) + Math.abs(receiver.posY - groundY)) >> 11), 2 << 8);
        }
    }

    private void fly(int x, int y, int z, int frames, int arc) {
        fromX = posX;
        fromY = groundY;
        // A ball thrown from the floor starts at 10 px, hand height.
        fromZ = Math.max(posZ, 10 << 8);
        toX = x;
        toY = y;
        toZ = z;
        flightTime = 0;
        flightLength = frames;
        arcHeight = arc;
    }

    /**
     * One frame of the ball, after the match flow.
     */
    void update() {
        matchFlow();
        if (frozen || ballOwner >= 0) {
            return;
        }
        // Same reason as isBusy: a loose ball in the air carries bit 4 of BALL_SHOT, so it must
        // fall to the bounce branch instead.
        if (hasState(BALL_PASS) || (hasState(BALL_SHOT) && !hasState(BALL_LOOSE))) {
            flightTime++;
            groundY = fromY + (toY - fromY) * flightTime / flightLength;
            posX = fromX + (toX - fromX) * flightTime / flightLength;
            // A straight line from start to end plus a parabola that is 0 at both ends and
            // arcHeight midway. With flightLength 20 and flightTime 10 the term is 4 * arc * 10 /
            // 20 * 10 / 20 = arc.
            posZ = fromZ + (toZ - fromZ) * flightTime / flightLength + 4 * arcHeight * flightTime / flightLength * (flightLength - flightTime) / flightLength;
            if (hasState(BALL_PASS)) {
                intercept();
            } else if (flightTime * 3 < flightLength) {
                block();
            }
            // flightLength is never 0 here, since fly is only given 14 frames, 3 or more, or 12 or
            // more. At the last frame the ball sits exactly on its target.
            if (flightTime >= flightLength) {
                arrive();
            }
        } else if (hasState(BALL_LOOSE | BALL_IN)) {
            // falls, bounces and rolls to a stop within the floor
            posX += velX;
            groundY += velY;
            posZ += velZ;
            // A loose ball falls at half the players' gravity, 51 per frame.
            velZ -= GRAVITY / 2;
            if (posZ <= 0) {
                posZ = 0;
                // A bounce keeps half the fall speed and three quarters of the roll. Hitting the
                // floor at -1024 sends it back up at 512.
                velZ = -velZ / 2;
                velX = velX * 3 / 4;
                velY = velY * 3 / 4;
                // The air bit is cleared at the first touch of the floor and later bounces do not
                // set it again, so the camera resumes following as soon as the ball lands.
                state &= ~BALL_AIR;
            }
            // The speed is reversed first and the position clamped after, so the ball comes back
            // off the edge instead of sticking to it.
            if (posX < MIN_X || posX > MAX_X) {
                velX = -velX;
            }
            if (groundY < MIN_Y || groundY > MAX_Y) {
                velY = -velY;
            }
            posX = Math.max(MIN_X, Math.min(MAX_X, posX));
            groundY = Math.max(MIN_Y, Math.min(MAX_Y, groundY));
        }
        posY = groundY - posZ;
    }

    /**
     * The end of a flight: a pass is caught (an alley-oop dunked), a shot goes in or off the rim.
     */
    private void arrive() {
        if (hasState(BALL_PASS)) {
            Cursor receiver = actor(passTo);
            // A receiver in state 15 is jumping for the alley-oop, so the pass becomes his dunk.
            if (receiver.state == 15) {
                shotPoints = 2;
                GameController.addScore(passTo, 1, 1);
                score(passTo);
                return;
            }
            GameController.addScore(lastOwner, 6, 1);
            GameController.handleEvent(passTo, 1);
            receiver.setAnim(0);
            if (receiver.isControlled()) {
                touched = true;
            }
            return;
        }
        if (shotIn) {
            score(lastOwner);
            return;
        }
        // A miss comes back against the direction of flight: a shot going right drops off to the
        // left.
        loose(fromX < toX ? -1 : 1);
        GameController.setPendingAction(6);
        GameController.handleEvent(lastOwner, 18);
    }

    /**
     * A basket: points and stats to the shooter's side, the ball drops through the net, and the
     * other side inbounds once the message has shown.
     */
    private void score(int shooter) {
        setAnim(0);
        state = BALL_IN;
        ballOwner = -1;
        velX = 0;
        velY = 0;
        velZ = 0;
        // The ball starts through the net 8 px below the rim.
        posZ = BASKET_Z - (8 << 8);
        posX = actor(shooter).onSideA ? 64512 : 6144;
        groundY = BASKET_Y;
        lastOwner = shooter;
        GameController.addScore(shooter, 0, shotPoints);
        GameController.addScore(shooter, 2, 1);
        if (shotPoints == 3) {
            GameController.addScore(shooter, 3, 1);
            GameController.addScore(shooter, 13, 1);
        } else {
            GameController.addScore(shooter, 4, 1);
        }
        GameController.setPendingAction(shotPoints == 3 ? 1 : 0);
        GameController.setPhase(0);
        sideMode = actor(shooter).isSideA ? 0 : 3;
        GameController.queueEvent(shooter, 0, 10);
        GameController.queueEvent(shooter, 6, 40);
    }

    /**
     * The ball comes off the rim or a blocker's hand, away in x by direction.
     */
    private void loose(int direction) {
        state = BALL_LOOSE | BALL_AIR;
        ballOwner = -1;
        // The rebound moves 1..2.5 px a frame in x, up to 1.5 px in y, and goes up at 2 px.
        velX = direction * randomBetween(256, 640);
        velY = randomBetween(-384, 384);
        velZ = 512;
        GameController.setPhase(0);
    }

    /**
     * A defender of the other side standing on a pass's path takes it when it is low enough.
     */
    private void intercept() {
        // the tutorial's passes always arrive
        if (posZ > 14 << 8 || flightTime < 2 || GameController.gameMode == 4) {
            return;
        }
        boolean passerA = actor(lastOwner).isSideA;
        for (int i = passerA ? 3 : 0; i < (passerA ? 5 : 2); ++i) {
            Cursor c = actor(i);
            // Reach is 5 by 4 px; benched players are passed over.
            if (c.state != -1 && Math.abs(c.posX - posX) < 5 << 8 && Math.abs(c.posY - groundY) < 4 << 8) {
                actor(passTo).setAnim(0);
                c.takeFrom(lastOwner);
                return;
            }
        }
    }

    /**
     * A defender in the air beside a shot just released blocks it.
     */
    private void block() {
        boolean shooterA = actor(lastOwner).isSideA;
        // the tutorial's block counts from beside or behind the shooter too
        int reach = GameController.gameMode == 4 ? 28 : 14;
        for (int i = shooterA ? 3 : 0; i < (shooterA ? 5 : 2); ++i) {
            Cursor c = actor(i);
            if (c.airborne && c.posZ > 6 << 8 && Math.abs(c.posX - posX) < reach << 8 && Math.abs(c.posY - groundY) < 8 << 8) {
                // Side A blocks at 60%, side B at 55, 70 or 85% by difficulty.
                int chance = GameController.gameMode == 4 ? 100 : (c.isSideA ? 60 : 40 + blockChance[GameController.difficulty]);
                blockFlag = false;
                if (percent() < chance) {
                    loose(fromX < toX ? -1 : 1);
                    GameController.addScore(i, 8, 1);
                    GameController.setPendingAction(2);
                    blockMade = true;
                    GameController.handleEvent(i, 18);
                }
                // Only the first defender in reach rolls, once a frame.
                return;
            }
        }
    }

    /**
     * The match flow, once a frame: the tip-off after the walk-in, the end of a timed period, the
     * inbound after a new period's walk-in, and side B calling its special player.
     */
    private static void matchFlow() {
        if (GameController.gameMode == 4) {
            return;
        }
        Cursor ball = GameController.ball;
        if (matchPhase == -1) {
            for (int i = 0; i < 6; ++i) {
                if (actor(i).state == 36 && !actor(i).arrived) {
                    return;
                }
            }
            // The delay counts down only after every walk-in has arrived.
            if (--GameController.startDelay <= 0) {
                GameController.focusIndex = 0;
                GameController.facingA = actor(0).onSideA;
                GameController.handleEvent(0, 10);
                flowTicks = 0;
            }
        } else if (matchPhase == 2) {
            // the jump ball: hold the shot key and let go in the meter's window
            ++flowTicks;
            if (GameController.pressKind != 10 && GameController.isKeyHeld(1)) {
                GameController.setPhase(10);
            }
            if (GameController.pressKind == 10 && GameController.pressPhase == 0 && GameController.isKeyHeld(1)) {
                GameController.pressTime++;
            }
            // After 90 frames without a result the jump ball is a coin flip.
            if ((GameController.pressKind == 10 && GameController.pressPhase != 0) || flowTicks > 90) {
                boolean won = GameController.pressPhase == 1 || (flowTicks > 90 && percent() < 50);
                GameController.pressedOnce = true;
                GameController.focusIndex = won ? 0 : 3;
                GameController.facingA = actor(GameController.focusIndex).onSideA;
                if (!won) {
                    GameController.handleEvent(3, 12);
                }
                GameController.setPhase(0);
                GameController.handleEvent(GameController.focusIndex, 10);
                flowTicks = 0;
            }
        } else if (matchPhase == 1) {
            if (++flowTicks > 12) {
                GameController.handleEvent(GameController.focusIndex, 10);
                GameController.handleEvent(GameController.focusIndex, 1);
            }
        } else {
            // the camera follows play, and holds while the ball is high in the air
            GameController.scrollPending = !ball.hasState(BALL_AIR);
            // the markers: the player the user steers, and his partner when side A has the ball
            GameController.controlledActor = actor(0).isControlled() ? 0 : (actor(1).isControlled() ? 1 : -1);
            GameController.partnerActor = GameController.controlledActor >= 0 && ball.ballOwner >= 0 && actor(ball.ballOwner).isSideA
                    ? 1 - GameController.controlledActor : -1;
            if (ball.ballOwner >= 0 && actor(ball.ballOwner).state == 36 && actor(ball.ballOwner).arrived) {
                GameController.handleEvent(ball.ballOwner, 13);
            }
            // A timed period ends when its clock reaches 1: the next one starts with an inbound,
            // and after the fourth the clock runs on below 0, which ends the match unless tied.
            if (GameController.matchType == 1 && GameController.roundTimeMs == 1L && GameController.timerRunning
                    && (GameController.roundIndex < 3 || GameController.scores[0] == GameController.scores[19])) {
                GameController.timerRunning = false;
                GameController.roundTimeMs = 0L;
                // Periods alternate which side inbounds.
                sideMode = GameController.roundIndex % 2 == 0 ? 3 : 0;
                GameController.setPendingAction(13);
                GameController.queueEvent(0, 6, 20);
            } else if (GameController.matchType == 1 && GameController.roundTimeMs < 0L
                    && (ball.isBusy() || ball.isFinished() || GameController.replayPhase != 0)) {
                // the last period's clock waits at 00:00 until the ball is dead and the special
                // player is done, so the match can end
                GameController.roundTimeMs = 1L;
            }
            if (aiGamble && GameController.specialsLeft[1] > 0 && GameController.replayPhase == 0
                    && ball.ballOwner >= 0 && actor(ball.ballOwner).isSideA && ball.ballOwner != 2) {
                // Cleared before the call so side B calls at most once per chance.
                aiGamble = false;
                GameController.setPhase(6);
            }
        }
    }

    /*
        Drawing
    */

    /**
     * A player shows the animation of his state, flipped by facing and in his kit; a basket its
     * group 37 with the rim at its height; the ball, when it flies, its shadow on the floor.
     */
    void draw(Graphics g, boolean tick) {
        SpriteSheet sheet = GameController.sprites[spriteId];
        if (sheet == null) {
            return;
        }
        if (spriteId == 3) {
            sheet.drawGroup(g, 37, screenX(posX), screenY(posY - posZ), facing, 0, 0, 0);
            return;
        }
        if (spriteId == 2) {
            if (ballOwner < 0 && posZ > 0) {
                // The ball itself is not drawn here; a loose ball in the air shows only its
                // shadow, 4 px below its floor point.
                sheet.drawGroup(g, 19, screenX(posX), screenY(groundY) + 4, 0, 0, 0, 0);
            }
            return;
        }
        if (state == -1 && posX < 0) {
            return;
        }
        int anim = sheetAnim();
        // Frames advance only on ticks while not frozen; the modulo loops the animation.
        if (tick && !frozen) {
            lastFrame++;
        }
        if (lastFrame < 0) {
            lastFrame = 0;
        }
        int frame = sheet.findFrameIndex(anim, lastFrame % sheet.getTotalDuration(anim));
        sheet.drawFrame(g, anim, frame, screenX(posX), screenY(posY) - (posZ >> 8), facing, 0, 0, kitIndex);
        if (hasTheBall()) {
            // This hand point places the held ball in the next syncPosition.
            handX = sheet.trackedX;
            handY = sheet.trackedY;
        }
    }

    private int sheetAnim() {
        boolean moving = velX != 0 || velY != 0 || !arrived;
        if (animId == 137 && state == 27) {
            return ANIM_STEAL;
        }
        switch (state) {
            case 3:
                return ANIM_PASS;
            case 4:
            case 15:
                // Jumping without the ball shows the block.
                return hasTheBall() || state == 15 ? ANIM_JUMP : ANIM_BLOCK;
            case 11:
                return ANIM_CATCH;
            case 37:
                return hasTheBall() ? ANIM_DRIBBLE : ANIM_RUN;
            default:
                break;
        }
        if (GameController.pendingAction == 7 && isSideA || GameController.pendingAction == 8 && !isSideA) {
            return ANIM_CHEER;
        }
        if (hasTheBall()) {
            return moving ? ANIM_DRIBBLE : ANIM_STAND;
        }
        return moving ? ANIM_RUN : ANIM_STAND;
    }
}
