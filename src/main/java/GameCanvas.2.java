import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
  public static boolean started = false;
  /**
   * Applying an entry twice gives back its index: 1 and 2, 4 and 5, and 6 and 7 swap, while 0 and
   * 3 stay.
   */
  public static int[] mirrorTransforms = {0, 2, 1, 3, 5, 4, 7, 6};
  public static int loadedResource = -1;
  public static InputStream inputStream;
  public static short[][] mapData;
  public static SpriteSheet[] spriteSheets = null;
  public static int[] spriteOffsets = null;
  public static int[] spriteSizes = null;
  public static int[][] layerTable = (int[][]) null;
  public static int layerIndex;
  public static Graphics graphics = null;
  public static int posX = 0;
  public static int posY = 0;
  public static int timer = 0;
  public static boolean vibrationEnabled = true;
  public static int state = 0;
  public static byte hitCount = 0;
  public static boolean hurt = false;
  public static boolean invulnerable = false;
  public static boolean frozen = true;
  public static byte shake = 0;
  public static boolean flashActive = false;
  public static byte flashFrame = 0;
  public static int score = 0;
  public static byte combo = 0;
  public static int lastKey = -1;
  public static int[] stats = new int[7];
  public static short[][] actorTypes = (short[][]) null;
  public static int timeLeft = 0;
  public static int bonus = 0;
  public static int level = 0;
  public static Actor player = null;
  // Heads of the actor lists, one list per actor kind
  public static Actor[] actorLists = null;
  // Enemy groups: id, remaining members and the member hit last
  public static short[] groupIds = null;
  public static byte[] groupCounts = null;
  public static Actor[] groupMembers = null;
  /**
   * Only the first groupCount entries of the group arrays are in use.
   */
  public static byte groupCount = 0;

  /**
   * Runs once per frame: the flash sequence first, then collisions among the actor lists unless
   * frozen.
   */
  public static final void updateCollisions() {
    int count = 0;
    if (flashActive) {
      int step;
      // step is flashFrame capped at 20, so each stage below with a ">=" threshold fires again on
      // every later frame until the flash ends. step == 18 matches only on frame 18.
      if ((step = flashFrame > 20 ? 20 : (int) flashFrame) >= 20 && !frozen) {
        for (Actor actor = actorLists[3]; actor != null; actor = actor.next) {
          if ((actor.flags & 0x200000) != 0 && (actor.flags & 0x2000) == 0 && !actor.linkBroken
              && (actor.prev == null || actor.x != actor.prev.x)) {
            breakBlock(actor, true, false, false);
          }
        }
        // The flash hits obstacles only while flashFrame is below 40.
        if (flashFrame < 40) {
          for (Actor actor = actorLists[6]; actor != null; actor = actor.next) {
            hitObstacle(actor, null, true);
          }
        }
      }
      if (step == 18) {
        shake = 14;
      }
      if (step >= 15 && !frozen) {
        for (Actor actor = actorLists[0]; actor != null; actor = actor.next) {
          if ((actor.flags & 0x200000) != 0 && (actor.flags & 0x2000) == 0) {
            hit(actor, false);
          }
        }
      }
      if (step >= 14 && !frozen) {
        for (Actor actor = actorLists[4]; actor != null; actor = actor.next) {
          if ((actor.flags & 0x2000) == 0) {
            destroyEnemy(actor);
          }
        }
      }
      if (step >= 13 && !frozen) {
        for (Actor actor = actorLists[0]; actor != null; actor = actor.next) {
          if ((actor.flags & 0x200000) != 0 && (actor.flags & 0x2000) == 0 && (actor.flags & 2) != 0) {
            hit(actor, false);
          }
        }
      }
      if (step >= 11 && !frozen) {
        for (Actor actor = actorLists[0]; actor != null; actor = actor.next) {
          if ((actor.flags & 0x200000) != 0 && (actor.flags & 0x2000) == 0 && (actor.flags & 0x100) != 0) {
            hit(actor, false);
          }
        }
      }
      if (step >= 9 && !frozen && flashFrame <= 18) {
        byte size;
        // size is flashFrame capped at 13. The half-width 65 * (size - 8) / 5 grows from 13 at
        // frame 9 to 65 from frame 13, where it spans the full 130 pixels.
        if ((size = flashFrame) > 13) {
          size = 13;
        }
        graphics.setColor(16777215);
        graphics.setStrokeStyle(0);
        // Frames 10, 11, 13 and 16 fill a solid rectangle. The other frames draw every second
        // line, offset by the frame's parity.
        if (flashFrame != 10 && flashFrame != 11 && flashFrame != 13 && flashFrame != 16) {
          // step is reused as the line counter and ends at 110, which still passes the step >= 1
          // test below, so the flash background is drawn on these frames too.
          for (step = 0; step < 110; step += 2) {
            graphics.drawLine(65 - 65 * (size - 8) / 5, 10 + step + flashFrame % 2, 65 + 65 * (size - 8) / 5,
                10 + step + flashFrame % 2);
          }
        } else {
          graphics.setColor(16777215);
          graphics.fillRect(65 - 65 * (size - 8) / 5, 10, 130 * (size - 8) / 5, 95 + 15 * (size - 8) / 5);
        }
      }
      if (step >= 1) {
        drawFlashBackground();
        drawFlashForeground();
        if (!frozen) {
          for (Actor actor = actorLists[1]; actor != null; actor = actor.next) {
            if ((actor.flags & 0x2000) == 0) {
              destroy(actor, 9);
            }
          }
        }
      } else {
        // Step 0 is the first flash frame. A partner of the player carrying bit 0x40 is let go and
        // the flash is cleared.
        if (player.partner != null && (player.partner.flags & 0x40) != 0) {
          player.partner.release();
          player.partner = null;
        }
        clearFlash();
      }
      // The flash runs for frames 0 through 60 and then switches itself off.
      flashFrame++;
      if (flashFrame > 60) {
        flashFrame = 0;
        flashActive = false;
      }
    }
    // While frozen, only the flash drawing and the shake run; every other collision is skipped.
    if (frozen) {
      return;
    }
    for (Actor actor = actorLists[0]; actor != null; actor = actor.next) {
      int handled = 0;
      if ((actor.flags & 0x200000) != 0) {
        if ((actor.flags & 0x2000) != 0 && (actor.flags & 2) != 0 && overlaps(actor, player)) {
          hurtPlayer(1);
        }
        if ((actor.flags & 0x2000) == 0 && (actor.flags & 0x400) == 0 && (actor.flags & 0x100) == 0 && (actor.flags & 0x800000) == 0
            && actor != player.partner && landsOn(player, actor)) {
          if ((actor.flags & 2) != 0) {
            actor.setAnimation(actor.animations[2]);
          } else {
            hit(actor, true);
          }
          hurtPlayer(1);
        } else {
          if ((actor.flags & 0x2000) == 0 && actor != player.partner && overlaps(player, actor)) {
            hit(actor, true);
          }
          if ((actor.flags & 0x2000) == 0 && (actor.flags & 0x800000) == 0
              && ((actor.flags & 2) == 0 || actor.animation == actor.animations[0] && (actor.flags & 0x800) == 0)) {
            for (Actor shot = actorLists[2]; shot != null; shot = shot.next) {
              if ((shot.flags & 0x2000) == 0 && overlaps(shot, actor)) {
                // A shot whose moveX equals 768000 also calls heavyImpact. The same test is
                // repeated at every shot check.
                if (shot.moveX == 768000) {
                  heavyImpact();
                }
                // The shot's energy is taken from the target. A killing shot is hidden and ends
                // the scan. A shot that doesn't kill plays animation 20, and later shots can still
                // hit this frame.
                actor.energy -= shot.energy;
                if (actor.energy <= 0) {
                  hit(actor, false);
                  destroy(shot, -1);
                  // handled = 1 skips every pairwise check below for this actor.
                  handled = 1;
                  break;
                }
                destroy(shot, 20);
              }
            }
          }
          if (handled != 1) {
            Actor other = actorLists[0];
            // This loop scans the other list-0 actors. It exits through the break below as soon as
            // a landing is handled, so the checks against lists 1, 4, 3 and 6 after it run once,
            // and only when the scan ends with no landing.
            while (true) {
              if (other != null) {
                // A finished actor knocks down live ones when it has bit 2 or 0x800000, when the
                // other has 0x4000, or when both share a groupId.
                if ((actor.flags & 0x2000) != 0 && (other.flags & 0x2000) == 0) {
                  if ((actor.flags & 0x800002) != 0 || (other.flags & 0x4000) != 0 || other.groupId == actor.groupId) {
                    if ((other.flags & 0x100) != 0 && other.partner != null && (other.partner.flags & 2) != 0
                        && overlaps(actor, other.partner)) {
                      hit(other = other.next, false);
                      if (shake <= 3) {
                        shake = 6;
                      }
                    } else if (overlaps(actor, other)) {
                      if ((other.flags & 2) != 0) {
                        if ((other.flags & 0x400000) == 0) {
                          if (other.partner != null) {
                            other.partner.partner = null;
                            other.partner = null;
                          }
                          other.setAnimation(other.animations[3]);
                        } else {
                          hit(other, false);
                          if (shake <= 3) {
                            shake = 6;
                          }
                        }
                      } else {
                        // Setting 0x4000 before hit makes defeat take the chained branch, which
                        // keeps the combo instead of resetting it.
                        other.flags |= 0x4000;
                        hit(other, false);
                        if (shake <= 3) {
                          shake = 6;
                        }
                      }
                    }
                  }
                  other = other.next;
                  continue;
                }
                if ((actor.flags & 0x2000) != 0 || actor == other || (other.flags & 0x2000) != 0 || actor == player.partner) {
                  other = other.next;
                  continue;
                }
                // A live actor with bits 2 and 0x800 but not 0x800000 stops when it lands on
                // another, takes 0x4000 and plays animation 2.
                if ((actor.flags & 2) != 0 && (actor.flags & 0x800) != 0 && (actor.flags & 0x800000) == 0) {
                  if (!landsOn(other, actor)) {
                    other = other.next;
                    continue;
                  }
                  actor.moveX = 0;
                  actor.moveY = 0;
                  actor.idle = true;
                  if (actor.partner != null) {
                    actor.partner.partner = null;
                    actor.partner = null;
                  }
                  actor.flags |= 0x4000;
                  actor.setAnimation(actor.animations[2]);
                  playSound(32);
                  handled = 1;
                } else {
                  // An actor with 0x800000 that lands on another is stopped and defeated, keeping
                  // its own 0x4000 bit.
                  if ((actor.flags & 0x800000) == 0 || !landsOn(other, actor)) {
                    other = other.next;
                    continue;
                  }
                  actor.moveX = 0;
                  actor.moveY = 0;
                  actor.idle = true;
                  defeat(actor, actor.flags & 0x4000, false);
                  if (shake <= 3) {
                    shake = 6;
                  }
                  playSound(31);
                  handled = 1;
                }
              }
              if (handled == 1) {
                break;
              }
              for (Actor target = actorLists[1]; target != null; target = target.next) {
                if ((target.flags & 0x2000) == 0) {
                  // When a 0x800000 actor other than the player's partner overlaps a list-1 actor,
                  // a scripted target makes the actor be hit. An unscripted target is hidden, and
                  // a bit-2 actor is also defeated with 0x4000.
                  if ((actor.flags & 0x800000) != 0 && player.partner != actor && overlaps(target, actor)) {
                    if (target.script != null) {
                      hit(actor, false);
                      destroy(target, 9);
                    } else {
                      if ((actor.flags & 2) != 0) {
                        actor.moveX = 0;
                        actor.idle = true;
                        defeat(actor, 16384, false);
                      }
                      destroy(target, -1);
                    }
                  } else if ((actor.flags & 0x2000) != 0 && touches(actor, target)) {
                    destroy(target, -1);
                  }
                }
              }
              for (Actor target = actorLists[4]; target != null; target = target.next) {
                if ((actor.flags & 0x2000) != 0 && overlaps(actor, target)) {
                  destroyEnemy(target);
                }
              }
              for (Actor target = actorLists[3]; target != null; target = target.next) {
                if ((actor.flags & 0x2000) != 0 && overlaps(actor, target)) {
                  breakBlock(target, false, true, false);
                }
                if ((actor.flags & 0x800000) != 0 && (actor.flags & 0x2000) == 0 && (target.flags & 0x2000) == 0
                    && landsOn(target, actor)) {
                  actor.moveX = 0;
                  actor.moveY = 0;
                  actor.idle = true;
                  defeat(actor, actor.flags & 0x4000, false);
                  breakBlock(target, true, true, false);
                }
              }
              for (Actor target = actorLists[6]; target != null; target = target.next) {
                if ((actor.flags & 0x2000) == 0 && (actor.flags & 0x800000) != 0) {
                  hitObstacle(target, actor, true);
                }
              }
              break;
            }
          }
        }
      }
    }
    for (Actor actor = actorLists[1]; actor != null; actor = actor.next) {
      if ((actor.flags & 0x2000) == 0) {
        for (Actor shot = actorLists[2]; shot != null; shot = shot.next) {
          if ((shot.flags & 0x2000) == 0 && touches(actor, shot)) {
            if (shot.moveX == 768000) {
              heavyImpact();
            }
            if (actor.script != null) {
              actor.energy -= shot.energy;
              if (actor.energy <= 0) {
                destroy(actor, 9);
              }
            } else {
              destroy(actor, -1);
            }
            destroy(shot, -1);
          }
        }
      }
    }
    for (Actor actor = actorLists[4]; actor != null; actor = actor.next) {
      if (overlaps(player, actor)) {
        destroyEnemy(actor);
      }
    }
    for (Actor actor = actorLists[1]; actor != null; actor = actor.next) {
      if ((actor.flags & 0x2000) == 0 && overlaps(actor, player)) {
        destroy(actor, 21);
        hurtPlayer(1);
      }
    }
    for (Actor actor = actorLists[4]; actor != null; actor = actor.next) {
      for (Actor shot = actorLists[2]; shot != null; shot = shot.next) {
        if (actor != player.partner && overlaps(shot, actor)) {
          if (shot.moveX == 768000) {
            heavyImpact();
          }
          actor.energy -= shot.energy;
          if (actor.energy > 0) {
            destroy(shot, 20);
          } else {
            destroyEnemy(actor);
            destroy(shot, -1);
          }
        }
      }
    }
    for (Actor actor = actorLists[6]; actor != null; actor = actor.next) {
      for (Actor shot = actorLists[2]; shot != null; shot = shot.next) {
        if ((shot.flags & 0x2000) == 0) {
          hitObstacle(actor, shot, false);
        }
      }
      int push;
      if ((push = pushOut(actor, player)) != 0) {
        // Only an obstacle whose own speedY is negative hurts the player, or, when it has a
        // partner, one whose partner's speedY is negative.
        if (actor.partner == null && actor.speedY < 0 || actor.partner != null && actor.partner.speedY < 0) {
          hurtPlayer(1);
          if (shake <= 6) {
            shake = 9;
          }
        }
        // pushOut's result is shifted left 8 to match the units of x, so a push of 3 moves the
        // player by 768.
        player.x -= push << 8;
      }
    }
    // Only the first touched block column is handled per frame
    Actor actor = actorLists[3];
    while (actor != null) {
      // Only column tops are tested, so each column is touched at most once per frame.
      if ((actor.flags & 0x200000) == 0 || (actor.flags & 0x2000) != 0 || actor.prev != null && actor.prev.x == actor.x || !overlaps(player, actor)) {
        actor = actor.next;
        continue;
      }
      // Blocks from sprite sheet 8 never break; they only play animation 2.
      if (actor.anim.sheet == spriteSheets[8]) {
        actor.anim.play(2);
      } else {
        int intact = 0;
        for (Actor other = actor; other != null && other.x == actor.x; other = other.next) {
          if ((other.anim.animIndex - 1) % 3 != 2) {
            intact++;
          }
        }
        // Touching a column that still has three or more blocks below stage 2 also hurts the
        // player.
        if (intact >= 3) {
          hurtPlayer(1);
        }
        breakBlock(actor, true, false, true);
      }
      break;
    }
    for (Actor other = actorLists[3]; other != null; other = other.next) {
      if ((other.flags & 0x200000) != 0 && (other.flags & 0x2000) == 0 && other.anim.sheet != spriteSheets[8]) {
        for (Actor target = actorLists[2]; target != null; target = target.next) {
          if ((target.flags & 0x2000) == 0 && overlaps(target, other)) {
            if (target.moveX == 768000) {
              heavyImpact();
            }
            destroy(target, 20);
            other.energy -= target.energy;
            breakBlock(other, false, true, false);
          }
        }
      }
    }
    for (Actor other = actorLists[5]; other != null; other = other.next) {
      if (!other.hidden && overlaps(other, player) && other.script != null) {
        collectItem(other);
      }
    }
  }

  // Animation -1 hides the actor instead of playing an explosion
  public static final void destroy(Actor actor, int animation) {
    actor.moveX = 0;
    actor.moveY = 0;
    actor.idle = true;
    // Bit 0x2000 marks the actor finished, and most collision checks skip actors that carry it.
    actor.flags |= 0x2000;
    actor.flags &= ~0x200;
    actor.script = null;
    actor.scriptData = (short[][]) null;
    if (animation != -1) {
      actor.anim.sheet = spriteSheets[1];
      actor.anim.play(animation);
      return;
    }
    actor.anim.done = true;
  }

  public static final void defeat(Actor actor, int extraFlags, boolean quiet) {
    if ((actor.flags & 0x800) != 0) {
      actor.flags &= ~0x800;
      actor.moveX = 0;
      actor.moveY = 0;
      actor.idle = true;
    }
    int deathAnim;
    // With 0x4000 the defeat counts toward the group combo. Without it the combo resets to 0 and
    // the whole group entry is dropped.
    if ((extraFlags & 0x4000) != 0) {
      deathAnim = randomRange(14, 17);
      if (shake <= 3) {
        shake = 6;
      }
      if (actor.groupId >= 0) {
        int index;
        for (index = 0; index < groupCount && groupIds[index] != actor.groupId; index++) {}
        if (index < groupCount) {
          if (actor != groupMembers[index]) {
            // Last member of the group: award the combo bonus and drop the group
            if (groupCounts[index] <= 1) {
              // With combo 2 this shows bonus 2, plays sound 36 and adds 2000. The shown bonus
              // caps at 3, the sound at 38 and the multiplier at 5, and combo 0 adds nothing.
              showBonus(3 < combo ? (byte) 3 : combo, actor.screenX, actor.screenY);
              playSound(34 + (4 < combo ? (byte) 4 : combo));
              score += 1000 * (combo < 5 ? combo : (byte) 5);
              stats[2]++;
              combo++;
              groupMembers[index] = null;
              // Group entries stay packed at the front of the arrays, so a removal shifts every
              // later entry down by one.
              for (int k = index; k < groupCount - 1; k++) {
                groupIds[k] = groupIds[k + 1];
                groupCounts[k] = groupCounts[k + 1];
                groupMembers[k] = groupMembers[k + 1];
              }
              groupCount--;
            }
          } else {
            groupMembers[index] = null;
          }
          groupCounts[index]--;
        }
      }
    } else {
      deathAnim = randomRange(9, 14);
      combo = 0;
      if (actor.groupId >= 0) {
        int index;
        for (index = 0; index < groupCount && groupIds[index] != actor.groupId; index++) {}
        if (index < groupCount) {
          groupMembers[index] = null;
          for (int k = index; k < groupCount - 1; k++) {
            groupIds[k] = groupIds[k + 1];
            groupCounts[k] = groupCounts[k + 1];
            groupMembers[k] = groupMembers[k + 1];
          }
          groupCount--;
        }
      }
    }
    actor.anim.sheet = spriteSheets[1];
    actor.anim.play(deathAnim);
    actor.flags |= extraFlags | 0x2000;
    if (player.partner == actor) {
      player.partner = null;
      actor.partner = null;
    }
    // Any of bits 0x01, 0x08 or 0x20 counts the defeat in stats[5].
    if ((actor.flags & 0x29) != 0) {
      stats[5]++;
    }
    if (quiet) {
      return;
    }
    if ((actor.flags & 2) == 0) {
      playSample(actorTypes[actor.type][7]);
    }
    if (actor.drop != null) {
      // A grouped actor whose drop isGroupDrop accepts loses the drop without showing it.
      if (actor.groupId >= 0 && isGroupDrop(actor)) {
        actor.drop = null;
        return;
      }
      actor.drop.x = actor.x;
      actor.drop.y = actor.y;
      if ((actor.flags & 0x400) != 0) {
        // For actors with bit 0x400, the drop is shifted by the difference between the current
        // layer's column 6 and the actor's own.
        actor.drop.x += layerTable[layerIndex][6] - actor.layerInfo[6];
      }
      actor.drop.hidden = false;
      if (actor.drop.script == null) {
        // A drop without a script is launched with speedY -160 and a timer of 25. Bit 0x400
        // doubles its sideways speed to -320.
        actor.drop.timer = 25;
        if ((actor.flags & 0x400) != 0) {
          actor.drop.speedX = -320;
        } else {
          actor.drop.speedX = -160;
        }
        actor.drop.speedY = -160;
      }
      actor.drop = null;
    }
  }

  public static final void hit(Actor actor, boolean quiet) {
    if ((actor.flags & 0x400000) != 0) {
      Actor partner;
      (partner = actor.partner).release();
      removeFromList(0, partner);
      addToList(7, partner);
      actor.partner = null;
      partner.partner = null;
      defeat(actor, actor.flags & 0x4000, quiet);
      return;
    }
    // An actor with bit 2 survives. Its partner link is cut, and in animation 0 it switches to
    // animation 1; in any other animation nothing more happens.
    if ((actor.flags & 2) != 0) {
      if (actor.partner != null) {
        actor.partner.partner = null;
        actor.partner = null;
      }
      if (actor.animation == actor.animations[0]) {
        actor.setAnimation(actor.animations[1]);
        return;
      }
    } else {
      // An actor with bit 0x100 also survives. It must have a partner, which loses 0x400000 and
      // gains 0x800.
      if ((actor.flags & 0x100) != 0) {
        Actor partner = actor.partner;
        actor.release();
        partner.flags &= ~0x400000;
        partner.flags |= 0x800;
        actor.partner = null;
        partner.partner = null;
        return;
      }
      defeat(actor, actor.flags & 0x4000, quiet);
    }
  }

  public static final void breakBlock(Actor block, boolean force, boolean chain, boolean byPlayer) {
    if (block.anim.sheet == spriteSheets[8]) {
      return;
    }
    if (block.energy > 0 && !force) {
      // An unforced hit on a block with energy left only moves stage 0 to stage 1. A block already
      // at stage 1 or 2 is left alone.
      if ((block.anim.animIndex - 1) % 3 == 0) {
        block.anim.play(block.anim.animIndex + 1);
        return;
      }
    } else {
      if (byPlayer && vibrationEnabled) {
        vibrate(500);
      }
      Actor top;
      for (top = block; top.prev != null && top.prev.x == top.x; top = top.prev) {}
      // Bit 0x80 of the column top's dropInfo marks drops not yet spawned. Clearing it first stops
      // them spawning twice. The top's moveX is passed as the drop type.
      if ((top.dropInfo & 0x80) > 0 && top.moveX > 0) {
        top.dropInfo &= ~0x80;
        int count = 0;
        int drops;
        // The rest of dropInfo picks the drop count: 0 or less gives 1, 1–2 give 2, 3–4 give 3,
        // and 5 or more give 4.
        if (top.dropInfo < 1) {
          drops = 1;
        } else if (top.dropInfo < 3) {
          drops = 2;
        } else if (top.dropInfo < 5) {
          drops = 3;
        } else {
          drops = 4;
        }
        spawnDrops(top, top.moveX, drops);
      }
      if ((block.anim.animIndex - 1) % 3 != 2) {
        // Block animations come in runs of three, and (animIndex - 1) % 3 gives the stage 0, 1 or
        // 2. This jumps to stage 2: animIndex 4 (stage 0) and 5 (stage 1) both play 6.
        block.anim.play(block.anim.animIndex + 2 - (block.anim.animIndex - 1) % 3);
      }
      // Blocks in one column sit next to each other in the list with equal x, and the first is the
      // top. An unforced break below the top marks only this block finished. Otherwise the block
      // beneath is broken too and the column is counted.
      if (block.prev != null && block.prev.x == block.x && !force) {
        block.flags |= 0x2000;
      } else {
        if (block.next != null && block.x == block.next.x) {
          if ((block.next.anim.animIndex - 1) % 3 != 2) {
            block.next.flags |= 0x2000;
            block.next.energy = 0;
            block.next.anim.play(block.next.anim.animIndex + 2 - (block.next.anim.animIndex - 1) % 3);
          }
          block.next.linkBroken = true;
          int count = 0;
          Actor last = block;
          while (last.next != null && last.next.x == last.x) {
            last = last.next;
            count++;
          }
          // count is the number of blocks below this one in the column. More than 2 raises the
          // shake to 9, and 1 or 2 raise it to 6.
          if (count > 2 && shake <= 6) {
            shake = 9;
          } else if (count >= 1 && shake <= 3) {
            shake = 6;
          }
          // The chain sound plays only when that count equals dropInfo without bit 0x80.
          if (chain && count == (block.dropInfo & ~0x80)) {
            playSound(34);
          }
        }
        if (block.prev != null && block.prev.x == block.x) {
          block.flags |= 0x2000;
        }
      }
      if (block.partner != null) {
        if ((block.partner.flags & 2) != 0) {
          block.partner.setAnimation(block.partner.animations[1]);
        } else {
          defeat(block.partner, block.flags & 0x4000, false);
        }
        block.partner.partner = null;
        block.partner = null;
      }
      playSample(actorTypes[block.type][7]);
      if (block.drop != null && !byPlayer) {
        block.drop.x = block.x;
        if ((block.flags & 0x400) != 0) {
          block.drop.x += layerTable[layerIndex][6] - block.layerInfo[6];
        }
        block.drop.y = block.y;
        block.drop.hidden = false;
        if (block.drop.script == null) {
          block.drop.speedY = -160;
          block.drop.speedX = -320;
          block.drop.timer = 25;
        }
        block.drop = null;
      }
    }
  }

  public static final void spawnDrops(Actor source, int type, int count) {
    int spawned = 0;
    Actor owner = findActor(actorTypes[type][4]);
    for (int k = 0; k < count; k++) {
      Actor dropped;
      // When allocActor returns null, that drop is skipped, so fewer than count may appear.
      if ((dropped = allocActor(4)) != null) {
        dropped.spawn(type, source.x - (layerTable[layerTable.length - 1][6] - layerTable[layerIndex][6]), source.y - 768, -1, false);
        dropped.speedY = randomRange(80, 120);
        dropped.flags |= 0x40;
        dropped.anim.frame += randomRange(0, dropped.anim.lastFrame - dropped.anim.firstFrame - 1);
        // Drops are spaced 10 pixels apart (2560 units per step of k). They are raised 768 units,
        // then by a random whole-pixel amount and 5 more.
        dropped.x += 10 * k << 8;
        dropped.y -= (randomRange(0, 2) << 8) + 5;
        dropped.drop = owner;
      }
    }
  }

  public static final void destroyEnemy(Actor enemy) {
    enemy.anim.play(3);
    enemy.flags |= 0x2000;
    enemy.moveX = 0;
    enemy.idle = true;
    playSample(actorTypes[enemy.type][7]);
    if (enemy.drop != null) {
      // The drop link is always cleared. The drop itself is deactivated only when it is not a
      // group drop.
      if (!isGroupDrop(enemy)) {
        enemy.drop.active = false;
        enemy.drop.anim.done = true;
      }
      enemy.drop = null;
    }
  }

  public static final void hurtPlayer(int damage) {
    // While invulnerable the hit is ignored entirely, and hitCount does not change.
    if (!invulnerable) {
      hitCount++;
      hurt = true;
      if (hitCount == 1) {
        // Shake is only raised, never lowered, so a stronger shake already running is not cut
        // short. Successive hits escalate it from 6 to 9 to 14.
        if (shake <= 3) {
          shake = 6;
        }
      } else if (hitCount == 2) {
        if (shake <= 6) {
          shake = 9;
        }
      } else if (shake <= 11) {
        shake = 14;
      }
      if (hitCount < 2) {
        playEffect(1, 1, 100, 1);
      } else {
        playEffect(0, 1, 100, 2);
      }
      // Damage above 1 costs 2 energy; anything else costs 1.
      loseEnergy(damage > 1 ? 2 : 1);
      playSound(25);
      updateHud();
    }
  }
}
