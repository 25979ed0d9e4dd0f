/*
 * Holds one moving figure's state and steps it through the tile world in 16.16 fixed point, where
 * 65536 is one tile. advance picks the sprite frame and sets moveDelta, so update moves by
 * whatever step the last advance call chose. update moves along targetDir, falls (targetDir 4) or
 * jumps (targetDir 5), asks checkCollision what lies at the probe point, then copies position into
 * the engine entries keyed by tileKeyA and tileKeyB. checkCollision returns 50 for a blocked move,
 * -1 when nothing decides, or a tile code, and can change shared GameCanvas state such as
 * tileIndex, effectIndex, selectedEntity and the alarm.
 */
package lantatec;

public final class Actor
    implements Constants
{
  public byte moveType;
  public byte kind;
  public int flip;
  public byte energy;
  public byte shotDelay;

  public byte facing;
  /**
   * -1 is idle, 0..3 a horizontal direction (even moves in x, odd in z; 0 and 1 positive, 2 and 3
   * negative), 4 falling, 5 jumping.
   */
  public byte targetDir;
  public byte speed;
  /**
   * Nonzero makes a horizontal targetDir slide to the current tile centre instead of stepping, and
   * makes a fall keep drifting along facing.
   */
  public byte chaseMode;
  public byte tileKeyA;
  public byte tileKeyB;
  public byte combatState = 0;
  public byte jumpReady = 1;
  public byte jumpPhase;
  public byte lockFlag;
  public byte transitDelay;
  /**
   * Step length per update, set by advance: 10922 for walking types, and 0 or 32768 for moveType
   * 3.
   */
  public int moveDelta = 0;
  public byte animStep;
  public int follows;
  /**
   * Rise per update while jumping and drop per update while falling.
   */
  public int verticalSpeed;
  public byte animOffset;
  private GameCanvas game;
  /**
   * x, y, z in 16.16 fixed point; update keeps x and z between 32768 and 491520, the centres of
   * tiles 0 and 7.
   */
  public int[] position = new int[3];
  public byte room;
  /**
   * Alternates 0 and 1 on each advance call for moveType 3 with lockFlag 0, otherwise stays 0;
   * frames advance only when it is 0.
   */
  public byte toggle;
  public byte state;
  public byte direction;
  public byte lastWaypoint;
  public byte baseFrame;

  /**
   * Sets the starting values, including speed 1 and baseFrame 4; game gives checkCollision access
   * to the shared tile, effect, entity and alarm state.
   */
  public Actor(GameCanvas game)
  {
    verticalSpeed = 0;
    speed = 1;
    chaseMode = 0;
    lastWaypoint = 0;
    animStep = 0;
    lockFlag = 0;

    shotDelay = 0;

    energy = 0;
    transitDelay = 0;

    state = 0;
    kind = 0;
    toggle = 0;

    baseFrame = 4;
    follows = 0;

    this.game = game;
  }

  // move type, energy and kind packed into one byte
  public final byte packState()
  {
    // Each field is masked to its bit range, so energy keeps only two bits; for example moveType
    // 3, energy 1 and kind 2 give 3 | 4 | 32 = 39.
    return (byte) ((moveType & 3) | ((energy << 2) & 12) | ((kind << 4) & 240));
  }

  /**
   * Returns the frame index baseFrame + animOffset, where animOffset stays in -1..1. flip is 8192
   * for even directions and 0 for odd ones.
   */
  public final int advance()
  {
    // combatState 2 shows a fixed frame, 6, or 8 for moveType 4 and 0, and leaves flip and
    // moveDelta as they were.
    if (combatState == 2)
    {
      baseFrame = 6;
      if (moveType == 4 || moveType == 0)
        baseFrame = 8;
      animOffset = 0;
    }
    else if (combatState == 1 && targetDir == -1)
    {
      // The frame comes from the per-moveType table, shifted by facing / 2, which is 0 or 1.
      baseFrame = (byte) (CHARACTER_FRAMES[moveType] - 2 + facing / 2);
      flip = 8192 * (1 - facing % 2);
      animOffset = 0;
      animStep = 1;
    }
    else if (targetDir == -1)
    {
      // Standing frames: directions 0 and 1 share frame 1, directions 2 and 3 share frame 4, and
      // flip tells each pair apart.
      baseFrame = (byte) (1 + 3 * (facing / 2));
      flip = 8192 * (1 - facing % 2);
      animOffset = 0;
      animStep = 1;
    }
    else if ((targetDir == 5 || targetDir == 4)
             && (moveType == 4 || moveType == 0))
    {
      // While falling or jumping these two types show frame 6 or 7 by facing.
      baseFrame = (byte) (6 + facing / 2);
      flip = 8192 * (1 - facing % 2);
      animOffset = 0;
      animStep = 1;
    }
    else
    {
      baseFrame = (byte) (1 + 3 * (targetDir / 2));
      flip = 8192 * (1 - targetDir % 2);
      if (moveType != 3)
      {
        // 10922 is about 65536 / 6, so six updates at speed 1 cover 65532, nearly one tile.
        moveDelta = 10922;
        if (toggle == 0)
        {
          // With speed 1 this oscillates 1, 0, -1, 0, 1, reversing at each end. It advances only
          // on calls where toggle is 0.
          animOffset = (byte) (Math.min(1, Math.max(-1, animOffset + animStep)));
          if (animOffset == 1)
            animStep = (byte) (-speed);
          else if (animOffset == -1)
            animStep = speed;
        }
      }
      else
      {
        // moveType 3 moves in bursts: moveDelta is 32768 only on the call that wraps animOffset
        // from 1 to -1 and 0 on all others. With toggle alternating that is one call in six, half
        // a tile each time.
        moveDelta = 0;
        if (toggle == 0)
        {
          animOffset = (byte) (animOffset == 1 ? -1 : animOffset + 1);
          if (animOffset == -1)
            moveDelta = 32768;
        }
      }
    }
    // A nonzero lockFlag keeps toggle at 0, so moveType 3 then animates on every call.
    toggle = (byte) (moveType == 3 && lockFlag == 0 ? (toggle + 1) % 2 : 0);
    return (baseFrame + animOffset);
  }

  /**
   * Probes three heights, two tiles above, one above and the actor's own level, at a point offset
   * from position by checkType, and returns on the first engine entry whose level code decides the
   * result.
   */
  public final int checkCollision(byte checkType, byte cellsAhead)
  {
    byte[] tileKeys = new byte[]
               {
               tileKeyA, tileKeyB};
    byte code = -1;
    int[] searchPos = new int[3];
    if (checkType >= 0 && checkType <= 3)
    {
      // axis is x for even types and z for odd ones. Types 0-1 probe +32767 and types 2-3 probe
      // -32768. For example, type 2 with cellsAhead 0 probes half a tile toward -x.
      int axis = 2 * (checkType % 2), sign = 0, distance = 0, result = 0;
      sign = (1 - 2 * (checkType / 2));
      // The product is formed before the shift; for type 1 with cellsAhead 1 the probe lies 65536
      // + 32767 = 98303 ahead in z.
      distance = (cellsAhead * sign << 16);
      result = (1 - checkType / 2) * 32767 - checkType / 2 * 32768;
      searchPos[axis] = distance + result;
    }
    else if (checkType == 5)
    {
      // Type 5, used while jumping, probes one tile above.
      searchPos[0 + 1] = 65536;
    }
    else if (checkType == -1 && targetDir != -1)
    {
      // Type -1 probes cellsAhead whole tiles along targetDir with no half-tile lead; with
      // targetDir -1, and for type 4, the probe stays at position.
      int axis1 = 2 * (targetDir % 2), sign1 = 0, distance1 = 0;
      sign1 = (1 - 2 * (targetDir / 2));
      distance1 = (cellsAhead * sign1 << 16);
      searchPos[axis1] = distance1;
    }
    // Higher levels are scanned first, so an entry above the actor can return before one at its
    // level.
    for (int yOffset = 2; yOffset >= 0; yOffset--)
    {
      byte[] collisionIds;
      if ((collisionIds = GameCanvas.engine.findNeighbors(
          position[0 + 0] + searchPos[0 + 0], position[0 + 1] + (yOffset << 16)
                                              + searchPos[0 + 1],
          position[0 + 2] + searchPos[0 + 2], tileKeys)) != null)
      {
        for (int idx = 0; idx < collisionIds.length; idx++)
        {
          // The entry's level code picks the branch; codes not listed, and listed ones whose
          // condition fails, let the scan go on.
          if ((code = GameCanvas.engine.getLevel(
              collisionIds[idx])) == 0)
          {
            // A level-0 entry blocks only if it has a colour index and lies above the actor, or
            // lies at its level for checkType 4 or while targetDir is 5.
            if (((checkType == 4 || targetDir == 5)
                 && GameCanvas.engine.hasColorIndex(collisionIds[idx]))
                || (yOffset > 0
                    && GameCanvas.engine.hasColorIndex(collisionIds[idx])))
            {
              return 50;
            }
          }
          else if (code == 126
                   || code == 125 || code == 123 || code == 122 || code == 124)
          {
            // Codes 122..126 are reported only to moveType 4; other actors pass over them.
            if (moveType == 4)
              return code;
          }
          else if (code == 52)
          {
            // Manhattan distance to the centre of the current tile; 16384 is a quarter tile, so
            // offsets of 8192 in x and 8192 in z still qualify.
            int xToTile = ((position[0 + 0] >> 16) << 16) + 32768, xDistance = GameCanvas.absValue(xToTile - position[0 + 0]);
            int zToTile = ((position[0 + 2] >> 16) << 16) + 32768, zDistance = GameCanvas.absValue(zToTile - position[0 + 2]);
            if (moveType != 4 && (xDistance + zDistance) <= 16384)
            {
              // tileData holds 7-byte records whose first byte is compared with the entry key; the
              // matching record number goes to game.tileIndex.
              for (int idx2 = 0; idx2 < game.tileData.length; idx2++)
              {
                if (game.tileData[7 * idx2 + 0]
                    == collisionIds[idx])
                {
                  game.tileIndex = (byte) idx2;
                  break;
                }
              }
              return 52;
            }
          }
          else if (code == 51)
          {
            if (moveType == 4)
            {
              // This is the branch where room lies outside 31..40 or bit 128 of flags is
              // clear.
              if (room < 31 || room > 40
                  || (game.flags
                      & 128) == 0)
              {
                // Slot 0 is skipped; a match needs that actor's tileKeyA equal to the entry key,
                // moveType 3, state 1 and the same whole tile in x and z.
                for (int idx2 = 1; idx2 < game.actors.length; idx2++)
                {
                  if (game.actors[idx2].tileKeyA
                      == collisionIds[idx])
                    if (game.actors[idx2].moveType
                        == 3)
                      if (game.actors[idx2].state
                          == 1)
                        if (GameCanvas.absValue(
                            (position[0 + 0] >> 16) - (game.actors[idx2].position[0
                            + 0] >> 16))
                            + GameCanvas.absValue(
                            (position[0 + 2] >> 16) - (game.actors[idx2].position[0
                            + 2] >> 16)) == 0)
                        {
                          // The message box appears only when the alarm first rises from 0; after
                          // that each hit adds one to the bar, capped at 150.
                          if (game.alarmLevel == 0)
                            game.drawMessageBox((byte) 2, 225 << 16, game.readText((byte) 20, (byte) 3), game.loadStrings((byte) 4, (byte) 28));
                          game.alarmLevel = 1;
                          game.alarmBar = Math.min(150, game.alarmBar + 1);
                        }
                }
              }
            }
          }
          else if (code == 2 || code == 1 || code == 6)
          {
            if (moveType == 4)
            {
              // effectPairs holds two bytes per effect with the entry key first; the first match
              // sets effectIndex.
              for (int idx2 = 0; idx2 < game.effectCount; idx2++)
              {
                if (game.effectPairs[2 * idx2 + 0]
                    == collisionIds[idx])
                {
                  game.effectIndex = (byte) idx2;
                  break;
                }
              }
              return code; // 1 2 6
            }
          }
          else if (code == 3)
          {
            // Code 3 always blocks; for moveType 4 it also costs one energy point while energy is
            // positive.
            if (moveType == 4)
            {
              if (energy > 0)
                energy--;
            }
            return 50;
          }
          else if (code == 54)
          {
            if (moveType == 4)
            {
              if (energy > 0)
              {
                // The entry is removed from the engine so it acts once, and combatState 2 makes
                // the next update return before moving; the scan then continues.
                GameCanvas.engine.unlinkEntry(collisionIds[idx]);
                combatState = 2;
                energy -= 5;
                GameCanvas.vibrate(250);
              }
            }
          }
          else if (code == 127)
          {
            // There is no break, so the last matching record wins, and with no match
            // selectedEntity keeps its previous value.
            for (int idx2 = 0; idx2 < game.entityCount; idx2++)
            {
              if (game.entityRecords[4 * idx2] == collisionIds[idx])
              {
                game.selectedEntity = (byte) idx2;
              }
            }
            // The record's fourth byte decides: 0 returns 127, any other value blocks like a wall.
            if (game.entityRecords[4 * game.selectedEntity + 3] == 0)
              return 127;
            return 50;
          }
          else if (code == 4 || code == 5)
          {
            return 50;
          }
        }
      }
    }
    return -1;
  }

  /**
   * Returns the collision code. With combatState 2 it returns before moving and before engine
   * positions are set.
   */
  public final int update()
  {
    int yOffset = 0;
    // oldPos lets a blocked step be undone axis by axis.
    int[] oldPos = new int[3];
    for (yOffset = 0; yOffset < 3; yOffset++)
    {
      oldPos[yOffset] = position[yOffset];
    }
    int axis = 0, code = 0;
    byte[] tileKeys = new byte[]
                      {tileKeyA, tileKeyB};
    // targetDir doubles as the probe type: 0..3 probe half a tile ahead, 4 probes in place, 5
    // probes one tile up.
    code = checkCollision(targetDir, (byte) 0);
    if (combatState == 2)
      return code;
    // axis 0 is x and 2 is z, and rotAxis is the sign of travel; these only drive motion when
    // targetDir is 0..3.
    axis = 2 * (targetDir % 2);
    int otherAxis = 2 - axis;
    int[] offset = new int[2];
    int rotAxis = 1 - 2 * (targetDir / 2);
    if (targetDir >= 0 && targetDir <= 3)
    {
      if (chaseMode == 0)
      {
// Simple translating
        position[axis] = Math.max(((1 << 15) << 0),
                                  Math.min(
            ((1 << 16) - (1 << 15)) * 15, position[axis]
                                          + speed * moveDelta * rotAxis));
        // Turning onto the other axis first snaps the crossing coordinate to its tile centre, so
        // walking stays on tile lines.
        if (facing % 2 != targetDir % 2)
          position[otherAxis] =
              ((position[otherAxis] >> 16) << 16) + ((1 << 15) << 0);
        // offset points half a tile ahead on the moving axis (32767 or -32768); offset[0] is x and
        // offset[1] is z.
        offset[axis / 2] = (1 - targetDir / 2)
                           * 32767 - targetDir / 2 * 32768;
        offset[otherAxis / 2] = 0;
        // The direction is consumed, so one call makes one step and targetDir must be set again
        // for the next.
        facing = targetDir;
        targetDir = -1;
        int yPos = GameCanvas.engine.getHeightAt(
            position[0 + 0] + offset[0 + 0],
            position[0 + 1], position[0 + 2]
                             + offset[0 + 1], tileKeys);
        // The step stands when nothing blocks and (yPos - y) >> 16 is at most 1, which holds for
        // any rise below 131072.
        if (code != 50
            && (yPos - position[0 + 1] >> 16) <= 1)
        {
          // Adjust height
          int groundY = GameCanvas.engine.getHeightAt(
              position[0 + 0], position[0
                                        + 1], position[0 + 2], tileKeys);
          // Two or more whole tiles above ground starts a fall: y drops half a tile and the actor
          // moves a further 16384 along the travel direction.
          if ((position[0 + 1] - groundY >> 16) > 1)
          {
            // Fall
            targetDir = 4;
            chaseMode = 0;
            position[0 + 1] -= ((1 << 15) << 0);
            position[axis] = Math.max(((1 << 15) << 0),
                                      Math.min(((1 << 16) - (1 << 15)) * 15,
                                               position[axis]
                                               + rotAxis * (1 << 15) / 2));
          }
          else
          {
            position[0 + 1] = groundY;
          }
        }
        else
        {
          // Only the moving axis is restored, so a snapped crossing coordinate stays snapped.
          position[axis] = oldPos[axis];
          code = 50;
        }
      }
      else
      {
        // The slide targets the centre of the tile the actor is in, at most moveDelta per call;
        // targetDir stays set until it arrives. For example x = 70000 aims at 98304, is 28304
        // away, and becomes 80922 with direction 0.
        int maxMove = 0, totalMove = 0, target = 0;
        maxMove = moveDelta * rotAxis;
        target = (position[axis] >> 16) << 16;
        target += ((1 << 15) << 0);
        totalMove = GameCanvas.absValue(target - position[axis]);
        if (totalMove <= moveDelta)
        {
// Align to destination
          position[axis] = target;
          chaseMode = 0;
          targetDir = -1;
        }
        else
        {
          position[axis] = Math.min(((1 << 16) - (1 << 15)) * 15,
                                    position[axis] + maxMove);
        }
        // y follows the floor directly here, with no fall check.
        position[0 + 1] = GameCanvas.engine.getHeightAt(
            position[0 + 0], position[0 + 1],
            position[0 + 2], tileKeys);
      }
    }
    else if (targetDir == 4)
    {
      int yPos = GameCanvas.engine.getHeightAt(
          position[0 + 0], position[0 + 1],
          position[0 + 2], tileKeys);
      // The fall lowers y by verticalSpeed but never below the floor.
      position[0 + 1] = Math.max(position[0 + 1]
                                 - verticalSpeed, yPos);
      // A blocked probe cancels this call's drop.
      if (code == 50)
        position[0 + 1] = oldPos[0 + 1];
      if (chaseMode == 0)
      {
// Simple falling
        position[0 + 0] =
            ((position[0 + 0] >> 16) << 16) + ((1 << 15) << 0);
        position[0 + 2] =
            ((position[0 + 2] >> 16) << 16) + ((1 << 15) << 0);
      }
      else
      {
        if (facing == 0)
        {
          // Drift is speed * 81920 / 7 per call, 11702 at speed 1; yPos becomes the higher of the
          // floor under the actor and the floor at the leading edge.
          position[0 + 0] = Math.min(((1 << 16) - (1 << 15)) * 15,
                                     position[0 + 0] + speed * 81920 / 7);
          yPos = Math.max(yPos,
                          GameCanvas.engine.getHeightAt(position[0 + 0]
                                              + ((1 << 15) << 0) - 1,
                                              position[0 + 1], position[0 + 2],
                                              tileKeys));
        }
        else if (facing == 1)
        {
          position[0 + 2] = Math.min(((1 << 16) - (1 << 15)) * 15,
                                     position[0 + 2] + speed * 81920 / 7);
          yPos = Math.max(yPos,
                          GameCanvas.engine.getHeightAt(position[0 + 0],
                                              position[0 + 1],
                                              position[0 + 2] + ((1 << 15) << 0)
                                              - 1, tileKeys));
        }
        else if (facing == 2)
        {
          position[0 + 0] = Math.max(((1 << 15) << 0),
                                     position[0 + 0] - speed * 81920 / 7);
          yPos = Math.max(yPos,
                          GameCanvas.engine.getHeightAt(position[0 + 0]
                                              - ((1 << 15) << 0),
                                              position[0 + 1], position[0 + 2],
                                              tileKeys));
        }
        else if (facing == 3)
        {
          position[0 + 2] = Math.max(((1 << 15) << 0),
                                     position[0 + 2] - speed * 81920 / 7);
          yPos = Math.max(yPos,
                          GameCanvas.engine.getHeightAt(position[0 + 0],
                                              position[0 + 1],
                                              position[0 + 2] - ((1 << 15) << 0),
                                              tileKeys));
        }
        // The drift is undone when the first probe, a probe along facing or a floor more than a
        // quarter tile (16384) above y stops it; y keeps this call's drop and yPos is re-read at
        // the restored point.
        if (code == 50 || checkCollision(facing, (byte) 0) == 50
            || yPos - position[0 + 1] > (1 << 14))
        {
          position[0 + 0] = oldPos[0 + 0];
          position[0 + 2] = oldPos[0 + 2];
          code = 50;
          yPos = GameCanvas.engine.getHeightAt(position[0
                                              + 0], position[0 + 1], position[0 + 2], tileKeys);
        }
      }
      // Still more than a tile above the floor: the fall speeds up by 26214, which is 4 * 65536 /
      // 10 in integer maths.
      if (position[0 + 1] - yPos > (1 << 16))
      {
        verticalSpeed += 4 * 65536 / 10;
      }
      else
      {
// Arrive on ground
        position[0 + 1] = yPos;
        if (chaseMode == 1)
        {
          // After a jump's fall chaseMode stays 1 and targetDir returns to facing, so the next
          // update takes the slide branch onto a tile centre.
          targetDir = facing;
        }
        else
        {
          targetDir = -1;
        }
      }
    }
    else if (targetDir == 5)
    {
      // A jump rises by verticalSpeed, which shrinks by 26214 each update. Once it is negative or
      // blocked, the negated value becomes the fall speed.
      if (code != 50 && verticalSpeed >= 0)
      {
        // Starting at 52428 the jump rises 52428, then 26214, then 0 as the speed becomes -26214;
        // the next call turns that into a fall speed of 26214.
        position[0 + 1] += verticalSpeed;
        // The entry height is kept only when facing is outside 0..3; each facing branch replaces
        // it with the floor at the leading edge.
        int yPos = GameCanvas.engine.getEntryHeight(tileKeyA);
        if (facing == 0)
        {
          position[0 + 0] =
              Math.min(((1 << 16) - (1 << 15)) * 15,
                       position[0 + 0] + speed * 81920 / 7);
          yPos = GameCanvas.engine.getHeightAt(
              position[0 + 0] + ((1 << 15) << 0)
              - 1, position[0 + 1], position[0 + 2],
              tileKeys);
        }
        else if (facing == 1)
        {
          position[0 + 2] =
              Math.min(((1 << 16) - (1 << 15)) * 15,
                       position[0 + 2] + speed * 81920 / 7);
          yPos = GameCanvas.engine.getHeightAt(position[0
                                              + 0], position[0 + 1],
                                     position[0 + 2] + ((1 << 15) << 0) - 1,
                                     tileKeys);
        }
        else if (facing == 2)
        {
          position[0 + 0] =
              Math.max(((1 << 15) << 0),
                       position[0 + 0] - speed * 81920 / 7);
          yPos = GameCanvas.engine.getHeightAt(
              position[0 + 0] - ((1 << 15) << 0),
              position[0 + 1], position[0 + 2],
              tileKeys);
        }
        else if (facing == 3)
        {
          position[0 + 2] =
              Math.max(((1 << 15) << 0),
                       position[0 + 2] - speed * 81920 / 7);
          yPos = GameCanvas.engine.getHeightAt(
              position[0 + 0], position[0 + 1],
              position[0 + 2] - ((1 << 15) << 0),
              tileKeys);
        }
        code = checkCollision(facing, (byte) 0);
        // Horizontal drift is undone if blocked or if the floor ahead is at least half a tile
        // (32768) above the raised y; the rise itself is kept.
        if (code == 50 || yPos - position[0 + 1] >= (1 << 15))
        {
          position[0 + 0] = oldPos[0 + 0];
          position[0 + 2] = oldPos[0 + 2];
          code = 50;
        }
        verticalSpeed -= 4 * 65536 / 10;
      }
      else
      {
        verticalSpeed = -verticalSpeed;
        targetDir = 4;
        // chaseMode 1 makes the fall keep drifting along facing and end with the slide to a tile
        // centre.
        chaseMode = 1;
      }
    }
    // Every path except the early combatState 2 return moves both engine entries to the final
    // position.
    GameCanvas.engine.moveEntry(tileKeyA, position[0 + 0],
                        position[0 + 1], position[0 + 2]);
    GameCanvas.engine.moveEntry(tileKeyB, position[0 + 0],
                        position[0 + 1], position[0 + 2]);
    return code;
  }
}
