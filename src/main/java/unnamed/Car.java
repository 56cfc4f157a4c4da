/*
 * Drives one car along a tile-based track: each tile shape has up to two lanes (segSide 0 or 1),
 * and each lane is a polyline of x,y points inside a 32-unit tile. update moves segIndex along the
 * lane by speed. Turns come from the junction table. When the index runs off either end, the car
 * steps to the neighbouring tile, where updateTile and snapToTrack pick the lane and travel
 * direction and alignHeading resets the heading. Turning too fast triggers spinOut, and update
 * then runs a timed slide in state 1. enterTile changes lanes when countdown expires. All work
 * goes through the shared RaceCanvas in game, including its checkpoints array, so game must be set
 * before any call.
 */
package unnamed;

public class Car implements GameData {

    /**
     * 0 means following the lane; 1 is the spin-out slide that spinOut starts and update ends once
     * frame passes 18.
     */
    public byte state;

    /**
     * Fixed point with 8 fractional bits: (tile index * 32 + point offset) << 8.
     */
    public int xPos, yPos;
    public byte tileX, tileY;
    public byte prevTileX, prevTileY;
    /**
     * Flat x,y pairs for the current lane; point i sits at indices 2i and 2i+1, so a 12-byte array
     * holds 6 points.
     */
    public byte[] segment;

    public byte tileType, direction;
    public byte segIndex, prevSegIndex;
    public byte segX, segY, prevSegX, prevSegY;
    /**
     * Headings are fixed point (shifted left by 8) and kept in range by wrapAngle256;
     * turnTowardTarget moves heading toward targetHeading.
     */
    public int heading, targetHeading;
    public byte segSide = 0;
    public int speed, savedSpeed, boost;
    public int savedHeading;
    public byte frame;
    public int[] speedTable;
    /**
     * cooldown counts frames during which spinOut is ignored; countdown fires enterTile when it
     * reaches zero.
     */
    public byte cooldown, countdown;

    public int counter;
    public byte flag;
    public RaceCanvas game;

    public void updateTile(byte[] trackData, byte[][][] SEGMENTS, byte trackWidth,
            byte offsetX, byte offsetY, boolean aiEnabled) {
        // trackData is row-major with trackWidth columns and stores tile type plus one, so a
        // stored 0 becomes -1 and is skipped by the snap below.
        byte tile = (byte) (trackData[(tileY * trackWidth) + tileX] - 1);

        if (state == 0 && aiEnabled) {
            counter++;
        }

        // A lap is credited when the car's tile equals offsetX,offsetY and frameCounter has passed
        // 18.
        if (tileX == offsetX && tileY == offsetY && game.frameCounter > 18) {
            game.completeLap(this);
        }

        if (tile == 41 || tile == 42) {
            tile = 4;
        }

        if (tile != -1 && tile <= 40) {
            // Entry direction from the tile step: 3 left, 2 right, 1 up, 0 down, 4 if the tile did
            // not change; horizontal movement is checked first.
            int dir = -1;
            if (tileX < prevTileX) {
                dir = 3;
            } else if (tileX > prevTileX) {
                dir = 2;
            }
            if (dir == -1) {
                if (tileY < prevTileY) {
                    dir = 1;
                } else if (tileY > prevTileY) {
                    dir = 0;
                }
            }
            if (dir == -1) {
                dir = 4;
            }

            // Tiles 10 and 11 are handled as tile 1 when entered horizontally and as tile 4
            // otherwise.
            if (tile == 10 || tile == 11) {
                if (dir == 2 || dir == 3) {
                    tile = 1;
                } else {
                    tile = 4;
                }
            }

            tileType = tile;
            snapToTrack(tile, (byte) dir, SEGMENTS);
            prevSegIndex = segIndex;
        }
    }

    public void update(short[][][] JUNCTIONS, byte[] trackData, byte[][][] SEGMENTS,
            byte trackWidth, byte offsetX, byte offsetY) {

        frame += 1;

        if (cooldown > 0) {
            cooldown -= 1;
        }

        if (countdown > 0) {
            countdown -= 1;
            if (countdown == 0) {
                // Lane changes only happen in state 0 while the race screen is active; otherwise
                // the expiring countdown is dropped.
                if (state == 0 && game.screenState == RaceCanvas.RACE) {
                    enterTile(SEGMENTS, trackData, trackWidth);
                }
            }
        }

        switch (state) {

            case 0:

                // If indexing fails, segX/segY keep their old values, so prevSegX equals segX for
                // this frame.
                try {
                    prevSegX = segX;
                    prevSegY = segY;

                    segX = segment[segIndex * 2];
                    segY = segment[1 + (segIndex * 2)];

                } catch (Exception e) {
                }

                // Example: tileX 3, segX 10 gives ((96) << 8) + (10 << 8) = 27136.
                xPos = (tileX * 32 << 8) + (segX << 8);
                yPos = (tileY * 32 << 8) + (segY << 8);

                // Junction entries are (point index, turn amount) pairs; the turn is applied only
                // on the frame the index crosses that point in the travel direction, scaled by
                // direction so reversing undoes it.
                if (JUNCTIONS[game.tileShapes[this.tileType]][segSide] != null) {

                    for (int i = 0; i < JUNCTIONS[game.tileShapes[this.tileType]][segSide].length; i += 2) {

                        short jointPos = JUNCTIONS[game.tileShapes[this.tileType]][segSide][i];

                        if ((direction == 1 && prevSegIndex < jointPos && segIndex >= jointPos)
                                || (direction == -1 && segIndex <= jointPos && prevSegIndex > jointPos)) {

                            int jointType = JUNCTIONS[game.tileShapes[this.tileType]][segSide][i + 1] << 8;

                            targetHeading += jointType * direction;
                            targetHeading = RaceCanvas.wrapAngle256(targetHeading);
                        }
                    }
                }

                // Percentage of top speed, e.g. speed 150 with speedTable[0] 200 gives 75; above
                // speedTable[2] with heading not yet at target, the car spins out unless on a
                // speedSteps tile.
                int speedFactor = (speed * 100) / speedTable[0];
                if (heading != targetHeading && speedFactor > speedTable[2]) {
                    // tiles listed in speedSteps never make the car spin out
                    boolean onSpeedStep = false;
                    for (byte i = 0; i < speedSteps.length; i++) {
                        if (this.tileType == speedSteps[i]) {
                            onSpeedStep = true;
                            break;
                        }
                    }
                    if (!onSpeedStep) {
                        if (this == game.playerCar && game.musicOn) {
                            game.midlet.vibrate(800);
                        }
                        game.playTune(6, false);
                        spinOut();
                    }
                }

                // The spin check runs before this turn, so it sees the heading lag left by a
                // junction crossed this frame.
                turnTowardTarget();

                prevSegIndex = segIndex;
                int update;
                // Blocked tiles and the listed tile types move at three quarters of speed, e.g.
                // speed 1024 gives 768 >> 8 = 3 points instead of 4.
                if (RaceCanvas.isBlockedTile(this.tileType)
                        || this.tileType == 26 || this.tileType == 28 || this.tileType == 29 || this.tileType == 31 || this.tileType == 27
                        || this.tileType == 30) {
                    update = (direction * (speed - (speed / 4))) >> 8;
                } else {
                    update = (direction * speed) >> 8;
                }
                segIndex += update;

                // Carries any overshoot into following tiles. The exit end point picks the
                // neighbour (x 31 right, x 0 left, y 0 up, else down). updateTile resets segIndex
                // to the new lane's first or last point, and the leftover is added back. Example:
                // 6 points, segIndex 7 forward gives away 2; the new tile restarts at 0 and ends
                // at 2.
                boolean loop = false;
                while (!loop) {
                    if (segIndex >= 0 && segIndex <= (segment.length / 2) - 1) {
                        loop = true;
                    } else {
                        byte away;
                        if (segIndex < 0) {
                            away = (byte) (-segIndex);
                        } else {
                            away = (byte) (segIndex - ((segment.length / 2) - 1));
                        }

                        byte endX, endY;
                        if (direction == 1) {
                            endX = segment[segment.length - 2];
                            endY = segment[1 + segment.length - 2];
                        } else {
                            endX = segment[0];
                            endY = segment[1];
                        }
                        prevTileX = tileX;
                        prevTileY = tileY;

                        if (endX == 31) {
                            tileX += 1;
                        } else if (endX == 0) {
                            tileX -= 1;
                        } else if (endY == 0) {
                            tileY -= 1;
                        } else {
                            tileY += 1;
                        }

                        updateTile(trackData, SEGMENTS, trackWidth, offsetX, offsetY, true);

                        // The heading snaps to the new lane's first step, so no junction lag
                        // carries over the tile boundary.
                        alignHeading();
                        segIndex += away * direction;
                    }
                }

                // Boost is added only while it cannot push speed above speedTable[0].
                if (boost != 0) {
                    if (speed < speedTable[0] - boost) {
                        speed += boost;
                    }
                }

                decelerate(1);

                break;

            case 1:
                // Slide direction per axis is the sign of the move from the previous point to the
                // current one, reduced to -1, 0 or 1, so the car keeps going straight in world
                // space.
                int xDelta = (prevSegX - (segment[segIndex * 2])) << 8;
                int yDelta = (prevSegY - (segment[1 + (segIndex * 2)])) << 8;
                if (xDelta != 0) {
                    if (xDelta < 0) {
                        xDelta = 1;
                    } else {
                        xDelta = -1;
                    }
                }
                if (yDelta != 0) {
                    if (yDelta < 0) {
                        yDelta = 1;
                    } else {
                        yDelta = -1;
                    }
                }

                // The target is pushed ahead of the heading every frame, so turnTowardTarget keeps
                // rotating the car throughout the slide.
                targetHeading = RaceCanvas.wrapAngle256(heading + 2880);

                xPos += xDelta * speed;
                yPos += yDelta * speed;

                turnTowardTarget();

                // The slide ends after 18 frames: the heading saved at spin start is restored, the
                // car stops, and 27 frames of cooldown block another spin.
                if (frame > 18) {
                    state = 0;
                    cooldown = 27;
                    heading = targetHeading = savedHeading;
                    speed = 0;
                }

                decelerate(1);
                // A smoke puff every fourth frame, jittered by the remainder of a random value mod
                // 3.
                if (frame % 4 == 0) {
                    game.addPuff((xPos >> 8) + (game.random.nextInt() % 3),
                            (yPos >> 8) + (game.random.nextInt() % 3));
                }

                break;

        }
    }

    /**
     * Prefers the other lane of the same tile. If the tile has none, only the listed tile types
     * step sideways into the adjacent tile, where the car resumes at the nearest point.
     */
    public void enterTile(byte[][][] SEGMENTS, byte[] trackData, byte trackWidth) {
        int next = segSide == 0 ? 1 : 0;
        byte[] otherLane = SEGMENTS[game.tileShapes[this.tileType]][next];

        if (otherLane != null) {
            segment = otherLane;
            segSide = (byte) next;
        } else {
            int xStep = 0, yStep = 0;
            switch (this.tileType) {
                case 26:
                case 20:
                case 18:
                case 14:
                    xStep = 1;
                    break;
                case 15:
                case 31:
                    xStep = -1;
                    break;
                case 16:
                    yStep = 1;
                    break;
                case 17:
                    yStep = -1;
                    break;
            }

            if (xStep != 0 || yStep != 0) {

                short xPos = (short) (this.xPos >> 8);
                short yPos = (short) (this.yPos >> 8);

                prevTileX = tileX;
                prevTileY = tileY;
                tileX += xStep;
                tileY += yStep;

                this.tileType = (byte) (trackData[(tileY * trackWidth) + tileX] - 1);

                segment = SEGMENTS[game.tileShapes[this.tileType]][0];

                segIndex = findNearestPoint(segment, xPos, yPos, tileX, tileY);
                // Keeps the index off both ends so the points before and after it exist for the
                // two directionBetween calls.
                if (segIndex == 0) {
                    segIndex += 1;
                }
                if (segIndex >= (segment.length / 2) - 1) {
                    segIndex -= 1;
                }

                prevSegIndex = segIndex;

                int dirA = RaceCanvas.directionBetween(
                        segment[segIndex * 2],
                        segment[1 + (segIndex * 2)],
                        segment[(segIndex + 1) * 2],
                        segment[1 + ((segIndex + 1) * 2)]);

                int dirB = RaceCanvas.directionBetween(
                        segment[segIndex * 2],
                        segment[1 + (segIndex * 2)],
                        segment[(segIndex - 1) * 2],
                        segment[1 + ((segIndex - 1) * 2)]);

                // Travel direction is whichever neighbouring point lies closer to the whole-number
                // part of the current heading.
                if (Math.abs((heading >> 8) - dirA) < Math.abs((heading >> 8) - dirB)) {
                    this.direction = 1;
                } else {
                    this.direction = -1;
                }
            }
        }

        // Clamps the index to the last point when the new lane is shorter than the old one.
        if ((segIndex * 2) > segment.length - 2) {
            this.segIndex = (byte) ((segment.length - 2) / 2);
        }
    }

    public void spinOut() {
        // Does nothing while already sliding or in cooldown; speed is cut to a third, e.g. 900
        // becomes 300.
        if (state != 1 && cooldown <= 0) {
            savedSpeed = speed;
            frame = 0;
            speed /= 3;
            boost = 0;
            // Stored so the slide's end can restore the pre-spin target heading.
            savedHeading = targetHeading;
            state = 1;
            boost = 0;
            game.addPuff(xPos >> 8, yPos >> 8);
        }
    }

    public void turnTowardTarget() {

        if (targetHeading != heading) {
            // A fixed step per call, in whichever sense is shorter; a gap over 180 << 8 means
            // going the other way round is shorter.
            int difference = Math.abs(heading - targetHeading);
            int turnDirection = heading > targetHeading ? -1 : 1;

            if (difference > 180 << 8) {
                turnDirection = -turnDirection;
            }
            if (turnDirection > 0) {
                heading += 5760;
            } else {
                heading -= 5760;
            }

            heading = RaceCanvas.wrapAngle256(heading);
        }
    }

    public void decelerate(int amount) {
        // Friction of trackRating times amount per call, clamped so speed never goes negative.
        if (speed >= game.trackRating * amount) {
            speed -= game.trackRating * amount;
        } else {
            speed = 0;
        }
    }

    /**
     * Picks lane and direction in a newly entered tile by comparing where the car left the
     * previous tile with the four lane endpoints. The closest endpoint becomes the start of
     * travel. On a tie no branch matches, so the previous segSide and direction stay.
     */
    public void snapToTrack(byte tileType, byte direction, byte[][][] SEGMENTS) {

        if (segment == null) {
            segment = SEGMENTS[game.tileShapes[tileType]][segSide];
        }

        byte shape = game.tileShapes[tileType];
        byte endX, endY;
        // The exit point is read from the lane still held from the previous tile, before segment
        // is replaced below.
        if (this.direction == 1) {
            endX = segment[segment.length - 2];
            endY = segment[1 + segment.length - 2];
        } else {
            endX = segment[0];
            endY = segment[1];
        }

        // Exit point in world units: the end point offset by the previous tile's origin.
        int exitX = endX + (prevTileX * 32);
        int exitY = endY + (prevTileY * 32);

        for (byte i = 0; i < 2; i++) {
            byte[][] TEMP = SEGMENTS[shape];

            // A shape with one lane gets endpoints at 10000 so the second lane can never be
            // nearest.
            if (i == 1 && TEMP[1] == null) {
                game.checkpoints[i][0] = 10000;
                game.checkpoints[i][1] = 10000;
                game.checkpoints[i][2] = 10000;
                game.checkpoints[i][3] = 10000;

            } else {
                int index = 0;
                game.checkpoints[i][0] = (short) (TEMP[i][index] + (tileX * 32));
                game.checkpoints[i][1] = (short) (TEMP[i][index + 1] + (tileY * 32));
                index = SEGMENTS[shape][i].length - 2;
                game.checkpoints[i][2] = (short) (TEMP[i][index] + (tileX * 32));
                game.checkpoints[i][3] = (short) (TEMP[i][index + 1] + (tileY * 32));
            }
        }

        int distA = distanceSquared(exitX, exitY, game.checkpoints[0][0], game.checkpoints[0][1]);
        int distB = distanceSquared(exitX, exitY, game.checkpoints[1][0], game.checkpoints[1][1]);

        int distC = distanceSquared(exitX, exitY, game.checkpoints[0][2], game.checkpoints[0][3]);
        int distD = distanceSquared(exitX, exitY, game.checkpoints[1][2], game.checkpoints[1][3]);

        if (distA < distB && distA < distC && distA < distD) {
            this.segSide = 0;
            this.direction = 1;
        } else if (distB < distC && distB < distA && distB < distD) {
            this.segSide = 1;
            this.direction = 1;
        } else if (distC < distA && distC < distB && distC < distD) {
            this.segSide = 0;
            this.direction = -1;
        } else if (distD < distA && distD < distB && distD < distC) {
            this.segSide = 1;
            this.direction = -1;
        }

        this.segment = SEGMENTS[shape][segSide];

        // Starts at the first point when going forward and the last point when reversing.
        if (this.direction == 1) {
            this.segIndex = 0;
        } else {
            this.segIndex = (byte) ((segment.length - 2) / 2);
        }
    }

    /**
     * Squared distance keeps ordering without a square root; used only for comparisons.
     */
    public static int distanceSquared(int x1, int y1, int x2, int y2) {
        int xDiff = Math.abs(x1 - x2);
        int yDiff = Math.abs(y1 - y2);
        return xDiff * xDiff + yDiff * yDiff;
    }

    public void alignHeading() {
        if (segment == null) {
            return;
        }
        int temp;
        if (direction == 1) {
            temp = RaceCanvas.directionBetween(
                    segment[0],
                    segment[1],
                    segment[2],
                    segment[3]);
        } else {
            int size = segment.length;
            temp = RaceCanvas.directionBetween(
                    segment[size - 2],
                    segment[size - 1],
                    segment[size - 4],
                    segment[size - 3]);
        }
        // Heading and target both become the direction of the lane's first step in travel
        // direction, converted to fixed point.
        heading = targetHeading = (temp << 8);
    }

    public static byte findNearestPoint(byte[] segment, short xPos, short yPos,
            byte tileX, byte tileY) {

        byte minIndex = 0;
        int minDist = 9999999;
        int xOffset = tileX * 32;
        int yOffset = tileY * 32;

        // Starts at point 1, so 0 is returned only when the segment has one point or no point is
        // closer than 9999999.
        for (byte i = 1; i < segment.length / 2; i++) {
            int distSq = distanceSquared(
                    xPos,
                    yPos,
                    segment[i * 2] + xOffset,
                    segment[1 + (i * 2)] + yOffset);
            if (distSq < minDist) {
                minDist = distSq;
                minIndex = i;
            }
        }
        return minIndex;
    }
}
